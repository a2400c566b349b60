/*
 * Checks that a world save reaches a cloud store, end to end: a local Receiver records each HTTP
 * request and answers with a chosen status, and ServerHarness runs the server with a JSON config
 * that points at it. savedAndSynced saves, then waits until the cloud_objects table marks nine
 * objects synced. The tests then compare the recorded requests with the chunk kept in the local
 * backup.
 */
package com.elratec.cloud;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elratec.ElraTecConfig;
import com.elratec.Receiver;
import com.elratec.ServerHarness;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CloudSyncTest {
    @TempDir Path dir;

    /** Starts the server, waits for the upload workers, saves, and waits until all 9 chunks are synced. */
    private static ServerHarness savedAndSynced(Path dir, String config) throws Exception {
        ServerHarness h = new ServerHarness(dir, config);
        // Waits up to 200 × 50 ms, about 10 s, for the upload thread to exist; if it never appears
        // the loop just ends and the count assertion below fails.
        for (int i = 0; i < 200 && Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getName().equals("ElraTec-CloudSync")); i++) Thread.sleep(50);
        h.run("save-all");
        // Polls up to 300 × 100 ms, about 30 s, for exactly nine synced rows; the assertion after
        // the loop turns a timeout into a failure.
        for (int i = 0; i < 300 && !h.query("SELECT COUNT(*) FROM cloud_objects WHERE synced=1").equals(List.of("9")); i++) {
            Thread.sleep(100);
        }
        assertEquals(List.of("9"), h.query("SELECT COUNT(*) FROM cloud_objects WHERE synced=1"));
        return h;
    }

    private static byte[] stored(Path dir, String name) throws Exception {
        return Files.readAllBytes(dir.resolve("elratec/backups/snap-1").resolve(name));
    }

    @Test
    void webdavCreatesEachFolderLevelThenPutsAndRetriesAFailure() throws Exception {
        // Answers as a WebDAV server does: a collection only inside an existing one, a file only
        // into an existing collection. The first PUT fails with 500.
        Set<String> collections = ConcurrentHashMap.newKeySet();
        collections.add("/dav/");
        AtomicInteger failures = new AtomicInteger(1);
        try (Receiver dav = new Receiver(r -> {
            // Parent collection, with its trailing slash: for /dav/snap-1/minecraft/ the search
            // starts before the final slash, so it yields /dav/snap-1/; for /dav/snap-1/a.zst it
            // also yields /dav/snap-1/.
            String parent = r.path().substring(0, r.path().lastIndexOf('/', r.path().length() - 2) + 1);
            return switch (r.method()) {
                // 409 without the parent, 201 when new, 405 when it exists, so each folder level
                // must be made top down.
                case "MKCOL" -> !collections.contains(parent) ? 409 : collections.add(r.path()) ? 201 : 405;
                // failures starts at 1, so only the first PUT gets 500.
                case "PUT" -> failures.getAndDecrement() > 0 ? 500 : collections.contains(parent) ? 201 : 409;
                default -> 400;
            };
        })) {
            String config = "{\"web_enabled\": false, \"cloud_provider\": \"webdav\", \"cloud_webdav_url\": \"" + dav.url("/dav")
                    + "\", \"cloud_webdav_username\": \"user\", \"cloud_webdav_password\": \"pass\", \"cloud_sync_workers\": 1}";
            try (ServerHarness h = savedAndSynced(dir, config)) {
                assertTrue(collections.containsAll(List.of("/dav/snap-1/", "/dav/snap-1/minecraft/", "/dav/snap-1/minecraft/overworld/")));
                // Keeps the last matching PUT, so a retried upload is checked rather than a failed
                // attempt.
                Receiver.Request put = dav.requests.stream()
                        .filter(r -> r.method().equals("PUT") && r.path().equals("/dav/snap-1/minecraft/overworld/chunk-0-0.zst"))
                        .reduce((a, b) -> b).orElseThrow();
                assertArrayEquals(stored(dir, "chunk-0-0.zst"), put.body());
                assertEquals("Basic " + Base64.getEncoder().encodeToString("user:pass".getBytes(StandardCharsets.UTF_8)),
                        put.headers().getFirst("Authorization"));
                // The single injected 500 must be counted once across all objects.
                assertEquals(List.of("1"), h.query("SELECT SUM(error_count) FROM cloud_objects"));
            }
        }
    }

    @Test
    void s3PutsSignedObjectsUnderTheBucketPath() throws Exception {
        try (Receiver s3 = new Receiver(r -> 200)) {
            String config = "{\"web_enabled\": false, \"cloud_provider\": \"s3\", \"cloud_s3_endpoint\": \"" + s3.url("")
                    + "\", \"cloud_s3_bucket\": \"backups\", \"cloud_s3_access_key\": \"ACCESSKEY\", \"cloud_s3_secret_key\": \"secret\"}";
            try (ServerHarness h = savedAndSynced(dir, config)) {
                Receiver.Request put = s3.requests.stream()
                        .filter(r -> r.path().equals("/backups/snap-1/minecraft/overworld/chunk-0-0.zst")).findFirst().orElseThrow();
                assertEquals("PUT", put.method());
                // Only the prefix is checked; the rest of the signature header depends on the
                // request time.
                assertTrue(put.headers().getFirst("Authorization").startsWith("AWS4-HMAC-SHA256 Credential=ACCESSKEY/"));
                assertArrayEquals(stored(dir, "chunk-0-0.zst"), put.body());
            }
        }
    }

    @Test
    void cloudIsEnabledOnlyWithTheProvidersRequiredFields() {
        ElraTecConfig c = new ElraTecConfig();
        assertFalse(c.isCloudEnabled());
        c.cloudProvider = "s3";
        c.cloudS3Bucket = "b";
        // A bucket alone is not enough for s3; the access key set next turns it on.
        assertFalse(c.isCloudEnabled());
        c.cloudS3AccessKey = "k";
        assertTrue(c.isCloudEnabled());
        c.cloudProvider = "webdav";
        // The s3 fields left set do not count for webdav; its URL alone then enables it.
        assertFalse(c.isCloudEnabled());
        c.cloudWebdavUrl = "http://dav";
        assertTrue(c.isCloudEnabled());
    }
}
