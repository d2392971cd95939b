/*
 * Boots the game in a child JVM and runs five jobs inside the game's class loader, then checks the
 * single line each job prints. run() builds the child's class path through StartJobsTest.folder,
 * starts Child with all output going to a temporary file, waits up to 120 seconds and keeps the
 * whole output in out. Child loads, starts and joins every Host.Game, ticks five times, and then
 * calls Inside.run reflectively through the first game's loader, so Inside sees the mixin-applied
 * classes. Inside runs its jobs in a fixed order and prints one "VR Jnn" line for each. A job that
 * throws prints a stack trace instead, and its test then fails as not run.
 */
package com.velratro;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velratro.mixin.MinecraftAccessor;
import com.velratro.module.Module;
import com.velratro.module.ModuleManager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.minecraft.*;
import net.minecraft.client.main.Host;
import net.minecraft.client.main.IntermediaryGame;
import net.minecraft.client.main.Main;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.glfw.GLFWNativeX11;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Later jobs that need the applied mixins (client accessors and hooks), in a JVM of their own as StartJobsTest runs them. */
class StartJobsLateTest {
    /**
     * Holds the child's whole output and is shared by every test. It is filled once by run before
     * any test executes, so the tests only ever read it.
     */
    static String out;

    @BeforeAll
    static void run() throws Exception {
        List<String> cp = new ArrayList<>();
        // Each class-path entry goes through StartJobsTest.folder, which turns this project's jars
        // into folders that the child's loader can read classes from. Every other entry passes
        // through unchanged.
        for (String e : System.getProperty("java.class.path").split(File.pathSeparator)) cp.add(StartJobsTest.folder(Path.of(e)));
        Path log = Files.createTempFile("vr-late", ".txt");
        ProcessBuilder b = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Dwmc.repository=http://127.0.0.1:9", "-cp", String.join(File.pathSeparator, cp), Child.class.getName());
        b.environment().put("WMC_RUNTIME_DIR", Files.createTempDirectory("vr-wmc").toString());   // as StartJobsTest: the browser runtime from this machine
        // Error output is merged into the same file, so anything the JVM itself writes to stderr
        // also lands in out, next to the job lines and the stack traces that Child prints.
        Process p = b.redirectErrorStream(true).redirectOutput(log.toFile()).start();
        // A child still running after 120 seconds is killed. No assertion follows, so a hang shows
        // up only as job lines missing from out.
        if (!p.waitFor(120, TimeUnit.SECONDS)) p.destroyForcibly();
        out = Files.readString(log);
        // The log file is removed once it has been read, so its content survives only in out.
        Files.delete(log);
    }

    static void saw(String job, String... parts) {
        // Only the first line that starts with "VR <job> " counts. The trailing space stops J3
        // from matching a line for J34. Every part must be a substring of that one line, and a job
        // that printed no line fails with the whole output as the message.
        String line = out.lines().filter(l -> l.startsWith("VR " + job + " ")).findFirst().orElse(null);
        assertTrue(line != null, job + " not run:\n" + out);
        for (String part : parts) assertTrue(line.contains(part), line);
    }

    @Test
    void VR_J103_hoveredShulkerShowsItsContents() {
        // The first render is expected to draw only the totem, even though the shulker's contents
        // also list an empty stack. The second render, made with shiftOnly switched on, is
        // expected to draw nothing.
        saw("J103", "drawn [minecraft:totem_of_undying]", "shift only []");
    }

    @Test
    void VR_J85_fastExpShortensTheThrowDelay() {
        // With FastExp on, its tick is expected to lower the delay from 4 to 2. With FastExp off,
        // the same starting value of 4 is expected to stay 4.
        saw("J85", "delay 2", "off 4");
    }

    @Test
    void VR_J34_useProgressShowsTheChargeOfTheItemInUse() {
        // "idle [] " is the frame taken before the use key is held, and it must be empty. "25%"
        // matches 8 of the apple's 32 ticks: the tick on which use begins plus the 7 ticks after
        // it. "Готово" comes from the bow frame taken after 20 ticks. The final bracket holds the
        // apple frame taken with onlyCharged set.
        saw("J34", "idle [] ", "25%", "Готово", "only charged []");
    }

    @Test
    void VR_J43_impactCameraRendersASecondViewAtThePredictedImpact() {
        // views records every render call made during the frame. The first call uses the main
        // target. The second uses a target of class class_6367 whose camera lies 4.9 from
        // cameraEnd. "restored true" means the main target is back in place afterwards.
        saw("J43", "views [main, class_6367 4.9] restored true", "IMPACT CAMERA | Возьмите", "then [IMPACT CAMERA]");
    }

