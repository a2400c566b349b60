// Stand-in for Minecraft's PlayerManager (class_3324): the players online; broadcasts are printed.
package net.minecraft;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.server.MinecraftServer;

public class class_3324 {
    private final MinecraftServer server;
    private final List<class_3222> players = new CopyOnWriteArrayList<>();

    public class_3324(MinecraftServer server) { this.server = server; }

    /** getPlayerList */
    public List<class_3222> method_14571() { return players; }

    /** broadcast(message, overlay) */
    public void method_43514(class_2561 message, boolean overlay) {
        server.print("[Broadcast] " + message.getString());
    }
}
