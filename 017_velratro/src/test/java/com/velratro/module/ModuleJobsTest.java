/*
 * Drives module behaviour through the same entry points the running client uses. The first start()
 * call boots class_310 with a temporary game directory and runs the VelratroClient entrypoint.
 * Each test then switches a module on, calls its hook and checks the resulting fields, config
 * files or recorded output. All tests share one static client and the module singletons, so
 * several tests undo what they change at their end or in finally blocks: held keys, inventory
 * slots, the relay address and field_1724.
 */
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
    /**
     * Shared with ViewJobsTest, which calls start() too; once it is non-null, the boot and the
     * entrypoint have already run in this JVM.
     */
    static class_310 mc;

    @BeforeAll
    static void start() throws Exception {
        // Guard so a second call does not create another directory, boot again or run
        // onInitializeClient a second time.
        if (mc == null) {
            Path dir = Files.createTempDirectory("velratro");
            // Set before boot and before the entrypoint runs, so the config files the tests later
            // read through Host.gameDir() are expected under this temporary directory.
            System.setProperty("host.gameDir", dir.toString());
            // the relay setting points at this machine (a closed port)
            Files.createDirectories(dir.resolve("config"));
            // Written before onInitializeClient so the relay address exists when the entrypoint
            // starts; VR_J114 swaps it for a live relay and writes this same value back
            // afterwards.
            Files.writeString(dir.resolve("config/velratro-relay.txt"), "http://127.0.0.1:9");
            class_310.boot();
            new VelratroClient().onInitializeClient();
        }
        // the other test classes share the entrypoint's registrations and the running client
        mc = class_310.method_1551();
        // loaded without the mixins, the overlay texture has no accessor: the renderer hands none out, so HitColor leaves it
        mc.field_1773 = new net.minecraft.class_757() {
            @Override public net.minecraft.class_4608 method_22975() { return null; }
        };
        // New field_1687 and field_1724 objects; later tests put items into field_1724 or swap it
        // for a subclass and restore it.
        mc.field_1687 = new class_638();
        mc.field_1724 = new class_746();
    }

    /**
     * Finds a registered module by its id; orElseThrow fails the calling test with
     * NoSuchElementException when no module has that id.
     */
    static Module module(String id) {
        return ModuleManager.MODULES.stream().filter(m -> m.id.equals(id)).findFirst().orElseThrow();
    }

    @Test
    void VR_J81_hotkeyTogglesTheModuleAndSavesIt() throws Exception {
        Module sprint = module("autosprint");
        boolean before = sprint.enabled;
        // A call with false then true must flip enabled; the later call with true then false must
        // leave it as it is.
        sprint.onKey(false, true);
        assertEquals(!before, sprint.enabled);
        // Reads config/velratro.json straight after the key press with no save call in between,
        // then walks modules, autosprint, enabled.
        var saved = com.google.gson.JsonParser.parseString(Files.readString(Host.gameDir().resolve("config/velratro.json")))
                .getAsJsonObject().getAsJsonObject("modules").getAsJsonObject("autosprint");
        assertEquals(!before, saved.get("enabled").getAsBoolean(), "saved at once");
        sprint.onKey(true, false);   // a held key does not toggle again
        assertEquals(!before, sprint.enabled);
    }

    @Test
    void VR_J101_chatAnnouncementBecomesAnEventMark() {
        EventMarks.INSTANCE.setEnabled(true);
        // Every registered chat listener gets the raw line; the expected result is one event named
        // Вулкан at x 120 and z -45 (y 70 is not checked).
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
        // A first take() clears what earlier tests may have queued, so the non-empty check after
        // emit only sees output from this pass.
        class_12180.take();
        // emit from 0, 64, 0 with a null first argument; a cameraEnd.field_1351 below 64 means the
        // predicted path ends lower than it starts.
        WorldVisuals.emit(null, 0, 64, 0, 0f);
        assertEquals(Trajectory.Kind.PEARL, Trajectory.INSTANCE.cameraKind);
        assertTrue(Trajectory.INSTANCE.cameraEnd.field_1351 < 64, "the path falls");
        assertFalse(class_12180.take().isEmpty(), "path drawn as gizmos");
        // Puts field_8037 back into slot 0 so later tests do not find the field_8634 stack there.
        mc.field_1724.method_31548().method_5447(0, class_1799.field_8037);
    }

    @Test
    void VR_J3_profilesKeepTheirOwnSettings() {
        Trajectory t = Trajectory.INSTANCE;
        ModuleProfiles p = t.profiles();
        // Profile 0 holds width 2.0 before createProfile, which must also select the new profile,
        // index 1.
        t.width.value = 2.0;
        p.createProfile();
        assertEquals(1, p.selectedProfile());
        // Changed while profile 1 is selected, so switching to 0 must bring back 2.0 and switching
        // to 1 must bring back 5.0.
        t.width.value = 5.0;
        p.selectProfile(0);
        assertEquals(2.0, t.width.value);
        p.selectProfile(1);
        assertEquals(5.0, t.width.value);
        // Twelve more creates starting from two profiles would give 14; the count has to stop at
        // 10.
        for (int i = 0; i < 12; i++) p.createProfile();
        assertEquals(10, p.profileCount(), "at most 10 profiles");
        while (p.profileCount() > 1) p.deleteProfile(0);
        p.deleteProfile(0);
        assertEquals(1, p.profileCount(), "the last profile stays");
    }

    @Test
    void cooldownSecondsAreReadFromChatLines() {
        // 1 min 30 sec gives 60 + 30 = 90 seconds despite the leading § code, and a comma decimal
        // gives 2.5; -1 means no cooldown, which covers lines opening with a <name>, totals of 60
        // minutes or more and text without a time.
        assertEquals(90, SlotCooldowns.parse("§cПодождите, осталось 1 мин 30 сек"), 1e-9);
        assertEquals(2.5, SlotCooldowns.parse("КД 2,5 сек"), 1e-9);
        assertEquals(-1, SlotCooldowns.parse("<Steve> осталось 5 сек"), "player chat is ignored");
        assertEquals(-1, SlotCooldowns.parse("через 60 мин 0 сек"), "an hour or more is rejected");
        assertEquals(-1, SlotCooldowns.parse("готово"));
    }

    @Test
    void comboKeysNeedTheirModifierOnEitherSide() {
        // combo joins modifier 341 and key 75 into one code; with only 75 held it is not down, and
        // adding 345 makes it down.
        int ctrlK = KeyInput.combo(341, 75);
        // HELD is static and shared, so it is cleared both before and after to leave no keys held
        // for other tests.
        class_3675.HELD.clear();
        class_3675.HELD.add(75);
        assertFalse(KeyInput.isDown(mc.method_22683(), ctrlK));
        class_3675.HELD.add(345);   // right control
        assertTrue(KeyInput.isDown(mc.method_22683(), ctrlK));
        assertFalse(KeyInput.isDown(mc.method_22683(), -1), "unbound");
        class_3675.HELD.clear();
    }

    // chat helpers: the hooks ChatMixins$Send, GameHelperMixins$Commands/$Time call

    @Test
    void VR_J108_russianLayoutCommandGoesOutInLatin() {
        // The expected results show the rule: the command word is remapped from the Cyrillic
        // layout to Latin, /clan's subcommand and a custom command's argument are remapped too,
        // while a trailing name, /spawn's argument and text without a slash stay as typed.
        RuCommands.INSTANCE.setEnabled(true);
        assertEquals("/clan invite Вася", RuCommands.convert("/сдфт штмшеу Вася"));
        assertEquals("/spawn мир", RuCommands.convert("/ызфцт мир"), "arguments of other commands stay");
        assertEquals("привет", RuCommands.convert("привет"));
        assertTrue(RuCommands.INSTANCE.addCustom("ыуе"));
        assertEquals("/set home", RuCommands.convert("/ыуе рщьу"));
        // addCustom takes a bare layout-typed name such as ыуе and returns false for "/bad name".
        assertFalse(RuCommands.INSTANCE.addCustom("/bad name"));
        // Removes the custom entry so it does not carry into later tests that use RuCommands.
        RuCommands.INSTANCE.resetData();
    }

    @Test
    void VR_J109_dangerousCommandMustBeRepeated() {
        GameHelpers.SafeCommands.INSTANCE.setEnabled(true);
        // Trace: /kill refused, /KILL  allowed (case and trailing space ignored), /kill refused
        // again since the pair was used, /pay refused and becomes the pending command, /kill
        // refused, /killall allowed as a different command word, /spawn allowed.
        assertFalse(GameHelpers.SafeCommands.allow("/kill"));
        assertTrue(GameHelpers.SafeCommands.allow("/KILL "), "the repeat within 5 s goes out");
        assertFalse(GameHelpers.SafeCommands.allow("/kill"), "a third send asks again");
        assertFalse(GameHelpers.SafeCommands.allow("/pay Bob 5"), "another command restarts the wait");
        assertFalse(GameHelpers.SafeCommands.allow("/kill"));
        assertTrue(GameHelpers.SafeCommands.allow("/killall"));
        assertTrue(GameHelpers.SafeCommands.allow("/spawn"), "off by default");
    }

    @Test
    void VR_J110_incomingChatIsStamped() {
        GameHelpers.ChatTime.INSTANCE.setEnabled(true);
        var msg = net.minecraft.class_2561.method_43470("hi");
        // With the module on, stamp puts a two-digit [HH:MM] and a space before the text; off, the
        // identical message object is returned.
        assertTrue(GameHelpers.ChatTime.stamp(msg).getString().matches("\\[\\d\\d:\\d\\d] hi"));
        GameHelpers.ChatTime.INSTANCE.setEnabled(false);
        assertSame(msg, GameHelpers.ChatTime.stamp(msg));
    }

    // config: library and factory reset

    @Test
    void VR_J6_configLibraryCarriesDraftValues() throws Exception {
        Trajectory t = Trajectory.INSTANCE;
        double was = t.width.value;
        // Stages width + 1 in the draft without touching t.width.value; create then saves a config
        // whose name contains a slash, and the file must still sit directly in
        // config/velratro/configs.
        com.velratro.config.Draft.set(t.width, was + 1);
        Path file = com.velratro.config.ConfigStore.create("Мой/конфиг");
        assertEquals(Host.gameDir().resolve("config/velratro/configs"), file.getParent());
        // Drops the staged value, so slider reads the live value again.
        com.velratro.config.Draft.discard();
        assertEquals(was, com.velratro.config.Draft.slider(t.width));
        // Loads the saved file back into the draft; a returned count above 50 means many settings
        // were read, not just width.
        assertTrue(com.velratro.config.ConfigStore.applyToDraft(file) > 50);
        assertEquals(was + 1, com.velratro.config.Draft.slider(t.width));
        com.velratro.config.Draft.discard();
        // A JSON array where an object is expected must make install throw IOException.
        Path bad = Files.writeString(file.resolveSibling("bad.txt"), "[1]");
        assertThrows(java.io.IOException.class, () -> com.velratro.config.ConfigStore.install(bad));
        // Installing a file that is already in the library must store it under another free name.
        var e = com.velratro.config.ConfigStore.install(file);
        assertNotEquals(file, e.file(), "a free name beside the first");
        assertEquals(2, com.velratro.config.ConfigStore.list().size());
    }

    @Test
    void VR_J7_factoryResetRestoresTheModule() {
        Trajectory t = Trajectory.INSTANCE;
        // Both the live value (factory + 2) and a staged draft (factory + 3) differ from the
        // default before Factory.module runs; afterwards the live value is the default and the
        // draft is no longer dirty.
        double factory = t.width.factory().getAsDouble();
        t.width.value = factory + 2;
        com.velratro.config.Draft.set(t.width, factory + 3);
        com.velratro.config.Factory.module(t);
        assertEquals(factory, t.width.value);
        assertFalse(com.velratro.config.Draft.dirty(t.width));
    }

    // relay: presence

    @Test
    void VR_J114_presenceSyncsWithTheRelay() throws Exception {
        Path f = Host.gameDir().resolve("config/velratro-relay.txt");
        // Starts a relay on this machine; its url plus a slash replaces the closed-port address in
        // the relay file.
        relay.VelratroRelay r = relay.VelratroRelay.startFor(Host.gameDir());
        Files.writeString(f, r.url() + "/");
        try {
            Activity.INSTANCE.setEnabled(true);
            Activity.INSTANCE.tick();
            String me = mc.method_1548().method_1676();
            // Polls up to 100 times every 50 ms, about 5 s, until Activity is connected and lists
            // this client's method_1676 name.
            for (int i = 0; i < 100 && !(Activity.connected() && Activity.snapshot().online().contains(me)); i++) Thread.sleep(50);
            assertTrue(Activity.connected());
            assertEquals(java.util.List.of(me), Activity.snapshot().online());
            // The upper-cased name must still match, so hasMod ignores case.
            assertTrue(Activity.hasMod(me.toUpperCase()), "tab badge for mod users");
        } finally {
            Activity.INSTANCE.setEnabled(false);
            Activity.INSTANCE.tick();   // stops the sync thread
            Activity.INSTANCE.setEnabled(true);   // always on, as the other tests find it
            // Puts back the closed-port address that start() wrote before the relay stops.
            Files.writeString(f, "http://127.0.0.1:9");
            r.stop();
        }
    }

    @Test
    void VR_J113_macroKeySendsItsTextOncePerPress() throws Exception {
        java.util.List<String> sent = new java.util.ArrayList<>();
        // Replaces field_3944 with an object that records output: method_45730 gets the text
        // without its slash, which is added back, and method_45729 gets plain text.
        mc.field_1724.field_3944 = new net.minecraft.class_634() {
            @Override public void method_45730(String c) { sent.add("/" + c); }
            @Override public void method_45729(String m) { sent.add(m); }
        };
        RuCommands.INSTANCE.setEnabled(true);
        // Two texts on key 72; the first has spaces around a layout-typed command, which must go
        // out trimmed and converted because RuCommands is on.
        MacroBinds.add(72, " /ызфцт ");
        MacroBinds.add(72, "gg");
        mc.field_1755 = null;
        class_3675.HELD.clear();
        class_3675.HELD.add(72);
        // Two ticks with the key still held must send each text once, in the order added.
        MacroBinds.tick(mc);
        MacroBinds.tick(mc);
        class_3675.HELD.clear();
        assertEquals(java.util.List.of("/spawn", "gg"), sent);
        // The binds file keeps the text as typed, not the converted command.
        assertTrue(Files.readString(Host.gameDir().resolve("config/velratro-binds.json")).contains("/ызфцт"));
        MacroBinds.clear();
    }

    @Test
    void VR_J88_inventoryLayoutIsSavedAndReadBack() throws Exception {
        InventoryManager im = InventoryManager.INSTANCE;
        var inv = mc.field_1724.method_31548();
        // Empties slots 0 to SIZE - 1 so save finds an empty layout and returns its message
        // instead of null.
        for (int i = 0; i < InventoryManager.SIZE; i++) inv.method_5447(i, class_1799.field_8037);
        assertEquals("Инвентарь пуст", im.save("Бой"));
        inv.method_5447(3, new class_1799(class_1802.field_8634, 16));
        // null means saved; " Бой " and then "Бой" must end as one template.
        assertNull(im.save(" Бой "));
        assertNull(im.save("Бой"), "same name replaces");
        // Clears the list and resets the private loaded flag through reflection, so the next
        // templates() call has to read the saved file back.
        var loaded = InventoryManager.class.getDeclaredField("loaded");
        loaded.setAccessible(true);
        im.templates().clear();
        loaded.set(im, false);
        var t = im.templates().get(0);
        assertEquals(1, im.templates().size());
        assertEquals("Бой", t.name);
        assertEquals(class_1802.field_8634, t.items[3].method_7909());
        assertEquals(16, t.items[3].method_7947());
        // Trace: one template, a blank save makes 2, remove leaves 1, a second blank save makes 2
        // again instead of replacing the first blank one.
        assertNull(im.save(""));
        im.remove(im.templates().get(0));
        assertNull(im.save(""));
        assertEquals(2, im.templates().size(), "a blank name never replaces a template");
        inv.method_5447(3, class_1799.field_8037);
        im.clear();
    }

    @Test
    void VR_J2_resetEverythingRestoresMenuSettingsAndData() {
        // Moves the menu key to 80 and adds a macro; everything() must put the key back to 344 and
        // empty the binds.
        com.velratro.config.GuiSettings.menuKey.key = 80;
        MacroBinds.add(72, "gg");
        com.velratro.config.Factory.everything();
        assertEquals(344, com.velratro.config.GuiSettings.menuKey.key);
        assertTrue(MacroBinds.all().isEmpty());
    }

    @Test
    void VR_J92_deadPlayerRespawnsAfterTheDelay() throws Exception {
        // A one-element array so the anonymous subclass below can count calls.
        int[] respawns = {0};
        class_746 was = mc.field_1724;
        // Swapped for an object whose method_29504 always returns true and whose method_7331
        // counts calls; the previous object is restored in finally.
        mc.field_1724 = new class_746() {
            @Override public boolean method_29504() { return true; }
            @Override public void method_7331() { respawns[0]++; }
        };
        try {
            var m = GameHelpers.AutoRespawn.class.cast(module("autorespawn"));
            m.setEnabled(true);
            m.tick();
            assertEquals(0, respawns[0], "waits first");
            var deadAt = GameHelpers.AutoRespawn.class.getDeclaredField("deadAt");
            deadAt.setAccessible(true);
            // Moves the private deadAt back by 2500 through reflection instead of waiting, so the
            // second tick sees the delay as passed.
            deadAt.set(m, (long) deadAt.get(m) - 2500);
            m.tick();
            assertEquals(1, respawns[0]);
        } finally {
            mc.field_1724 = was;
        }
    }
}