    @Test
    void VR_J27_chatScreenEditorDragsSnapsAndScalesTheHud() {
        // The test is skipped when there is no X display. j27 needs a real GLFW window and X
        // events, and in the same case it returns early without printing a line.
        Assumptions.assumeTrue(System.getenv("DISPLAY") != null);
        // "145.0 65.0" comes from the drag that ends at 144, 67: the element's corner lands at
        // 143, 66, and snapping to 5 px steps gives 145, 65. The board line shows the sidebar
        // moved 10, 10 and scaled to 1.05. The hand line shows the left hand's x and scale after
        // Ctrl plus wheel and Ctrl plus drag.
        saw("J27", "grid 145.0 65.0 centre true scale 1.1", "board 10.0 10.0 1.05", "hand 0.04 1.05");
    }

    /**
     * Entry point of the child JVM. It drives every Host.Game through load, start and join in
     * three separate passes, so all games finish one phase before any game begins the next.
     */
    public static final class Child {
        public static void main(String[] args) {
            try {
                System.setProperty("host.gameDir", Files.createTempDirectory("vr-late").toString());
                Host.GAMES.add(new IntermediaryGame());
                for (Host.Game g : Host.GAMES) g.load();
                for (Host.Game g : Host.GAMES) g.start();
                for (Host.Game g : Host.GAMES) g.join();
                Main.tick(5);
                // Inside is loaded by name through the game's loader instead of being called
                // directly. That gives a copy of Inside whose references resolve to the
                // mixin-applied game and mod classes.
                Class.forName(Inside.class.getName(), true, Host.GAMES.get(0).getClass().getClassLoader()).getMethod("run").invoke(null);
            } catch (Throwable t) {
                // Failures are written to stdout, the only stream the parent reads.
                t.printStackTrace(System.out);
            } finally {
                // Output is flushed first because halt skips shutdown hooks, and buffered output
                // would otherwise be lost.
                System.out.flush();
                Runtime.getRuntime().halt(0);   // the relay's server thread would keep the JVM up
            }
        }
    }

    /** Runs in the mixin-applying loader's world; each job prints one line "VR Jnn ...". */
    public static final class Inside {
        /**
         * The client instance returned by class_310.method_1551. run sets it, and every job reads
         * it.
         */
        static class_310 mc;

        static Module module(String id) {
            // Finds a module by its id. An unknown id throws NoSuchElementException, which run's
            // catch prints as a stack trace.
            return ModuleManager.MODULES.stream().filter(m -> m.id.equals(id)).findFirst().orElseThrow();
        }

        public static void run() {
            mc = class_310.method_1551();
            // field_1755 is cleared so that no screen left over from the start is open when the
            // jobs begin.
            mc.field_1755 = null;
            // The jobs run in this order, with j27 last because it gives method_22683() a new
            // window handle. Each job has its own try block, so one failure still leaves the other
            // jobs' lines in the output.
            for (Runnable job : new Runnable[] {Inside::j85, Inside::j103, Inside::j34, Inside::j43, Inside::j27}) {
                try {
                    job.run();
                } catch (Throwable t) {
                    t.printStackTrace(System.out);
                }
            }
        }

        /**
         * Produces one frame in three steps: every game's frame, then every Host.FRAME hook, then
         * everything drawn since the previous take, joined with " | ". only uses takeDrawn in the
         * same way, to drain earlier draws.
         */
        static String frame() {
            for (Host.Game g : Host.GAMES) g.frame();
            for (Runnable r : Host.FRAME) r.run();
            return String.join(" | ", Host.takeDrawn());
        }

        static void only(String id) {
            // Turns on only the HUD module with this id. only("") matches no module, so every HUD
            // module is turned off; each job ends this way.
            for (com.velratro.module.HudModule m : com.velratro.module.HudModule.ALL) m.setEnabled(m.id.equals(id));
            // Drains anything drawn so far, so the job's next frame shows only its own draws.
            Host.takeDrawn();
        }

