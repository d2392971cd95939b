// Stand-in for the game class net.minecraft.class_1665 (an arrow) under intermediary names: its owner, and its flight
// each tick (1 % drag, 0.05 gravity) until it lands in a block of the client's world.
package net.minecraft;

public class class_1665 extends net.minecraft.class_1297 {
    private class_1297 owner;
    private class_243 velocity = class_243.field_1353;

    protected class_1665() { super((java.util.UUID) null);}

    /** An arrow of the owner at a place, moving by the velocity (blocks a tick). */
    public class_1665(class_1297 owner, class_243 pos, class_243 velocity) {
        super(java.util.UUID.randomUUID());
        this.owner = owner;
        method_5814(pos.field_1352, pos.field_1351, pos.field_1350);
        this.velocity = velocity;
    }

    public net.minecraft.class_1297 method_24921() { return owner; }
    public net.minecraft.class_243 method_18798() { return velocity; }

    /** One tick: in flight it moves by its velocity, then slows and falls; the first block on its way stops it there (landed, no velocity). */
    @Override
    public void method_5773() {
        super.method_5773();
        if (velocity == class_243.field_1353) return;
        class_243 pos = method_30950(1F), next = pos.method_1019(velocity);
        class_638 world = class_310.method_1551().field_1687;
        class_3965 hit = world == null ? null : world.method_17742(new class_3959(pos, next, null, null, this));
        if (hit != null && hit.method_17783() == class_239.class_240.field_1332) {
            next = hit.method_17784();
            velocity = class_243.field_1353;
        } else {
            velocity = new class_243(velocity.field_1352 * 0.99, velocity.field_1351 * 0.99 - 0.05, velocity.field_1350 * 0.99);
        }
        method_5814(next.field_1352, next.field_1351, next.field_1350);
    }
}
