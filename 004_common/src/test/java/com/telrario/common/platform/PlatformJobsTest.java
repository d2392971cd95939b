/*
 * Tests loader facts against the mod descriptors on the class path: mod metadata and versions, the
 * config directory, plugin discovery through an annotation, the module log at client setup, and
 * the game version code.
 */
package com.telrario.common.platform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrario.common.compat.McVersion;
import com.telrario.common.compat.Versioned;
import com.telrario.common.platform.neoforge.TelraRioCoreNeoForge;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;

import net.minecraft.client.main.Host;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;

import org.junit.jupiter.api.Test;

/** Loader facts and plugins, read from the mod descriptors on the class path as the loader lists them. */
class PlatformJobsTest {
    /**
     * The annotation whose class name is passed to the plugin lookup.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @interface TestPlugin {}

    /**
     * Public with an implicit no-argument constructor, because plugins are built through
     * getDeclaredConstructor().newInstance().
     */
    @TestPlugin
    public static final class Greeter implements Runnable {
        @Override public void run() {}
    }

    @Test
    void TR_J1_loaderFactsComeFromTheModDescriptors() {
        assertTrue(Platform.isNeoForge());
        // Custom properties come back as strings keyed by their full name.
        ModInfo addon = Platform.mod("telrario_testaddon").orElseThrow();
        assertEquals("Test Addon", addon.name());
        assertEquals("2026-12-01", addon.properties().get("telrario:built"));
        assertEquals("2.1", Platform.modVersion("telrario_testaddon").orElseThrow());
        assertTrue(Platform.isModLoaded("telrario_core"));
        // The config directory is the config folder under the game directory.
        assertEquals(Host.gameDir().resolve("config"), Platform.configDir());
    }

    @Test
    void TR_J2_pluginsAreTheAnnotatedClassesOfModFiles() {
        // Exactly one class carries TestPlugin, and it must be credited to the first mod of its
        // mod file.
        List<Plugin<Runnable>> found = Platform.plugins("telrario", Runnable.class, TestPlugin.class.getName());
        assertEquals(1, found.size());
        assertEquals("telrario_testaddon", found.getFirst().modId());
        assertTrue(found.getFirst().instance() instanceof Greeter);
    }

    @Test
    void TR_J3_moduleInventoryIsLoggedAtClientSetup() {
        PrintStream err = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The log goes to standard error, so it is captured here and restored in finally, even if
        // setup throws.
        System.setErr(new PrintStream(out, true));
        try {
            IEventBus modBus = BusBuilder.builder().build();
            // The constructor only registers a listener, so nothing is logged until the setup
            // event is posted on the same bus.
            new TelraRioCoreNeoForge(modBus);
            modBus.post(new FMLClientSetupEvent());
        } finally {
            System.setErr(err);
        }
        assertTrue(out.toString().contains("TelraRio libraries (neoforge): core 1.0 (built ?, from "), out.toString());
    }

    @Test
    void TR_J11_versionComesFromTheGameModAndPicksItsClasses() {
        assertEquals(2602, McVersion.CODE);
        assertEquals("262", Versioned.suffix(true));
    }
}
