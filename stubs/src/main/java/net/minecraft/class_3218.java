// Stand-in for Minecraft's ServerWorld (class_3218): a flat world, stone below y 64 and air above,
// that keeps the blocks changed in it. Its loaded chunks are the 3x3 around spawn (overworld only),
// the chunks holding a changed block and the chunks players stand in.
package net.minecraft;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.kyori.adventure.nbt.BinaryTag;
import net.kyori.adventure.nbt.ByteBinaryTag;
import net.kyori.adventure.nbt.CompoundBinaryTag;
import net.kyori.adventure.nbt.ListBinaryTag;
import net.kyori.adventure.nbt.StringBinaryTag;
import net.minecraft.server.MinecraftServer;

public class class_3218 extends class_1937 {
    private static final int BOTTOM_Y = -64;
    private static final int TOP_Y = 320;
    private static final int GROUND_Y = 64;

    private final MinecraftServer server;
    private final Map<class_2338, class_2680> changed = new ConcurrentHashMap<>();
    private final List<class_3222> players = new CopyOnWriteArrayList<>();

    public class_3218(MinecraftServer server, class_5321<class_1937> key) {
        super(key);
        this.server = server;
    }

    /** getPlayers */
    public List<class_3222> method_18456() { return players; }

    /** getServer */
    public MinecraftServer method_8503() { return server; }

    /** getBottomY */
    public int method_31607() { return BOTTOM_Y; }

    /** getTopY(heightmap, x, z): one above the highest block that is not air. */
    public int method_8624(class_2902.class_2903 heightmap, int x, int z) {
        for (int y = TOP_Y - 1; y >= BOTTOM_Y; y--) {
            if (!method_8320(new class_2338(x, y, z)).method_26215()) return y + 1;
        }
        return BOTTOM_Y;
    }

    @Override
    public class_2680 method_8320(class_2338 pos) {
        return changed.getOrDefault(pos, natural(pos.y()));
    }

    /**
     * createExplosion(entity, damageSource, behavior, x, y, z, power, createFire, sourceType,
     * smallParticle, largeParticle, sound): every block within power blocks of the centre turns to air.
     */
    public void method_8454(class_1297 entity, class_1282 damageSource, class_5362 behavior, double x, double y, double z,
                            float power, boolean createFire, class_1937.class_7867 sourceType,
                            class_2394 smallParticle, class_2394 largeParticle, class_6880<class_3414> sound) {
        int r = (int) Math.ceil(power);
        for (int dx = -r; dx <= r; dx++) {
            for (int dy = -r; dy <= r; dy++) {
                for (int dz = -r; dz <= r; dz++) {
                    if (dx * dx + dy * dy + dz * dz <= power * power) {
                        setBlock(new class_2338((int) Math.floor(x) + dx, (int) Math.floor(y) + dy, (int) Math.floor(z) + dz), class_2680.AIR);
                    }
                }
            }
        }
    }

    /** Stand-in only: sets a block; a block set back to what the flat world holds there is forgotten. */
    public void setBlock(class_2338 pos, class_2680 state) {
        if (state.equals(natural(pos.y()))) changed.remove(pos);
        else changed.put(pos, state);
    }

    /** Stand-in only: the chunks a save goes through. */
    public List<class_2791> loadedChunks() {
        Set<class_1923> chunks = new LinkedHashSet<>();
        if (method_27983().equals(class_1937.field_25179)) {
            for (int cx = -1; cx <= 1; cx++) for (int cz = -1; cz <= 1; cz++) chunks.add(new class_1923(cx, cz));
        }
        for (class_2338 pos : changed.keySet()) chunks.add(new class_1923(pos.x() >> 4, pos.z() >> 4));
        for (class_3222 player : players) chunks.add(player.method_31476());
        List<class_2791> list = new ArrayList<>();
        for (class_1923 pos : chunks) list.add(new class_2791(this, pos));
        return list;
    }

    /**
     * Stand-in only: a chunk's NBT. Each section (byte "Y", compound "block_states") lists its
     * block palette and, sorted, the blocks changed in it, so it changes when one of them does.
     */
    class_2487 serialize(class_1923 pos) {
        ListBinaryTag.Builder<BinaryTag> sections = ListBinaryTag.builder();
        for (int sy = BOTTOM_Y >> 4; sy < TOP_Y >> 4; sy++) {
            List<String> changes = new ArrayList<>();
            for (Map.Entry<class_2338, class_2680> e : changed.entrySet()) {
                class_2338 p = e.getKey();
                if (p.x() >> 4 == pos.field_9181 && p.z() >> 4 == pos.field_9180 && p.y() >> 4 == sy) {
                    changes.add((p.x() & 15) + " " + (p.y() & 15) + " " + (p.z() & 15) + " " + e.getValue().method_26204());
                }
            }
            changes.sort(null);
            CompoundBinaryTag.Builder states = CompoundBinaryTag.builder()
                    .put("palette", ListBinaryTag.builder().add(StringBinaryTag.stringBinaryTag(natural(sy << 4).method_26204().name())).build());
            if (!changes.isEmpty()) {
                ListBinaryTag.Builder<BinaryTag> list = ListBinaryTag.builder();
                for (String change : changes) list.add(StringBinaryTag.stringBinaryTag(change));
                states.put("changes", list.build());
            }
            sections.add(CompoundBinaryTag.builder().put("Y", ByteBinaryTag.byteBinaryTag((byte) sy)).put("block_states", states.build()).build());
        }
        return new class_2487(CompoundBinaryTag.builder()
                .putInt("xPos", pos.field_9181).putInt("zPos", pos.field_9180)
                .put("sections", sections.build()).build());
    }

    private static class_2680 natural(int y) {
        return y >= BOTTOM_Y && y < GROUND_Y ? class_2680.STONE : class_2680.AIR;
    }
}
