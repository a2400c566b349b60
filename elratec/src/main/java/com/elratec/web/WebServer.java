/*
 * One handler serves every path on a two-thread daemon pool. It forms a "METHOD path" route,
 * parses the raw query into a map, and serves the page before any token check. It then enforces
 * the token and dispatches to the JSON endpoints for status, snapshots, audit events, diffs and
 * restore. Each exchange is closed in a finally block. A bad number answers 400, and other runtime
 * errors answer 500 with the exception text. stop returns at once when start has not run, and also
 * on a second call.
 */
package com.elratec.web;

import com.elratec.ElraTecConfig;
import com.elratec.audit.AuditEngine;
import com.elratec.backup.HotRestoreEngine;
import com.elratec.backup.SnapshotManager;
import com.elratec.backup.StreamingBackupEngine;
import com.elratec.command.ElraTecCommands;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2338;
import net.minecraft.class_3218;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The web panel: one HTML page and a JSON API over the snapshot index, the snapshot files and the
 * overworld it is handed. When the config holds a web_token, every API request carries it as
 * "Authorization: Bearer TOKEN" or "?token=TOKEN"; the page itself holds no data and asks for it.
 */
public class WebServer {
    private static final Logger LOGGER = LoggerFactory.getLogger("ElraTec/Web");
    private static final Gson GSON = new Gson();

    private final ElraTecConfig config;
    private final SnapshotManager sm;
    private final Path backupRoot;
    /**
     * Used to reach the server for the world folder and to resolve a snapshot's own dimension.
     */
    private final class_3218 overworld;
    /**
     * Null before start and after stop, which is how stop tells whether there is anything to free.
     */
    private HttpServer server;
    private ExecutorService executor;

    public WebServer(ElraTecConfig config, SnapshotManager snapshotManager, Path backupRoot, class_3218 overworld) {
        this.config = config;
        this.sm = snapshotManager;
        this.backupRoot = backupRoot;
        this.overworld = overworld;
    }

