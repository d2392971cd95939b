/*
 * Checks the compat helpers against the game classes on the test class path: site-link tagging,
 * calls into a mod that is not installed, switching between modes, held-key and hotbar-key
 * constants, dye colours, chat click and hover actions, loading saved entities, save ids and world
 * keys, defaulted NBT reads, and reading the open screen, the main render target and the debug
 * overlay order.
 */
package com.telrario.common.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.platform.InputConstants;
import com.telrario.common.api.SoftApi;
import com.telrario.common.mode.Modes;
import com.telrario.common.platform.SiteLinks;
import com.telrario.common.world.SaveId;
import com.telrario.common.world.WorldKeys;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;

class CompatJobsTest {
    @Test
    void TR_J4_siteLinksGetACampaignBeforeTheFragment() {
        // The campaign parameters are appended after the existing query and before the fragment,
        // so the fragment stays last.
        assertEquals("https://mods-home.example/a?b=1&utm_source=minecraft&utm_medium=chat&utm_campaign=buildprint#top",
                SiteLinks.tag("https://mods-home.example/a?b=1#top", SiteLinks.CHAT, "buildprint"));
        // A host that only begins with the same name is returned unchanged.
        assertEquals("https://mods-home.example.evil/x", SiteLinks.tag("https://mods-home.example.evil/x", "chat", "m"));
    }

    @Test
    void TR_J9_softCallIntoAnAbsentModGivesTheFallback() {
        // Neither the mod id nor the class is present, so any method lookup must come back
        // unusable and each call must give back the fallback.
        SoftApi api = SoftApi.of("not_installed", "org.example.Missing");
        assertFalse(api.installed());
        assertEquals("none", api.call(api.method("anything"), "none"));
    }

    @Test
    void TR_J10_enteringAModeLeavesTheOtherOne() {
        // Modes is static, so the registration here stays in place for later tests. Only alpha's
        // leave callback is registered, so the list records whether entering beta left alpha.
        List<String> left = new ArrayList<>();
        Modes.register("alpha:edit", () -> left.add("alpha:edit"));
        Modes.enter("alpha:edit");
        Modes.enter("beta:fly");
        assertEquals(List.of("alpha:edit"), left);
        assertEquals("beta:fly", Modes.active());
        Modes.leave("beta:fly");
        assertNull(Modes.active());
    }

    @Test
    void TR_J12_J13_heldKeysReadThroughTheGameConstants() {
        // Fixes the key code the helpers use, and the hotbar slot that the 0 key maps to.
        assertEquals(340, Keys.KEY_LSHIFT);
        assertEquals(9, Keys.toolRowSlot(Keys.KEY_0));
        // HELD is the set of keys the test game reports as down. Only right shift is added, so
        // shiftDown must accept either shift key.
        InputConstants.HELD.add(Keys.KEY_RSHIFT);
        try {
            assertTrue(InputCompat.shiftDown());
            assertFalse(InputCompat.ctrlDown());
        } finally {
            // Cleared in finally so no later test starts with a key still held.
            InputConstants.HELD.clear();
        }
    }

    @Test
    void TR_J16_dyeWithoutAColourSourceIsOpaqueWhite() {
        // The stand-in game has neither DyeColor.getTextureDiffuseColor nor CommonColors.
        assertEquals(-1, DyeColors.textureColor(net.minecraft.world.item.DyeColor.RED));
    }

    @Test
    void TR_M6_chatActionsCarryTheirCommandAndText() {
        // The click event is a record, so equality compares the command text.
        assertEquals(new ClickEvent.RunCommand("/telrario-click 3"), ChatActions.runCommand("/telrario-click 3"));
        assertEquals("Report", ((HoverEvent.ShowText) ChatActions.showText(Component.literal("Report"))).value().getString());
    }

