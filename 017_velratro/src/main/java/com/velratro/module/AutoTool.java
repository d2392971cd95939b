/*
 * While the attack binding is held on a block hit, this selects the hotbar slot whose stack scores
 * highest against that block state, once a set delay has passed. The field original keeps the slot
 * that was selected before the first swap, and since keeps the time the mining run began. Both
 * fields reset to -1 and 0 whenever mining stops or the world is missing, and restore then
 * reselects original. score ranks stacks by method_7924, plus a 1000 bonus when the block has
 * method_29291 set and method_7951 holds.
 */
package com.velratro.module;

import net.minecraft.class_1661;
import net.minecraft.class_1799;
import net.minecraft.class_239;
import net.minecraft.class_2680;
import net.minecraft.class_310;
import net.minecraft.class_3489;
import net.minecraft.class_3965;

/** While you mine a block, swap to the most effective tool in your hotbar. */
public final class AutoTool extends Module {
    public final Setting.Bool restore = new Setting.Bool("restore",
            "Возвращать прежний слот", true);
    public final Setting.Bool keepSword = new Setting.Bool("keepSword",
            "Не переключать, если в руке меч", true);
    public final Setting.Bool sneakOff = new Setting.Bool("sneakOff",
            "Не работать при приседе", false);
    public final Setting.Bool saveTool = new Setting.Bool("saveTool",
            "Не брать почти сломанный инструмент", true);
    /**
     * Milliseconds, 1 to 500 in steps of 1 with a default of 50, that a mining run must last
     * before any swap is considered.
     */
    public final Setting.Slider delay = new Setting.Slider("delay",
            "Задержка перед сменой, мс", 1.0, 500.0, 1.0, 50.0);

    /**
     * Slot selected before this run's first swap, or -1 while nothing has been swapped.
     */
    private int original = -1;
    /**
     * Time in ms when the current run first passed the sword check; 0 means no run has started.
     */
    private long since;

    public AutoTool() {
        super("autotool", "Auto Tool", "Берёт лучший инструмент из хотбара, пока вы ломаете блок. На части серверов запрещён", "bolt");
        keybind.key = -1;

        settings.add(restore);
        settings.add(keepSword);
        settings.add(sneakOff);
        settings.add(saveTool);
        settings.add(delay);
        finishSettings();
    }

    @Override
    public void tick() {
        class_310 client = class_310.method_1551();
        if (client.field_1724 == null || client.field_1687 == null) {
            this.original = -1;
            this.since = 0L;
            return;
        }

        class_1661 inv = client.field_1724.method_31548();
        // The hit must be a class_3965 whose method_17783 is field_1332, and the sneak rule
        // applies only when sneakOff is on.
        boolean mining = this.isActive() && client.field_1755 == null
                && client.field_1690.field_1886.method_1434() && !client.field_1724.method_68878()
                && (!this.sneakOff.value || !client.field_1724.method_5715())
                && client.field_1765 instanceof class_3965 hit
                && hit.method_17783() == class_239.class_240.field_1332;
        if (!mining) {
            // Restores only when this run actually swapped, which leaves a slot the user picked
            // untouched.
            if (this.original >= 0 && this.restore.value) inv.method_61496(this.original);
            this.original = -1;
            this.since = 0L;
            return;
        }

        class_1799 held = inv.method_5438(inv.method_67532());
        // This applies only before a swap; once original is set, the loop skips field_42611 stacks
        // anyway.
        if (this.keepSword.value && this.original < 0 && held.method_31573(class_3489.field_42611)) return;

        long now = System.currentTimeMillis();
        if (this.since == 0L) this.since = now;
        // With delay 50 and since at 1000, the method returns until now reaches 1050.
        if (now - this.since < this.delay.value) return;

        class_2680 state = client.field_1687.method_8320(((class_3965) client.field_1765).method_17777());
        int bestSlot = inv.method_67532();
        // The current slot is the baseline, so it stays unless another stack scores strictly
        // better, even if it is a skipped kind of stack.
        float bestSpeed = score(inv.method_5438(bestSlot), state);
        for (int slot = 0; slot < 9; slot++) {
            class_1799 stack = inv.method_5438(slot);
            if (stack.method_31573(class_3489.field_42611)) continue;
            // With method_7936 at 250, a method_7919 of 245 leaves 5 and is skipped, while 244
            // leaves 6 and counts.
            if (this.saveTool.value && stack.method_7963()
                    && stack.method_7936() - stack.method_7919() <= 5) continue;
            float speed = score(stack, state);
            // The 0.01 margin means near-ties keep the current or earlier slot, which stops the
            // selection flipping between equal tools.
            if (speed > bestSpeed + 0.01f) {
                bestSpeed = speed;
                bestSlot = slot;
            }
        }

        if (bestSlot == inv.method_67532()) return;
        // This is set once per run, so later swaps still restore the slot held before the first
        // one.
        if (this.original < 0) this.original = inv.method_67532();
        inv.method_61496(bestSlot);
    }

    private static float score(class_1799 stack, class_2680 state) {
        float speed = stack.method_7924(state);
        // A stack passing method_7951 outranks one that fails unless their method_7924 speeds
        // differ by more than 1000.
        if (state.method_29291() && stack.method_7951(state)) speed += 1000f;
        return speed;
    }
}
