package com.brivezo.client.assist;

import com.brivezo.client.BuildprintClient;
import com.brivezo.client.materials.Gathering;
import com.brivezo.config.ConfigManager;
import com.brivezo.schematic.SchematicManager;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;

/**
 * Tells the player which block the printer is stalled on, once per inventory.
 */
final class PrinterWaiting {

    private static final PrinterNote NOTE = new PrinterNote();

    /** Whether it was said for the current inventory. */
    private static boolean said;
    private static long inventory;

    private PrinterWaiting() {}

    /** The printer is moving again, so the next stall may be told. */
    static void clear() { said = false; }

    /** Forget what was named, when the printer is switched. */
    static void switched() { NOTE.reset(); }

    static void tick(Minecraft mc, long signature, Block missing) {
        // Says nothing more for the same inventory until clear() runs or the signature changes.
        if (said && signature == inventory) return;
        inventory = signature;
        said = false;
        // With next-block highlighting on, wait until the planner has settled.
        boolean marks = ConfigManager.get().highlightNextBlock;
        // Returns before marking it said, so the check repeats next tick until the planner
        // settles.
        if (marks && !NextBlockPlanner.settled()) return;
        // Marked before the gathering and quiet checks. A message they hold back is not retried
        // for this inventory.
        said = true;
        // No message while gathering is on.
        boolean gathering = SchematicManager.all().stream().anyMatch(Gathering::isOn);
        if (!NOTE.say(missing, gathering, mc.level.getGameTime())) return;
        NextBlockPlanner.Hint mark = marks ? NextBlockPlanner.target() : null;
        Component name = new ItemStack(missing).getHoverName();
        int stored = StoredItems.count(missing.asItem());
        String key = PrinterNote.key(stored, mark != null, marks);
        // The arguments follow the key: a stored count, the hinted block's name, or the name
        // alone.
        BuildprintClient.VOICE.bar(stored > 0
                ? Component.translatable(key, name, stored)
                : mark != null
                        ? Component.translatable(key, name, mark.name())
                        : Component.translatable(key, name));
    }
}
