/*
 * Holds one plugin's state from its last scan: its name, JAR hash, test number, formatted
 * timestamp, class count and warning count. SentinelStore reads and writes these through Gson,
 * which maps fields by name. Renaming a field therefore changes the JSON key, and older saved
 * files would no longer fill that field.
 */
package com.qualevel.sentinel.core;

public final class SentinelRecord {

    private final String projectName;
    private final String lastHash;
    private final int testNumber;
    private final String lastTimestamp;
    private final int classCount;
    private final int warnings;

public SentinelRecord(
        String projectName,
        String lastHash,
        int testNumber,
        String lastTimestamp,
        int classCount,
        int warnings
) {
    this.projectName = projectName;
    this.lastHash = lastHash;
    this.testNumber = testNumber;
    this.lastTimestamp = lastTimestamp;
    this.classCount = classCount;
    this.warnings = warnings;
}

    public String getProjectName() {
        return projectName;
    }

    public String getLastHash() {
        return lastHash;
    }

    public int getTestNumber() {
        return testNumber;
    }

    public String getLastTimestamp() {
        return lastTimestamp;
    }

    public int getClassCount() {
        return classCount;
    }

    public int getWarnings() {
        return warnings;
    }
}
