/*
 * Drives the plug-in end to end by feeding typed command lines to ConsoleHost.run, capturing
 * everything it prints, and asserting on that text. Each call to run is one whole server session:
 * the plug-in is enabled, every line runs in order, and then the plug-in is disabled. Before each
 * test, freshServer deletes config.yml and drops the updates table, so every test begins as a
 * first start. Tests that need existing rows first call run() with no lines so the plug-in creates
 * the table, then insert rows directly over JDBC. Every test needs a reachable local
 * MySQL-protocol server that has the coreupdates database and user.
 */
package me.solbetro.CoreUpdates;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.ConsoleHost;

/** Loads the plug-in through the console host, as the start does, against the MariaDB that config.yml names. */
class CoreUpdatesTest {
    /**
     * A relative path, so it resolves against the working directory, and the tests expect the
     * plug-in to read and save its config there.
     */
    static final Path CONFIG = Path.of("plugins/CoreUpdates/config.yml");

    /**
     * The database name and host match the defaults that the first test expects the plug-in to
     * write. Each call opens a new connection, which the caller must close.
     */
    static Connection connect() throws Exception {
        return DriverManager.getConnection("jdbc:mysql://localhost:3306/coreupdates?useSSL=false", "coreupdates", "coreupdates");
    }

    static String run(Stream<String> lines) throws Exception {
        // The output is decoded with the same charset the PrintStream encodes with, so messages
        // round-trip unchanged. The stream autoflushes, so nothing is left buffered when run
        // returns.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ConsoleHost.run(lines, new PrintStream(out, true, StandardCharsets.UTF_8));
        return out.toString(StandardCharsets.UTF_8);
    }

    static String run(String... lines) throws Exception {
        return run(Stream.of(lines));
    }

