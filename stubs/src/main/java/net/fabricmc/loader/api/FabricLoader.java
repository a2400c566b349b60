// Stand-in for Fabric's FabricLoader: the game and config folders of the running server.
package net.fabricmc.loader.api;

import java.nio.file.Path;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    private volatile Path gameDir = Path.of("").toAbsolutePath();

    public static FabricLoader getInstance() { return INSTANCE; }

    public Path getGameDir() { return gameDir; }

    public Path getConfigDir() { return gameDir.resolve("config"); }

    /** Stand-in only: the stand-in server sets the folder it runs in. */
    public void setGameDir(Path gameDir) { this.gameDir = gameDir.toAbsolutePath(); }
}
