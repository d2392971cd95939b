/*
 * Checks the mod's common parts, and none of these tests start the game. Covered are config
 * clamping and saving, selection undo and redo timing, the HUD-hide and slot-protection
 * registries, config packs, and the library folder and name helpers. The config tests rewrite
 * files in the shared folder and reload defaults at the end, so later tests see them. The registry
 * tests release what they register, because the registries are static and outlive each test.
 */
package com.brivezo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brivezo.api.BuildprintHud;
import com.brivezo.api.BuildprintProtection;
import com.brivezo.config.BuildprintConfig;
import com.brivezo.config.ConfigManager;
import com.brivezo.schematic.selection.RegionSelection;
import com.brivezo.schematic.selection.SelectionHistory;
import com.brivezo.schematic.selection.SelectionSet;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicBoolean;
import net.minecraft.core.BlockPos;
import org.junit.jupiter.api.Test;

class CoreJobsTest {

    /** BC-J2: out-of-range settings are clamped on load, and a save writes the settings back. */
    @Test
    void BC_J2_configIsClampedAndSaved() throws Exception {
        BuildprintTestAccess.init();
        Files.createDirectories(BuildprintPaths.config().getParent());
        // Per the asserts, 150 is clamped to 100 and 5 to 32, and a null statusDisplay falls back
        // to OUTLINE.
        Files.writeString(BuildprintPaths.config(), "{\"ghostOpacity\": 150, \"ghostDistance\": 5, \"statusDisplay\": null}");
        ConfigManager.load();
        BuildprintConfig c = ConfigManager.get();
        assertEquals(100, c.ghostOpacity);
        assertEquals(32, c.ghostDistance);
        assertEquals(com.brivezo.config.StatusDisplay.OUTLINE, c.statusDisplay);
        c.ghostOpacity = 55;
        ConfigManager.save();
        ConfigManager.load();
        assertEquals(55, ConfigManager.get().ghostOpacity);
        // Writing {} and reloading leaves defaults for later tests.
        Files.writeString(BuildprintPaths.config(), "{}");
        ConfigManager.load();
    }

    /** BC-J41: a selection change held long enough becomes an undo step, and redo brings it back. */
    @Test
    void BC_J41_selectionUndoRedo() {
        SelectionSet set = new SelectionSet();
        SelectionHistory history = new SelectionHistory();
        // observe takes the set and a clock value. The change seen at 100 is unchanged at 600,
        // which the asserts treat as settled into one undo step.
        history.observe(set, 0);
        set.add(new RegionSelection(new BlockPos(0, 0, 0), new BlockPos(3, 3, 3)));
        history.observe(set, 100);
        history.observe(set, 600);
        assertTrue(history.undo(set));
        assertTrue(set.isEmpty());
        // Only one step exists, so a second undo returns false.
        assertFalse(history.undo(set));
        assertTrue(history.redo(set));
        assertEquals(new BlockPos(3, 3, 3), set.regions().get(0).cornerB());
    }

    /** BC-J41: redo right after a selection change that has not settled keeps the change. */
    @Test
    void BC_J41_redoKeepsAnUnsettledChange() {
        SelectionSet set = new SelectionSet();
        SelectionHistory history = new SelectionHistory();
        history.observe(set, 0);
        set.add(new RegionSelection(new BlockPos(0, 0, 0), new BlockPos(3, 3, 3)));
        history.observe(set, 100);
        history.observe(set, 600);
        assertTrue(history.undo(set));
        // This change is never observed, so it has not settled. Redo must refuse rather than
        // overwrite it.
        set.add(new RegionSelection(new BlockPos(5, 5, 5), new BlockPos(6, 6, 6)));
        assertFalse(history.redo(set));
        assertEquals(new BlockPos(6, 6, 6), set.regions().get(0).cornerB());
    }

