// Stand-in for Minecraft's ServerCommandSource (class_2168): the console (permission level 4) or a
// player who is not an operator (level 0); feedback is printed.
package net.minecraft;

import java.util.function.Supplier;

import net.minecraft.server.MinecraftServer;

public class class_2168 {
    private final MinecraftServer server;
    private final int level;

    public class_2168(MinecraftServer server, int level) {
        this.server = server;
        this.level = level;
    }

    /** hasPermissionLevel */
    public boolean method_9259(int level) { return this.level >= level; }

    /** sendFeedback(feedback, broadcastToOps) */
    public void method_9226(Supplier<class_2561> feedback, boolean broadcastToOps) {
        server.print(feedback.get().getString());
    }

    /** getServer */
    public MinecraftServer method_9211() { return server; }
}
