/*
 * Checks three planning pieces of carried storage with plain values only. PullPlan.choose picks a
 * store, route and entry for an item from a list of stores and allowed routes. PutPlan.away yields
 * which loose stacks to put away. TakeWire turns requests into byte frames and reads status frames
 * back. Each case builds its inputs inline.
 */
package com.brivezo.client.carried;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** BB-M5, BB-M6, BB-M7: the choice of box and way, the stacks put away, and the wire frames. */
class CarriedPlansTest {
    private static final String STONE = "minecraft:stone";

    /**
     * Shorthand for a SHULKER store in the given slot with its flag set to true, the opposite of
     * the backpack below that the cases treat as unreadable.
     */
    private static PullPlan.Store shulker(int slot, PullPlan.Entry... e) {
        return new PullPlan.Store(slot, PullPlan.Kind.SHULKER, "minecraft", true, List.of(e));
    }

    @Test
    void BB_M5_pullTakesBestWayThenFullestBox() {
        List<PullPlan.Store> stores = List.of(
                shulker(3, new PullPlan.Entry(0, STONE, 5)),
                shulker(7, new PullPlan.Entry(4, "minecraft:dirt", 64), new PullPlan.Entry(9, STONE, 40)),
                new PullPlan.Store(8, PullPlan.Kind.BACKPACK, "sophisticatedbackpacks", false, List.of()));
        // With DROP and TAKE_IT_OUT both allowed, the expected pick is TAKE_IT_OUT from slot 7's
        // entry 9, which holds 40 stone, over slot 3's entry 0, which holds 5.
        PullPlan.Pick p = PullPlan.choose(stores, STONE, EnumSet.of(PullPlan.Route.DROP, PullPlan.Route.TAKE_IT_OUT));
        assertEquals(PullPlan.Route.TAKE_IT_OUT, p.route());
        assertEquals(7, p.store().slot());
        assertEquals(9, p.entry().index());
        // A box it can't read is only reached by a blind way; nothing holds gold here.
        assertNull(PullPlan.choose(stores, "minecraft:gold_block", EnumSet.of(PullPlan.Route.TAKE_IT_OUT)));
        // Allowing SOPHISTICATED_PICK reaches the backpack in slot 8 even though its entry list is
        // empty, so the pick carries that store and a null entry.
        PullPlan.Pick blind = PullPlan.choose(stores, "minecraft:gold_block", EnumSet.of(PullPlan.Route.SOPHISTICATED_PICK));
        assertEquals(8, blind.store().slot());
        assertNull(blind.entry());
    }

    @Test
    void BB_M6_putAwayTakesSmallestHeldStacksUpToRoom() {
        // The stone stacks by size are 3 (second field 12), 10 (second field 30) and 60 (second
        // field 4). The dirt is not in the wanted set.
        List<PutPlan.Loose> loose = List.of(new PutPlan.Loose(STONE, 4, 60), new PutPlan.Loose(STONE, 12, 3),
                new PutPlan.Loose("minecraft:dirt", 20, 1), new PutPlan.Loose(STONE, 30, 10));
        List<Integer> got = new ArrayList<>();
        PutPlan.away(loose, 4, 6, Set.of(STONE)).forEach(got::add);
        // Expected: the smallest stone stack first, 12 then 30. The 60-stack and the dirt are left
        // out.
        assertEquals(List.of(12, 30), got);
    }

    @Test
    void BB_M7_takeWireFrames() {
        byte[] take = TakeWire.encode(new TakeWire.Request(7, 12, STONE, 64));
        // The expected size counts one leading byte, two four-byte fields, a two-byte field, the
        // 15 characters of the id and one more four-byte field: 30 bytes in all.
        assertEquals(1 + 4 + 4 + 2 + STONE.length() + 4, take.length);
        assertEquals(TakeWire.VERSION, take[0]);
        // One leading byte plus four four-byte fields gives 1 + 16 = 17.
        assertEquals(17, TakeWire.encode(new TakeWire.Put(1, 2, 3, 4)).length);
        // Leading byte 1, then a big-endian 7, a boolean byte of 1 and a big-endian 40.
        byte[] status = {1, 0, 0, 0, 7, 1, 0, 0, 0, 40};
        assertEquals(new TakeWire.Status(7, true, 40), TakeWire.decode(status));
        // A leading byte of 2 makes decode return null, and so does a three-byte frame too short
        // for the fields.
        status[0] = 2;
        assertNull(TakeWire.decode(status));
        assertNull(TakeWire.decode(new byte[] {1, 0, 0}));
    }
}