    /** BC-J66: the HUD is hidden while a mod's condition holds, a failing condition is skipped, release forgets it. */
    @Test
    void BC_J66_hideHud() {
        AtomicBoolean busy = new AtomicBoolean(true);
        // The throwing condition must neither hide the HUD nor break isHidden; once cinema turns
        // false, the HUD shows again.
        BuildprintHud.hideWhile("broken", () -> { throw new IllegalStateException(); });
        BuildprintHud.hideWhile("cinema", busy::get);
        assertTrue(BuildprintHud.isHidden());
        busy.set(false);
        assertFalse(BuildprintHud.isHidden());
        // busy is set back to true, so the last assert shows that release, not the condition,
        // unhides the HUD.
        busy.set(true);
        BuildprintHud.release("cinema");
        BuildprintHud.release("broken");
        assertFalse(BuildprintHud.isHidden());
    }

    /** BC-J71: a mod keeps inventory slots 0-35 only; release gives them back. */
    @Test
    void BC_J71_protectedSlots() {
        // The rule keeps slots below 9 and returns null for the rest. keeper names the registering
        // mod, and slot -1 lies outside 0-35, so it has no keeper.
        BuildprintProtection.register("kit", slot -> slot < 9 ? BuildprintProtection.KEEP : null);
        assertEquals("kit", BuildprintProtection.keeper(3));
        assertFalse(BuildprintProtection.keeps(20));
        assertNull(BuildprintProtection.keeper(-1));
        BuildprintProtection.release("kit");
        assertFalse(BuildprintProtection.keeps(3));
    }

    /** BC-J3: a pack switches a feature off and locks a setting; without the pack all is back. */
    @Test
    void BC_J3_packSwitchesFeaturesOff() throws Exception {
        BuildprintTestAccess.init();
        java.nio.file.Path pack = BuildprintPaths.root().resolve("config.pack.json");
        // Pack settings come from config.pack.json in the root. marketplace is switched off and
        // ghostOpacity locked at 20, while buildTogether, which is not named, stays on.
        Files.writeString(pack, "{\"features\": {\"marketplace\": false}, \"locked\": {\"ghostOpacity\": 20}}");
        try {
            ConfigManager.load();
            assertFalse(com.brivezo.config.Pack.marketplace());
            assertTrue(com.brivezo.config.Pack.buildTogether());
            assertEquals(20, ConfigManager.get().ghostOpacity);
        } finally {
            Files.delete(pack);
            // The applied-pack file is removed with the pack before reloading, and the final
            // assert checks that marketplace is back on.
            Files.deleteIfExists(BuildprintPaths.root().resolve("config.pack-applied.json"));
            ConfigManager.load();
        }
        assertTrue(com.brivezo.config.Pack.marketplace());
    }

    /** BC-J16: a chosen library folder is used while it exists, else the default; file names read without known extensions. */
    @Test
    void BC_J16_libraryFolderAndNames() throws Exception {
        BuildprintTestAccess.init();
        java.nio.file.Path mine = Files.createTempDirectory("library");
        // A chosen folder that does not exist falls back to the default and is reported missing.
        ConfigManager.get().schematicsFolder = mine.resolve("gone").toString();
        assertEquals(com.brivezo.schematic.SchematicLibrary.defaultDir(), com.brivezo.schematic.SchematicLibrary.rootDir());
        assertTrue(com.brivezo.schematic.SchematicLibrary.chosenMissing());
        ConfigManager.get().schematicsFolder = mine.toString();
        assertEquals(mine, com.brivezo.schematic.SchematicLibrary.rootDir());
        ConfigManager.get().schematicsFolder = "";
        // An empty folder setting restores the default. Known extensions are stripped
        // case-insensitively while .txt stays, and safeFileStem trims the name and turns the space
        // into an underscore.
        assertEquals("Cottage", com.brivezo.schematic.SchematicLibrary.displayName("Cottage.LITEMATIC"));
        assertEquals("notes.txt", com.brivezo.schematic.SchematicLibrary.displayName("notes.txt"));
        assertEquals("My_Build", com.brivezo.schematic.SchematicLibrary.safeFileStem(" My Build.litematic"));
        assertEquals("Sponge", com.brivezo.schematic.SchematicLibrary.formatLabelFor("Hut.schem").orElseThrow());
    }
}