    public void start() throws IOException {
        // A backlog of 0 lets the system choose its default queue length.
        server = HttpServer.create(new InetSocketAddress(config.webBind, config.webPort), 0);
        // At most two requests run at once, so a long restore holds one of the two threads. The
        // threads are daemons, so they do not keep the JVM alive.
        executor = Executors.newFixedThreadPool(2, r -> {
            Thread t = new Thread(r, "ElraTec-Web");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        // The "/" context matches every path, so all routing happens in handle.
        server.createContext("/", this::handle);
        server.start();
    }

    /** Frees the port. */
    public void stop() {
        if (server == null) return;
        server.stop(0);
        executor.shutdownNow();
        server = null;
        LOGGER.info("Web panel stopped.");
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            // For example, "GET /api/snapshots". Query parameters are not part of the route.
            String route = ex.getRequestMethod() + " " + ex.getRequestURI().getPath();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            if (route.equals("GET /")) {
                try (InputStream page = WebServer.class.getResourceAsStream("/web/index.html")) {
                    send(ex, 200, "text/html; charset=utf-8", page.readAllBytes());
                }
                return;
            }
            // Every route other than the page is checked, unknown ones included, so a caller
            // without the token gets 401 rather than 404.
            if (config.isWebAuthRequired() && !authorized(ex, q)) {
                sendError(ex, 401, "missing or wrong token");
                return;
            }
            switch (route) {
                case "GET /api/status" -> sendJson(ex, 200, StreamingBackupEngine.INSTANCE.getStatus());
                // Either bound selects the range query, and the missing one widens. For example,
                // "?from=100" asks for 100 to Long.MAX_VALUE. With neither bound, the full list is
                // returned.
                case "GET /api/snapshots" -> sendJson(ex, 200, q.containsKey("from") || q.containsKey("to")
                        ? sm.getSnapshotsInRange(number(q, "from", 0L), number(q, "to", Long.MAX_VALUE))
                        : sm.listSnapshots());
                case "GET /api/audit" -> sendJson(ex, 200, sm.queryAuditEvents(q.get("dimension"), q.get("player"),
                        (int) number(q, "limit", 50L), number(q, "from", 0L), number(q, "to", 0L)));
                // Both ids are required; a missing one makes number throw, which becomes a 400.
                case "GET /api/diff" -> sendJson(ex, 200, AuditEngine.diffSnapshots(sm, backupRoot,
                        number(q, "older", null), number(q, "newer", null)));
                case "POST /api/restore" -> restore(ex, q);
                default -> sendError(ex, 404, "no such page: " + route);
            }
        } catch (NumberFormatException e) {
            sendError(ex, 400, "bad number: " + e.getMessage());
        } catch (RuntimeException e) {
            LOGGER.error("Web request failed", e);
            sendError(ex, 500, e.toString());
        } finally {
            ex.close();
        }
    }

    private void restore(HttpExchange ex, Map<String, String> q) throws IOException {
        // All five parameters are parsed before the snapshot lookup, so a missing one gives 400
        // even for an unknown id.
        long id = number(q, "id", null);
        int x1 = (int) number(q, "x1", null), z1 = (int) number(q, "z1", null);
        int x2 = (int) number(q, "x2", null), z2 = (int) number(q, "z2", null);
        Optional<SnapshotManager.SnapshotInfo> target = sm.listSnapshots().stream().filter(s -> s.id() == id).findFirst();
        if (target.isEmpty()) {
            sendError(ex, 404, "snapshot #" + id + " not found");
            return;
        }
        // A dedicated server keeps its world in <game dir>/<level name>.
        Path worldRoot = FabricLoader.getInstance().getGameDir().resolve(overworld.method_8503().method_27728().method_150());
        class_2338 rescue = new class_2338(config.rescueX, config.rescueY, config.rescueZ);
        // Restores into the snapshot's own dimension rather than into the overworld the panel was
        // given.
        class_3218 world = ElraTecCommands.resolveWorld(overworld.method_8503(), target.get().dimension());
        sendJson(ex, 200, HotRestoreEngine.hotRestore(sm, backupRoot, world, id, target.get().dimension(),
                worldRoot, x1, z1, x2, z2, rescue));
    }

    private boolean authorized(HttpExchange ex, Map<String, String> q) {
        String header = ex.getRequestHeaders().getFirst("Authorization");
        // A header that is not a Bearer header falls back to the token query parameter. The 7
        // skips "Bearer ".
        String given = header != null && header.startsWith("Bearer ") ? header.substring(7) : q.get("token");
        // MessageDigest.isEqual compares the bytes in a time that does not depend on where they
        // first differ.
        return given != null && MessageDigest.isEqual(given.getBytes(StandardCharsets.UTF_8),
                config.webToken.getBytes(StandardCharsets.UTF_8));
    }

    /** A missing parameter takes the fallback; with no fallback it is a bad number. */
    private static long number(Map<String, String> q, String key, Long fallback) {
        String value = q.get(key);
        // An empty value counts as missing, so "?limit=" gives the fallback of 50.
        if (value == null || value.isEmpty()) {
            if (fallback == null) throw new NumberFormatException(key + " is missing");
            return fallback;
        }
        // Non-numeric text throws here, and handle turns the message into a 400.
        return Long.parseLong(value);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            // Each key and value is decoded after the split, so an encoded "&" inside a value
            // survives. A pair with no "=" or an empty key is dropped, and a repeated key keeps
            // its last value.
            if (eq > 0) q.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    private static void sendJson(HttpExchange ex, int status, Object body) throws IOException {
        send(ex, status, "application/json", GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private static void sendError(HttpExchange ex, int status, String message) throws IOException {
        JsonObject error = new JsonObject();
        error.addProperty("error", message);
        sendJson(ex, status, error);
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        // The length is always known. A zero length makes HttpExchange use chunked encoding, which
        // closing the stream still ends.
        ex.sendResponseHeaders(status, body.length);
        // Closing the response stream completes the response.
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
