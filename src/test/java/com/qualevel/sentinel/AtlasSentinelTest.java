/*
 * Starts the stub server in a child JVM from a temporary server folder, with AtlasSentinel packed
 * into plugins/AtlasSentinel.jar beside small plugins compiled on the spot. Each test adds
 * plugins, config or history, calls start, then checks the captured console output and the records
 * read back through SentinelStore. The home goes to the child as user.home and is set as user.home
 * here before each read, so both sides use one data file. Expected log blocks are rebuilt from the
 * saved records.
 */
package com.qualevel.sentinel;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.qualevel.sentinel.core.SentinelRecord;
import com.qualevel.sentinel.core.SentinelStore;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.logging.Logger;
import java.util.stream.Stream;
import javax.tools.ToolProvider;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the plugin JAR on the stand-in server beside plugin JARs compiled here, with its own home.
 */
class AtlasSentinelTest {

    @TempDir
    Path dir;
    private Path plugins;
    private Path home;

    @BeforeEach
    void setUp() throws Exception {
        plugins = Files.createDirectories(dir.resolve("server/plugins"));
        // getParent yields the home itself while .atlas-sentinel already exists inside it, so a
        // test can write history there before the first start.
        home = Files.createDirectories(dir.resolve("home/.atlas-sentinel")).getParent();
        // Walks the location AtlasSentinel was loaded from and packs it into the JAR the server
        // will load.
        jar(codeSource(AtlasSentinel.class), plugins.resolve("AtlasSentinel.jar"));
    }

    @Test
    void startupScanLogsAndSavesEveryOtherPluginAndShutdownRests() throws Exception {
        // Inner gives Alpha two class files, Main.class and Main$Inner.class, which the count of 2
        // below checks.
        Path alpha = plugin("Alpha", "static class Inner {}");
        plugin("Beta", "");
        String log = start();

        assertTrue(Files.exists(plugins.resolve("AtlasSentinel/config.yml")));
        Map<String, SentinelRecord> records = records();
        assertEquals(Set.of("Alpha", "Beta"), records.keySet());
        SentinelRecord record = records.get("Alpha");
        assertEquals(sha256(alpha), record.getLastHash());
        assertEquals(2, record.getClassCount());
        assertTrue(record.getLastTimestamp().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d E[SD]T"));
        assertTrue(log.contains(block(record, "New")) && log.contains(block(records.get("Beta"), "New")), log);
        assertTrue(log.contains("Initial scan complete. Watching quietly."));
        assertTrue(log.contains("Resting. The forest grows quiet."));
    }

    @Test
    void historyRaisesTheTestNumberOnlyForAChangedJarAndKeepsWarnings() throws Exception {
        // Malformed history is left as it is and the scan goes on; an empty file is no history.
        Path data = Files.writeString(home.resolve(".atlas-sentinel/sentinel-data.json"), "{");
        plugin("Alpha", "");
        plugin("Beta", "");
        assertTrue(start().contains("Initial scan complete."));
        assertEquals("{", Files.readString(data));
        Files.writeString(data, "");
        start();
        Map<String, SentinelRecord> records = records();
        assertEquals(1, records.get("Alpha").getTestNumber());
        SentinelRecord beta = records.get("Beta");
        // Keeps Beta's hash and test number but sets 2 warnings, to show that an unchanged JAR
        // keeps its warnings.
        records.put("Beta", new SentinelRecord("Beta", beta.getLastHash(), 1, beta.getLastTimestamp(), beta.getClassCount(), 2));
        new SentinelStore(Logger.getAnonymousLogger()).save(records);

        // The inner class changes Alpha's bytes and so its hash; the test expects test number 2
        // and a block that reports it as New.
        plugin("Alpha", "static class Inner {}");
        String log = start();
        records = records();
        assertEquals(2, records.get("Alpha").getTestNumber());
        assertEquals(1, records.get("Beta").getTestNumber());
        assertEquals(2, records.get("Beta").getWarnings());
        assertTrue(log.contains(block(records.get("Alpha"), "New")) && log.contains(block(records.get("Beta"), "Unchanged")), log);
    }

    @Test
    void scanOnlyMatchesWithCaseWhileTheSelfSkipIgnoresCase() throws Exception {
        plugin("Alpha", "");
        plugin("Beta", "");
        // Lower case of the sentinel's own name, so the self skip drops it even though scan-only
        // lists it.
        plugin("atlassentinel", "");
        Files.createDirectories(plugins.resolve("AtlasSentinel"));
        // Writing config.yml first keeps saveDefaultConfig from replacing it; beta differs from
        // Beta in case, so only Alpha is both listed and scanned.
        Files.writeString(plugins.resolve("AtlasSentinel/config.yml"), "scan-only: [Alpha, beta, atlassentinel]");

        assertTrue(start().contains("Filtering enabled. Watching only: [Alpha, beta, atlassentinel]"));
        assertEquals(Set.of("Alpha"), records().keySet());
    }

    @Test
    void aJarThatCanNoLongerBeReadIsReportedAndTheOthersAreStillSaved() throws Exception {
        // The server enables plugins in file name order, so Alpha deletes Beta's JAR before the scan.
        plugin("Alpha", "public void onEnable() { new java.io.File(\"plugins/Beta.jar\").delete(); }");
        // Beta's class is loaded before any plugin is enabled, so Beta stays registered after its
        // file is gone, and reading its JAR then fails.
        plugin("Beta", "");

        assertTrue(start().contains("[AtlasSentinel] Error processing plugin Beta: "));
        assertEquals(Set.of("Alpha"), records().keySet());
    }

    private String start() throws Exception {
        // The server folder is the working directory, so the server's relative plugins path and
        // Alpha's plugins/Beta.jar resolve inside the temp directory.
        Process server = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin/java").toString(),
                "-Duser.home=" + home, "-jar", codeSource(Bukkit.class).toString())
                .directory(plugins.getParent().toFile()).redirectErrorStream(true).start();
        // Closing standard input makes the console read return null, so the server disables its
        // plugins and exits without a stop line.
        server.getOutputStream().close();
        // Reads the merged output to its end before waitFor, so a full pipe cannot block the
        // child.
        String log = new String(server.getInputStream().readAllBytes(), UTF_8);
        assertEquals(0, server.waitFor(), log);
        return log;
    }

