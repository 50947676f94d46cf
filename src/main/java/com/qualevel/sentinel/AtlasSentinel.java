/*
 * Fingerprints the other loaded plugins' JAR files when the server enables this plugin, and keeps
 * a running record of each one across restarts. onEnable reads the "scan-only" filter first,
 * because the loop reads scanOnly. It then loads the saved record map, passes each qualifying
 * plugin to processPlugin, and saves the map once at the end. processPlugin gets a hash and class
 * count from the scanner, derives the next record from the previous one, replaces the map entry
 * and logs a status block. An exception from one plugin is logged and the loop goes on to the
 * next.
 */
package com.qualevel.sentinel;

import com.qualevel.sentinel.core.PluginScanner;
import com.qualevel.sentinel.core.SentinelRecord;
import com.qualevel.sentinel.core.SentinelStore;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

public final class AtlasSentinel extends JavaPlugin {

    private static final String LOG_PREFIX = "[AtlasSentinel] ";

    /**
     * Timestamps are taken in this zone, and the "z" in TIME_FORMAT prints its short zone name
     * after the minutes.
     */
    private static final ZoneId ZONE_ID =
            ZoneId.of("America/New_York");

            private static final DateTimeFormatter TIME_FORMAT =
    DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm z");

    private SentinelStore store;

private PluginScanner scanner;

/**
 * An empty list means every plugin is scanned. Names are matched with List.contains, so unlike the
 * self-check in onEnable this match is case-sensitive.
 */
private List<String> scanOnly;

    @Override
    public void onEnable() {
        getLogger().info(LOG_PREFIX + "Waking up... watching the forest for changes.");
saveDefaultConfig();

 loadScanFilter();

 store =
         new SentinelStore(getLogger());

         scanner =
                 new PluginScanner(getLogger());

    Map<String, SentinelRecord> records =
            store.load();

            for (Plugin plugin :
        Bukkit.getPluginManager()
              .getPlugins()) {

    // Skips this plugin itself, so its own JAR never gets a record.
    if (
        plugin.getName()
              .equalsIgnoreCase(
                  getName()
              )
    ) {
        continue;
    }

    if (
        !scanOnly.isEmpty()
            &&
        !scanOnly.contains(
            plugin.getName()
        )
    ) {
        continue;
    }

    // Catching here keeps one failing plugin from stopping the scan. That plugin's old entry, if
    // any, stays in the map and is saved unchanged.
    try {

        processPlugin(
            plugin,
            records
        );

    } catch (Exception ex) {

        getLogger().warning(
            LOG_PREFIX
            + "Error processing plugin "
            + plugin.getName()
            + ": "
            + ex.getMessage()
        );
    }
}

// The map began as the stored data and only has entries replaced. Records for plugins that are
// filtered out or not loaded this time are therefore written back as they were.
store.save(records);

getLogger().info(
    LOG_PREFIX
    + "Initial scan complete. Watching quietly."
);
    }

private void loadScanFilter() {

    FileConfiguration config =
            getConfig();

            // A missing key gives an empty list, and the null check below turns any null into an
            // immutable empty list, so scanOnly is never null in onEnable.
            scanOnly =
    config.getStringList(
        "scan-only"
    );

if (
    scanOnly == null
) {
    scanOnly = List.of();
}

if (!scanOnly.isEmpty()) {

getLogger().info(
    LOG_PREFIX
    + "Filtering enabled. Watching only: "
    + scanOnly
);
}
}

private void processPlugin(
    Plugin plugin,
    Map<String, SentinelRecord> records
) {

    String projectName =
            plugin.getName();

            String jarPath =
        scanner.getPluginJarPath(
            plugin
        );

    // Returning before records.put leaves any previous record for this plugin untouched.
    if (jarPath == null) {

        getLogger().warning(
            LOG_PREFIX
            + "Could not determine JAR path for plugin: "
            + projectName
        );

        return;
    }

    String hash =
            scanner.computeJarHash(
        jarPath
            );

            int classCount =
        scanner.countClassesInJar(
            jarPath
        );

            SentinelRecord previous =
        records.get(projectName);

    // For example, a previous record with test number 3 and hash A yields 4 when the JAR now
    // hashes to B, and stays 3 when it still hashes to A.
    boolean isNewBuild =
            previous == null ||
        !hash.equals(
            previous.getLastHash()
        );

    // The test number only advances when the JAR hash has changed.
    int nextTestNumber =
            previous == null
                    ? 1
                    : isNewBuild
                        ? previous.getTestNumber() + 1
                        : previous.getTestNumber();

                        ZonedDateTime now =
        ZonedDateTime.now(
            ZONE_ID
        );

                        String timestamp =
        now.format(TIME_FORMAT);

                        // Warnings are carried over from the previous record, or start at 0;
                        // processPlugin never changes them.
                        int warnings =
        previous != null
            ? previous.getWarnings()
            : 0;

            // Every field is rebuilt from this scan except the warnings, so the timestamp is
            // refreshed even for an unchanged build.
            SentinelRecord updated =
        new SentinelRecord(
            projectName,
            hash,
            nextTestNumber,
            timestamp,
            classCount,
            warnings
        );

    records.put(
        projectName,
        updated
    );

    logProjectStatus(
        updated,
        isNewBuild
    );
}

    /**
     * Writes one info line per field, plus a status line and a fixed notes line, all with
     * LOG_PREFIX.
     */
    private void logProjectStatus(
        SentinelRecord record,
        boolean isNewBuild
    ) {
        String status =
                isNewBuild ? "New" : "Unchanged";

        getLogger().info(
    LOG_PREFIX
    + "Project: "
    + record.getProjectName()
);

getLogger().info(
    LOG_PREFIX
    + "Build detected: "
    + status
);

getLogger().info(
    LOG_PREFIX
    + "Test #: "
    + record.getTestNumber()
);

getLogger().info(
    LOG_PREFIX
    + "Timestamp: "
    + record.getLastTimestamp()
);

getLogger().info(
    LOG_PREFIX
    + "Classes (approx Java files): "
    + record.getClassCount()
);

getLogger().info(
    LOG_PREFIX
    + "Warnings: "
    + record.getWarnings()
);

getLogger().info(
    LOG_PREFIX
    + "Notes: All systems nominal."
);
    }

    @Override
    public void onDisable() {
        getLogger().info(LOG_PREFIX + "Resting. The forest grows quiet.");
    }
}
