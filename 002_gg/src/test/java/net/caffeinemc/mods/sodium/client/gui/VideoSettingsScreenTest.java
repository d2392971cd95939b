/*
 * Drives the video settings screen in this JVM. A one-option page is registered whose VSync option
 * reads and writes the shared VSYNC flag. Each test opens the screen through MC.m_52715402 and
 * finds it again at MC.legacyScreen, then checks the drawn labels with render(). VSYNC, the
 * Minecraft instance and the options on disk are shared by all tests and are not reset between
 * them.
 */
package net.caffeinemc.mods.sodium.client.gui;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.List;
import net.caffeinemc.mods.sodium.client.SodiumClientMod;
import net.caffeinemc.mods.sodium.client.config.ConfigManager;
import net.caffeinemc.mods.sodium.client.config.structure.BooleanOption;
import net.caffeinemc.mods.sodium.client.config.structure.ModOptions;
import net.caffeinemc.mods.sodium.client.config.structure.OptionGroup;
import net.caffeinemc.mods.sodium.client.config.structure.OptionPage;
import net.caffeinemc.mods.sodium.client.data.fingerprint.HashedFingerprint;
import net.caffeinemc.mods.sodium.client.gui.screen.ConfigCorruptedScreen;
import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Host;
import net.minecraft.unmapped.C_42672517;
import net.minecraft.unmapped.C_85740840;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class VideoSettingsScreenTest {
    /**
     * This is a one-element array so the option's lambdas can write to it. It starts true, and
     * toggleApplyAndLeave leaves it false.
     */
    static final boolean[] VSYNC = {true};
    static final Minecraft MC = Minecraft.getInstance();

    @BeforeAll
    static void options() {
        // Runs once for the class. The option's getter and setter go straight to VSYNC[0], so an
        // applied change shows up there.
        ConfigManager.CONFIG.registerModOptions(new ModOptions("Sodium", List.of(new OptionPage("General", List.of(new OptionGroup(List.of(
                new BooleanOption("VSync", "Syncs frames", () -> true, () -> VSYNC[0], v -> VSYNC[0] = v))))))));
    }

    /**
     * The result of the first takeDrawn call is dropped, so that the list returned holds what
     * takeDrawn gathers after m_93956703 runs.
     */
    static List<String> render(C_85740840 screen) {
        Host.takeDrawn();
        screen.m_93956703(0, 0, 0);
        return Host.takeDrawn();
    }

    @Test
    void GR_J10_toggleApplyAndLeave() {
        C_85740840 parent = new C_85740840();
        MC.m_52715402(VideoSettingsScreen.createScreen(parent));
        C_85740840 screen = MC.legacyScreen;
        assertTrue(render(screen).containsAll(List.of("General", "[VSync: ON]", "[Done]")));
        // The point (70, 70) is where the layout is expected to put the VSync toggle. The next
        // assertion checks that it flipped to OFF.
        screen.click(70, 70, 0);
        assertTrue(render(screen).containsAll(List.of("[VSync: OFF]", "[Apply]")));
        screen.type('\u001b', 1);
        assertSame(screen, MC.legacyScreen, "Escape is blocked while changes are pending");
        // The point (320, 220) is taken as the Apply button, which writes the new value through
        // the setter to VSYNC[0].
        screen.click(320, 220, 0);
        assertFalse(VSYNC[0], "applied");
        assertFalse(render(screen).contains("[Undo]"));
        // With shift held, 'P' with code 25 must open a C_42672517 whose parent() is the screen
        // that was passed to createScreen.
        C_85740840.setShiftDown(true);
        screen.type('P', 25);
        C_85740840.setShiftDown(false);
        assertSame(parent, assertInstanceOf(C_42672517.class, MC.legacyScreen).parent());
    }

    @Test
    void GR_J10_searchFieldLeftByAClickStaysUnfocusedWhenUndoRebuilds() {
        MC.m_52715402(VideoSettingsScreen.createScreen(new C_85740840()));
        C_85740840 screen = MC.legacyScreen;
        // Only 'v' reaches the field's text. While it has focus, the text is drawn as "v_".
        screen.type('t', 20);
        screen.type('v', 47);
        assertTrue(render(screen).contains("v_"));
        // Clicking at (70, 55) changes an option, which brings up [Undo].
        screen.click(70, 55, 0);
        assertTrue(render(screen).contains("[Undo]"));
        screen.click(50, 220, 0);
        // List.contains matches whole labels, so "v" passes only when the field is drawn without
        // the "_" it showed while focused.
        assertTrue(render(screen).contains("v"), "the click away took the focus");
    }

    @Test
    void GR_J10_readOnlyConfigOpensTheCorruptedScreen() {
        // The read-only flag is cleared again in finally, so a failed assertion does not leave the
        // other tests with a read-only config.
        SodiumClientMod.options().setReadOnly(true);
        try {
            var screen = assertInstanceOf(ConfigCorruptedScreen.class, VideoSettingsScreen.createScreen(null));
            assertInstanceOf(VideoSettingsScreen.class, screen.next());
        } finally {
            SodiumClientMod.options().setReadOnly(false);
        }
    }

    @Test
    void GR_J10_donationPromptMarkedSeenThreeDaysAfterTheFingerprint() throws Exception {
        // The fingerprint is dated four days back, past the three days in the test's name. It is
        // written to disk before createScreen reads it.
        HashedFingerprint.writeToDisk(new HashedFingerprint(Instant.now().minus(4, ChronoUnit.DAYS).getEpochSecond()));
        VideoSettingsScreen.createScreen(null);
        assertTrue(SodiumClientMod.options().notifications.hasSeenDonationPrompt);
        assertTrue(Files.readString(SodiumOptions.file()).contains("\"hasSeenDonationPrompt\":true"));
    }
}
