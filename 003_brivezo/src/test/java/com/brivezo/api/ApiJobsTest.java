/*
 * Drives the public BuildPrint API against the running game: quick actions, build events, library
 * save and load, mark hiding, the mirrored server policy and editor extensions. Each test calls
 * the API statics, then advances the game with Main.tick or the event tick it needs. Where the
 * work finishes asynchronously, the test polls with short sleeps. The statics are shared across
 * tests, so tests undo what they change where the API offers a way: they run a toggle twice,
 * remove listeners, delete loaded builds and saved files, reset the policy and close the editor in
 * finally blocks.
 */
package com.brivezo.api;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brivezo.BuildprintStartTest;
import com.brivezo.api.editor.BuildprintEditor;
import com.brivezo.api.editor.BuildprintTool;
import com.brivezo.api.editor.EditorListener;
import com.brivezo.client.BuildEvents;
import com.brivezo.client.policy.PolicyRules;
import com.brivezo.client.render.OverlayMute;
import com.brivezo.schematic.LoadedSchematic;
import com.brivezo.schematic.Placement;
import com.brivezo.schematic.SchematicManager;
import com.brivezo.schematic.model.BlockStateRef;
import com.brivezo.schematic.model.Schematic;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ApiJobsTest {
    /**
     * Runs once before any test so the game is up and its tick loop can be driven through
     * Main.tick.
     */
    @BeforeAll
    static void start() throws Exception {
        BuildprintStartTest.started();
    }

    /** BC-J63: a quick action runs by id and its toggle reports the new state; unknown ids do nothing. */
    @Test
    void BC_J63_quickActions() {
        assertTrue(BuildprintActions.ids().contains("buildprint:assist"));
        // was keeps the starting state so the second run below can flip it back; run answers true
        // for a known id whether it switches the action on or off.
        boolean was = BuildprintActions.isOn("buildprint:assist");
        assertTrue(BuildprintActions.run("buildprint:assist"));
        assertEquals(!was, BuildprintActions.isOn("buildprint:assist"));
        BuildprintActions.run("buildprint:assist");
        // An unknown id is refused two ways: run answers false and isOn answers null rather than
        // false, so "no such action" differs from "off".
        assertFalse(BuildprintActions.run("other:thing"));
        assertNull(BuildprintActions.isOn("other:thing"));
    }

    /** BC-J65: a listener hears placed blocks with who placed them, once per tick batch, until it stops listening. */
    @Test
    void BC_J65_buildEvents() {
        List<Map<String, Object>> heard = new ArrayList<>();
        // The key "mapmod" is the handle unlisten removes later; heard::add collects every event
        // map delivered to it.
        BuildprintEvents.listen("mapmod", heard::add);
        Minecraft mc = Minecraft.getInstance();
        BuildEvents.placed(mc, new BlockPos(1, 70, 2), Blocks.STONE.defaultBlockState(), BuildprintEvents.BY_PRINTER);
        // placed only queues the event; this tick delivers the batch, so the first event reaches
        // heard here.
        BuildEvents.tick();
        BuildprintEvents.unlisten("mapmod");
        // After unlisten the same placement and tick reach nobody, which is why heard ends with
        // exactly one entry.
        BuildEvents.placed(mc, new BlockPos(1, 70, 2), Blocks.STONE.defaultBlockState(), BuildprintEvents.BY_PRINTER);
        BuildEvents.tick();
        assertEquals(1, heard.size());
        assertEquals("placed", heard.get(0).get("type"));
        assertEquals("printer", heard.get(0).get("by"));
        assertEquals("minecraft:stone", heard.get(0).get("block"));
        // The position is delivered as an int array in x, y, z order, hence assertArrayEquals.
        assertArrayEquals(new int[] {1, 70, 2}, (int[]) heard.get(0).get("pos"));
    }

    /** BC-J67: a loaded build is saved into the library (a taken name gets the next number) and placed back from it; a path out of the library is refused. */
    @Test
    void BC_J67_librarySaveAndLoad() throws Exception {
        // One glass block at 0,0,0 is enough to show that content survives a save and a load.
        Schematic s = new Schematic(1, 1, 1);
        s.blocks().set(0, 0, 0, BlockStateRef.parse("minecraft:glass"));
        LoadedSchematic built = SchematicManager.add("Fort", s, new Placement(0, 64, 0));
        AtomicReference<String> path = new AtomicReference<>();
        // save answers true at once when accepted; the file name only arrives later through the
        // callback, so path stays null until the write is done.
        assertTrue(BuildprintLibrary.save("fortmod", built.id(), "fortress", path::set));
        // Polls for up to 300 rounds of 10 ms, about three seconds, ticking each round so work
        // finished on the tick can complete.
        for (int i = 0; i < 300 && path.get() == null; i++) {
            Thread.sleep(10);
            Main.tick(1);
        }
        assertEquals("fortress.litematic", path.get());
        AtomicReference<String> second = new AtomicReference<>();
        // Saving under the same name again must not overwrite: the taken name gets a space and the
        // next number, "fortress 2.litematic".
        BuildprintLibrary.save("fortmod", built.id(), "fortress", second::set);
        for (int i = 0; i < 300 && second.get() == null; i++) {
            Thread.sleep(10);
            Main.tick(1);
        }
        assertEquals("fortress 2.litematic", second.get());
        AtomicInteger id = new AtomicInteger();
        // A name that climbs out of the library with "../" is refused synchronously with false, so
        // the callback is never awaited.
        assertFalse(BuildprintLibrary.load("fortmod", "../" + path.get(), null, id::set));
        // The origin 7,80,9 places the loaded copy, checked through originX below; the id callback
        // fills id, and 0 is read as not loaded yet.
        assertTrue(BuildprintLibrary.load("fortmod", path.get(), new int[] {7, 80, 9}, id::set));
        for (int i = 0; i < 300 && id.get() == 0; i++) {
            Thread.sleep(10);
            Main.tick(1);
        }
        LoadedSchematic back = SchematicManager.get(id.get());
        assertEquals(7, back.placement().originX);
        assertEquals("minecraft:glass", back.schematic().blocks().get(0, 0, 0).id());
        SchematicManager.remove(back.id());
        SchematicManager.remove(built.id());
        // Both files are deleted from the library root so a rerun again gets "fortress.litematic"
        // for its first save.
        for (String f : List.of(path.get(), second.get())) java.nio.file.Files.delete(com.brivezo.schematic.SchematicLibrary.rootDir().resolve(f));
    }

    /** BC-J68: a mod hides the marks while its condition holds; release shows them again. */
    @Test
    void BC_J68_hideMarks() {
        // busy is read through the supplier each time the mute is checked, so flipping it changes
        // marksMuted without another API call.
        AtomicBoolean busy = new AtomicBoolean(true);
        BuildprintMarks.hideWhile("cinema", busy::get);
        assertTrue(OverlayMute.marksMuted());
        busy.set(false);
        assertFalse(OverlayMute.marksMuted());
        busy.set(true);
        // release drops the condition altogether: busy is true again, yet isHidden reports false
        // afterwards.
        BuildprintMarks.release("cinema");
        assertFalse(BuildprintMarks.isHidden());
    }

    /** BC-J72: the server's policy is mirrored: blocked features, printer and paste caps; unknown names are allowed. */
    @Test
    void BC_J72_rulesMirror() throws Exception {
        // The payload is written in the order PolicyRules.receive reads it: a leading byte, a
        // count of one feature entry made of a name and a flag, two shorts, a note string and an
        // int.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(2);
        out.writeShort(1);
        out.writeUTF("printer");
        out.writeBoolean(false);
        out.writeShort(2);
        out.writeShort(0);
        out.writeUTF("");
        out.writeInt(500);
        PolicyRules.receive(bytes.toByteArray());
        // The policy is reset in finally so a failed assertion cannot leave the printer blocked
        // for later tests.
        try {
            assertTrue(BuildprintRules.serverHasPolicy());
            assertFalse(BuildprintRules.allows("printer"));
            // A feature name the policy never listed is allowed, not refused.
            assertTrue(BuildprintRules.allows("no_such_feature"));
            assertArrayEquals(new String[] {"PRINTER"}, BuildprintRules.blocked());
            // The 2 written after the feature entry is expected to bound printerBlocksPerTick; the
            // check only requires the result not to exceed it.
            assertTrue(BuildprintRules.printerBlocksPerTick() <= 2);
            assertEquals(500, BuildprintRules.pasteMaxBlocks());
        } finally {
            PolicyRules.reset();
        }
        // After reset the client reports no server policy at all.
        assertFalse(BuildprintRules.serverHasPolicy());
    }

    /** BC-J74: another mod's tool joins the editor, is selected by id and hears the editor open. */
    @Test
    void BC_J74_editorExtension() throws Exception {
        List<String> heard = new ArrayList<>();
        // The group id "ruler" is registered before the tool that names it as its group.
        BuildprintEditor.registerGroup("ruler", Component.literal("Ruler"));
        BuildprintEditor.registerTool("ruler", new BuildprintTool() {
            @Override public String id() { return "ruler:measure"; }
            @Override public Component name() { return Component.literal("Measure"); }
            @Override public Component leftHint() { return Component.literal("Pick"); }
        });
        // The listener adds "enter" on opening and the new tool id on each tool change; the list
        // at the end checks both the order and that nothing else fired.
        BuildprintEditor.addListener(new EditorListener() {
            @Override public void onEnter() { heard.add("enter"); }
            @Override public void onToolChanged(String previous, String active) { heard.add(active); }
        });
        // open is retried up to 100 times with a tick between, and the loop stops as soon as the
        // editor reports active.
        for (int i = 0; i < 100 && !BuildprintEditor.isActive(); i++) {
            BuildprintEditor.open();
            Thread.sleep(10);
            Main.tick(1);
        }
        try {
            assertTrue(BuildprintEditor.selectTool("ruler:measure"));
            assertEquals("ruler:measure", BuildprintEditor.activeTool());
            // An unknown tool id is refused and adds nothing to heard.
            assertFalse(BuildprintEditor.selectTool("ruler:none"));
        } finally {
            // The editor is closed in finally so a failure does not leave it open for other tests.
            BuildprintEditor.close();
        }
        assertEquals(List.of("enter", "ruler:measure"), heard);
    }
}
