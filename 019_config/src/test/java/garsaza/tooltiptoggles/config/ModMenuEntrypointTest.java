/*
 * Drives the Mod Menu configure entry through a loaded game. Loading must already have written the
 * config JSON into the game directory. Running the registered configure action over a blank parent
 * screen must then show an AutoConfig screen whose parent is that same screen and whose title is
 * English text. Closing that screen must put the parent back.
 */
package garsaza.tooltiptoggles.config;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import me.shedaniel.autoconfig.gui.ConfigScreen;
import net.minecraft.class_310;
import net.minecraft.class_437;
import net.minecraft.client.main.Host;
import net.minecraft.client.main.IntermediaryGame;
import org.junit.jupiter.api.Test;

class ModMenuEntrypointTest {

    @Test
    void TT_J1_F1_configureOpensTheConfigScreenAndReturnsToTheParent() {
        new IntermediaryGame().load();
        assertTrue(Files.isRegularFile(Host.gameDir().resolve("config/tooltiptoggles.json")));
        class_310 client = class_310.method_1551();
        class_437 parent = new class_437() {};
        // The parent is installed first so the configure action has a current screen to return to.
        client.method_1507(parent);
        Host.KEYS.get("modmenu.configure.tooltiptoggles").run();
        ConfigScreen screen = assertInstanceOf(ConfigScreen.class, client.field_1755);
        assertSame(parent, screen.parent());
        assertEquals("Tooltip Toggles Settings", screen.method_25440().getString(), "the title's English entry, not its key");
        // Closing must hand the client back the very parent object, checked by identity.
        screen.method_25419();
        assertSame(parent, client.field_1755);
    }
}
