/*
 * Holds every setting as a public field that Gson maps to a snake_case key in elratec.json in the
 * Fabric config directory. load() reads that file, or builds defaults with a fresh random web
 * token and writes them out. setField() changes one field from text, keyed by the same JSON names,
 * and only save() writes the current object back to disk. toDisplayString(), isWebAuthRequired()
 * and isCloudEnabled() read the fields for §-formatted text output and feature checks.
 */
package com.elratec;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.Base64;

import net.fabricmc.loader.api.FabricLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ElraTecConfig {
    private static final Logger LOGGER = LoggerFactory.getLogger("ElraTec/Config");
    /**
     * Pretty printing keeps the written file one key per line so it can be edited by hand; the
     * same instance both reads and writes.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String FILENAME = "elratec.json";

    // ── Schedule ──
    @SerializedName("schedule_interval_minutes") public int scheduleIntervalMinutes = 30;
    @SerializedName("schedule_cron") public String scheduleCron = "";
    @SerializedName("only_when_players_online") public boolean onlyWhenPlayersOnline = true;
    @SerializedName("min_gap_minutes") public int minGapMinutes = 5;

    // ── Retention (layered) ──
    @SerializedName("retention_keep_all_hours") public int retentionKeepAllHours = 24;
    @SerializedName("retention_hourly_days") public int retentionHourlyDays = 7;
    @SerializedName("retention_daily_days") public int retentionDailyDays = 30;

    // ── Rescue ──
    @SerializedName("rescue_x") public int rescueX = 0;
    @SerializedName("rescue_y") public int rescueY = 70;
    @SerializedName("rescue_z") public int rescueZ = 0;

    // ── Snapshot & Queue ──
    @SerializedName("snapshot_idle_seconds") public int snapshotIdleSeconds = 30;
    @SerializedName("queue_capacity") public int queueCapacity = 8192;

    // ── Web ──
    @SerializedName("web_enabled") public boolean webEnabled = true;
    @SerializedName("web_port") public int webPort = 27480;
    @SerializedName("web_bind") public String webBind = "0.0.0.0";

    // ── Cloud Sync ──
    @SerializedName("cloud_provider") public String cloudProvider = "";
    @SerializedName("cloud_s3_endpoint") public String cloudS3Endpoint = "";
    @SerializedName("cloud_s3_region") public String cloudS3Region = "us-east-1";
    @SerializedName("cloud_s3_bucket") public String cloudS3Bucket = "";
    @SerializedName("cloud_s3_access_key") public String cloudS3AccessKey = "";
    @SerializedName("cloud_s3_secret_key") public String cloudS3SecretKey = "";
    @SerializedName("cloud_webdav_url") public String cloudWebdavUrl = "";
    @SerializedName("cloud_webdav_username") public String cloudWebdavUsername = "";
    @SerializedName("cloud_webdav_password") public String cloudWebdavPassword = "";
    @SerializedName("cloud_sync_workers") public int cloudSyncWorkers = 2;

    // ── Notifications ──
    @SerializedName("notify_discord_webhook") public String notifyDiscordWebhook = "";
    @SerializedName("notify_slack_webhook") public String notifySlackWebhook = "";
    @SerializedName("notify_feishu_webhook") public String notifyFeishuWebhook = "";
    @SerializedName("notify_on_backup_success") public boolean notifyOnBackupSuccess = false;
    @SerializedName("notify_on_backup_failure") public boolean notifyOnBackupFailure = true;
    @SerializedName("notify_on_cloud_sync") public boolean notifyOnCloudSync = false;
    @SerializedName("notify_on_retention") public boolean notifyOnRetention = false;

    // ── Web Auth ──
    @SerializedName("web_token") public String webToken = "";  // API token; leave empty to disable auth

    /**
     * Has three outcomes: a readable, non-empty file is returned as parsed; a missing or empty
     * file yields defaults that are also written to disk; a file that throws while reading or
     * parsing yields defaults held only in memory.
     */
    public static ElraTecConfig load() {
        Path configDir = FabricLoader.getInstance().getConfigDir();
        Path configFile = configDir.resolve(FILENAME);

        // Separates a file that failed to parse from a missing or empty one, since only the latter
        // may be overwritten below.
        boolean unreadable = false;
        if (Files.exists(configFile)) {
            try {
                String json = Files.readString(configFile);
                // Gson builds the object with the implicit no-argument constructor, so keys absent
                // from the file keep their field initializers; an absent web_token therefore stays
                // empty rather than receiving a generated token.
                ElraTecConfig cfg = GSON.fromJson(json, ElraTecConfig.class);
                // An empty file parses to null and gets the defaults below, like a missing one.
                if (cfg != null) {
                    LOGGER.info("Loaded config from {}", configFile);
                    return cfg;
                }
            } catch (Exception e) {
                // Falls through to the defaults below, which leave the unreadable file as it is.
                LOGGER.error("Failed to load config, using defaults", e);
                unreadable = true;
            }
        }

        ElraTecConfig cfg = new ElraTecConfig();
        // Each run that falls back to defaults gets a new token, so with an unreadable file the
        // token differs on every start until the file is fixed.
        cfg.webToken = generateToken();
        // A file that could not be read is not overwritten, so the user's settings stay in it to
        // be mended.
        if (unreadable) return cfg;
        try {
            // Creating the directory first lets the write succeed on a first start; a failure here
            // is caught with the write failure and the in-memory defaults are still returned.
            Files.createDirectories(configDir);
            Files.writeString(configFile, GSON.toJson(cfg));
            LOGGER.info("Created default config at {}", configFile);
        } catch (IOException e) {
            LOGGER.error("Failed to write default config", e);
        }
        return cfg;
    }

    /**
     * 24 random bytes encode to exactly 32 URL-safe Base64 characters (24 × 8 / 6 = 32), so no
     * padding is dropped and the token contains no + or / characters.
     */
    private static String generateToken() {
        byte[] bytes = new byte[24];
        new SecureRandom().nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    /**
     * Writes the whole object, including credential and token fields, and does not create the
     * config directory, relying on it being present; write errors are only logged, so callers
     * cannot tell whether it worked.
     */
    public void save() {
        Path configFile = FabricLoader.getInstance().getConfigDir().resolve(FILENAME);
        try {
            Files.writeString(configFile, GSON.toJson(this));
            LOGGER.info("Config saved to {}", configFile);
        } catch (IOException e) {
            LOGGER.error("Failed to save config", e);
        }
    }

    /** Set a field by its JSON key; returns the new value, or null for an unknown key. */
    public String setField(String key, String value) {
        // Number keys go through Integer.parseInt, which throws NumberFormatException for text
        // such as "10m" before the assignment, leaving the old value. Boolean keys use
        // Boolean.parseBoolean, so anything but a case-insensitive "true" sets false, e.g. "yes"
        // gives false. Nothing is saved here.
        switch (key) {
            case "schedule_interval_minutes" -> { scheduleIntervalMinutes = Integer.parseInt(value); return String.valueOf(scheduleIntervalMinutes); }
            case "schedule_cron" -> { scheduleCron = value; return scheduleCron; }
            case "only_when_players_online" -> { onlyWhenPlayersOnline = Boolean.parseBoolean(value); return String.valueOf(onlyWhenPlayersOnline); }
            case "min_gap_minutes" -> { minGapMinutes = Integer.parseInt(value); return String.valueOf(minGapMinutes); }
            case "retention_keep_all_hours" -> { retentionKeepAllHours = Integer.parseInt(value); return String.valueOf(retentionKeepAllHours); }
            case "retention_hourly_days" -> { retentionHourlyDays = Integer.parseInt(value); return String.valueOf(retentionHourlyDays); }
            case "retention_daily_days" -> { retentionDailyDays = Integer.parseInt(value); return String.valueOf(retentionDailyDays); }
            case "rescue_x" -> { rescueX = Integer.parseInt(value); return String.valueOf(rescueX); }
            case "rescue_y" -> { rescueY = Integer.parseInt(value); return String.valueOf(rescueY); }
            case "rescue_z" -> { rescueZ = Integer.parseInt(value); return String.valueOf(rescueZ); }
            case "snapshot_idle_seconds" -> { snapshotIdleSeconds = Integer.parseInt(value); return String.valueOf(snapshotIdleSeconds); }
            case "queue_capacity" -> { queueCapacity = Integer.parseInt(value); return String.valueOf(queueCapacity); }
            case "web_enabled" -> { webEnabled = Boolean.parseBoolean(value); return String.valueOf(webEnabled); }
            case "web_port" -> { webPort = Integer.parseInt(value); return String.valueOf(webPort); }
            case "web_bind" -> { webBind = value; return webBind; }
            // Cloud
            case "cloud_provider" -> { cloudProvider = value; return cloudProvider; }
            case "cloud_s3_endpoint" -> { cloudS3Endpoint = value; return cloudS3Endpoint; }
            case "cloud_s3_region" -> { cloudS3Region = value; return cloudS3Region; }
            case "cloud_s3_bucket" -> { cloudS3Bucket = value; return cloudS3Bucket; }
            case "cloud_s3_access_key" -> { cloudS3AccessKey = value; return cloudS3AccessKey; }
            case "cloud_s3_secret_key" -> { cloudS3SecretKey = value; return cloudS3SecretKey; }
            case "cloud_webdav_url" -> { cloudWebdavUrl = value; return cloudWebdavUrl; }
            case "cloud_webdav_username" -> { cloudWebdavUsername = value; return cloudWebdavUsername; }
            case "cloud_webdav_password" -> { cloudWebdavPassword = value; return cloudWebdavPassword; }
            case "cloud_sync_workers" -> { cloudSyncWorkers = Integer.parseInt(value); return String.valueOf(cloudSyncWorkers); }
            // Notifications
            case "notify_discord_webhook" -> { notifyDiscordWebhook = value; return notifyDiscordWebhook; }
            case "notify_slack_webhook" -> { notifySlackWebhook = value; return notifySlackWebhook; }
            case "notify_feishu_webhook" -> { notifyFeishuWebhook = value; return notifyFeishuWebhook; }
            case "notify_on_backup_success" -> { notifyOnBackupSuccess = Boolean.parseBoolean(value); return String.valueOf(notifyOnBackupSuccess); }
            case "notify_on_backup_failure" -> { notifyOnBackupFailure = Boolean.parseBoolean(value); return String.valueOf(notifyOnBackupFailure); }
            case "notify_on_cloud_sync" -> { notifyOnCloudSync = Boolean.parseBoolean(value); return String.valueOf(notifyOnCloudSync); }
            case "notify_on_retention" -> { notifyOnRetention = Boolean.parseBoolean(value); return String.valueOf(notifyOnRetention); }
            // Auth
            case "web_token" -> { webToken = value; return webToken.isEmpty() ? "(disabled)" : "***"; }
            default -> { return null; }
        }
    }

    /**
     * Builds a multi-line summary with § formatting codes, leaving out schedule_cron,
     * min_gap_minutes, web_bind and all credentials. Retention lines drop the "retention_" prefix,
     * so those labels do not match the keys setField accepts.
     */
    public String toDisplayString() {
        StringBuilder sb = new StringBuilder();
        sb.append("§6── Schedule ──§r\n");
        sb.append("§7schedule_interval_minutes§r = ").append(scheduleIntervalMinutes).append("\n");
        sb.append("§7only_when_players_online§r = ").append(onlyWhenPlayersOnline).append("\n");
        sb.append("§6── Retention (layered) ──§r\n");
        sb.append("§7keep_all_hours§r = ").append(retentionKeepAllHours).append("\n");
        sb.append("§7hourly_days§r = ").append(retentionHourlyDays).append("\n");
        sb.append("§7daily_days§r = ").append(retentionDailyDays).append("\n");
        sb.append("§6── Rescue ──§r\n");
        sb.append("§7rescue§r = (").append(rescueX).append(", ").append(rescueY).append(", ").append(rescueZ).append(")\n");
        sb.append("§6── Engine ──§r\n");
        sb.append("§7snapshot_idle_seconds§r = ").append(snapshotIdleSeconds).append("\n");
        sb.append("§7queue_capacity§r = ").append(queueCapacity).append("\n");
        sb.append("§6── Web Panel ──§r\n");
        sb.append("§7web_enabled§r = ").append(webEnabled).append("\n");
        sb.append("§7web_port§r = ").append(webPort).append("\n");
        sb.append("§6── Cloud ──§r\n");
        // Provider-specific details follow only for "s3" or "webdav"; any other non-empty provider
        // prints just its name.
        sb.append("§7cloud_provider§r = ").append(cloudProvider.isEmpty() ? "§8(disabled)§r" : cloudProvider).append("\n");
        if (!cloudProvider.isEmpty()) {
            if ("s3".equals(cloudProvider)) {
                sb.append("§7  S3 bucket§r = ").append(cloudS3Bucket).append(" @ ").append(cloudS3Endpoint).append("\n");
            } else if ("webdav".equals(cloudProvider)) {
                sb.append("§7  WebDAV§r = ").append(cloudWebdavUrl).append("\n");
            }
        }
        sb.append("§6── Notifications ──§r\n");
        sb.append("§7Discord§r = ").append(notifyDiscordWebhook.isEmpty() ? "§8(unset)§r" : "§a✓§r").append("\n");
        sb.append("§7Slack§r = ").append(notifySlackWebhook.isEmpty() ? "§8(unset)§r" : "§a✓§r").append("\n");
        sb.append("§7Feishu§r = ").append(notifyFeishuWebhook.isEmpty() ? "§8(unset)§r" : "§a✓§r").append("\n");
        sb.append("§6── Web Auth ──§r\n");
        // The token itself is never printed, only whether it is set.
        sb.append("§7web_token§r = ").append(webToken.isEmpty() ? "§8(disabled — no auth required!)§r" : "§a*** (set)§r").append("\n");
        return sb.toString();
    }

    /** Whether web panel auth is enabled (token set). */
    public boolean isWebAuthRequired() {
        return !webToken.isEmpty();
    }

    /** Whether a cloud provider is set and, for s3 or webdav, its required fields are filled in. */
    public boolean isCloudEnabled() {
        // Because && binds tighter than ||, each middle clause reads as "not s3, or bucket and
        // access key both set". Provider "s3" with a bucket but an empty access key gives false,
        // while any provider other than "s3" or "webdav", e.g. "ftp", gives true as soon as it is
        // non-empty.
        return !cloudProvider.isEmpty() &&
               (!"s3".equals(cloudProvider) || !cloudS3Bucket.isEmpty() && !cloudS3AccessKey.isEmpty()) &&
               (!"webdav".equals(cloudProvider) || !cloudWebdavUrl.isEmpty());
    }
}
