package org.bukkit.plugin.java;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.logging.Logger;
import java.util.stream.Stream;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.yaml.snakeyaml.Yaml;

/**
 * Stand-in for a Bukkit server. Started in a server folder, it loads every JAR in ./plugins,
 * enables each in turn, waits for a "stop" line or the end of standard input, then disables them.
 */
public final class StandInServer {

    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] %5$s%6$s%n");
        Path pluginsDir = Paths.get("plugins");

        try (Stream<Path> jars = Files.list(pluginsDir)) {
            // Enabled in file name order, which the tests rely on; a real server orders plugins by
            // declared dependencies.
            for (Path jar : jars.filter(path -> path.toString().endsWith(".jar")).sorted().toList()) {
                Bukkit.getPluginManager().register(load(jar, pluginsDir));
            }
        }
        for (Plugin plugin : Bukkit.getPluginManager().getPlugins()) {
            plugin.onEnable();
        }
        Logger.getLogger("Server").info("Done. Type \"stop\" to stop the server.");

        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        String line;
        do {
            line = console.readLine();
        } while (line != null && !line.trim().equals("stop"));

        for (Plugin plugin : Bukkit.getPluginManager().getPlugins()) {
            plugin.onDisable();
        }
    }

    /**
     * Loads the main class that plugin.yml names with a class loader over that JAR alone, so the
     * class's code source is the JAR.
     */
    private static JavaPlugin load(Path jar, Path pluginsDir) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[] {jar.toUri().toURL()}, StandInServer.class.getClassLoader());
        Map<String, Object> description;
        try (InputStream in = loader.findResource("plugin.yml").openStream()) {
            description = new Yaml().load(in);
        }
        JavaPlugin plugin = loader.loadClass((String) description.get("main"))
                .asSubclass(JavaPlugin.class).getDeclaredConstructor().newInstance();
        plugin.name = String.valueOf(description.get("name"));
        plugin.dataFolder = pluginsDir.resolve(plugin.name);
        return plugin;
    }
}