    private Map<String, SentinelRecord> records() {
        // Sets the home the server got as a system property of this whole JVM before the store is
        // built.
        System.setProperty("user.home", home.toString());
        return new SentinelStore(Logger.getAnonymousLogger()).load();
    }

    private Path plugin(String name, String body) throws Exception {
        Path classes = Files.createTempDirectory(dir, name);
        Path source = Files.writeString(classes.resolve("Main.java"),
                "package p" + name + "; public class Main extends org.bukkit.plugin.java.JavaPlugin { " + body + " }");
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
                "-cp", codeSource(Bukkit.class).toString(), "-d", classes.toString(), source.toString()));
        // The source is removed so that only class files and plugin.yml go into the JAR.
        Files.delete(source);
        Files.writeString(classes.resolve("plugin.yml"), "name: " + name + "\nmain: p" + name + ".Main");
        return jar(classes, plugins.resolve(name + ".jar"));
    }

    private static Path jar(Path from, Path to) throws Exception {
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(to)); Stream<Path> files = Files.walk(from)) {
            for (Path file : files.filter(Files::isRegularFile).toList()) {
                // Entry names are paths relative to the root, so a class in package pAlpha is
                // stored under pAlpha/Main.class.
                out.putNextEntry(new JarEntry(from.relativize(file).toString()));
                Files.copy(file, out);
            }
        }
        return to;
    }

    private static Path codeSource(Class<?> type) throws Exception {
        return Path.of(type.getProtectionDomain().getCodeSource().getLocation().toURI());
    }

    private static String sha256(Path file) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file)));
    }

    private static String block(SentinelRecord record, String status) {
        // Joins with a line break plus the prefix each following line carries under the server's
        // "[LEVEL] message" format, so contains matches the block from Project: on.
        return String.join(System.lineSeparator() + "[INFO] [AtlasSentinel] ", "Project: " + record.getProjectName(),
                "Build detected: " + status, "Test #: " + record.getTestNumber(), "Timestamp: " + record.getLastTimestamp(),
                "Classes (approx Java files): " + record.getClassCount(), "Warnings: " + record.getWarnings(),
                "Notes: All systems nominal.");
    }
}
