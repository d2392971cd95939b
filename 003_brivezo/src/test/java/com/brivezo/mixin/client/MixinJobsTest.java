/*
 * Drives the editor's mixin hook methods directly by reflection, the way injected code would call
 * them, and checks whether each one cancels the game's own handling. Every test starts with the
 * editor open and the mouse handler marked grabbed, and both are undone afterwards. The call
 * helper passes a fresh cancellable CallbackInfo as the last argument and returns it, so a test
 * can read isCancelled. Two tests instead load classes through the Knot class loader for the
 * buildprint mixin config, so that the injected game classes really run. Those tests build objects
 * there and invoke their public methods by name through the knot helper.
 */
package com.brivezo.mixin.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brivezo.BuildprintStartTest;
import com.brivezo.api.editor.BuildprintEditor;
import com.brivezo.client.gui.ToolPickerScreen;
import com.brivezo.compat.RawMouse;
import com.telrario.common.compat.Keys;
import com.telrario.common.ui.Screens;
import java.lang.reflect.Method;
import net.minecraft.client.Minecraft;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.main.Main;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** The editor's mixin hooks, called as the injected code calls them, with the editor open and the mouse grabbed. */
class MixinJobsTest {
    /**
     * Holds the mouse handler's grabbed flag from before the test, so closeEditor can restore it
     * after openEditor has forced it to true.
     */
    private boolean grabbed;

    @BeforeEach
    void openEditor() throws Exception {
        BuildprintStartTest.started();
        grabbed = Minecraft.getInstance().mouseHandler.mouseGrabbed;
        Minecraft.getInstance().mouseHandler.mouseGrabbed = true;
        // Calls open up to 100 times, waiting 10 ms and running one game tick each round, and
        // stops as soon as the editor reports active; the assertion below fails the setup if it
        // never does.
        for (int i = 0; i < 100 && !BuildprintEditor.isActive(); i++) {
            BuildprintEditor.open();
            Thread.sleep(10);
            Main.tick(1);
        }
        assertTrue(BuildprintEditor.isActive());
    }

    @AfterEach
    void closeEditor() {
        // Closes the editor, clears any screen a test left open (such as the tool picker opened by
        // Tab), then restores the grabbed flag saved in openEditor.
        BuildprintEditor.close();
        Screens.open(null);
        Minecraft.getInstance().mouseHandler.mouseGrabbed = grabbed;
    }

    /**
     * Invokes the first declared method with this name, so overloads are not told apart, and
     * throws NoSuchMethodException when there is none. The CallbackInfo is built cancellable so
     * that the hook may cancel it. It goes into an extra slot after the given arguments, matching
     * hooks that take their CallbackInfo last.
     */
    static CallbackInfo call(Object mixin, String name, Object... args) throws Exception {
        CallbackInfo ci = new CallbackInfo(name, true);
        for (Method m : mixin.getClass().getDeclaredMethods()) {
            if (!m.getName().equals(name)) continue;
            m.setAccessible(true);
            Object[] full = java.util.Arrays.copyOf(args, args.length + 1);
            full[args.length] = ci;
            m.invoke(mixin, full);
            return ci;
        }
        throw new NoSuchMethodException(name);
    }

    /** BC-J82: Tab opens the tool picker and Esc closes the editor, both kept from the game; without the editor keys pass. */
    @Test
    void BC_J82_editorKeys() throws Exception {
        EditorHotbarKeyMixin keys = new EditorHotbarKeyMixin();
        // A Tab press in the editor must be cancelled and must leave the tool picker as the
        // current screen.
        assertTrue(call(keys, "buildprint$toolKeys", 0L, Keys.PRESS, new KeyEvent(Keys.KEY_TAB, 0, 0)).isCancelled());
        assertInstanceOf(ToolPickerScreen.class, Screens.current());
        // Clears the picker so that Esc is sent with no screen open.
        Screens.open(null);
        assertTrue(call(keys, "buildprint$toolKeys", 0L, Keys.PRESS, new KeyEvent(Keys.KEY_ESCAPE, 0, 0)).isCancelled());
        assertFalse(BuildprintEditor.isActive());
        // Esc has closed the editor, so the same Tab press is no longer cancelled and reaches the
        // game.
        assertFalse(call(keys, "buildprint$toolKeys", 0L, Keys.PRESS, new KeyEvent(Keys.KEY_TAB, 0, 0)).isCancelled());
    }

