/*
 * Keeps the record map as pretty-printed JSON in a fixed file under the user's home directory. The
 * constructor creates the directory, load reads the file into a map, and save writes the whole map
 * back. If load fails to read or parse the file, it sets a flag and returns an empty map, and save
 * then writes nothing. This keeps a map missing the stored records from replacing the file, but
 * only if load is called before save.
 */
package com.qualevel.sentinel.core;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

public final class SentinelStore {

    private static final String DIRECTORY_NAME = ".atlas-sentinel";
    private static final String FILE_NAME = "sentinel-data.json";

    private final Logger logger;
    private final Gson gson;
    private final Path dataFile;
    // Set when the file could not be read, so save leaves it for the user to mend.
    private boolean unreadable;

    /**
     * A failure to create the directory is only logged; later reads and writes then fail and log
     * in turn.
     */
    public SentinelStore(Logger logger) {
        this.logger = logger;
        this.gson = new GsonBuilder().setPrettyPrinting().create();

        String userHome = System.getProperty("user.home");
        Path dir = Paths.get(userHome, DIRECTORY_NAME);
        this.dataFile = dir.resolve(FILE_NAME);

        try {
            if (!Files.exists(dir)) {
                Files.createDirectories(dir);
            }
        } catch (IOException e) {
            logger.warning("[AtlasSentinel] Could not create directory " + dir + ": " + e.getMessage());
        }
    }

    public Map<String, SentinelRecord> load() {
        if (!Files.exists(dataFile)) {
            return new HashMap<>();
        }
        try (BufferedReader reader = Files.newBufferedReader(dataFile)) {
            Type type = new TypeToken<Map<String, SentinelRecord>>() {}.getType();
            Map<String, SentinelRecord> map = gson.fromJson(reader, type);
            // Gson returns null for an empty file, which is treated the same as a missing one.
            return map != null ? map : new HashMap<>();
        } catch (IOException | JsonParseException e) {
            unreadable = true;
            logger.warning("[AtlasSentinel] Failed to read " + dataFile + ": " + e.getMessage());
            return new HashMap<>();
        }
    }

    public void save(Map<String, SentinelRecord> records) {
        if (unreadable) {
            return;
        }
        // The writer truncates the file, so the stored data is replaced by exactly the given map.
        try (BufferedWriter writer = Files.newBufferedWriter(dataFile)) {
            gson.toJson(records, writer);
        } catch (IOException e) {
            logger.warning("[AtlasSentinel] Failed to write " + dataFile + ": " + e.getMessage());
        }
    }
}
