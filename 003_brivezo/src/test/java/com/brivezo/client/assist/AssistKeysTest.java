/*
 * Checks the printer, destroy and excavator toggles against server policies fed in through
 * policy(), then the hotbar slot choice and the matching of head owners. The toggles write into
 * the shared config. reset() after each test therefore clears the received policy and the three
 * saved mode flags.
 */
package com.brivezo.client.assist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brivezo.client.assist.HotbarPick.Kind;
import com.brivezo.client.policy.PolicyRules;
import com.brivezo.config.ConfigManager;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The assist keys' toggles as the key loop calls them, under the server's rules; then the slot rules. */
class AssistKeysTest {

    @AfterEach
    void reset() {
        PolicyRules.reset();
        ConfigManager.get().printerMode = false;
        ConfigManager.get().destroyAssist = false;
        ConfigManager.get().excavatorMode = false;
    }

    /** A server policy that lists {@code feature} as allowed or not, with a printer range cap. */
    static void policy(String feature, boolean allowed, int range) throws Exception {
        // The announcement names the menu key, which the start registers before any server is joined.
        java.lang.reflect.Field menu = com.brivezo.client.BuildprintClient.class.getDeclaredField("openMenuKey");
        // The field is read and written by reflection with null as the target, which works only
        // for a static field; a key is made only when none is set yet.
        menu.setAccessible(true);
        if (menu.get(null) == null) menu.set(null, new net.minecraft.client.KeyMapping("key.buildprint.open", -1, com.brivezo.client.KeyCategories.MAIN));
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(b);
        // feature, allowed and range are written in their places among fixed values in the message
        // handed to receive(); DataOutputStream writes shorts big-endian and strings as modified
        // UTF-8 with a length prefix.
        out.writeByte(1);
        out.writeShort(1);
        out.writeUTF(feature);
        out.writeBoolean(allowed);
        out.writeShort(0);
        out.writeShort(range);
        out.writeUTF("");
        PolicyRules.receive(b.toByteArray());
    }

    @Test
    void BA_J40_printerKeyTogglesUnlessTheServerForbids() throws Exception {
        AssistMendsTest.client();
        Printer.toggle();
        assertTrue(Printer.enabled());
        // An allowing policy with a range cap of 3 sets the printer range to 3; a forbidding one
        // turns the printer off without clearing the saved setting.
        policy("printer", true, 3);
        assertEquals(3, Printer.range());
        policy("printer", false, 0);
        assertFalse(Printer.enabled());
        Printer.toggle();
        assertTrue(ConfigManager.get().printerMode, "a refused toggle keeps the saved setting");
    }

    @Test
    void BA_J46_destroyKeyToggles() {
        AssistMendsTest.client();
        DestroyAssist.toggle();
        assertTrue(DestroyAssist.enabled());
        DestroyAssist.toggle();
        assertFalse(DestroyAssist.enabled());
    }

    @Test
    void BA_J47_excavatorKeyNeedsPrinterAndDestroyUnlessListed() throws Exception {
        AssistMendsTest.client();
        // With easy_destroy refused and excavator not listed, the toggle does nothing; once
        // excavator is listed as allowed, it turns on with neither printer nor destroy enabled.
        policy("easy_destroy", false, 0);
        Excavator.toggle();
        assertFalse(ConfigManager.get().excavatorMode);
        policy("excavator", true, 0);
        Excavator.toggle();
        assertTrue(Excavator.enabled());
    }

    @Test
    void BA_J51_hotbarSlotsForBlocksAndTools() {
        Kind[] kinds = {Kind.BUILD, Kind.KEEP, Kind.BLOCK, Kind.BUILD, Kind.TOOL};
        // Between BUILD slots 0 and 3, with counts 5 and 9 and a limit of 4, slot 3 is chosen.
        // With counts 1 and 2, the BLOCK slot 2 holding 50 is used instead, and if that slot also
        // holds only 1, WAIT comes back.
        assertEquals(3, HotbarPick.choose(kinds, new long[] {5, 99, 50, 9, 99}, 4));
        assertEquals(2, HotbarPick.choose(kinds, new long[] {1, 99, 50, 2, 99}, 4));
        assertEquals(HotbarPick.WAIT, HotbarPick.choose(kinds, new long[] {1, 99, 1, 2, 99}, 4));
        // Only KEEP and TOOL slots with a limit of 0 give NONE; for a tool, TOOL slot 4 is picked
        // though its count is 0; an EMPTY slot 1 is chosen over a BUILD slot holding 99.
        assertEquals(HotbarPick.NONE, HotbarPick.choose(new Kind[] {Kind.KEEP, Kind.TOOL}, new long[] {9, 9}, 0));
        assertEquals(4, HotbarPick.chooseForTool(kinds, new long[] {99, 99, 99, 99, 0}));
        assertEquals(1, HotbarPick.choose(new Kind[] {Kind.BUILD, Kind.EMPTY}, new long[] {99, 0}, 4));
    }

    @Test
    void BA_J35_headOwnersMatchByIdElseByName() {
        DataMatch.Profile nobody = new DataMatch.Profile(null, "");
        // Owners match by id when both have one, else by name ignoring case; an empty and a null
        // name count as the same nobody, but a named owner does not match nobody.
        assertTrue(DataMatch.sameOwner(nobody, new DataMatch.Profile(null, null)));
        assertFalse(DataMatch.sameOwner(new DataMatch.Profile(null, "Steve"), nobody));
        assertFalse(DataMatch.sameOwner(new DataMatch.Profile("a", "Steve"), new DataMatch.Profile("b", "Steve")));
        assertTrue(DataMatch.sameOwner(new DataMatch.Profile("a", "Steve"), new DataMatch.Profile(null, "steve")));
        // Each int becomes eight hex digits, with -1 as ffffffff, and the 32 digits are split
        // 8-4-4-4-12.
        assertEquals("00000001-ffff-ffff-0000-000000000002", DataMatch.uuid(new int[] {1, -1, 0, 2}));
        // unquote strips the single quotes around a value.
        assertEquals("x", DataMatch.unquote("'x'"));
    }
}
