package org.bukkit.plugin.java;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;
import org.yaml.snakeyaml.Yaml;

/**
 * Stand-in for the Bukkit API's JavaPlugin. The stand-in server sets the name from plugin.yml and
 * the data folder, plugins/NAME, when it loads the plugin.
 */
public abstract class JavaPlugin implements Plugin {

    String name;
    Path dataFolder;

    @Override
    public void onEnable() {
    }

    @Override
    public void onDisable() {
    }

    @Override
    public String getName() {
        return name;
    }

    public Logger getLogger() {
        // A plain named logger that adds no name prefix to messages, unlike Bukkit's plugin
        // logger.
        return Logger.getLogger(name);
    }

    public void saveDefaultConfig() {
        Path file = dataFolder.resolve("config.yml");
        if (Files.exists(file)) {
            return;
        }
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("config.yml")) {
            Files.createDirectories(dataFolder);
            Files.copy(in, file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public FileConfiguration getConfig() {
        try (Reader reader = Files.newBufferedReader(dataFolder.resolve("config.yml"))) {
            Map<String, Object> values = new Yaml().load(reader);
            // An empty file loads as null.
            return new FileConfiguration(values != null ? values : Map.of());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
