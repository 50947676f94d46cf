package com.qualevel.sentinel.core;

import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.CodeSource;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.jar.JarFile;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;

/**
 * Fingerprints a plugin's JAR: where it was loaded from, its SHA-256 and how many classes it holds.
 */
public final class PluginScanner {

    private final Logger logger;

    public PluginScanner(Logger logger) {
        this.logger = logger;
    }

    public String getPluginJarPath(Plugin plugin) {
        // Null when the class has no code source; callers then get null rather than an exception.
        CodeSource source = plugin.getClass().getProtectionDomain().getCodeSource();
        if (source == null) {
            logger.warning("[AtlasSentinel] No code source for plugin " + plugin.getName());
            return null;
        }
        try {
            return Paths.get(source.getLocation().toURI()).toString();
        } catch (URISyntaxException | RuntimeException e) {
            // A location that is no file on this file system, such as a remote URL.
            logger.warning("[AtlasSentinel] No file for " + source.getLocation() + ": " + e.getMessage());
            return null;
        }
    }

    public String computeJarHash(String jarPath) {
        try {
            // The whole JAR is read into memory at once, so memory use grows with the JAR's size.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(Paths.get(jarPath)));
            return HexFormat.of().formatHex(digest);
        } catch (IOException | NoSuchAlgorithmException e) {
            throw unreadable(jarPath, e);
        }
    }

    public int countClassesInJar(String jarPath) {
        try (JarFile jar = new JarFile(jarPath)) {
            // Counts every .class entry, nested classes included, so a Main with one inner class
            // gives 2.
            return (int) jar.stream().filter(entry -> entry.getName().endsWith(".class")).count();
        } catch (IOException e) {
            throw unreadable(jarPath, e);
        }
    }

    // Unchecked, so that the caller's per-plugin catch logs it and the scan goes on.
    private static IllegalStateException unreadable(String jarPath, Exception cause) {
        return new IllegalStateException("Could not read " + jarPath + ": " + cause, cause);
    }
}