    /**
     * Replaces the whole file. Keys it leaves out are read from the bundled defaults, so
     * "Database:\n  dbpass: wrong\n" keeps the default host and database name but changes the
     * password.
     */
    static void writeConfig(String yaml) {
        try {
            Files.createDirectories(CONFIG.getParent());
            Files.writeString(CONFIG, yaml);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** An update posted in the last days of 2025, whose week-based year is already 2026. */
    static void insertOldUpdate() throws Exception {
        // The id is left to the table, so on a freshly created table this row gets ID 1. Its
        // expected rendering "29/12/25" shows the two-digit calendar year 25, not the week-based
        // 26.
        try (Connection conn = connect();
                PreparedStatement st = conn.prepareStatement("INSERT INTO updates(content, time, player) VALUES(?, ?, ?)")) {
            st.setString(1, "old news ");
            st.setString(2, "2025-12-29 12:00:00");
            st.setString(3, "steve");
            st.executeUpdate();
        }
    }

    /**
     * Dropping the table needs the database to be up, so any test fails here if it is not.
     */
    @BeforeEach
    void freshServer() throws Exception {
        Files.deleteIfExists(CONFIG);
        try (Connection conn = connect()) {
            conn.createStatement().executeUpdate("DROP TABLE IF EXISTS updates");
        }
    }

    @Test
    void startWritesConfigCreatesTableAndReportsConnection() throws Exception {
        // On the first session there is no table, so the plug-in creates it. The second session
        // finds the table and reports that it exists.
        assertTrue(run().contains("Table(s) created successfully!"));
        String config = Files.readString(CONFIG);
        assertTrue(config.contains("dbhost: localhost") && config.contains("dbname: coreupdates") && config.contains("limit: 5"), config);
        assertTrue(run().contains("Database Connection success! Table(s) exist"));

        // Only dbpass is overridden, so the connection reaches the right host and database but
        // fails on the password.
        writeConfig("Database:\n  dbpass: wrong\n");
        assertTrue(run().contains("Database connection error"));
    }

    @Test
    void updatesListsNewestFirstWithCalendarYear() throws Exception {
        run();
        insertOldUpdate();
        // The console's update gets ID 2 because the inserted row holds ID 1. The header shows the
        // default limit of 5, not the row count, which is 2.
        String out = run("/coreupdates create fresh news", "steve /updates");
        assertTrue(out.contains("UPDATES (5)"), out);
        assertTrue(out.contains("12:00 29/12/25 old news (1) ~ steve"), out);
        // Newest first: the later row, ID 2, must print before the older one.
        assertTrue(out.indexOf("fresh news (2) ~ Console") < out.indexOf("old news"), out);
    }

    @Test
    void updatesShowsOneById() throws Exception {
        run();
        insertOldUpdate();
        // One session covers four cases: an existing ID, a missing ID, a non-numeric ID, and two
        // IDs, each with its own message.
        String out = run("steve /updates 1", "/updates 7", "/updates abc", "/updates 1 2");
        assertTrue(out.contains("UPDATES (ID: 1)") && out.contains("12:00 29/12/25 old news (1) ~ steve"), out);
        assertTrue(out.contains("The update with the ID of 7 does not exist. Please try again."), out);
        assertTrue(out.contains("Update ID must be a number."), out);
        assertTrue(out.contains("You can only specify 1 update to view."), out);
    }

    @Test
    void createStoresUnderSenderName() throws Exception {
        // Trace: the console creates ID 1, and steve is refused until "op steve". Then the
        // upper-case NEW still creates ID 2 under steve, so the subcommand is expected to be
        // case-insensitive. An empty message is rejected, and an 81-character message is expected
        // to fail when stored. The check that "(3)" is absent proves neither rejected line stored
        // a row.
        String out = run("/coreupdates create fixed spawn", "steve /coreupdates create hi", "op steve", "steve /coreupdates NEW hello",
                "/coreupdates create", "/coreupdates create " + "x".repeat(81), "/updates");
        assertTrue(out.contains("fixed spawn (1) ~ Console") && out.contains("hello (2) ~ steve"), out);
        assertTrue(out.contains("You are not permitted to do this!"), out);
        assertTrue(out.contains("Please specify an update message!"), out);
        assertTrue(out.contains("An error occured while creating an update."), out);
        assertFalse(out.contains("(3)"), out);
    }

    @Test
    void deleteRemovesById() throws Exception {
        // Trace: ID 1 is created and steve is refused. "remove" with no ID still asks for an ID,
        // and the first delete succeeds. Deleting ID 1 again is expected to report an error, and
        // viewing it then reports that it does not exist.
        String out = run("/coreupdates create gone soon", "steve /coreupdates delete 1", "/coreupdates remove", "/coreupdates delete 1",
                "/coreupdates delete 1", "/updates 1");
        assertTrue(out.contains("You are not permitted to do this!"), out);
        assertTrue(out.contains("Please specify an update ID to delete!"), out);
        assertTrue(out.contains("Update ID: 1 has been deleted successfully!"), out);
        assertTrue(out.contains("An error occured while deleting an update."), out);
        assertTrue(out.contains("The update with the ID of 1 does not exist."), out);
    }

    @Test
    void updateSavesSettingAndAppliesIt() throws Exception {
        run();
        insertOldUpdate();
        // Settings take effect within the same session. After limit 1, only the newest row ("fresh
        // news", ID 2) is listed. After dbname nosuch, the next /updates fails to connect. Both
        // values must also be saved to disk.
        String out = run("steve /coreupdates update limit 2", "/coreupdates update", "/coreupdates update limit", "/coreupdates update limit abc",
                "/coreupdates create fresh news", "/coreupdates update limit 1", "/updates", "/coreupdates update dbname nosuch", "/updates");
        assertTrue(out.contains("You are not permitted to do this!"), out);
        assertTrue(out.contains("Please specify an item to update!") && out.contains("Please specify a value!"), out);
        assertTrue(out.contains("Limit must be a number"), out);
        assertTrue(out.contains("UPDATES (1)") && out.contains("fresh news") && !out.contains("old news"), out);
        assertTrue(out.contains("Error - DB Connection - Please Check the config file!"), out);
        String config = Files.readString(CONFIG);
        assertTrue(config.contains("limit: 1") && config.contains("dbname: nosuch"), config);
    }

    @Test
    void reloadRereadsConfigFromDisk() throws Exception {
        // The stream is lazy, and onEnable runs before any line is pulled. So peek rewrites
        // config.yml just before each /updates line executes, after the plug-in has loaded its
        // config. The first /updates still shows 5 because the plug-in keeps the loaded config
        // until the console reloads it. The later /updates then shows 2. The rewritten file has no
        // Database section, so the connection settings fall back to the defaults.
        String out = run(Stream.of("/updates", "steve /coreupdates reload", "/coreupdates reload", "/updates", "/coreupdates")
                .peek(line -> {
                    if (line.equals("/updates")) {
                        writeConfig("Updates:\n  limit: 2\n");
                    }
                }));
        assertTrue(out.contains("UPDATES (5)") && out.contains("UPDATES (2)"), out);
        assertTrue(out.indexOf("UPDATES (5)") < out.indexOf("UPDATES (2)"), out);
        assertTrue(out.contains("You are not permitted to do this!"), out);
        assertTrue(out.contains("Please specify a core function"), out);
    }
}
