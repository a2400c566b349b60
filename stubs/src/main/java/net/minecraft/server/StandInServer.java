// Stand-in for a Fabric dedicated server: it loads the mods the way Fabric does (fabric.mod.json on
// the classpath and in mods/*.jar, the "main" entrypoints; StandInMixinService, started as a Java
// agent, has put mods/*.jar on the class path and applies the mixin configs), fires the Fabric
// events, and runs console lines on the server thread. The game directory is the folder it runs in
// and the world folder is <game dir>/world. Start: java -jar stubs-0.1.0-server.jar
package net.minecraft.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1747;
import net.minecraft.class_1750;
import net.minecraft.class_1937;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2791;
import net.minecraft.class_2846;
import net.minecraft.class_2852;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3244;
import net.minecraft.class_7157;

public class StandInServer extends MinecraftServer {
    private static final Map<String, class_1937.class_7867> EXPLOSION_SOURCES = Map.of(
            "none", class_1937.class_7867.field_40888, "block", class_1937.class_7867.field_40889,
            "mob", class_1937.class_7867.field_40890, "tnt", class_1937.class_7867.field_40891,
            "trigger", class_1937.class_7867.field_51779);

    private final Path gameDir;
    private final PrintStream out;
    private final CommandDispatcher<class_2168> dispatcher = new CommandDispatcher<>();
    private final CompletableFuture<Void> started = new CompletableFuture<>();
    private volatile boolean running = true;

    public StandInServer(Path gameDir, PrintStream out) {
        this.gameDir = gameDir.toAbsolutePath();
        this.out = out;
    }