    /** BC-J83: clicks and scrolls go to the editor and not the game, and the raw button state is kept. */
    @Test
    void BC_J83_editorMouse() throws Exception {
        MouseHandlerMixin mouse = new MouseHandlerMixin();
        assertTrue(call(mouse, "buildprint$editorScroll", 0L, 0.0, 1.0).isCancelled());
        // Button 2 pressed in the editor is cancelled for the game, yet RawMouse still records it
        // as held.
        assertTrue(call(mouse, "buildprint$editorClick", 0L, new MouseButtonInfo(2, 0), Keys.PRESS).isCancelled());
        assertTrue(RawMouse.isDown(2));
        // Releases the button again so that RawMouse does not report it as down in later tests.
        call(mouse, "buildprint$editorClick", 0L, new MouseButtonInfo(2, 0), Keys.RELEASE);
        BuildprintEditor.close();
        assertFalse(call(mouse, "buildprint$editorScroll", 0L, 0.0, 1.0).isCancelled());
    }

    /** BC-J86: in the editor, attack, use and pick are refused and the hands are not drawn; outside it they go on. */
    @Test
    void BC_J86_editorGuards() throws Exception {
        EditorInteractionGuardMixin guard = new EditorInteractionGuardMixin();
        // This hook takes a CallbackInfoReturnable rather than a CallbackInfo, so call cannot
        // build its argument; it is looked up by its exact parameter type instead.
        Method attack = EditorInteractionGuardMixin.class.getDeclaredMethod("buildprint$noAttack", CallbackInfoReturnable.class);
        attack.setAccessible(true);
        CallbackInfoReturnable<Boolean> refused = new CallbackInfoReturnable<>("startAttack", true);
        attack.invoke(guard, refused);
        // A refused attack shows as a false return value set on the callback.
        assertEquals(false, refused.getReturnValue());
        assertTrue(call(guard, "buildprint$noUseOrPick").isCancelled());
        assertTrue(call(new HandRendererMixin262(), "buildprint$hideHandInEditor", 0f, null, null, null, 0).isCancelled());
        BuildprintEditor.close();
        assertFalse(call(guard, "buildprint$noUseOrPick").isCancelled());
        assertFalse(call(new HandRendererMixin262(), "buildprint$hideHandInEditor", 0f, null, null, null, 0).isCancelled());
    }

    /** BC-J84: where the mixins apply (the start's mixin loader), an open editor's pause menu gets the leave button; the paused-only screen does not. */
    @Test
    void BC_J84_pauseMenuLeaveButton() throws Exception {
        // Classes loaded through this loader have the mixins applied and are separate from the
        // test's own copies, so everything below goes through reflection.
        ClassLoader knot = net.fabricmc.loader.impl.launch.knot.KnotClassLoader.get("buildprint.mixins.json");
        Method active = Class.forName("com.brivezo.client.edit.EditorMode", true, knot).getDeclaredMethod("setActive", boolean.class);
        active.setAccessible(true);
        // Turns editor mode on directly, without opening the editor, so that only the pause
        // screen's behaviour is tested.
        active.invoke(null, true);
        Class<?> pause = Class.forName("net.minecraft.client.gui.screens.PauseScreen", true, knot);
        java.util.List<String> buttons = new java.util.ArrayList<>();
        // Builds the pause screen with its constructor flag true and then false, lays each out at
        // 480 by 270, and records every child's text prefixed with the flag used.
        for (boolean menu : new boolean[] {true, false}) {
            Object screen = pause.getConstructor(boolean.class).newInstance(menu);
            pause.getMethod("init", int.class, int.class).invoke(screen, 480, 270);
            for (Object w : (java.util.List<?>) pause.getMethod("children").invoke(screen)) {
                Object message = w.getClass().getMethod("getMessage").invoke(w);
                buttons.add(menu + " " + message.getClass().getMethod("getString").invoke(message));
            }
        }
        // Switches editor mode off before the assertions, so they do not leave it on when they
        // fail.
        active.invoke(null, false);
        // Exactly one Leave Editor entry must appear, and only on the screen built with true.
        assertEquals(java.util.List.of("true Leave Editor"), buttons.stream().filter(b -> b.endsWith("Leave Editor")).toList());
        // No entry may carry the false prefix at all, so the screen built with false must have no
        // children.
        assertTrue(buttons.stream().noneMatch(b -> b.startsWith("false")), buttons.toString());
    }

