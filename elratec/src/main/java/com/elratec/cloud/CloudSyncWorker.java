package com.elratec.cloud;

import com.elratec.ElraTecConfig;
import com.elratec.backup.SnapshotManager;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Base64;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.core.checksums.RequestChecksumCalculation;
import software.amazon.awssdk.core.sync.RequestBody;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.S3ClientBuilder;
import software.amazon.awssdk.services.s3.S3Configuration;
import software.amazon.awssdk.services.s3.model.PutObjectRequest;

/**
 * Background worker that asynchronously uploads chunk files to cloud storage.
 * <p>
 * Architecture:
 * <ul>
 *   <li>Tasks are added with {@link #enqueue}</li>
 *   <li>Worker threads dequeue tasks, upload files to S3 or WebDAV</li>
 *   <li>On failure, the chunk is marked as errored and the task is re-queued</li>
 *   <li>The queue is in-memory (not persisted across restarts)</li>
 * </ul>
 */
public class CloudSyncWorker {

    private static final Logger LOGGER = LoggerFactory.getLogger("ElraTec/CloudSync");

    private final SnapshotManager sm;
    private final ElraTecConfig config;
    private final Path backupRoot;
    private final BlockingQueue<CloudTask> queue;
    private final ExecutorService workers;
    private final AtomicBoolean running = new AtomicBoolean(false);
    private final S3Client s3Client;
    private static final HttpClient MKCOL_CLIENT = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(15)).build();

    public CloudSyncWorker(SnapshotManager sm, ElraTecConfig config, Path backupRoot) {
        this.sm = sm;
        this.config = config;
        this.backupRoot = backupRoot;
        // Bounded at 16384 tasks. enqueue uses offer, so once the queue is full new tasks are
        // dropped rather than blocking the caller.
        this.queue = new LinkedBlockingQueue<>(16384);
        // Threads are daemons, so a pool that was never stopped does not keep the JVM alive. Every
        // pool thread has the same name.
        this.workers = Executors.newFixedThreadPool(config.cloudSyncWorkers, r -> {
            Thread t = new Thread(r, "ElraTec-CloudSync");
            t.setDaemon(true);
            return t;
        });

        // The S3 client exists only for provider "s3" with a non-empty access key. Otherwise it
        // stays null, and every uploadS3 call returns false.
        if ("s3".equals(config.cloudProvider) && !config.cloudS3AccessKey.isEmpty()) {
            AwsBasicCredentials creds = AwsBasicCredentials.create(config.cloudS3AccessKey, config.cloudS3SecretKey);
            String endpoint = config.cloudS3Endpoint;
            String region = config.cloudS3Region;
            S3ClientBuilder builder = S3Client.builder()
                    .credentialsProvider(StaticCredentialsProvider.create(creds))
                    .region(Region.of(region != null && !region.isEmpty() ? region : "us-east-1"));
            if (endpoint != null && !endpoint.isEmpty()) {
                builder.endpointOverride(URI.create(endpoint));
                // With an endpoint override, the bucket goes in the URL path rather than in the
                // host name.
                builder.forcePathStyle(true);
                // An S3-compatible server need not decode the SDK's aws-chunked bodies or its
                // default checksum trailers, so the file goes as one plain, signed body.
                builder.serviceConfiguration(S3Configuration.builder().chunkedEncodingEnabled(false).build())
                        .requestChecksumCalculation(RequestChecksumCalculation.WHEN_REQUIRED);
            }
            this.s3Client = builder.build();
        } else {
            this.s3Client = null;
        }
    }

    /** Start worker threads. */
    public void start() {
        // With cloud disabled, running stays false, so enqueue discards every task and no loop is
        // ever submitted.
        if (!config.isCloudEnabled()) {
            LOGGER.info("Cloud sync disabled — no provider configured.");
            return;
        }
        running.set(true);
        // One loop per configured worker. Each loop holds its pool thread until running is cleared
        // or the thread is interrupted.
        for (int i = 0; i < config.cloudSyncWorkers; i++) {
            workers.submit(this::workerLoop);
        }
        LOGGER.info("Cloud sync started: {} → {} ({} workers)",
            config.cloudProvider,
            "s3".equals(config.cloudProvider) ? config.cloudS3Bucket : config.cloudWebdavUrl,
            config.cloudSyncWorkers);
    }

    /** Stop workers. */
    public void stop() {
        // Clear running first so loops exit at their next check. shutdownNow then interrupts
        // threads blocked in poll or sleep. Tasks still queued are not uploaded.
        running.set(false);
        workers.shutdownNow();
        try {
            workers.awaitTermination(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // The client is closed only after the wait, so uploads still in flight are not cut off by
        // the close.
        if (s3Client != null) {
            try { s3Client.close(); } catch (Exception e) {}
        }
        LOGGER.info("Cloud sync stopped.");
    }

    /** Enqueue a chunk for cloud upload. */
    public void enqueue(long snapshotId, String dimension, int cx, int cz, String storedPath) {
        // Tasks arriving before start or after stop are dropped. The offer result is ignored, so
        // overflow is silent too.
        if (!running.get()) return;
        queue.offer(new CloudTask(snapshotId, dimension, cx, cz, storedPath));
    }

    // -----------------------------------------------------------------------
    // Worker loop
    // -----------------------------------------------------------------------

    private void workerLoop() {
        while (running.get()) {
            try {
                // The 2-second timeout bounds how long an idle loop takes to notice that running
                // was cleared.
                CloudTask task = queue.poll(2, TimeUnit.SECONDS);
                if (task == null) continue;
                uploadTask(task);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            } catch (Exception e) {
                LOGGER.error("Cloud sync worker error", e);
            }
        }
    }

    private void uploadTask(CloudTask task) {
        // Read the local file
        Path localPath = backupRoot.resolve("snap-" + task.snapshotId)
            .resolve(task.storedPath);
        // A missing local file is not retried and the chunk is never marked synced.
        if (!Files.exists(localPath)) {
            LOGGER.warn("Cloud sync: local file missing: {}", localPath);
            return;
        }

        // The colon becomes a path level. For example, snapshot 7, "minecraft:overworld" and
        // "c.bin" give "snap-7/minecraft/overworld/c.bin".
        String remoteKey = String.format("snap-%d/%s/%s",
            task.snapshotId, task.dimension.replace(':', '/'), task.storedPath);

        // An unknown provider returns false, so the task is retried every ~5 s for as long as
        // running stays set.
        boolean ok = switch (config.cloudProvider) {
            case "s3" -> uploadS3(localPath, remoteKey);
            case "webdav" -> uploadWebDAV(localPath, remoteKey);
            default -> false;
        };

        if (ok) {
            sm.markCloudSynced(task.snapshotId, task.dimension, task.cx, task.cz);
        } else {
            // Retries are unlimited. The chunk is marked errored, the sleep keeps this worker busy
            // for 5 s, and the task rejoins at the tail; it is dropped if the queue is full.
            sm.markCloudError(task.snapshotId, task.dimension, task.cx, task.cz);
            LOGGER.debug("Cloud sync failed for {}, error_count incremented, will retry", remoteKey);
            // Re-enqueue with delay
            try { Thread.sleep(5000); } catch (InterruptedException ignored) {}
            if (running.get()) queue.offer(task);
        }
    }

    // -----------------------------------------------------------------------
    // S3 (PutObject through the SDK client, signed with the access key)
    // -----------------------------------------------------------------------

    private boolean uploadS3(Path localFile, String key) {
        if (s3Client == null) {
            LOGGER.error("S3 upload attempted but S3Client is null — check cloud config.");
            return false;
        }
        try {
            PutObjectRequest request = PutObjectRequest.builder()
                    .bucket(config.cloudS3Bucket)
                    .key(key)
                    .contentType("application/octet-stream")
                    .build();
            s3Client.putObject(request, RequestBody.fromFile(localFile));
            return true;
        } catch (Exception e) {
            LOGGER.error("S3 upload error for {}: {}", key, e.getMessage());
            return false;
        }
    }

    // -----------------------------------------------------------------------
    // WebDAV (HTTP PUT + an MKCOL per folder level for directory creation)
    // -----------------------------------------------------------------------

    private boolean uploadWebDAV(Path localFile, String key) {
        try {
            byte[] data = Files.readAllBytes(localFile);
            String urlStr = config.cloudWebdavUrl;
            // The key always starts with "snap-", so this gives exactly one slash between the base
            // URL and the key.
            if (!urlStr.endsWith("/")) urlStr += "/";
            urlStr += key;

            URL url = URI.create(urlStr).toURL();
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("PUT");
            conn.setDoOutput(true);
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            conn.setRequestProperty("Content-Type", "application/octet-stream");

            // An empty username means no Authorization header is sent.
            if (!config.cloudWebdavUsername.isEmpty()) {
                String auth = Base64.getEncoder().encodeToString(
                    (config.cloudWebdavUsername + ":" + config.cloudWebdavPassword).getBytes());
                conn.setRequestProperty("Authorization", "Basic " + auth);
            }

            // MKCOL each folder level of the key in turn, with the trailing slash ("snap-7/", then
            // "snap-7/minecraft/", ...): a WebDAV server creates a collection only inside an
            // existing one and answers 409 otherwise (RFC 4918). Statuses are not checked and
            // errors are ignored (an existing folder answers 405), so the PUT alone decides the
            // result. HttpURLConnection refuses the MKCOL method, so these go through HttpClient.
            String folderUrl = urlStr.substring(0, urlStr.length() - key.length());
            String[] folders = key.split("/");
            for (int i = 0; i < folders.length - 1; i++) {
                folderUrl += folders[i] + "/";
                try {
                    HttpRequest.Builder mkcol = HttpRequest.newBuilder(URI.create(folderUrl))
                        .method("MKCOL", HttpRequest.BodyPublishers.noBody())
                        .timeout(Duration.ofSeconds(30));
                    if (!config.cloudWebdavUsername.isEmpty()) {
                        String auth = Base64.getEncoder().encodeToString(
                            (config.cloudWebdavUsername + ":" + config.cloudWebdavPassword).getBytes());
                        mkcol.header("Authorization", "Basic " + auth);
                    }
                    MKCOL_CLIENT.send(mkcol.build(), HttpResponse.BodyHandlers.discarding());
                } catch (Exception ignored) {
                    // Directory may already exist
                }
            }

            // conn is not connected until here, so the PUT is sent after the MKCOLs.
            try (OutputStream os = conn.getOutputStream()) {
                os.write(data);
            }
            int code = conn.getResponseCode();
            // Non-2xx returns false without a log line, unlike the S3 path.
            return code >= 200 && code < 300;
        } catch (Exception e) {
            LOGGER.error("WebDAV upload error for {}: {}", key, e.getMessage());
            return false;
        }
    }

    /**
     * cx and cz are used only for markCloudSynced. storedPath is resolved under the snapshot's
     * "snap-<id>" directory.
     */
    private record CloudTask(long snapshotId, String dimension, int cx, int cz, String storedPath) {}
}