        static void j34() {
            only("useprogress");
            var inv = mc.field_1724.method_31548();
            // The slot comes from method_67532. The apple, the bow and finally
            // class_1799.field_8037 are all placed there.
            int slot = inv.method_67532();
            String idle = "[" + frame() + "] ";
            inv.method_5447(slot, new class_1799(class_1802.field_8463, 2));   // a golden apple, eaten in 32 ticks
            mc.field_1690.field_1904.method_23481(true);   // the use key held (from the tick its repeat delay allows)
            // The loop stops at the first tick on which method_6115 reports the item in use,
            // giving up after 5 ticks. That way the 7 ticks that follow are counted from the start
            // of use, which is where the 25% comes from.
            for (int i = 0; i < 5 && !mc.field_1724.method_6115(); i++) Main.tick(1);
            Main.tick(7);
            String quarter = frame();
            var up = (com.velratro.module.UseProgress) module("useprogress");
            up.onlyCharged.value = true;   // an apple is no charged weapon
            // This frame is expected to be empty, because onlyCharged is set and the item in use
            // is the apple.
            String onlyCharged = frame();
            up.onlyCharged.value = false;
            mc.field_1690.field_1904.method_23481(false);
            // One tick with the key released ends the apple's use before the bow is placed in the
            // same slot.
            Main.tick(1);
            inv.method_5447(slot, new class_1799(class_1802.field_8102));   // a bow, drawn in 20 ticks
            mc.field_1690.field_1904.method_23481(true);
            Main.tick(20);
            String ready = frame();
            mc.field_1690.field_1904.method_23481(false);
            Main.tick(1);
            // The slot is set back to class_1799.field_8037 before the line is printed.
            inv.method_5447(slot, class_1799.field_8037);
            // The leading newline keeps this line from being appended to the end of other output,
            // so saw's startsWith can find it.
            System.out.println("\nVR J34 idle " + idle + quarter + " then " + ready + " only charged [" + onlyCharged + "]");
            only("");
        }

