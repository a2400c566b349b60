package com.elratec.cloud;

import com.elratec.ElraTecConfig;
import com.elratec.backup.SnapshotManager;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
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
import software.amazon.awssdk.core.sync.RequestBody;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.S3ClientBuilder;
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

    public CloudSyncWorker(SnapshotManager sm, ElraTecConfig config, Path backupRoot) {
        this.sm = sm;
        this.config = config;
        this.backupRoot = backupRoot;
        // Capacity is 16384 tasks. Both enqueue and the retry path use offer, which returns false
        // instead of blocking when the queue is full, so the task is simply not queued.
        this.queue = new LinkedBlockingQueue<>(16384);
        // The pool size equals cloudSyncWorkers, and start submits exactly that many endless
        // loops, so each loop holds one thread. Daemon threads do not keep the JVM alive.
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
            }
            this.s3Client = builder.build();
        } else {
            this.s3Client = null;
        }
    }

    public void start() {
        if (!config.isCloudEnabled()) {
            LOGGER.info("Cloud sync disabled — no provider configured.");
            return;
        }
        // Must be set before submitting the loops, or each loop would see false and exit at once.
        running.set(true);
        for (int i = 0; i < config.cloudSyncWorkers; i++) {
            workers.submit(this::workerLoop);
        }
        LOGGER.info("Cloud sync started: {} → {} ({} workers)",
                config.cloudProvider,
                "s3".equals(config.cloudProvider) ? config.cloudS3Bucket : config.cloudWebdavUrl,
                config.cloudSyncWorkers);
    }

    public void stop() {
        // Clearing the flag first makes enqueue and the retry path stop adding tasks. shutdownNow
        // then interrupts threads blocked in poll.
        running.set(false);
        workers.shutdownNow();
        try {
            // wait for the interrupted workers to terminate
            workers.awaitTermination(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
        }
        // The client is closed only after the wait, so uploads still in flight are not cut off by
        // the close.
        if (s3Client != null) {
            try { s3Client.close(); } catch (Exception e) {}
        }
        LOGGER.info("Cloud sync stopped.");
    }

    /**
     * Enqueue a chunk for cloud upload. Ignored while the worker is not running.
     */
    public void enqueue(long snapshotId, String dimension, int cx, int cz, String storedPath) {
        // Tasks offered before start or after stop are discarded.
        if (!running.get()) return;
        queue.offer(new CloudTask(snapshotId, dimension, cx, cz, storedPath));
    }

    private void workerLoop() {
        while (running.get()) {
            try {
                // The 2-second timeout makes each loop recheck running at least that often.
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
        Path localPath = backupRoot.resolve("snap-" + task.snapshotId).resolve(task.storedPath);
        // A missing file is neither marked synced nor errored, and it is not retried.
        if (!Files.exists(localPath)) {
            LOGGER.warn("Cloud sync: local file missing: {}", localPath);
            return;
        }

        // Example: snapshot 7, dimension "minecraft:overworld" and storedPath "chunk.dat" give
        // "snap-7/minecraft/overworld/chunk.dat".
        String remoteKey = String.format("snap-%d/%s/%s",
                task.snapshotId, task.dimension.replace(':', '/'), task.storedPath);

        boolean ok = switch (config.cloudProvider) {
            case "s3" -> uploadS3(localPath, remoteKey);
            case "webdav" -> uploadWebDAV(localPath, remoteKey);
            // An unknown provider counts as a failure, so the task is marked errored and
            // re-queued.
            default -> false;
        };

        if (ok) {
            sm.markCloudSynced(task.snapshotId, task.dimension, task.cx, task.cz);
        } else {
            sm.markCloudError(task.snapshotId, task.dimension, task.cx, task.cz);
            LOGGER.debug("Cloud sync failed for {}, error_count incremented", remoteKey);
            // re-enqueue for retry
            if (running.get()) {
                queue.offer(task);
            }
        }
    }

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

    private boolean uploadWebDAV(Path localFile, String key) {
        try {
            // The whole file is held in memory for the PUT body.
            byte[] data = java.nio.file.Files.readAllBytes(localFile);
            String urlStr = config.cloudWebdavUrl;
            // Adds a slash only if the base lacks one, so exactly one slash joins the base and the
            // key.
            if (!urlStr.endsWith("/")) urlStr += "/";
            urlStr += key;

            java.net.URL url = URI.create(urlStr).toURL();
            java.net.HttpURLConnection conn = (java.net.HttpURLConnection) url.openConnection();
            conn.setRequestMethod("PUT");
            conn.setDoOutput(true);
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            conn.setRequestProperty("Content-Type", "application/octet-stream");

            if (!config.cloudWebdavUsername.isEmpty()) {
                String auth = java.util.Base64.getEncoder().encodeToString(
                        (config.cloudWebdavUsername + ":" + config.cloudWebdavPassword).getBytes());
                conn.setRequestProperty("Authorization", "Basic " + auth);
            }

            // Ensure parent directory exists
            String parentUrl = urlStr.substring(0, urlStr.lastIndexOf('/'));
            try {
                java.net.HttpURLConnection mkcol = (java.net.HttpURLConnection)
                        URI.create(parentUrl).toURL().openConnection();
                mkcol.setRequestMethod("MKCOL");
                if (!config.cloudWebdavUsername.isEmpty()) {
                    String auth = java.util.Base64.getEncoder().encodeToString(
                            (config.cloudWebdavUsername + ":" + config.cloudWebdavPassword).getBytes());
                    mkcol.setRequestProperty("Authorization", "Basic " + auth);
                }
                // Reading the status is what sends the MKCOL request.
                mkcol.getResponseCode(); // ignore response, MKCOL on existing dir is ok
                mkcol.disconnect();
            } catch (Exception ignored) {}

            try (java.io.OutputStream os = conn.getOutputStream()) {
                os.write(data);
            }

            int code = conn.getResponseCode();
            // Only a 2xx status counts as uploaded.
            return code >= 200 && code < 300;
        } catch (Exception e) {
            LOGGER.error("WebDAV upload error for {}: {}", key, e.getMessage());
            return false;
        }
    }

    private record CloudTask(long snapshotId, String dimension, int cx, int cz, String storedPath) {}
}
