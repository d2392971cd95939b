package com.velratro.module;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import com.velratro.VelratroClient;
import net.minecraft.class_12180;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_310;
import net.minecraft.class_3675;
import net.minecraft.class_638;
import net.minecraft.class_746;
import net.minecraft.client.main.Host;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Module jobs as the start joins them (the client entrypoint first): a hotkey, a chat listener and the world pass. */
class ModuleJobsTest {
    static class_310 mc;

    @BeforeAll
    static void start() throws Exception {
        Path dir = Files.createTempDirectory("velratro");
        System.setProperty("host.gameDir", dir.toString());
        // the relay setting points at this machine (a closed port)
        Files.createDirectories(dir.resolve("config"));
        Files.writeString(dir.resolve("config/velratro-relay.txt"), "http://127.0.0.1:9");
        mc = class_310.boot();
        new VelratroClient().onInitializeClient();
        mc.field_1687 = new class_638();
        mc.field_1724 = new class_746();
    }

    static Module module(String id) {
        return ModuleManager.MODULES.stream().filter(m -> m.id.equals(id)).findFirst().orElseThrow();
    }

    @Test
    void VR_J81_hotkeyTogglesTheModuleAndSavesIt() throws Exception {
        Module sprint = module("autosprint");
        boolean before = sprint.enabled;
        sprint.onKey(false, true);
        assertEquals(!before, sprint.enabled);
        var saved = com.google.gson.JsonParser.parseString(Files.readString(Host.gameDir().resolve("config/velratro.json")))
                .getAsJsonObject().getAsJsonObject("modules").getAsJsonObject("autosprint");
        assertEquals(!before, saved.get("enabled").getAsBoolean(), "saved at once");
        sprint.onKey(true, false);   // a held key does not toggle again
        assertEquals(!before, sprint.enabled);
    }

    @Test
    void VR_J101_chatAnnouncementBecomesAnEventMark() {
        EventMarks.INSTANCE.setEnabled(true);
        for (var l : Host.CHAT_LISTENERS) l.accept("Вулкан появился! Координаты: x: 120 y: 70 z: -45");
        var events = EventMarks.activeEvents();
        assertEquals(1, events.size());
        assertEquals("Вулкан", events.get(0).name());
        assertEquals(120, events.get(0).x(), 1e-9);
        assertEquals(-45, events.get(0).z(), 1e-9);
    }

    @Test
    void VR_J80_worldPassPredictsTheThrowOfTheHeldPearl() {
        Trajectory.INSTANCE.setEnabled(true);
        mc.field_1724.method_31548().method_5447(0, new class_1799(class_1802.field_8634));
        class_12180.take();
        WorldVisuals.emit(null, 0, 64, 0, 0f);
        assertEquals(Trajectory.Kind.PEARL, Trajectory.INSTANCE.cameraKind);
        assertTrue(Trajectory.INSTANCE.cameraEnd.field_1351 < 64, "the path falls");
        assertFalse(class_12180.take().isEmpty(), "path drawn as gizmos");
        mc.field_1724.method_31548().method_5447(0, class_1799.field_8037);
    }

    @Test
    void VR_J3_profilesKeepTheirOwnSettings() {
        Trajectory t = Trajectory.INSTANCE;
        ModuleProfiles p = t.profiles();
        t.width.value = 2.0;
        p.createProfile();
        assertEquals(1, p.selectedProfile());
        t.width.value = 5.0;
        p.selectProfile(0);
        assertEquals(2.0, t.width.value);
        p.selectProfile(1);
        assertEquals(5.0, t.width.value);
        for (int i = 0; i < 12; i++) p.createProfile();
        assertEquals(10, p.profileCount(), "at most 10 profiles");
        while (p.profileCount() > 1) p.deleteProfile(0);
        p.deleteProfile(0);
        assertEquals(1, p.profileCount(), "the last profile stays");
    }

    @Test
    void cooldownSecondsAreReadFromChatLines() {
        assertEquals(90, SlotCooldowns.parse("§cПодождите, осталось 1 мин 30 сек"), 1e-9);
        assertEquals(2.5, SlotCooldowns.parse("КД 2,5 сек"), 1e-9);
        assertEquals(-1, SlotCooldowns.parse("<Steve> осталось 5 сек"), "player chat is ignored");
        assertEquals(-1, SlotCooldowns.parse("через 60 мин 0 сек"), "an hour or more is rejected");
        assertEquals(-1, SlotCooldowns.parse("готово"));
    }

    @Test
    void comboKeysNeedTheirModifierOnEitherSide() {
        int ctrlK = KeyInput.combo(341, 75);
        class_3675.HELD.clear();
        class_3675.HELD.add(75);
        assertFalse(KeyInput.isDown(mc.method_22683(), ctrlK));
        class_3675.HELD.add(345);   // right control
        assertTrue(KeyInput.isDown(mc.method_22683(), ctrlK));
        assertFalse(KeyInput.isDown(mc.method_22683(), -1), "unbound");
        class_3675.HELD.clear();
    }
}