        /** Where the impact view's camera entity stands (set in its previous-position fields; the stand-in entity keeps no position). */
        static class_243 view() {
            try {
                // camera is a static field of ImpactCamera that is read through reflection. If the
                // field is missing, the job fails with an IllegalStateException and its stack
                // trace.
                var f = com.velratro.module.ImpactCamera.class.getDeclaredField("camera");
                f.setAccessible(true);
                class_1297 c = (class_1297) f.get(null);
                return new class_243(c.field_6038, c.field_5971, c.field_5989);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }

        static void j43() {
            only("impactcamera");
            var t = com.velratro.module.Trajectory.INSTANCE;
            // Trajectory is turned on so that the world pass fills its cameraEnd, which every
            // recorded view's distance is measured against.
            t.setEnabled(true);
            mc.field_1724.method_31548().method_5447(mc.field_1724.method_31548().method_67532(), new class_1799(class_1802.field_8634));
            List<String> views = new ArrayList<>();
            // The main render target is kept to tell the main view apart from the second view, and
            // to check afterwards that it was restored.
            class_276 target = mc.method_1522();
            class_638 world = mc.field_1687;
            mc.field_1687 = new class_638();   // nothing between the impact and the view
            mc.field_1773 = new class_757() {   // the game renderer as GameRendererMixin joins the capture at its TAIL
                @Override public void method_3188(class_9779 tick) {
                    // Each render call records "main" for the kept target. Any other target is
                    // recorded as its class name plus the camera's distance from cameraEnd to one
                    // decimal, for example "class_6367 4.9".
                    views.add(mc.method_1522() == target ? "main" : String.format("%s %.1f", mc.method_1522().getClass().getSimpleName(),
                            view().method_1022(t.cameraEnd)));
                    super.method_3188(tick);
                }
            };
            com.velratro.module.WorldVisuals.emit(null, 0, 64, 0, 0f);   // the world pass predicts the pearl's impact
            String first = frame();
            // After a second emit, the next frame is expected to show only "IMPACT CAMERA".
            com.velratro.module.WorldVisuals.emit(null, 0, 64, 0, 0f);
            System.out.println("\nVR J43 views " + views + " restored " + (mc.method_1522() == target)
                    + " " + first + " then [" + frame() + "]");
            t.setEnabled(false);
            // The saved world is put back so that later jobs see the original world.
            mc.field_1687 = world;
            only("");
        }

        /**
         * The GLFW window that j27 creates. button, ctrl and the wheel calls all target this
         * window.
         */
        static long win;

        /** The left button pressed (4) or released (5) on the window, as the X server reports it to GLFW. */
        static void button(int type) {
            // d and w are the X display and the X window behind win. XSendEvent needs both to
            // address the event.
            long d = GLFWNativeX11.glfwGetX11Display(), w = GLFWNativeX11.glfwGetX11Window(win);
            try (var s = org.lwjgl.system.MemoryStack.stackPush()) {
                var e = org.lwjgl.system.linux.XEvent.calloc(s);
                // The event is button 1 with same_screen set. calloc leaves every other field at
                // zero.
                e.xbutton().type(type).display(d).window(w).button(1).same_screen(true);
                org.lwjgl.system.linux.X11.XSendEvent(d, w, false, 0, e);
            }
            // Polls up to 200 times, 10 ms apart, for about 2 s in all, until GLFW sees the new
            // state. 5 - type gives 1 (pressed) for type 4 and 0 (released) for type 5.
            for (int i = 0; i < 200 && GLFW.glfwGetMouseButton(win, 0) != 5 - type; i++) {
                GLFW.glfwPollEvents();
                java.util.concurrent.locks.LockSupport.parkNanos(10_000_000);
            }
        }

        /** Left Ctrl held or let go on the X server's keyboard (XTEST) and in the game's key state. */
        static void ctrl(boolean down) {
            // XTestFakeKeyEvent is looked up in libXtst at run time. It is called through JNI with
            // the display, the scancode of key 341, the press flag and a delay of 0.
            long fake = org.lwjgl.system.APIUtil.apiCreateLibrary("libXtst.so.6").getFunctionAddress("XTestFakeKeyEvent");
            org.lwjgl.system.JNI.invokePPI(GLFWNativeX11.glfwGetX11Display(), GLFW.glfwGetKeyScancode(341), down ? 1 : 0, 0L, fake);
            // class_3675.HELD is updated as well, so the game's own key check agrees with the X
            // server.
            if (down) class_3675.HELD.add(341); else class_3675.HELD.remove(341);
        }

        /** One frame of the open chat screen with the mouse at x, y (the editor is its after-render listener). */
        static void at(int x, int y) {
            // The editor is reached only through the current screen's afterRender event. Each call
            // is therefore one editor step with the mouse at x, y.
            net.fabricmc.fabric.api.client.screen.v1.ScreenEvents.afterRender(mc.field_1755).invoker().afterRender(mc.field_1755, new class_332(), x, y, 0f);
        }

        static void j27() {
            if (System.getenv("DISPLAY") == null) return;
            GLFW.glfwInit();
            // The window is hidden and has no client API. The job needs its input events and
            // nothing drawn into it.
            GLFW.glfwWindowHint(GLFW.GLFW_VISIBLE, 0);
            GLFW.glfwWindowHint(GLFW.GLFW_CLIENT_API, GLFW.GLFW_NO_API);
            // Replacing the game window's handle makes the mouse handler and the GLFW queries use
            // the same window.
            mc.method_22683().handle = win = GLFW.glfwCreateWindow(64, 64, "velratro", 0, 0);
            only("watermark");
            var wm = (com.velratro.module.HudModule) module("watermark");
            wm.hx = 0.25;   // 120, 54 on the 480 x 270 GUI
            wm.hy = 0.2;
            var hand = com.velratro.module.CustomHand.INSTANCE;
            hand.setEnabled(true);
            class_638 world = mc.field_1687;
            mc.field_1687 = new class_638() {   // a sidebar objective without entries: 4 x 9 at 476, 129 (the stand-in font measures no text)
                @Override public class_269 method_8428() {
                    return new class_269() {
                        @Override public class_266 method_1189(Object slot) { return new class_266(); }
                        @Override public java.util.Collection<class_9011> method_1184(class_266 o) { return List.of(); }
                    };
                }
            };
            // Opens class_408, whose after-render listener is the editor.
            mc.method_1507(new class_408());
            try {
                button(4);
                at(121, 55);   // grabbed 1, 1 from its corner
                at(144, 67);   // 143, 66 snaps to the 5 px steps
                // Read straight after the snap, hx times 480 and hy times 270 turn back into GUI
                // pixels, for example "145.0 65.0".
                String grid = (wm.hx * 480) + " " + (wm.hy * 270);
                at(240 - (int) wm.w / 2 + 3, 67);   // 2 px right of the centre
                // centre is true when the element's middle, hx * 480 + w / 2, lies within 0.001 of
                // 240. That is, the 2 px offset snapped onto the centre line.
                boolean centre = Math.abs(wm.hx * 480 + wm.w / 2 - 240) < 1e-3;
                mc.field_1729.method_1598(win, 0, 1);   // without Ctrl the wheel leaves it
                ctrl(true);
                mc.field_1729.method_1598(win, 0, 1);   // the wheel while dragging scales the element
                button(5);
                // The button is released and one frame is taken away from both elements, which
                // ends the drag before the next grab.
                at(10, 200);
                button(4);
                at(478, 133);   // the sidebar grabbed
                at(488, 143);   // and moved 10, 10
                mc.field_1729.method_1598(win, 0, 1);   // the wheel while dragging scales it
                button(5);
                at(10, 200);
                var hud = com.velratro.module.CustomHud.INSTANCE;
                String board = hud.scoreX.value + " " + hud.scoreY.value + " " + hud.scoreScale.value;
                // The cursor is placed at 40, 800 in window coordinates, which corresponds to 10,
                // 200 on the GUI at a factor of 4.
                mc.field_1729.method_1600(win, 40, 800);   // the cursor at 10, 200, on the left half
                mc.field_1729.method_1598(win, 0, 1);   // Ctrl + wheel scales the hand of the cursor's half
                button(4);
                at(10, 200);
                at(20, 200);   // Ctrl + drag moves it
                button(5);
                at(20, 200);
                // side(-1) gives the left hand's settings, the half of the screen that held the
                // cursor.
                var left = hand.side(-1);
                System.out.printf("%nVR J27 grid %s centre %s scale %s board %s hand %.2f %.2f%n", grid, centre, wm.scale.value, board, left.x.value, left.scale.value);
            } finally {
                // Ctrl is released and the world restored even if a step throws, so the X server
                // is not left with the key held down.
                ctrl(false);
                mc.field_1687 = world;
            }
        }

        static void j85() {
            var f = com.velratro.module.FastExp.INSTANCE;
            f.pauseInPvp.value = false;
            var inv = mc.field_1724.method_31548();
            inv.method_5447(inv.method_67532(), new class_1799(class_1802.field_8287));
            var acc = (MinecraftAccessor) mc;
            // The delay is set to 4 before each tick, so the enabled and disabled runs start from
            // the same value.
            acc.velratro$setRightClickDelay(4);
            f.setEnabled(true);
            f.tick();
            int on = acc.velratro$getRightClickDelay();
            acc.velratro$setRightClickDelay(4);
            f.setEnabled(false);
            f.tick();
            System.out.println("\nVR J85 delay " + on + " off " + acc.velratro$getRightClickDelay());
        }

        /** A chest screen at 100, 40; ItemScrollerMixin gives it the ContainerInfo getters. */
        static final class Chest extends class_465<Object> {
            final class_1703 handler;
            /**
             * The screen is placed at 100, 40 through field_2776 and field_2800. A slot at 140, 95
             * then lies at 240, 135 on screen.
             */
            Chest(class_1703 handler) { this.handler = handler; field_2776 = 100; field_2800 = 40; }
            @Override public class_1703 method_17577() { return handler; }
        }

        static void j103() {
            var preview = com.velratro.module.ScreenExtras.ShulkerPreview.INSTANCE;
            preview.setEnabled(true);
            class_1799 totem = new class_1799(class_1802.field_8288);
            // For any type, method_58694 returns contents that hold one class_1799.field_8037 and
            // the totem.
            class_1799 shulker = new class_1799(new class_1792("shulker_box")) {
                @Override public class_9290 method_58694(Object type) {
                    return new class_9288() {
                        @Override public java.util.stream.Stream<class_1799> method_57489() { return java.util.stream.Stream.of(class_1799.field_8037, totem); }
                    };
                }
            };
            class_1735 under = new class_1735() {   // under the mouse at the window's centre (240, 135), where the join's grab put it
                @Override public class_1799 method_7677() { return shulker; }
                @Override public boolean method_7681() { return true; }
                @Override public boolean method_7682() { return true; }
            };
            class_1707 handler = new class_1707();
            handler.field_7761.add(under);
            Chest chest = new Chest(handler);
            List<class_1792> drawn = new ArrayList<>();
            class_332 g = new class_332() {
                // Only item draws are recorded, by item, so drawn lists exactly the items the
                // preview rendered.
                @Override public void method_51427(class_1799 stack, int x, int y) { drawn.add(stack.method_7909()); }
            };
            // The slot at 140, 95 inside the chest at 100, 40 gives the screen point 240, 135.
            under.field_7873 = 140;
            under.field_7872 = 95;
            com.velratro.module.ScreenExtras.ShulkerPreview.render(g, chest);   // VelratroClient's after-render hook of container screens
            String shown = drawn.toString();
            // drawn is cleared so that the list from the shiftOnly render holds only that render's
            // own items.
            drawn.clear();
            preview.shiftOnly.value = true;
            com.velratro.module.ScreenExtras.ShulkerPreview.render(g, chest);
            System.out.println("\nVR J103 drawn " + shown + " shift only " + drawn);
        }
    }
}
