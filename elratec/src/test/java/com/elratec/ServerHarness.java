package com.elratec;

import com.elratec.backup.StreamingBackupEngine;

import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import net.minecraft.server.StandInServer;

/**
 * Runs the stand-in server in-process on a folder, with the mod from the classpath, and collects
 * what it prints on its console.
 */
public final class ServerHarness implements AutoCloseable {
    public final Path dir;
    public final StandInServer server;
    private final List<String> lines = new CopyOnWriteArrayList<>();
    private final Thread thread;

    /** configJson, when not null, is written to config/elratec.json before the start. */
    public ServerHarness(Path dir, String configJson) throws Exception {
        this.dir = dir;
        if (configJson != null) {
            Files.createDirectories(dir.resolve("config"));
            Files.writeString(dir.resolve("config/elratec.json"), configJson);
        }
        PrintStream out = new PrintStream(OutputStream.nullOutputStream(), true, StandardCharsets.UTF_8) {
            @Override
            public void println(String line) {
                lines.add(line);
                System.out.println("[console] " + line);
            }
        };
        server = new StandInServer(dir, out);
        thread = new Thread(() -> {
            try {
                server.run();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }, "Server thread");
        thread.start();
        server.started().get(60, TimeUnit.SECONDS);
    }

    /** Runs one console line and returns what it printed while it ran. */
    public List<String> run(String line) throws Exception {
        int from = lines.size();
        server.submit(line).get(60, TimeUnit.SECONDS);
        // A stream reads one copy of the list, while other threads may still be printing.
        return lines.stream().skip(from).toList();
    }

    /** Waits until a console line containing the text has been printed, and returns it. */
    public String await(String text) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            for (String line : lines) if (line.contains(text)) return line;
            Thread.sleep(50);
        }
        throw new AssertionError("No console line with \"" + text + "\" in:\n" + String.join("\n", lines));
    }

    public List<String> lines() { return lines; }

    /** Waits until the backup engine has taken every queued chunk and stored it. */
    public void awaitBackup() throws InterruptedException {
        long last = -1;
        for (int i = 0; i < 200; i++) {
            StreamingBackupEngine.Status status = StreamingBackupEngine.INSTANCE.getStatus();
            if (status.queueSize() == 0 && status.totalChunks() == last) return;
            last = status.totalChunks();
            Thread.sleep(250);
        }
        throw new AssertionError("The backup queue did not drain");
    }

    /** The rows of a query on the mod's index, each row's columns joined by spaces. */
    public List<String> query(String sql, Object... params) throws SQLException {
        List<String> rows = new ArrayList<>();
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + dir.resolve("elratec/backups/elratec.db"));
             PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) ps.setObject(i + 1, params[i]);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    StringBuilder row = new StringBuilder();
                    for (int col = 1; col <= rs.getMetaData().getColumnCount(); col++) {
                        row.append(col > 1 ? " " : "").append(rs.getString(col));
                    }
                    rows.add(row.toString());
                }
            }
        }
        return rows;
    }

    @Override
    public void close() throws Exception {
        if (thread.isAlive()) server.submit("stop");
        thread.join(30_000);
    }
}