    @Test
    void TR_J15_savedEntityIsLoadedWithItsRiders() throws Exception {
        CompoundTag tag = TagParser.parseCompoundFully(
                "{id:\"minecraft:minecart\",Pos:[1.5d,64.0d,-2.5d],Passengers:[{id:\"minecraft:armor_stand\",Pos:[1.5d,65.0d,-2.5d]}]}");
        // The minecart carries its rider in Passengers. The Z position comes from the third Pos
        // entry.
        Entity cart = EntityLoad.load(tag, new Level(false), EntitySpawnReason.LOAD, false);
        assertEquals(EntityType.MINECART, cart.getType());
        assertEquals(-2.5, cart.getZ());
        // An id that names no entity type gives null rather than an exception.
        assertNull(EntityLoad.load(TagParser.parseCompoundFully("{id:\"minecraft:nothing\"}"), new Level(false), EntitySpawnReason.LOAD, false));
    }

    @Test
    void TR_J18_saveKeepsTheIdMarkedInItsFolder() {
        MinecraftServer server = new IntegratedServer();
        // renew writes a fresh id, and both the cached lookup and a fresh read of the marker must
        // return that id.
        String id = SaveId.renew(server);
        assertEquals(id, SaveId.id(server));
        assertEquals(id, SaveId.read(server).id());
        assertTrue(SaveId.read(server).dimensions().contains("minecraft:overworld"));
    }

    @Test
    void TR_J18_worldKeysNameThePlaceAndDimension() {
        // The host is lower-cased and both its trailing dot and its port are dropped. The
        // dimension is kept whole in the key.
        String key = WorldKeys.server("Play.Example.:25565", "minecraft:the_nether");
        assertEquals("mp:play.example", WorldKeys.place(key));
        assertEquals("minecraft:the_nether", WorldKeys.dimension(key));
        assertTrue(WorldKeys.isSinglePlayer(WorldKeys.singlePlayer("New World")));
    }

    @Test
    void TR_J14_nbtReadsGiveTheStoredValueOrTheDefault() throws Exception {
        CompoundTag tag = TagParser.parseCompoundFully("{n:7,name:\"Hut\",pos:[1.5f,2.5f]}");
        assertEquals(7, Nbt.intOr(tag, "n", 0));
        assertEquals(3, Nbt.intOr(tag, "gone", 3));
        assertEquals("Hut", Nbt.string(tag, "name", ""));
        // Index 1 of the two-float list is 2.5, and index 4 is past the end, so it gives the
        // default.
        assertEquals(2.5f, Nbt.floatAt(Nbt.list(tag, "pos"), 1, 0f));
        assertEquals(-1f, Nbt.floatAt(Nbt.list(tag, "pos"), 4, -1f));
        // A key holding a string read as an int gives an empty result. A missing int array gives
        // null, and a missing compound gives an empty tag.
        assertTrue(Nbt.getInt(tag, "name").isEmpty());
        assertNull(Nbt.intArray(tag, "gone"));
        assertTrue(Nbt.compound(tag, "gone").isEmpty());
    }

    @Test
    void TR_J17_openScreenMainTargetAndOverlayOrderAreReadFromTheGame() throws Throwable {
        Minecraft mc = Minecraft.getInstance();
        Screen screen = new Screen(Component.literal("Any")) {};
        // The screen is set through the game's gui and read back through OpenScreen, so both ends
        // go through the same field.
        mc.gui.setScreen(screen);
        assertSame(screen, OpenScreen.current(mc));
        mc.gui.setScreen(null);
        assertTrue(OpenScreen.none(mc));
        assertSame(mc.gameRenderer.mainRenderTarget(), Frames.mainTarget(mc));
        DebugOverlayOrder.beginUnder();
        // skipOver must report false while the under pass is open, then true once after it ends,
        // then false again, so one finished under pass allows exactly one skip.
        assertFalse(DebugOverlayOrder.skipOver(), "not while the under pass is open");
        DebugOverlayOrder.endUnder();
        assertTrue(DebugOverlayOrder.skipOver());
        assertFalse(DebugOverlayOrder.skipOver(), "only once");
    }
}
