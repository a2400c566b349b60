// Stand-in for Minecraft's MinecraftServer: three flat worlds, the player list and the task queue
// of the server thread. StandInServer is the dedicated server that runs it.
package net.minecraft.server;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;

import net.minecraft.class_1937;
import net.minecraft.class_3218;
import net.minecraft.class_3324;
import net.minecraft.class_5219;
import net.minecraft.class_5321;

public abstract class MinecraftServer implements Executor {
    protected final BlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();
    private final Map<class_5321<class_1937>, class_3218> worlds = new LinkedHashMap<>();
    private final class_3324 playerManager = new class_3324(this);
    private final class_5219 saveProperties = new class_5219("world");

    protected MinecraftServer() {
        for (class_5321<class_1937> key : java.util.List.of(class_1937.field_25179, class_1937.field_25180, class_1937.field_25181)) {
            worlds.put(key, new class_3218(this, key));
        }
    }

    /** getOverworld */
    public class_3218 method_30002() { return worlds.get(class_1937.field_25179); }

    /** getWorld(key) */
    public class_3218 method_3847(class_5321<class_1937> key) { return worlds.get(key); }

    /** getWorlds */
    public Iterable<class_3218> method_3738() { return worlds.values(); }

    /** getSaveProperties */
    public class_5219 method_27728() { return saveProperties; }

    /** getPlayerManager */
    public class_3324 method_3760() { return playerManager; }

    /** Runs the task on the server thread. */
    @Override
    public void execute(Runnable task) { tasks.add(task); }

    /** Stand-in only: a line on the server console. */
    public abstract void print(String line);
}
