// Stand-in for the client world (ClientWorld) under intermediary names: its vertical section range.
package net.minecraft;

public class class_638 extends class_1937 {
    /** Lowest and highest section Y (a 384-block world from -64). */
    public int method_32891() { return -4; }
    public int method_31597() { return 19; }
    /** Block states set by the start and tests; every other position holds the ground (laid by the start), else air. */
    public final java.util.Map<class_2338, class_2680> blocks = new java.util.HashMap<>();
    private static final class_2680 AIR = new class_2680(null, true, false, false, null, null);
    /** The ground's layers from the bottom of the world (y -64) up; none unless laid. */
    public class_2680[] ground = new class_2680[0];
    private class_2680 ground(class_2338 pos) {
        int i = pos.method_10264() + 64;
        return i >= 0 && i < ground.length ? ground[i] : AIR;
    }
    public net.minecraft.class_2680 method_8320(net.minecraft.class_2338 pos) { return blocks.getOrDefault(pos, ground(pos)); }
    /**
     * A block change from the server: the new state is stored (air clears the position, unless the ground is there) and,
     * as the game's world tells its listeners (flag 2), the level renderer marks the sections around it.
     */
    public void method_41928(net.minecraft.class_2338 pos, net.minecraft.class_2680 state, int flags) {
        class_2680 old = method_8320(pos);
        if (state.method_26215() && ground(pos).method_26215()) blocks.remove(pos);
        else blocks.put(pos, state);
        class_310 client = class_310.method_1551();
        if ((flags & 2) != 0 && client != null) client.field_1769.method_8570(this, pos, old, state, flags);
    }
    /**
     * The first block the ray of the context passes into (its whole cell), stepping along it; a miss at its end. Fluids
     * and shapes are not told apart.
     */
    public net.minecraft.class_3965 method_17742(net.minecraft.class_3959 ray) {
        class_243 d = ray.to.method_1020(ray.from);
        int steps = (int) Math.ceil(d.method_1033() * 8) + 1;
        for (int i = 0; i <= steps; i++) {
            class_243 p = ray.from.method_35590(ray.to, (double) i / steps);
            class_2338 cell = class_2338.method_49638(p);
            if (!method_8320(cell).method_26215()) {
                class_243 back = i == 0 ? p : ray.from.method_35590(ray.to, (double) (i - 1) / steps);
                return new class_3965(p, face(cell, back), cell, i == 0);
            }
        }
        return class_3965.miss(ray.to, class_2338.method_49638(ray.to));
    }
    /** The face of the cell the ray came in through: the side of the last point outside it. */
    private static class_2350 face(class_2338 cell, class_243 outside) {
        if (outside.field_1351 < cell.method_10264()) return class_2350.field_11033;
        if (outside.field_1351 >= cell.method_10264() + 1) return class_2350.field_11036;
        if (outside.field_1350 < cell.method_10260()) return class_2350.field_11043;
        if (outside.field_1350 >= cell.method_10260() + 1) return class_2350.field_11035;
        return outside.field_1352 < cell.method_10263() ? class_2350.field_11039 : class_2350.field_11034;
    }
    public void method_2945(int a0, java.lang.Object a1) {}
    public void method_53875(net.minecraft.class_745 a0) {}
    /** The entity of an id: the first of the world's players, then its other entities, that has it; null when none has. */
    public net.minecraft.class_1297 method_8469(java.lang.Object id) {
        return java.util.stream.Stream.concat(players.stream(), entities.stream()).filter(e -> id.equals(e.method_5628())).findFirst().orElse(null);
    }
    /** Entities and players in the world; the start and tests add to them. */
    public final java.util.List<class_1297> entities = new java.util.ArrayList<>();
    public final java.util.List<class_742> players = new java.util.ArrayList<>();
    /** The block entities of the level; the start and tests add to them. */
    public final java.util.List<class_2586> blockEntities = new java.util.ArrayList<>();
    public long time;
    public Iterable<class_1297> method_18112() { return entities; }
    /** The time of day, from the level's data. */
    public long method_8532() { return levelData.method_217(); }
    public final class_5271 levelData = new class_5271();
    public class_5321<class_1937> method_27983() { return class_1937.field_25179; }
    public java.util.List<class_742> method_18456() { return players; }
    public long method_75260() { return time; }
    /** The world's scoreboard (no objective shown unless one is set). */
    private final net.minecraft.class_269 scoreboard = new net.minecraft.class_269();
    public net.minecraft.class_269 method_8428() { return scoreboard; }
    /** The client's level data: the time of day. */
    public static class class_5271 {
        /** The time of day in ticks (0: sunrise); the start and tests set it. */
        public long dayTime;

        public long method_217() { return dayTime; }
    }

}
