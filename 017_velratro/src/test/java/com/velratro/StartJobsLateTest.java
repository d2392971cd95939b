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

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Later jobs that need the applied mixins (client accessors and hooks), in a JVM of their own as StartJobsTest runs them. */
class StartJobsLateTest {
    static String out;

    @BeforeAll
    static void run() throws Exception {
        List<String> cp = new ArrayList<>();
        for (String e : System.getProperty("java.class.path").split(File.pathSeparator)) cp.add(StartJobsTest.folder(Path.of(e)));
        Path log = Files.createTempFile("vr-late", ".txt");
        Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", String.join(File.pathSeparator, cp), Child.class.getName())
                .redirectErrorStream(true).redirectOutput(log.toFile()).start();
        if (!p.waitFor(120, TimeUnit.SECONDS)) p.destroyForcibly();
        out = Files.readString(log);
        Files.delete(log);
    }

    static void saw(String job, String... parts) {
        String line = out.lines().filter(l -> l.startsWith("VR " + job + " ")).findFirst().orElse(null);
        assertTrue(line != null, job + " not run:\n" + out);
        for (String part : parts) assertTrue(line.contains(part), line);
    }

    @Test
    void VR_J103_hoveredShulkerShowsItsContents() {
        saw("J103", "drawn [minecraft:totem_of_undying]", "shift only []");
    }

    @Test
    void VR_J85_fastExpShortensTheThrowDelay() {
        saw("J85", "delay 2", "off 4");
    }

    public static final class Child {
        public static void main(String[] args) {
            try {
                System.setProperty("host.gameDir", Files.createTempDirectory("vr-late").toString());
                Host.GAMES.add(new IntermediaryGame());
                for (Host.Game g : Host.GAMES) g.load();
                for (Host.Game g : Host.GAMES) g.start();
                for (Host.Game g : Host.GAMES) g.join();
                Main.tick(5);
                Class.forName(Inside.class.getName(), true, Host.GAMES.get(0).getClass().getClassLoader()).getMethod("run").invoke(null);
            } catch (Throwable t) {
                t.printStackTrace(System.out);
            } finally {
                System.out.flush();
                Runtime.getRuntime().halt(0);   // the relay's server thread would keep the JVM up
            }
        }
    }

    /** Runs in the mixin-applying loader's world; each job prints one line "VR Jnn ...". */
    public static final class Inside {
        static class_310 mc;

        static Module module(String id) {
            return ModuleManager.MODULES.stream().filter(m -> m.id.equals(id)).findFirst().orElseThrow();
        }

        public static void run() {
            mc = class_310.method_1551();
            mc.field_1755 = null;
            for (Runnable job : new Runnable[] {Inside::j85, Inside::j103}) {
                try {
                    job.run();
                } catch (Throwable t) {
                    t.printStackTrace(System.out);
                }
            }
        }

        static void j85() {
            var f = com.velratro.module.FastExp.INSTANCE;
            f.pauseInPvp.value = false;
            var inv = mc.field_1724.method_31548();
            inv.method_5447(inv.method_67532(), new class_1799(class_1802.field_8287));
            var acc = (MinecraftAccessor) mc;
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
            Chest(class_1703 handler) { this.handler = handler; field_2776 = 100; field_2800 = 40; }
            @Override public class_1703 method_17577() { return handler; }
        }

        static void j103() {
            var preview = com.velratro.module.ScreenExtras.ShulkerPreview.INSTANCE;
            preview.setEnabled(true);
            class_1799 totem = new class_1799(class_1802.field_8288);
            class_1799 shulker = new class_1799(new class_1792("shulker_box")) {
                @Override public class_9290 method_58694(Object type) {
                    return new class_9288() {
                        @Override public java.util.stream.Stream<class_1799> method_57489() { return java.util.stream.Stream.of(class_1799.field_8037, totem); }
                    };
                }
            };
            class_1735 under = new class_1735() {   // under the stand-in mouse at 0, 0
                @Override public class_1799 method_7677() { return shulker; }
                @Override public boolean method_7681() { return true; }
                @Override public boolean method_7682() { return true; }
            };
            class_1707 handler = new class_1707();
            handler.field_7761.add(under);
            Chest chest = new Chest(handler);
            List<class_1792> drawn = new ArrayList<>();
            class_332 g = new class_332() {
                @Override public void method_51427(class_1799 stack, int x, int y) { drawn.add(stack.method_7909()); }
            };
            under.field_7873 = -100;
            under.field_7872 = -40;
            com.velratro.module.ScreenExtras.ShulkerPreview.render(g, chest);   // VelratroClient's after-render hook of container screens
            String shown = drawn.toString();
            drawn.clear();
            preview.shiftOnly.value = true;
            com.velratro.module.ScreenExtras.ShulkerPreview.render(g, chest);
            System.out.println("\nVR J103 drawn " + shown + " shift only " + drawn);
        }
    }
}
