// Stand-in for Minecraft's ServerPlayerEntity (class_3222): a name and a position in a world.
// Teleports and messages are printed on the server console.
package net.minecraft;

public class class_3222 extends class_1657 {
    /** interactionManager */
    public final class_3225 field_13974;
    private final class_3218 world;
    private final String name;
    private double x, y, z;

    public class_3222(class_3218 world, String name, double x, double y, double z) {
        this.world = world;
        this.name = name;
        this.x = x;
        this.y = y;
        this.z = z;
        this.field_13974 = new class_3225(world, this);
    }

    /** getChunkPos */
    public class_1923 method_31476() {
        return new class_1923((int) Math.floor(x) >> 4, (int) Math.floor(z) >> 4);
    }

    /** teleport(x, y, z, particleEffects) */
    public void method_6082(double x, double y, double z, boolean particleEffects) {
        this.x = x;
        this.y = y;
        this.z = z;
        world.method_8503().print(String.format("Teleported %s to %.1f, %.1f, %.1f", name, x, y, z));
    }

    @Override
    public class_2561 method_5477() { return class_2561.method_43470(name); }

    /** sendMessage(message, overlay) */
    public void method_7353(class_2561 message, boolean overlay) {
        world.method_8503().print("[to " + name + "] " + message.getString());
    }

    /** Stand-in only: the world the player is in. */
    public class_3218 world() { return world; }
}
