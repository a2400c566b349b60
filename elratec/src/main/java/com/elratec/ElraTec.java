/*
 * Hooks the mod into the Fabric server lifecycle. Commands are registered through
 * CommandRegistrationCallback. Once the server has started, the config is loaded and
 * StreamingBackupEngine.INSTANCE is started on <game dir>/elratec/backups with the overworld value
 * from method_30002. The engine's snapshot manager is then passed to the live audit logger and,
 * when enabled, the web server. Shutdown stops these in the reverse order, and join and disconnect
 * events keep the engine's players-online flag current.
 */
package com.elratec;

import com.elratec.audit.LiveAuditLogger;
import com.elratec.backup.StreamingBackupEngine;
import com.elratec.command.ElraTecCommands;
import com.elratec.web.WebServer;

import java.nio.file.Path;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_3218;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ElraTec entry point for the Fabric server mod.
 */
public class ElraTec implements ModInitializer {
    public static final String MOD_ID = "elratec";
    public static final Logger LOGGER = LoggerFactory.getLogger("ElraTec");

    /**
     * Assigned only inside SERVER_STARTED when web_enabled is true; it stays null otherwise, which
     * is why the stopping handler checks it.
     */
    private WebServer webServer;

    @Override
    public void onInitialize() {
        LOGGER.info("ElraTec v0.1.0 initializing...");

        // Register commands
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> {
            ElraTecCommands.register(dispatcher);
        });

        // Initialize backup engine when server starts
        ServerLifecycleEvents.SERVER_STARTED.register(server -> {
            // One failure anywhere in this block, such as the engine start throwing, skips every
            // later step, so neither the audit logger nor the web server is set up for that run.
            try {
                ElraTecConfig config = ElraTecConfig.load();
                Path gameDir = FabricLoader.getInstance().getGameDir();
                Path backupRoot = gameDir.resolve("elratec").resolve("backups");
                class_3218 overworld = server.method_30002();
                StreamingBackupEngine.INSTANCE.start(backupRoot, config, overworld);

                // Start live audit logger
                LiveAuditLogger.init(StreamingBackupEngine.INSTANCE.getSnapshotManager());

                // Start web server
                if (config.webEnabled) {
                    // The field is assigned before start(), so a server whose start threw is still
                    // stopped at shutdown; that start failure is caught here and does not block
                    // the ready message.
                    webServer = new WebServer(config,
                        StreamingBackupEngine.INSTANCE.getSnapshotManager(),
                        backupRoot, overworld);
                    try {
                        webServer.start();
                        LOGGER.info("Web panel started on http://{}:{}", config.webBind, config.webPort);
                    } catch (Exception e) {
                        LOGGER.error("Failed to start web server", e);
                    }
                }

                LOGGER.info("ElraTec v0.1.0 ready.");
            } catch (Exception e) {
                LOGGER.error("Failed to initialize ElraTec", e);
            }
        });

        // Stops the audit logger and web server before the engine they were given the snapshot
        // manager from.
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
            LOGGER.info("Shutting down ElraTec...");
            LiveAuditLogger.shutdown();
            if (webServer != null) webServer.stop();
            StreamingBackupEngine.INSTANCE.stop();
        });

        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
            StreamingBackupEngine.INSTANCE.setPlayersOnline(true);
        });

        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            // A player list of exactly one entry counts as nobody online, so with one entry the
            // flag becomes false and with two it stays true.
            boolean anyOnline = server.method_3760().method_14571().size() > 1;
            StreamingBackupEngine.INSTANCE.setPlayersOnline(anyOnline);
        });
    }
}
