// Stand-in for the entity render dispatcher (EntityRenderDispatcher) under intermediary names: each entity through its renderer (players', item entities'); nothing is drawn.
package net.minecraft;

public class class_898 {
    private final class_1007 players = new class_1007();
    private final class_916 items = new class_916();

    /** The renderer of a player. */
    public class_1007 method_74405(class_742 player) { return players; }
    /** Whether an entity is drawn this frame: every entity is, in the stand-in. */
    public <E extends class_1297> boolean method_3950(E entity, class_4604 frustum, double x, double y, double z) { return true; }

    /** Draws an entity seen from the camera at x y z through its renderer (other entities have none here). */
    public void render(class_1297 entity, double x, double y, double z, float delta, class_4587 pose, class_11659 collector) {
        double dx = entity.method_23317() - x, dy = entity.method_23318() - y, dz = entity.method_23321() - z;
        if (entity instanceof class_742 player) players.render(player, dx * dx + dy * dy + dz * dz);
        else if (entity instanceof class_1542 item) items.render(item, delta, pose, collector);
    }
}