    /** Calls the public method of this name and arity on a target (a class for static methods) of the mixin loader's world. */
    static Object knot(Object target, String name, Object... args) throws Exception {
        // A Class target means a static call with a null receiver. Only the name and the parameter
        // count are matched, against public methods including inherited ones, and the first match
        // is used.
        Class<?> type = target instanceof Class<?> c ? c : target.getClass();
        for (Method m : type.getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) return m.invoke(target instanceof Class<?> ? null : target, args);
        }
        throw new NoSuchMethodException(name);
    }

    /** BC-J86: where the mixins apply, a block the client sets is judged again at once in the builds that cover it. */
    @Test
    void BC_J86_blockChangeRejudgesTheCell() throws Exception {
        ClassLoader loader = net.fabricmc.loader.impl.launch.knot.KnotClassLoader.get("buildprint.mixins.json");
        Class<?> minecraft = Class.forName("net.minecraft.client.Minecraft", true, loader);
        Object level = Class.forName("net.minecraft.client.multiplayer.ClientLevel", true, loader).getConstructor().newInstance();
        // Installs a fresh client level on the Knot world's Minecraft instance, since setBlock on
        // that level is what triggers the check.
        minecraft.getField("level").set(knot(minecraft, "getInstance"), level);
        // A 1 by 1 by 1 build with stone in its only cell, placed with origin 0, 64, 0, so cell 0,
        // 0, 0 lies at world 0, 64, 0.
        Object schematic = Class.forName("com.brivezo.schematic.model.Schematic", true, loader).getConstructor(int.class, int.class, int.class).newInstance(1, 1, 1);
        knot(knot(schematic, "blocks"), "set", 0, 0, 0, knot(Class.forName("com.brivezo.schematic.model.BlockStateRef", true, loader), "parse", "minecraft:stone"));
        Object placement = Class.forName("com.brivezo.schematic.Placement", true, loader).getConstructor(int.class, int.class, int.class).newInstance(0, 64, 0);
        Object loaded = knot(Class.forName("com.brivezo.schematic.SchematicManager", true, loader), "add", "Pillar", schematic, placement);
        Object diff = knot(Class.forName("com.brivezo.schematic.compare.DiffCache", true, loader), "get", loaded);
        Object stone = knot(Class.forName("net.minecraft.world.level.block.Blocks", true, loader).getField("STONE").get(null), "defaultBlockState");
        Object pos = Class.forName("net.minecraft.core.BlockPos", true, loader).getConstructor(int.class, int.class, int.class).newInstance(0, 64, 0);
        // Before the world has the block, the cell is UNKNOWN. Right after setBlock with flags 3
        // it must be CORRECT, with no tick in between.
        assertEquals("UNKNOWN", knot(diff, "status", 0, 0, 0).toString());
        knot(level, "setBlock", pos, stone, 3);
        assertEquals("CORRECT", knot(diff, "status", 0, 0, 0).toString());
    }
}
