/*
 * Each of the three senders builds the JSON body its service expects and hands it to post, which
 * sends it over one HttpClient shared by every call. Nothing is retried, and a caller gets no
 * result back. The shared client gives each connection attempt 10 seconds, and each request also
 * has a 15-second limit of its own.
 */
package com.elratec.notify;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Posts notifications to Discord, Slack and Feishu webhooks. A send returns at once: the POST runs
 * in the background, and a failure or a non-2xx status is logged, never thrown.
 */
public class NotificationManager {
    private static final Logger LOGGER = LoggerFactory.getLogger("ElraTec/Notify");
    /**
     * Built once and reused by all sends; its 10-second connect limit is separate from the
     * 15-second per-request timeout set in post.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

    /** color is a decimal RGB string such as "5763719". */
    public static void sendDiscord(String webhookUrl, String title, String description, String color) {
        JsonObject embed = new JsonObject();
        embed.addProperty("title", title);
        embed.addProperty("description", description);
        try {
            // The embed color must be numeric, so a value such as "0x57F287" makes parseInt throw
            // and the whole notification is dropped rather than sent without a color.
            embed.addProperty("color", Integer.parseInt(color));
        } catch (NumberFormatException e) {
            LOGGER.warn("Discord notification not sent: color {} is not a number", color);
            return;
        }
        JsonArray embeds = new JsonArray();
        embeds.add(embed);
        JsonObject body = new JsonObject();
        body.add("embeds", embeds);
        post("Discord", webhookUrl, body);
    }

    public static void sendSlack(String webhookUrl, String text) {
        JsonObject body = new JsonObject();
        body.addProperty("text", text);
        post("Slack", webhookUrl, body);
    }

    public static void sendFeishu(String webhookUrl, String title, String description) {
        JsonObject content = new JsonObject();
        // A text message carries one string, so the title and description become two lines of it.
        content.addProperty("text", title + "\n" + description);
        JsonObject body = new JsonObject();
        body.addProperty("msg_type", "text");
        body.add("content", content);
        post("Feishu", webhookUrl, body);
    }

    private static void post(String service, String webhookUrl, JsonObject body) {
        try {
            // A null URL throws NullPointerException and a non-http(s) scheme throws
            // IllegalArgumentException here; both are RuntimeExceptions and end in the warning
            // below.
            HttpRequest request = HttpRequest.newBuilder(URI.create(webhookUrl))
                    .timeout(Duration.ofSeconds(15))
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
                    .build();
            // sendAsync returns at once, and the callback runs later on a client thread. The
            // response body is discarded unread, and only the status is checked.
            HTTP.sendAsync(request, HttpResponse.BodyHandlers.discarding()).whenComplete((response, error) -> {
                if (error != null) {
                    // When error is set, response is null, so the status branch must not run.
                    LOGGER.warn("{} notification failed: {}", service, error.toString());
                } else if (response.statusCode() < 200 || response.statusCode() >= 300) {
                    LOGGER.warn("{} notification answered HTTP {}", service, response.statusCode());
                }
            });
        } catch (RuntimeException e) {
            // A malformed URL fails while the request is built.
            LOGGER.warn("{} notification not sent: {}", service, e.toString());
        }
    }
}
