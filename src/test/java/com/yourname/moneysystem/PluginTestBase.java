/*
 * Base for the plugin tests: each test gets its own temporary run folder and a new Console writing
 * into an in-memory buffer, so one test's output never reaches another. run clears the buffer
 * before feeding its lines, so its result holds only what those lines printed. The helpers read
 * the plugin's data folder and its SQLite database directly to check persisted state.
 */
package com.yourname.moneysystem;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import standin.Console;

/** Runs the plugin on the stand-in server, fed console lines as a user would type them. */
abstract class PluginTestBase {
    @TempDir
    Path runFolder;

    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private Console console;

    @BeforeEach
    void startServer() throws Exception {
        // Autoflush with UTF-8 puts each printed line in the buffer before run decodes it with the
        // same charset.
        console = new Console(runFolder.toFile(), new PrintStream(output, true, StandardCharsets.UTF_8));
    }

    /** Runs the lines, a tick after each, and returns what they printed. */
    String run(String... lines) throws Exception {
        // Without this reset, output of earlier calls would be returned again.
        output.reset();
        for (String line : lines) {
            console.run(line);
        }
        return output.toString(StandardCharsets.UTF_8);
    }

    Path dataFile(String name) {
        return runFolder.resolve("plugins/MoneySystem/" + name);
    }

    Connection database() throws SQLException {
        return DriverManager.getConnection("jdbc:sqlite:" + dataFile("database.db"));
    }

    int count(String table) throws SQLException {
        try (Connection conn = database(); ResultSet rs = conn.createStatement().executeQuery("SELECT COUNT(*) FROM " + table)) {
            return rs.getInt(1);
        }
    }

    static void assertContains(String output, String... expected) {
        for (String text : expected) {
            // The failure message is built only when the check fails, and it shows the whole
            // output.
            assertTrue(output.contains(text), () -> "missing \"" + text + "\" in:\n" + output);
        }
    }
}