    public static void main(String[] args) throws Exception {
        Thread.currentThread().setName("Server thread");
        StandInServer server = new StandInServer(Path.of(""), System.out);
        Thread console = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) server.submit(line);
            } catch (IOException e) {
                server.print("Console closed: " + e.getMessage());
            }
            // The end of the input stops the server.
            server.submit("stop");
        }, "Server console handler");
        console.setDaemon(true);
        console.start();
        server.run();
        System.exit(0);
    }

    /** Completes once the mods are loaded and SERVER_STARTED has run. */
    public CompletableFuture<Void> started() { return started; }

    /** Queues a console line; the future completes once the server thread has run it. */
    public CompletableFuture<Void> submit(String line) {
        CompletableFuture<Void> done = new CompletableFuture<>();
        execute(() -> {
            try {
                handle(line.trim());
            } finally {
                done.complete(null);
            }
        });
        return done;
    }

    /** Boots the server, then runs its tasks on the calling thread until "stop". */
    public void run() throws Exception {
        try {
            boot();
        } catch (Exception | Error e) {
            started.completeExceptionally(e);
            throw e;
        }
        while (running) {
            Runnable task = tasks.take();
            try {
                task.run();
            } catch (RuntimeException e) {
                print("Exception on the server thread: " + e);
                e.printStackTrace();
            }
        }
    }

    private void boot() throws Exception {
        FabricLoader.getInstance().setGameDir(gameDir);
        CommandRegistrationCallback.EVENT.clear();
        ServerLifecycleEvents.SERVER_STARTED.clear();
        ServerLifecycleEvents.SERVER_STOPPING.clear();
        ServerPlayConnectionEvents.JOIN.clear();
        ServerPlayConnectionEvents.DISCONNECT.clear();

        // The mods and the woven game classes share one loader, as under Fabric.
        ClassLoader loader = StandInServer.class.getClassLoader();

        List<ModInitializer> entrypoints = new ArrayList<>();
        for (URL url : Collections.list(loader.getResources("fabric.mod.json"))) {
            JsonObject mod;
            try (var in = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                mod = JsonParser.parseReader(in).getAsJsonObject();
            }
            print("Loading mod " + mod.get("id").getAsString() + " " + mod.get("version").getAsString());
            // Only the main entrypoints run here; a Fabric dedicated server also runs each mod's
            // server entrypoints.
            if (mod.has("entrypoints") && mod.getAsJsonObject("entrypoints").has("main")) {
                for (JsonElement main : mod.getAsJsonObject("entrypoints").getAsJsonArray("main")) {
                    // Each main entry is taken as a plain class name; Fabric also accepts an
                    // object with an adapter and a value, and a Class::member reference, and
                    // neither works here.
                    entrypoints.add((ModInitializer) Class.forName(main.getAsString(), true, loader).getDeclaredConstructor().newInstance());
                }
            }
        }
        for (ModInitializer entrypoint : entrypoints) entrypoint.onInitialize();

        CommandRegistrationCallback.EVENT.invoker().register(dispatcher, new class_7157(), class_2170.class_5364.field_25421);
        print("Done! World folder: " + gameDir.resolve(method_27728().method_150()));
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(this);
        started.complete(null);
    }

    private void handle(String line) {
        String[] w = line.split("\\s+");
        try {
            switch (w[0]) {
                case "" -> { }
                case "cv", "/cv" -> command(line, new class_2168(this, 4));
                case "as" -> {
                    player(w[1]);
                    command(line.split("\\s+", 3)[2], new class_2168(this, 0));
                }
                case "join" -> join(w[1], Double.parseDouble(w[2]), Double.parseDouble(w[3]), Double.parseDouble(w[4]));
                case "leave" -> leave(player(w[1]));
                case "break" -> player(w[1]).field_13974.method_14263(pos(w, 2), class_2846.class_2847.field_12968, class_2350.field_11036, 320, 0);
                case "place" -> {
                    class_3222 player = player(w[1]);
                    class_1747 item = new class_1747(new class_2248(w[5]));
                    item.method_7712(new class_1750(player, player.world(), pos(w, 2)));
                }
                case "explode" -> {
                    class_1937.class_7867 source = EXPLOSION_SOURCES.get(w[5]);
                    if (source == null) throw new IllegalArgumentException("Unknown explosion source " + w[5] + ", one of " + EXPLOSION_SOURCES.keySet());
                    method_30002().method_8454(null, null, null, Double.parseDouble(w[1]), Double.parseDouble(w[2]),
                            Double.parseDouble(w[3]), Float.parseFloat(w[4]), false, source, null, null, null);
                }
                case "save-all" -> {
                    for (class_3218 world : method_3738()) {
                        // Each loaded chunk is turned into NBT and the result is dropped, so
                        // nothing reaches disk, unlike the game's save-all, which writes the
                        // chunks to region files.
                        for (class_2791 chunk : world.loadedChunks()) class_2852.method_61793(world, chunk);
                    }
                    print("Saved the game");
                }
                case "stop" -> {
                    print("Stopping the server");
                    ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(this);
                    running = false;
                }
                default -> print("Unknown command. Console lines: cv ..., as NAME cv ..., join NAME X Y Z, leave NAME, break NAME X Y Z, "
                        + "place NAME X Y Z BLOCK, explode X Y Z POWER SOURCE, save-all, stop");
            }
        } catch (ArrayIndexOutOfBoundsException | NumberFormatException e) {
            print("Incomplete or wrong console line: " + line);
        } catch (RuntimeException e) {
            print("Error: " + e.getMessage());
        }
    }

    /** Runs a command; a parse error or an exception thrown by the command is printed, as a server does. */
    private void command(String line, class_2168 source) {
        try {
            dispatcher.execute(line.startsWith("/") ? line.substring(1) : line, source);
        } catch (CommandSyntaxException e) {
            print(e.getMessage());
        } catch (RuntimeException e) {
            print("An unexpected error occurred trying to execute that command: " + e);
            e.printStackTrace();
        }
    }

    private void join(String name, double x, double y, double z) {
        class_3222 player = new class_3222(method_30002(), name, x, y, z);
        method_30002().method_18456().add(player);
        method_3760().method_14571().add(player);
        print(name + " joined the game");
        // JOIN gets a new, empty handler and packet sender rather than the joining player's own,
        // which Fabric passes, so a listener cannot reach the player through them.
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(new class_3244(), new PacketSender() { }, this);
    }

    /**
     * As with JOIN, DISCONNECT gets a fresh handler, not the leaving player's own.
     */
    private void leave(class_3222 player) {
        // Fired while the player still counts in the list, as the game does.
        ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(new class_3244(), this);
        method_3760().method_14571().remove(player);
        player.world().method_18456().remove(player);
        print(player.method_5477().getString() + " left the game");
    }

    private class_3222 player(String name) {
        for (class_3222 player : method_3760().method_14571()) {
            if (player.method_5477().getString().equals(name)) return player;
        }
        throw new IllegalArgumentException("No player named " + name + " is online");
    }

    private static class_2338 pos(String[] w, int i) {
        return new class_2338(Integer.parseInt(w[i]), Integer.parseInt(w[i + 1]), Integer.parseInt(w[i + 2]));
    }

    /** A console line; the game's formatting codes (§ and a character) are left out. */
    @Override
    public void print(String line) {
        synchronized (out) {
            out.println(line.replaceAll("§.", ""));
            out.flush();
        }
    }
}
