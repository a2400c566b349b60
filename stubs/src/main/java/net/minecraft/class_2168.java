// Stand-in for Minecraft's ServerCommandSource (class_2168): the console; feedback is printed.
package net.minecraft;

import java.util.function.Supplier;

import net.minecraft.server.MinecraftServer;

public class class_2168 {
    private final MinecraftServer server;

    public class_2168(MinecraftServer server) { this.server = server; }

    /** sendFeedback(feedback, broadcastToOps) */
    public void method_9226(Supplier<class_2561> feedback, boolean broadcastToOps) {
        server.print(feedback.get().getString());
    }

    /** getServer */
    public MinecraftServer method_9211() { return server; }
}
