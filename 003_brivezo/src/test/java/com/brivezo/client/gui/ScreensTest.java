/*
 * Opens each screen that a command, key or list leads to, draws it once into a 480x270 extractor
 * and looks for translated text among what was drawn. All tests share one client and one local
 * player. client() builds them only while no player exists, and close() clears the open screen
 * after every test so the next one starts with nothing open.
 */
package com.brivezo.client.gui;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brivezo.BuildprintTestAccess;
import com.brivezo.client.policy.PolicyRules;
import com.brivezo.schematic.LoadedSchematic;
import com.brivezo.schematic.Placement;
import com.brivezo.schematic.SchematicManager;
import com.brivezo.schematic.model.Schematic;
import com.mojang.authlib.GameProfile;
import com.telrario.common.ui.Screens;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.main.Host;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.language.I18n;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Screens the commands and keys open, drawn once. */
class ScreensTest {

    /**
     * Initialises through BuildprintTestAccess and creates a level and a player named "Dev" only
     * when mc.player is null, so later tests reuse the first test's player.
     */
    private static Minecraft client() {
        BuildprintTestAccess.init();
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) {
            mc.level = new ClientLevel();
            mc.player = new LocalPlayer(mc.level, new GameProfile(UUID.randomUUID(), "Dev"), new ClientPacketListener(mc.level));
        }
        return mc;
    }

    /** What the open screen draws. */
    private static List<String> drawn() {
        // The result of this first call is dropped, so the list returned below holds only what
        // this single draw produced.
        Host.takeDrawn();
        Screens.current().extractRenderState(new GuiGraphicsExtractor(480, 270), 0, 0, 0f);
        return Host.takeDrawn();
    }

    @AfterEach
    void close() {
        // Opening null leaves no screen open, so a screen left by one test cannot satisfy the next
        // test's instanceof check.
        Screens.open(null);
    }

    @Test
    void BA_J23_rulesCommandOpensTheRulesOnceChatCloses() {
        Minecraft mc = client();
        Screens.open(new ChatScreen(""));
        // The request does not open anything on its own. The tick with chat open leaves ChatScreen
        // in place, and only the tick after chat closes shows ServerRulesScreen.
        PolicyRules.openScreen();
        PolicyRules.tick(mc);
        assertTrue(Screens.current() instanceof ChatScreen);
        Screens.open(null);
        PolicyRules.tick(mc);
        assertTrue(Screens.current() instanceof ServerRulesScreen);
        // No rules have been received, so the screen draws its "none" text.
        assertTrue(drawn().contains(I18n.get("buildprint.policy.screen.none")));
    }

    @Test
    void BA_J14_sessionsCommandOpensTheSessionsList() {
        Minecraft mc = client();
        // As with the rules, the screen appears on the tick after the request.
        SyncScreen.openFromChat();
        SyncScreen.tick(mc);
        assertTrue(Screens.current() instanceof SyncScreen);
        assertTrue(drawn().contains(I18n.get("buildprint.sync.list.empty")));
    }

    @Test
    void BA_J10_settingsScreen() {
        client();
        Screens.open(SettingsScreen.create(null));
        List<String> d = drawn();
        assertTrue(d.contains(I18n.get("telrario_common.settings.tab.presets")) && d.contains(I18n.get("buildprint.config.group.preset_play")), d.toString());
        // The second create argument picks a tab by index, and 4 is the Performance tab.
        Screens.open(SettingsScreen.create(null, 4));   // the Performance tab: its captions and rows in words, no raw key
        List<String> p = drawn();
        // Any drawn string that still contains "buildprint." would be an untranslated key, so none
        // may appear.
        assertTrue(p.contains(I18n.get("buildprint.config.option.auto_unload")) && p.stream().noneMatch(x -> x.contains("buildprint.")), p.toString());
    }

    @Test
    void BA_J6_materialsOfTheLoadedBuild() {
        client();
        Schematic s = new Schematic(2, 1, 1);
        s.blocks().set(0, 0, 0, com.brivezo.schematic.model.BlockStateRef.parse("minecraft:stone"));
        s.blocks().set(1, 0, 0, com.brivezo.schematic.model.BlockStateRef.parse("minecraft:stone"));
        // Two stone blocks in a 2x1x1 schematic, so the material list should show a stone row with
        // the count 2.
        LoadedSchematic l = SchematicManager.add("Pair", s, new Placement(500, 64, 500));
        try {
            Screens.open(MaterialListScreen.forLoaded(null, l));
            List<String> d = drawn();
            assertTrue(d.stream().anyMatch(x -> x.endsWith(" 2")), "two stone needed: " + d);
        } finally {
            // The build is removed even if the assertion fails, so SchematicManager keeps no
            // loaded build between tests.
            SchematicManager.remove(l.id());
        }
    }
}
