package com.brivezo.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brivezo.Buildprint;
import com.brivezo.mixin.client.FileDropMixin;
import com.brivezo.schematic.SchematicManager;
import com.brivezo.schematic.format.litematica.LitematicaFormat;
import com.brivezo.schematic.model.Schematic;
import com.mojang.authlib.GameProfile;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;

import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** BB-F6: from 26.3 on, a schematic dropped on the game window is loaded. The game version is fixed per run, so 26.3 runs in its own JVM. */
class FileDropTest {
    @Test
    void BB_F6_droppedFileIsLoadedOn263() throws Exception {
        Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Dhost.minecraft=26.3", "-cp", System.getProperty("java.class.path"), Child.class.getName())
                .redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        assertTrue(out.contains("LOADED 1"), out);
    }

    static final class Child {
        public static void main(String[] args) throws Exception {
            Path dir = Files.createTempDirectory("bb-drop");
            System.setProperty("host.gameDir", dir.toString());
            Buildprint.init();
            Minecraft mc = Minecraft.getInstance();
            mc.level = new ClientLevel();
            mc.player = new LocalPlayer(mc.level, new GameProfile(UUID.randomUUID(), "Dev"), new ClientPacketListener(mc.level));
            Path file = dir.resolve("drop.litematic");
            try (OutputStream out = Files.newOutputStream(file)) {
                new LitematicaFormat().write(new Schematic(2, 2, 2), out);
            }
            Method dropped = FileDropMixin.class.getDeclaredMethod("buildprint$dropped", long.class, List.class, int.class, CallbackInfo.class);
            dropped.setAccessible(true);
            dropped.invoke(new FileDropMixin(), 1L, List.of(file), 0, null);
            for (int i = 0; i < 250 && SchematicManager.all().isEmpty(); i++) {
                mc.runTasks();
                Thread.sleep(20);
            }
            System.out.println("LOADED " + SchematicManager.all().size());
            System.exit(0);
        }
    }
}
