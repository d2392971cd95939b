/*
 * Checks the comparison rules for block-entity contents and material needs: SignTextDiff for sign
 * text, ContainerContents for a container's items, and RawMaterials for breaking required items
 * down through recipes. Each test builds its NBT or recipe map by hand, so none needs a world.
 * Registry lookups go through RegistryAccess.BUILT_IN.
 */
package com.brivezo.schematic.compare;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brivezo.schematic.model.BlockEntityData;
import com.brivezo.schematic.model.BlockStateRef;
import com.brivezo.schematic.model.Schematic;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

class CompareRulesTest {
    /** BC-J34: a sign's saved text is read per face, and each wrong line, colour and glow gets its own bit. */
    @Test
    void BC_J34_signMismatchBits() {
        Schematic s = new Schematic(1, 1, 1);
        s.blocks().set(0, 0, 0, BlockStateRef.parse("minecraft:oak_sign"));
        CompoundTag front = new CompoundTag();
        ListTag lines = new ListTag();
        // Only the first of the four front lines has text.
        for (String line : new String[] {"Shop", "", "", ""}) lines.add(StringTag.valueOf(line));
        front.put("messages", lines);
        front.putString("color", "red");
        front.putBoolean("has_glowing_text", true);
        CompoundTag sign = new CompoundTag();
        sign.putString("id", "minecraft:sign");
        sign.put("front_text", front);
        s.blockEntities().add(new BlockEntityData(0, 0, 0, sign));

        // desired gives one Face per sign side, and index 0 is the front, read from front_text.
        SignTextDiff.Face[] want = SignTextDiff.desired(s, 0, 0, 0, RegistryAccess.BUILT_IN);
        assertEquals("Shop", want[0].lines()[0]);
        // right differs from the saved text only by the spaces around Shop, and equal still
        // accepts it. The null back face passes because this sign saved no back text.
        SignTextDiff.Face right = new SignTextDiff.Face(new String[] {" Shop ", "", "", ""}, "red", true);
        // plain has a wrong second line and black instead of red, but the same glow.
        SignTextDiff.Face plain = new SignTextDiff.Face(new String[] {"Shop", "x", "", ""}, "black", true);
        assertTrue(SignTextDiff.equal(want, new SignTextDiff.Face[] {right, null}));
        assertEquals(SignTextDiff.lineBit(0, 1) | SignTextDiff.colourBit(0), SignTextDiff.wrongParts(want, new SignTextDiff.Face[] {plain, null}));
    }

    /** BC-J29: a chest's saved items are what the open chest still owes, counted by total wherever they lie. */
    @Test
    void BC_J29_chestOwesItsSavedItems() {
        CompoundTag bread = new CompoundTag();
        bread.putByte("Slot", (byte) 0);
        bread.putString("id", "minecraft:bread");
        bread.putInt("count", 3);
        ListTag items = new ListTag();
        items.add(bread);
        CompoundTag chest = new CompoundTag();
        chest.put("Items", items);
        // size() of the result gives the slot count, which sizes the have array below.
        ContainerContents.Wanted wanted = ContainerContents.read("minecraft:chest", chest, RegistryAccess.BUILT_IN, false);

        ItemStack[] have = new ItemStack[wanted.size()];
        Arrays.fill(have, ItemStack.EMPTY);
        // One bread sits in slot 5, not the saved slot 0. Because items are counted by total, the
        // check still finds it, and only 3 - 1 = 2 bread are missing.
        have[5] = new ItemStack(Items.BREAD, 1);
        ContainerContents.Check check = ContainerContents.compare(wanted, have, null);
        assertFalse(check.matches());
        assertEquals(2, check.missingItems());
        // Three bread anywhere meet the saved count, so where the stack lies does not matter.
        have[5] = new ItemStack(Items.BREAD, 3);
        assertTrue(ContainerContents.compare(wanted, have, null).matches());
    }

    /** BC-J30: required items break down to raw materials in whole batches; planks on hand are used before logs are counted. */
    @Test
    void BC_J30_breakdownInBatches() {
        // Read as input id, input count and output count: six planks make four stairs, and one log
        // makes four planks.
        Map<String, RawMaterials.Step> recipes = Map.of(
            "minecraft:oak_stairs", new RawMaterials.Step("minecraft:oak_planks", 6, 4),
            "minecraft:oak_planks", new RawMaterials.Step("minecraft:oak_log", 1, 4));
        Map<String, Integer> required = Map.of("minecraft:oak_stairs", 10, "minecraft:oak_planks", 3);
        List<RawMaterials.Raw> raw = RawMaterials.breakdown(required, recipes::get);
        assertEquals(1, raw.size());
        assertEquals("minecraft:oak_log", raw.get(0).id());
        // 10 stairs need ceil(10/4) = 3 batches, which is 18 planks. Adding the 3 planks required
        // directly gives 21 planks, which need ceil(21/4) = 6 batches, so 6 logs.
        assertEquals(6, raw.get(0).count());

        // With 18 planks on hand only 21 - 18 = 3 planks remain to make, which is one batch, so 1
        // log. The last argument is a callback that does nothing.
        List<RawMaterials.Raw> withPlanks = RawMaterials.breakdown(required, recipes::get, id -> id.equals("minecraft:oak_planks") ? 18 : 0, c -> { });
        assertEquals(1, withPlanks.get(0).count());
    }
}
