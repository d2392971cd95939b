/*
 * Boots the game and the mod in a child JVM, then checks the single line each job prints about the
 * mod's HUD, menus, world effects, attacks and macros. run() passes the class path through folder,
 * starts Child with its output going to target/vr-start.log, waits up to 120 seconds and fails
 * every test if the child did not end. Child loads, starts and joins every Host.Game, ticks five
 * times and then calls Inside.run through the game's loader, so Inside works on mixin-applied
 * classes. Inside.run calls its job groups in a fixed order, and each job prints "VR <job>
 * <result>". The tests search that output with saw.
 */
package com.velratro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velratro.module.HudModule;
import com.velratro.module.Module;
import com.velratro.module.ModuleManager;

import java.io.File;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_310;
import net.minecraft.class_746;
import net.minecraft.client.main.Host;
import net.minecraft.client.main.IntermediaryGame;
import net.minecraft.client.main.Main;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Jobs that need the applied mixins (texture, client and key accessors): the start's game and the mod come from the
 * mixin-applying loader in a JVM of their own, as in the start; {@link Inside} drives them and prints what it saw.
 */
class StartJobsTest {
    /**
     * Holds the child's whole output. It is read by every test after run has filled it once.
     */
    static String out;

    @BeforeAll
    static void run() throws Exception {
        List<String> cp = new ArrayList<>();
        // Each class-path entry is passed through folder, which turns this project's jars into
        // folders and leaves every other entry as it is.
        for (String e : System.getProperty("java.class.path").split(File.pathSeparator)) cp.add(folder(Path.of(e)));
        // the browser runtime's folder and download source point at this machine, as in the start
        ProcessBuilder b = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Dwmc.repository=http://127.0.0.1:9", "-cp", String.join(File.pathSeparator, cp), Child.class.getName());
        b.environment().put("WMC_RUNTIME_DIR", Files.createTempDirectory("vr-wmc").toString());
        // The log is written under target and is not deleted afterwards.
        Path log = Path.of("target/vr-start.log");
        Process p = b.redirectErrorStream(true).redirectOutput(log.toFile()).start();
        boolean ended = p.waitFor(120, TimeUnit.SECONDS);
        // A child that is still running is killed and then waited for, so the log file is complete
        // before it is read.
        if (!ended) p.destroyForcibly().waitFor();
        out = Files.readString(log, StandardCharsets.UTF_8);
        // This assertion runs in BeforeAll, so a timeout fails every test, with the whole output
        // as the message.
        assertTrue(ended, out);
    }

    /** A jar of this project's modules as a folder (the loader takes classes from folders). */
    static String folder(Path jar) throws Exception {
        // A jar counts as one of this project's when its path matches .../project/<a>/<b>/<c>.jar,
        // or when it sits in a directory named target.
        boolean ours = jar.toString().matches(".*/project/[^/]+/[^/]+/[^/]+\\.jar") || jar.getParent().endsWith("target");
        // Anything that is not a jar, or is a jar from elsewhere, is returned unchanged.
        if (!jar.toString().endsWith(".jar") || !ours) return jar.toString();
        // A classes folder next to the jar is used in preference to unpacking the jar.
        if (Files.isDirectory(jar.resolveSibling("classes"))) return jar.resolveSibling("classes").toString();
        Path dir = Files.createTempDirectory("vr-cp");
        // The jar is opened as a zip file system and walked from its root. The walk meets each
        // directory before that directory's contents, so directories are created before any file
        // is copied into them. substring(1) drops the leading "/" from the path inside the jar.
        try (var fs = FileSystems.newFileSystem(URI.create("jar:" + jar.toUri()), Map.of())) {
            try (var walk = Files.walk(fs.getPath("/"))) {
                for (Path f : (Iterable<Path>) walk::iterator) {
                    Path to = dir.resolve(f.toString().substring(1));
                    if (Files.isDirectory(f)) Files.createDirectories(to);
                    else Files.copy(f, to);
                }
            }
        }
        return dir.toString();
    }

    /** The line Inside printed for a job holds all these parts. */
    static void saw(String job, String... parts) {
        // The first output line that starts with "VR <job> " is the job's line, and every part
        // must be a substring of it. The trailing space keeps J8 from matching the "J8-add" line.
        // A missing line fails with the whole output as the message.
        String line = out.lines().filter(l -> l.startsWith("VR " + job + " ")).findFirst().orElse(null);
        assertTrue(line != null, job + " not run:\n" + out);
        for (String part : parts) assertTrue(line.contains(part), line);
    }

    /** VR-J113: a bound macro key sends its command and its message through the local player's connection, as in the start. */
    @Test
    void VR_J113_macroKeySendsThroughThePlayersConnection() {
        saw("J113-start", "[/webview reload, hello from a macro]");
        // Everything after the marker printed just before the macro tick must contain the server's
        // reply and the player's own chat line. If the marker is missing, indexOf returns -1,
        // substring throws, and the test fails.
        String after = out.substring(out.indexOf("VR macro pressed"));
        assertTrue(after.contains("[chat] Reloaded ") && after.contains("[chat] <Dev> hello from a macro"), after);
    }

    @Test
    void VR_J28_watermarkShowsNameFpsAndNick() {
        saw("J28", "velratro", "FPS 60", "Dev");
    }

    @Test
    void VR_J29_keystrokesShowMovementKeysAndClicks() {
        saw("J29", "W | A | S | D", "ЛКМ | 0 CPS");
    }

    @Test
    void VR_J30_potionsListActiveEffects() {
        saw("J30", "Speed", "0:30");
    }

    @Test
    void VR_J33_itemOverlayCountsImportantItems() {
        // "2 | " and "16" are the counts put into slots 0 and 5 when run begins.
        saw("J33", "2 | ", "16");
    }

    @Test
    void VR_J38_hudExtrasShowHitsSaturationTotemsAndHotkeys() {
        saw("J38", "Ударов: 1", "20 · 5.0", "x2", "Zoom | C");
    }

    @Test
    void VR_J40_effectNotifyAnnouncesNewEffect() {
        saw("J40", "Эффект: Strength");
    }

    @Test
    void VR_J41_serverTimerStartsWhenTheItemIsUsed() {
        saw("J41", "before: []", "Трапка: 15 с");
    }

    @Test
    void VR_J42_healingHelperHintsAtLowHealth() {
        saw("J42", "Пора съесть золотое яблоко");
    }

    @Test
    void VR_J8_offlineAccountSwapsTheUser() {
        // The expected UUID is the name-based UUID of "OfflinePlayer:" followed by the nick, as
        // UUID.nameUUIDFromBytes computes it from the UTF-8 bytes.
        saw("J8", "Alex_1 " + java.util.UUID.nameUUIDFromBytes("OfflinePlayer:Alex_1".getBytes(StandardCharsets.UTF_8)), "back Dev");
    }

    /** The top bar's account list adds a nick typed into its form through Accounts.add. */
    @Test
    void VR_J8_accountListAddsATypedNick() {
        saw("J8-add", "Dev (лаунчер) | Alex_1 | × | + Добавить ник", "Оффлайн-аккаунт | Ник | Alex_2_", "[Alex_1, Alex_2]");
    }

    /** The top bar shows brand, account and vanilla switch as each menu's hooks say. */
    @Test
    void VR_J9_topBarFollowsEachMenusHooks() {
        saw("J9-bar", "Сетевая игра | Обычное меню | Dev | ", "| velratro | Обычное меню");
    }

    @Test
    void VR_J24_englishModeTranslatesTheMenu() {
        saw("J24", "Field of view", "Game look");
    }

    @Test
    void VR_J9_vanillaScreensAreReplacedUnlessVanillaIsChosen() {
        saw("J9", "BlMainMenu BlOptionsScreen LanguageScreen MultiplayerScreen SinglePlayerScreen vanilla: class_442");
    }

    @Test
    void VR_J10_mainMenuOffersPlayModesAndVersion() {
        saw("J10", "BlMainMenu", "Версия 1.0.0 | Одиночная игра | Сетевая игра");
    }

    @Test
    void VR_J11_worldListScreen() {
        saw("J11", "SinglePlayerScreen", "Играть | Создать мир | Удалить | Обновить");
    }

    @Test
    void VR_J13_optionsHubShowsFovAndCards() {
        saw("J13", "BlOptionsScreen", "Поле зрения | 70", "Ресурс-паки", "Обычное меню Minecraft");
    }

    @Test
    void VR_J14_languagePickerListsLanguages() {
        saw("J14", "LanguageScreen", "English | US  ·  en_us | Русский");
    }

    @Test
    void VR_J15_resourcePackScreenWithItsTwoLists() {
        saw("J15", "PacksScreen", "Доступные | Включённые", "Открыть папку паков");
    }

    @Test
    void VR_J16_keyManagerListsVanillaKeys() {
        saw("J16", "KeybindScreen", "Walk Forwards | W | Strafe Left");
    }

    @Test
    void VR_J20_backdropScreenOffersImages() {
        saw("J20", "BackdropScreen", "Горы | Лес", "Своя картинка");
    }

    @Test
    void VR_J17_pauseScreenIsReskinnedWithTheVanillaButtons() {
        saw("J17", "BlVanillaMenu", "Пауза | Одиночная игра", "Вернуться в игру | Настройки", "Сохранить и выйти");
    }

    @Test
    void VR_J18_disconnectScreenShowsTheReason() {
        saw("J18", "BlErrorScreen", "Timed out | Back to Server List | Скопировать ошибку");
    }

    @Test
    void VR_J19_messageScreenBecomesTheLoadingArt() {
        saw("J19", "BlLoadingScreen", "Saving world");
    }

    @Test
    void VR_J21_windowTitle() {
        saw("J21", "velratro");
    }

    @Test
    void VR_J25_moduleListShowsModulesAndKeys() {
        saw("J25", "ModulesScreen", "Всего модулей: 96", "Crosshair");
    }

    // world visuals: the own fx shader's layers (velratro_fx_<theme>_<mode><a|t>) and the gizmo pass

    @Test
    void VR_J52_trailRibbonFollowsTheMovingPlayer() {
        // Only the ending "_4a]" is checked, which means the last layer in the printed set must
        // have mode 4 and suffix a.
        saw("J52", "_4a]");
    }

    @Test
    void VR_J4_moduleWindowShowsItsTurnablePreview() {
        saw("J4", "Nimb | Настроить", "Тяните мышью, чтобы повернуть");
    }

    @Test
    void VR_J55_worldParticlesAroundThePlayer() {
        saw("J55", "velratro_fx_0_2t");
    }

    @Test
    void VR_J61_ownArrowCarriesTheNick() {
        saw("J61", "[text Dev [");
    }

    @Test
    void VR_J26_oldConfigScreenListsTheLibrary() {
        saw("J26", "ConfigScreen", "Создать из текущих | Установить из файла | Конфигов пока нет");
    }

    @Test
    void VR_J57_hitRangeCircleIsDrawn() {
        saw("J57", "gizmos 1152");
    }

    @Test
    void VR_J58_bodyGlowDrawsAGlowLayer() {
        saw("J58", "velratro_fx_2_7a");
    }

    @Test
    void VR_J59_jumpDrawsARing() {
        saw("J59", "velratro_fx_2_1a");
    }

    @Test
    void VR_J68_haloAboveTheHead() {
        saw("J68", "velratro_fx_7_0a, velratro_fx_7_7a");
    }

    @Test
    void VR_J69_wings() {
        saw("J69", "velratro_fx_2_5a");
    }

    @Test
    void VR_J70_auraPoolUnderFeet() {
        saw("J70", "velratro_fx_0_3t");
    }

    @Test
    void VR_J71_cape() {
        saw("J71", "velratro_fx_7_0a");
    }

    @Test
    void VR_J72_backpack() {
        saw("J72", "velratro_fx_7_0a");
    }

    @Test
    void VR_J73_petGlow() {
        saw("J73", "velratro_fx_7_2a");
    }

    @Test
    void VR_J74_hatIsDrawnWithGizmos() {
        saw("J74", "gizmos 756");
    }

    // a hit on another player, through the game's attack

    @Test
    void VR_J83_hitIsFollowedByAShortSneak() {
        // Two lines must show the sneak key held: the hit on the player foe, and the hit on the
        // cow after animals is switched on.
        saw("J83", "sneak true");
        saw("J83-animal", "sneak true");
    }


    @Test
    void VR_J75_hitEffectAtTheTarget() {
        saw("J75", "velratro_fx_12_7a");
    }

    @Test
    void VR_J56_killEffectWhenTheTargetDies() {
        saw("J56", "velratro_fx_12_0a, velratro_fx_12_1a");
    }

    @Test
    void VR_J35_targetHudShowsTheTarget() {
        saw("J35", "Foe");
    }

    @Test
    void VR_J82_autoClickerAttacksWhileItsKeyIsHeld() {
        saw("J82", " -> Ударов: ");
        // The J82 line has its "VR J82 " prefix removed (7 characters) and is split at " -> " into
        // the before half and the after half.
        String[] halves = out.lines().filter(l -> l.startsWith("VR J82 ")).findFirst().orElseThrow().substring(7).split(" -> ");
        // hits reads the number after "Ударов: " by splitting on runs of colons, spaces and bars.
        // A half that does not start with that label counts as 0. For example, "Ударов: 1 ->
        // Ударов: 2" passes.
        java.util.function.Function<String, Integer> hits = h -> h.startsWith("Ударов: ") ? Integer.parseInt(h.split("[: |]+")[1]) : 0;
        assertEquals(hits.apply(halves[0]) + 1, hits.apply(halves[1]), "one attack through the client's invoker");
    }

    @Test
    void VR_J36_pickupLogListsNewItems() {
        saw("J36", "+4 Ender Pearl", " -> ", "+18 Ender Pearl");
    }

    @Test
    void VR_J39_maceChargeFromTheFall() {
        saw("J39", "Заряжена | Падение 1.6 м");
    }

    @Test
    void VR_J37_gameAndChatCooldownsGreyTheUsedItem() {
        // The first map comes from the game's cooldown after the throw. The second comes after the
        // chat line. The value after "4." is left open, so only its integer part is checked.
        saw("J37", "{ender_pearl=0.95} then {ender_pearl=4.");
    }



    @Test
    void VR_J60_lookedAtBlockIsOutlinedAndFilled() {
        saw("J60", "velratro_fx_0_8t_top", "gizmos 72");
    }


    @Test
    void VR_J48_hurtFlashBurstOnTheHitEntity() {
        saw("J48", "gizmos 108");
    }

    @Test
    void VR_J45_customHudRecoloursTheSidebarHidesScoresAndSwapsTheFont() {
        saw("J45", "[331e3a8a, 261e3a8a] [Board] ", "velratro:crisp");
    }

    @Test
    void VR_J106_tabListHoldsTheJoinedPlayerWithItsPing() {
        saw("J106", "Dev 0 мс]");
    }

    @Test
    void VR_J116_R6_modUsersGetTheBadgeBeforeTheirNick() {
        saw("J116", "true \ue000 Dev");
    }




    @Test
    void VR_J31_armourHudShowsDurabilityAndWarnsWhenLow() {
        saw("J31", "9%", "Шлем: скоро сломается (9%)");
    }

    @Test
    void VR_J32_inventoryHudDrawsTheMainInventoryInSlotOrder() {
        saw("J32", "[minecraft:arrow 3, minecraft:bow 1");   // then the armour alert's icon, if still shown
    }

    @Test
    void VR_J46_ownCrosshairReplacesTheVanillaOne() {
        // With the crosshair module off, nothing is expected to be drawn. With it on, eight fills
        // are expected: four of one colour followed by four of another.
        saw("J46", "[] on: [ff000000, ff000000, ff000000, ff000000, ffff4b4b, ffff4b4b, ffff4b4b, ffff4b4b]");
    }

    @Test
    void VR_J50_staticPoseRaisesBothArmsOfTheStandingPlayer() {
        saw("J50", "off 0.0 0.0 on 2.86 -2.86");
    }

    /** VR-J47: Fullbright reaches the frame's light texture update: the gamma option's value, or full night vision. */
    /** VR-J53: the player's renderer builds the name tag from the display name, which the self name tag decorates. */
    @Test
    void VR_J53_selfNametagOverThePlayerShowsItsHealth() {
        saw("J53", "Dev", "20 ❤");
    }

    /** VR-J63: the frame's pass applies the shipped post effect motion blur picks. */
    @Test
    void VR_J63_motionBlurAppliesItsPostEffectInTheFrame() {
        saw("J63", "[velratro:post/motion_blur, velratro:post/copy, velratro:post/copy] applied 1");
    }

    @Test
    void VR_J47_fullbrightBrightensTheFramesLightTexture() {
        // gamma 12.0 is expected in mode 0 and night vision 1.0 in mode 1. After the module is
        // turned off, the light texture is expected to show 0.5 and 0.0.
        saw("J47", "gamma 12.0 night vision 1.0 off 0.5 0.0");
    }

    /** VR-J65: Clean view's fog and recipe book switches reach the frame's fog data and the inventory screen's book button. */
    @Test
    void VR_J65_cleanViewClearsTheFogAndTheRecipeBookButton() {
        saw("J65", "on: fog at 0, book button false; off: fog at 64, book button true");
    }

    /** VR-J99: a played sound goes through the sound engine, whose volume the Volume module's slider scales. */
    @Test
    void VR_J99_soundEngineScalesLoudSounds() {
        saw("J99", "[0.4, 1.0]");
    }

    @Test
    void VR_J62_itemPhysicLaysTheDroppedItemFlat() {
        saw("J62", "up (0.00 0.00 1.00)");
    }

    public static final class Child {
        /**
         * Entry point of the child JVM. It drives the games through load, start and join in three
         * separate passes, ticks five times, and then enters Inside through the game's class
         * loader.
         */
        public static void main(String[] args) {
            try {
                System.setProperty("host.gameDir", Files.createTempDirectory("vr-start").toString());
                Host.GAMES.add(new IntermediaryGame());
                for (Host.Game g : Host.GAMES) g.load();
                for (Host.Game g : Host.GAMES) g.start();
                for (Host.Game g : Host.GAMES) g.join();
                Main.tick(5);
                Class.forName(Inside.class.getName(), true, Host.GAMES.get(0).getClass().getClassLoader()).getMethod("run").invoke(null);
            } catch (Throwable t) {
                t.printStackTrace(System.out);
            } finally {
                // Output is flushed before halt, because halt skips shutdown hooks and would drop
                // any buffered lines.
                System.out.flush();
                Runtime.getRuntime().halt(0);   // the relay and presence threads would keep the game open
            }
        }
    }

    /** Runs in the mixin-applying loader's world. */
    public static final class Inside {
        static class_310 mc;

        /**
         * The leading newline puts the job line at the start of a line even if other output came
         * just before it, which saw's startsWith depends on.
         */
        static void out(String job, Object seen) {
            System.out.println("\nVR " + job + " " + seen);
        }

        /** Runs one job's check; a failure is printed in its place. */
        static void job(String job, java.util.concurrent.Callable<Object> check) {
            try {
                out(job, check.call());
            } catch (Throwable e) {
                // A failed check still prints its job line, with "failed: " and the exception, so
                // the test fails on the missing parts instead of reporting the job as not run.
                out(job, "failed: " + e);
                e.printStackTrace(System.out);
            }
        }

        static Module module(String id) {
            return ModuleManager.MODULES.stream().filter(m -> m.id.equals(id)).findFirst().orElseThrow();
        }

        /** What one frame draws with only these HUD elements on. */
        static String hud(String... ids) {
            // A HUD module is on only if its id is among ids, so hud() with no ids turns every HUD
            // module off. The two ticks run before the frame is taken.
            for (HudModule m : HudModule.ALL) m.setEnabled(List.of(ids).contains(m.id));
            Main.tick(2);
            return frame();
        }

        /**
         * Runs every game's frame and returns what was drawn since the previous take, joined with
         * " | ". Host.FRAME is not run here; pass does that.
         */
        static String frame() {
            for (Host.Game g : Host.GAMES) g.frame();
            return String.join(" | ", Host.takeDrawn());
        }

        /** The client's frame as the start's frame line runs it: the game renderer's world pass (its hooks and world render events). */
        static void pass() {
            for (Runnable r : Host.FRAME) r.run();
        }

        public static void run() throws Exception {
            mc = class_310.method_1551();
            var inv = mc.field_1724.method_31548();
            // Slot 0 holds 2 of field_8288 and slot 5 holds 16 of field_8634. J33 expects "2 | "
            // and "16" from these two stacks.
            inv.method_5447(0, new class_1799(class_1802.field_8288, 2));
            inv.method_5447(5, new class_1799(class_1802.field_8634, 16));
            // Turns every HUD module off and drains any earlier frame before the first job.
            hud();
            out("J28", hud("watermark"));
            out("J29", hud("keystrokes"));
            ((class_746) mc.field_1724).effects.add(new class_1293(class_1294.field_5904, 600, 1));
            out("J30", hud("potions"));
            out("J33", hud("itemoverlay"));
            // hitcounter is on before attacked is called. J38 then expects "Ударов: 1".
            hud("hitcounter");
            com.velratro.module.HudExtras.HitCounter.attacked(new net.minecraft.class_3966(null));
            out("J38", hud("hitcounter", "saturation", "totembar", "hotkeys"));
            // effectnotify is shown once before field_5910 is added, so J40's frame follows the
            // newly added effect.
            hud("effectnotify");
            ((class_746) mc.field_1724).effects.add(new class_1293(class_1294.field_5910, 600, 0));
            out("J40", hud("effectnotify"));
            ((class_746) mc.field_1724).effects.clear();
            // The groups run in this order. Each group restores the player, world, screen or
            // modules it changes before returning, and macro, which runs last, clears the binds it
            // adds.
            j41();
            j42();
            j8();
            j24();
            menus();
            world();
            attacks();
            hudState();
            inventory();
            targets();
            group();
            j45();
            hudItems();
            poses();
            macro();
        }

        /** A macro key held in the window: its command goes through the player's connection to the server's tree, its message comes back as the player's line. */
        static void macro() {
            // Two binds are added on key 74, a command and a plain message. One press is expected
            // to send both.
            com.velratro.module.MacroBinds.add(74, "/webview reload");
            com.velratro.module.MacroBinds.add(74, "hello from a macro");
            // The open screen is cleared before the key is held.
            mc.field_1755 = null;
            net.minecraft.class_3675.HELD.add(74);
            // The marker is printed before the tick, so the server's replies come after it, which
            // is where J113's test looks.
            System.out.println("\nVR macro pressed");
            Main.tick(1);
            net.minecraft.class_3675.HELD.remove(74);
            out("J113-start", mc.field_1724.field_3944.sentMessages);
            com.velratro.module.MacroBinds.clear();
        }

        /** The player model posed with player animations off and on; a dropped item drawn by its renderer under item physics. */
        static void poses() {
            // The model gets fresh parts in field_3401 and field_27433. method_17087 writes their
            // field_3674, which J50 reads with playeranimations off and then on.
            var model = new net.minecraft.class_572<Object>();
            model.field_3401 = new net.minecraft.class_630();
            model.field_27433 = new net.minecraft.class_630();
            var players = mc.method_1561().method_74405(mc.field_1724);
            players.render(mc.field_1724, 0);   // the local player's state as its renderer fills it, found by its id in the world
            var state = players.state;
            job("J50", () -> {
                model.method_17087(state);
                // With the module off, both values are expected to be 0.0. With it on, they are
                // expected to be 2.86 and -2.86.
                String off = "off " + model.field_3401.field_3674 + " " + model.field_27433.field_3674;
                module("playeranimations").setEnabled(true);
                model.method_17087(state);
                module("playeranimations").setEnabled(false);
                return off + " on " + model.field_3401.field_3674 + " " + model.field_27433.field_3674;
            });
            var self = (com.velratro.module.Atmosphere.SelfNametag) module("selfnametag");
            self.health.value = true;
            job("J53", () -> {
                self.setEnabled(true);
                // The same renderer state is filled again with selfnametag on. The name tag is
                // expected to contain "Dev" and "20 ❤".
                players.render(mc.field_1724, 0);
                self.setEnabled(false);
                return players.state.nameTag.getString();
            });
            var blur = com.velratro.module.Extras.MotionBlur.INSTANCE;
            blur.onlyTurning.value = false;
            job("J63", () -> {
                blur.setEnabled(true);
                pass();
                blur.setEnabled(false);
                // The post effect is fetched by its id. Its passes and its applied count show
                // whether the frame's pass used it, and the expected count is 1.
                var effect = mc.method_62887().method_62941(net.minecraft.class_2960.method_60655("velratro", "motion_blur_5"), net.minecraft.class_9960.field_53902);
                return effect.passes + " applied " + effect.applied;
            });
            var physic = (com.velratro.module.Extras.ItemPhysic) module("itemphysic");
            physic.randomTurn.value = false;
            var items = new net.minecraft.class_916();
            var item = new net.minecraft.class_10039();
            items.method_62470(new net.minecraft.class_1542(new class_1799(class_1802.field_8288, 2), 0.5, -10, 0.5), item, 0);   // lying on a block
            org.joml.Vector3f up = new org.joml.Vector3f(0, 1, 0);
            // The item's render state gets a hook that transforms up, starting at (0, 1, 0), by
            // the pose matrix of the draw. With physics on, up is expected to become (0, 0, 1).
            item.field_55310 = new net.minecraft.class_10444() {
                @Override public Object method_65604(net.minecraft.class_4587 pose, net.minecraft.class_11659 b, Object l, Object o, Object t) {
                    pose.method_23760().method_23761().transformDirection(up);
                    return null;
                }
            };
            job("J62", () -> {
                physic.setEnabled(true);
                // physic is enabled only around this single draw, so only this draw can change up.
                items.method_3996(item, new net.minecraft.class_4587(), null, null);
                physic.setEnabled(false);
                return "up " + up.toString(new java.text.DecimalFormat("0.00"));
            });
        }


        static boolean until(java.util.function.BooleanSupplier done) throws InterruptedException {
            // Polls done up to 100 times. Each try calls wakeSync, ticks once and sleeps 50 ms,
            // for about 5 s in all. The method returns done's final value instead of throwing.
            for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
                com.velratro.module.Activity.wakeSync();
                Main.tick(1);
                Thread.sleep(50);
            }
            return done.getAsBoolean();
        }

        /** Presence through the start's relay stand-in: a group of one, a mark where the player looks, the badge. */
        /** The custom HUD on the sidebar (background colour and opacity, score numbers hidden) and its crisp font. */
        /** Armour with durability and its alert, the inventory grid's items, the crosshair's fills (the joined HUD elements). */
        static void hudItems() {
            class_746 player = mc.field_1724;
            class_1799 helmet = new class_1799(class_1802.field_8805);
            // 330 of 363 damage leaves 33, and 33 / 363 = 9.09%, which gives the "9%" in both the
            // HUD value and the alert that J31 checks.
            helmet.maxDamage = 363;
            helmet.damage = 330;
            mc.field_1724 = new class_746() {
                @Override public class_1799 method_6118(net.minecraft.class_1304 s) { return s == net.minecraft.class_1304.field_6169 ? helmet : class_1799.field_8037; }
            };
            job("J31", () -> hud("armorhud"));
            mc.field_1724 = player;
            List<String> drawn = new ArrayList<>();
            // Items are recorded as "<item> <count>" and fills as hex colours, so one list holds
            // both kinds of draw.
            var g = new net.minecraft.class_332() {
                @Override public void method_51427(class_1799 s, int x, int y) { drawn.add(s.method_7909() + " " + s.method_7947()); }
                @Override public void method_25294(int x, int y, int x2, int y2, int c) { drawn.add(Integer.toHexString(c)); }
            };
            var els = net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry.ELEMENTS;
            var inv = mc.field_1724.method_31548();
            // Slot 9 holds 3 of field_8107 and slot 35 holds field_8102. In slot order, J32
            // expects "minecraft:arrow 3" followed by "minecraft:bow 1".
            inv.method_5447(9, new class_1799(class_1802.field_8107, 3));
            inv.method_5447(35, new class_1799(class_1802.field_8102));
            job("J32", () -> {
                hud("inventoryhud");
                els.get(net.minecraft.class_2960.method_60655("velratro", "hud")).render(g, new net.minecraft.class_9779());
                // Only entries containing ":" are kept, which keeps the item ids and drops the hex
                // fills.
                return drawn.stream().filter(d -> d.contains(":")).toList();
            });
            hud();
            inv.method_5447(9, class_1799.field_8037);
            inv.method_5447(35, class_1799.field_8037);
            job("J46", () -> {
                drawn.clear();
                var el = els.get(net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements.CROSSHAIR);
                var ch = (com.velratro.module.Crosshair) module("crosshair");
                ch.color.index = 1;
                ch.setEnabled(false);
                el.render(g, new net.minecraft.class_9779());
                // drawn is not cleared between the two renders, so the "on" list would also
                // include anything drawn while off. The test expects the off render to draw
                // nothing.
                String off = drawn + " on: ";
                ch.setEnabled(true);
                el.render(g, new net.minecraft.class_9779());
                ch.setEnabled(false);
                return off + drawn;
            });
        }

        static void j45() {
            var hud = (com.velratro.module.CustomHud) module("customhud");
            // The sidebar objective's title is "Board", and the board's only score formats as
            // "42". With scoreNumbers off, "42" is expected to be missing from the drawn text.
            var side = new net.minecraft.class_266() {
                @Override public net.minecraft.class_5250 method_1114() { return net.minecraft.class_2561.method_43470("Board"); }
            };
            var score = new net.minecraft.class_9011() {
                @Override public net.minecraft.class_5250 method_55386(Object format) { return net.minecraft.class_2561.method_43470("42"); }
            };
            var board = new net.minecraft.class_269() {
                @Override public java.util.Collection<net.minecraft.class_9011> method_1184(net.minecraft.class_266 o) { return List.of(score); }
            };
            var world = mc.field_1687;
            mc.field_1687 = new net.minecraft.class_638() {
                @Override public net.minecraft.class_269 method_8428() { return board; }
            };
            List<String> fills = new ArrayList<>();
            var g = new net.minecraft.class_332() {
                @Override public void method_25294(int x, int y, int x2, int y2, int c) { fills.add(Integer.toHexString(c)); }
            };
            hud.setEnabled(true);
            hud.font.index = 1;
            hud.scoreBgColor.index = 3;
            hud.scoreBgOpacity.value = 50;
            hud.scoreNumbers.value = false;
            // Drains earlier draws so that the J45 line holds only the sidebar's text.
            Host.takeDrawn();
            job("J45", () -> {
                mc.field_1705.method_1757(g, side);
                // The line holds the fill colours, the drawn text, and the font that field_1772
                // reports. With font index 1, that font is expected to be velratro:crisp.
                return fills + " " + Host.takeDrawn() + " " + mc.field_1772.method_72732(net.minecraft.class_11719.field_61972);
            });
            hud.setEnabled(false);
            mc.field_1687 = world;
        }

        static void group() {
            // until waits for Activity to connect. The line holds that result followed by the
            // player's display name, which is expected to carry a badge character before Dev.
            job("J116", () -> until(() -> com.velratro.module.Activity.connected()) + " " + mc.field_1724.method_5476().getString());
            job("J106", () -> {   // the tab list (its key held): the joined player with its ping, as the tab customizer shows it
                module("tabcustomizer").setEnabled(true);
                // playerList is set only for this single render.
                mc.field_1705.playerList = true;
                Host.takeDrawn();
                mc.field_1705.method_55804(new net.minecraft.class_332(), new net.minecraft.class_9779());
                mc.field_1705.playerList = false;
                module("tabcustomizer").setEnabled(false);
                return Host.takeDrawn();
            });
        }

        /** World passes that need something to look at: a block under the cursor, a hurt entity nearby. */
        static void targets() {
            // A third-person view is set for these world passes and reset to first person at the
            // end of the method.
            mc.field_1690.method_31043(net.minecraft.class_5498.THIRD_PERSON_BACK);
            var pos = new net.minecraft.class_2338(0, 63, 2);
            // A block is put at 0, 63, 2, and the hit result points at 0.5, 64, 2 on that block's
            // top face, which J60 expects to be outlined.
            mc.field_1687.blocks.put(pos, new net.minecraft.class_2680(null, false, false, true, null, null));
            mc.field_1765 = new net.minecraft.class_3965(new net.minecraft.class_243(0.5, 64, 2), net.minecraft.class_2350.field_11036, pos, false);
            job("J60", () -> drawn("blockoverlay", () -> { }));
            mc.field_1765 = null;
            class_746 foe = new class_746() {
                @Override public boolean method_5805() { return true; }
                @Override public int method_5628() { return 78; }
            };
            foe.x = 2;
            // The foe stands at x = 2 in the world's entity list, with field_6235 set, for the
            // hitcolor passes only. It is removed right after J48.
            mc.field_1687.entities.add(foe);
            foe.field_6235 = 10;
            ((com.velratro.module.HitColor) module("hitcolor")).effect.index = 1;
            job("J48", () -> drawn("hitcolor", () -> { }));
            mc.field_1687.entities.remove(foe);
            mc.field_1690.method_31043(net.minecraft.class_5498.FIRST_PERSON);
        }

        static void chat(String line) {
            // A chat line reaches every game and every Host chat listener, the same paths as a
            // received message.
            for (Host.Game g : Host.GAMES) g.chatReceived(line);
            for (var l : Host.CHAT_LISTENERS) l.accept(line);
        }

        static void inventory() {
            var inv = mc.field_1724.method_31548();
            class_1799 pearls = new class_1799(class_1802.field_8634, 5);
            inv.method_5447(inv.method_67532(), pearls);
            job("J37", () -> {
                var cd = (com.velratro.module.SlotCooldowns) module("slotcooldowns");
                cd.setEnabled(true);
                // The key is held for one tick only and then released, so exactly one throw is
                // expected.
                mc.field_1690.field_1904.method_23481(true);   // the use key held: the pearl is thrown, its cooldown is the game's
                Main.tick(1);
                mc.field_1690.field_1904.method_23481(false);
                String game = cd.active().toString();
                // A chat line that names 5 seconds is expected to turn the pearl's cooldown into
                // the value near 4 that J37 checks.
                chat("Подождите, осталось 5 сек");
                return game + " then " + cd.active();
            });
            inv.method_5447(inv.method_67532(), class_1799.field_8037);
        }

        static void hudState() {
            class_746 foe = new class_746() {
                @Override public net.minecraft.class_2561 method_5477() { return net.minecraft.class_2561.method_43470("Foe"); }
                @Override public boolean method_5805() { return true; }
            };
            mc.field_1765 = new net.minecraft.class_3966(foe);
            ((com.velratro.module.TargetHud) module("targethud")).head.value = false;   // the skin face needs the skin textures
            job("J35", () -> hud("targethud"));
            job("J82", () -> {
                String before = hud("hitcounter");
                var clicker = (com.velratro.module.AutoClicker) module("autoclicker");
                // Key 82 is bound to the clicker's left key and held. Across hud's two ticks the
                // hit counter is expected to gain exactly one hit.
                clicker.leftKey.key = 82;
                clicker.setEnabled(true);
                net.minecraft.class_3675.HELD.add(82);
                String after = hud("hitcounter");
                clicker.setEnabled(false);
                return before + " -> " + after;
            });
            mc.field_1765 = null;
            var inv = mc.field_1724.method_31548();
            job("J36", () -> {
                hud("pickuplog");
                inv.method_5447(7, new class_1799(class_1802.field_8634, 4));
                String first = hud("pickuplog");
                // one pickup of 14 tops up slot 7 and overflows into slot 8
                inv.method_5447(7, new class_1799(class_1802.field_8634, 16));
                inv.method_5447(8, new class_1799(class_1802.field_8634, 2));
                // Slot 7 grows from 4 to 16, which adds 12, and slot 8 grows from 0 to 2, which
                // adds 2. That makes 14 in all. The log is expected to merge this with the earlier
                // 4 into "+18 Ender Pearl".
                String merged = hud("pickuplog");
                // Slot 7 is put back to 4 and slot 8 emptied, undoing the merge step.
                inv.method_5447(7, new class_1799(class_1802.field_8634, 4));
                inv.method_5447(8, class_1799.field_8037);
                return first + " -> " + merged;
            });
            job("J39", () -> {
                inv.method_5447(inv.method_67532(), new class_1799(class_1802.field_49814));
                Main.tick(30);   // charged (33 ticks since the join)
                ((class_746) mc.field_1724).y += 5;   // falling for 7 ticks: 1.6 blocks
                Main.tick(5);
                return hud("macehelper");
            });
            // The selected slot is emptied and every HUD module turned off before the next group.
            inv.method_5447(inv.method_67532(), class_1799.field_8037);
            hud();
        }

        /** A hit on another player through the game's attack (MinecraftAttackMixin at its HEAD). */
        static void attacks() {
            // A one-element array lets the J56 lambda flip the foe's death check after the foe has
            // been created.
            boolean[] dead = {false};
            class_746 foe = new class_746() {
                @Override public boolean method_29504() { return dead[0]; }
                @Override public int method_5628() { return 77; }
            };
            foe.x = 2;
            mc.field_1765 = new net.minecraft.class_3966(foe);
            var tap = (com.velratro.module.ShiftTap) module("shifttap");
            tap.noJump.value = false;
            // With delay 0 and noJump off, the sneak is expected on the tick straight after the
            // attack.
            tap.delay.value = 0;
            for (String id : new String[] {"shifttap", "hiteffect", "killeffect"}) module(id).setEnabled(true);
            // Drains the render layers so that J75 sees only the layers drawn after the hits.
            net.minecraft.class_4597.class_4598.take();
            job("J83", () -> {
                ((com.velratro.mixin.MinecraftAccessor) mc).velratro$startAttack();
                // A 5 ms pause comes before tap.tick, then the sneak key's state is read.
                Thread.sleep(5);
                tap.tick();
                return "sneak " + mc.field_1690.field_1832.method_1434();
            });
            job("J83-animal", () -> {
                // 100 ms and one more tick let the first sneak end before the cow is attacked.
                Thread.sleep(100);
                tap.tick();   // the first tap let go
                tap.animals.value = true;
                var cow = new net.minecraft.class_1429(java.util.UUID.randomUUID());   // as /summon cow makes it
                cow.kind = net.minecraft.class_2960.method_60656("cow");
                mc.field_1765 = new net.minecraft.class_3966(cow);
                ((com.velratro.mixin.MinecraftAccessor) mc).velratro$startAttack();
                Thread.sleep(5);
                tap.tick();
                // The hit target goes back to the player foe for J75 and J56.
                mc.field_1765 = new net.minecraft.class_3966(foe);
                return "sneak " + mc.field_1690.field_1832.method_1434();
            });
            job("J75", () -> {
                pass();
                return net.minecraft.class_4597.class_4598.take().keySet();
            });
            job("J56", () -> {
                dead[0] = true;
                // killeffect's tick runs once the foe reports dead, ahead of the pass whose layers
                // and gizmos J56 reads.
                module("killeffect").tick();
                pass();
                return net.minecraft.class_4597.class_4598.take().keySet() + " gizmos " + net.minecraft.class_12180.take().size();
            });
            for (String id : new String[] {"shifttap", "hiteffect", "killeffect"}) module(id).setEnabled(false);
            mc.field_1765 = null;
        }

        /** Render layers (own shader, VR-R3) and gizmos drawn over some frames with only this world module on. */
        static String drawn(String id, Runnable eachFrame) throws Exception {
            // Every non-HUD module that has settings, apart from activity and browseroverlay, is
            // set on only if its id matches. The two exceptions keep their state.
            for (Module o : ModuleManager.MODULES) if (!(o instanceof HudModule) && o.settings.size() > 0 && !o.id.equals("activity") && !o.id.equals("browseroverlay")) o.setEnabled(o.id.equals(id));
            // Layers and gizmos are drained so that the result holds only the six frames below.
            net.minecraft.class_4597.class_4598.take();
            net.minecraft.class_12180.take();
            // Six frames, each made of eachFrame, one tick, the world pass and a 20 ms pause. For
            // trails, that moves the player 6 × 0.3 = 1.8 along x.
            for (int i = 0; i < 6; i++) {
                eachFrame.run();
                Main.tick(1);
                pass();
                Thread.sleep(20);
            }
            module(id).setEnabled(false);
            var layers = net.minecraft.class_4597.class_4598.take().keySet();
            return "layers " + layers + " gizmos " + net.minecraft.class_12180.take().size();
        }

        static void world() {
            job("J99", () -> {
                com.velratro.module.Volume.INSTANCE.setEnabled(true);
                var engine = mc.method_1483().engine();
                // volumes is cleared so that it records only the two sounds played below. The test
                // expects [0.4, 1.0].
                engine.volumes.clear();
                for (String id : new String[] {"entity.firework_rocket.launch", "block.stone.step"}) {
                    mc.method_1483().method_4873(net.minecraft.class_1109.method_4757(
                        net.minecraft.class_3414.method_47908(net.minecraft.class_2960.method_60656(id)), 1f, 1f));
                }
                com.velratro.module.Volume.INSTANCE.setEnabled(false);
                return engine.volumes;
            });
            job("J65", () -> {
                var clean = com.velratro.module.CleanView.INSTANCE;
                clean.setEnabled(true);
                String seen = "";
                for (boolean on : new boolean[] {true, false}) {
                    // fog and noRecipeBook are switched together, first on and then off. Each
                    // round runs a pass and opens and closes an inventory screen.
                    clean.fog.value = clean.noRecipeBook.value = on;
                    pass();
                    var inventory = new net.minecraft.class_490((class_746) mc.field_1724);
                    mc.method_1507(inventory);
                    mc.method_1507(null);
                    // The fog offset comes from the last pass, and bookButton from the inventory
                    // screen that was just opened and closed.
                    seen += (on ? "on" : "; off") + ": fog at " + mc.field_1769.fogData.offset() + ", book button " + inventory.bookButton;
                }
                clean.setEnabled(false);
                return seen;
            });
            job("J47", () -> {
                var f = com.velratro.module.Fullbright.INSTANCE;
                f.smooth.value = false;
                f.mode.index = 0;
                f.setEnabled(true);
                pass();
                var light = mc.field_1773.method_22974();
                String gamma = "gamma " + light.gamma;
                f.mode.index = 1;
                pass();
                String vision = " night vision " + light.nightVision;
                f.setEnabled(false);
                pass();
                return gamma + vision + " off " + light.gamma + " " + light.nightVision;
            });
            ((class_746) mc.field_1724).y = -10;   // below 0, where the jump starts
            // Four blocks at x = 0 to 3 and y = -11, directly below the player at y = -10.
            for (int x = 0; x < 4; x++) mc.field_1687.blocks.put(new net.minecraft.class_2338(x, -11, 0), new net.minecraft.class_2680(null, false, false, true, null, null));   // on blocks
            mc.field_1690.method_31043(net.minecraft.class_5498.THIRD_PERSON_BACK);
            Runnable still = () -> { };
            job("J59", () -> drawn("jumpcircles", () -> mc.field_1690.field_1903.method_23481(true)));   // the jump key held
            // The jump key is released after J59, so it is not held during the passes that follow.
            mc.field_1690.field_1903.method_23481(false);
            for (String[] j : new String[][] {{"J57", "hitrange"}, {"J58", "bodyglow"}, {"J68", "nimb"},
                    {"J69", "wings"}, {"J70", "aura"}, {"J71", "cape"}, {"J72", "backpack"}, {"J73", "pet"}, {"J74", "chinahat"}})
                job(j[0], () -> drawn(j[1], still));
            job("J52", () -> drawn("trails", () -> ((class_746) mc.field_1724).x += 0.3));
            var particles = (com.velratro.module.Atmosphere.Particles) module("worldparticles");
            // count is set to its maximum for J55.
            particles.count.value = particles.count.max;
            mc.method_61966().set(1f);   // particles come in proportion to the frame's share of a tick
            job("J55", () -> drawn("worldparticles", still));
            // The frame fraction goes back to 0 after J55.
            mc.method_61966().set(0f);
            job("J61", () -> {
                var arrow = new net.minecraft.class_1665() {
                    @Override public net.minecraft.class_1297 method_24921() { return mc.field_1724; }
                    @Override public net.minecraft.class_243 method_18798() { return new net.minecraft.class_243(1, 0, 0); }
                };
                mc.field_1687.entities.add(arrow);
                module("arrownametag").setEnabled(true);
                // Gizmos are drained before the pass, so the list holds only the arrow's gizmos,
                // each shown as its kind and points.
                net.minecraft.class_12180.take();
                pass();
                module("arrownametag").setEnabled(false);
                mc.field_1687.entities.remove(arrow);
                return net.minecraft.class_12180.take().stream().map(g -> g.kind + " " + g.points).toList();
            });
            job("J26", () -> shown(new com.velratro.menu.ConfigScreen(null)));
            job("J4", () -> {
                var menu = new com.velratro.gui.BlScreen();
                mc.method_1507(menu);
                // select is a private method of BlScreen, so it is invoked through reflection with
                // the nimb module.
                var select = com.velratro.gui.BlScreen.class.getDeclaredMethod("select", Module.class);
                select.setAccessible(true);
                select.invoke(menu, module("nimb"));
                return frame();
            });
            mc.method_1507(null);
            mc.field_1690.method_31043(net.minecraft.class_5498.FIRST_PERSON);
        }

        static void j41() {
            // A server entry named "FT" is set for the duration of J41 and cleared at the end.
            mc.currentServer = new net.minecraft.class_642("FT", "mc.funtime.su", null);
            class_1799 trap = new class_1799(class_1802.field_8634, 2);
            trap.customName = "Трапка";
            mc.field_1724.method_31548().method_5447(mc.field_1724.method_31548().method_67532(), trap);
            // before is taken before the use key is held, and J41 expects it to be empty.
            String before = hud("fthelper");
            mc.field_1690.field_1904.method_23481(true);   // the use key held: the trap is thrown (one used)
            out("J41", "before: [" + before + "] after: " + hud("fthelper"));
            mc.field_1690.field_1904.method_23481(false);
            mc.currentServer = null;
        }

        static void j42() {
            class_746 player = mc.field_1724;
            mc.field_1724 = new class_746() {
                // The replacement player reports 8 health through method_6032, and its inventory
                // gets field_8463 in slot 3 for J42.
                @Override public float method_6032() { return 8f; }
            };
            mc.field_1724.method_31548().method_5447(3, new class_1799(class_1802.field_8463));
            out("J42", hud("healinghelper"));
            mc.field_1724 = player;
        }

        static void j8() {
            // The result of add is printed first. The test checks only the nick, the offline UUID
            // and that "Dev" returns after select("").
            String err = com.velratro.config.Accounts.add("Alex_1");
            com.velratro.config.Accounts.select("Alex_1");
            String as = mc.method_1548().method_1676() + " " + mc.method_1548().method_44717();
            // An empty nick goes back to the launcher's user.
            com.velratro.config.Accounts.select("");
            out("J8", err + " " + as + " back " + mc.method_1548().method_1676());
        }

        static void j24() {
            hud();
            // Language index 1 is expected to show the options screen in English for J24, and the
            // index is put back to 0 afterwards.
            com.velratro.config.GuiSettings.language.index = 1;
            mc.method_1507(new com.velratro.menu.BlOptionsScreen(null));
            job("J24", Inside::frame);
            com.velratro.config.GuiSettings.language.index = 0;
            mc.method_1507(null);
        }

        static String shown(net.minecraft.class_437 screen) {
            mc.method_1507(screen);
            return mc.field_1755.getClass().getSimpleName() + " :: " + frame();
        }

        static void menus() {
            job("J9", () -> {
                String custom = "";
                // Five vanilla screens are opened in turn, and the name of each resulting screen
                // class is recorded. The test expects the mod's own screen classes in this order.
                for (var scr : new net.minecraft.class_437[] {new net.minecraft.class_442(), new net.minecraft.class_429(null, null),
                        new net.minecraft.class_426(null, null, null), new net.minecraft.class_500((net.minecraft.class_437) null),
                        new net.minecraft.class_526((net.minecraft.class_437) null)}) {
                    mc.method_1507(scr);
                    custom += mc.field_1755.getClass().getSimpleName() + " ";
                }
                // With the vanilla menu chosen, class_442 is expected to stay class_442.
                com.velratro.menu.MenuState.choose(true);
                mc.method_1507(new net.minecraft.class_442());
                custom += "vanilla: " + mc.field_1755.getClass().getSimpleName();
                com.velratro.menu.MenuState.choose(false);
                return custom;
            });
            job("J10", () -> shown(new net.minecraft.class_442()));
            job("J9-bar", () -> shown(new net.minecraft.class_442()) + " pause: " + shown(new net.minecraft.class_433()));
            job("J8-add", () -> {
                var menu = new com.velratro.menu.BlMainMenu();
                mc.method_1507(menu);
                frame();
                // the account button ends left of the gear and the vanilla switch; its list (launcher, nicks, "add") lies under it
                float h = com.velratro.gui.TopBar.height(menu.field_22789, menu.field_22790);
                com.velratro.gui.Gfx.beginGui();
                // x is the account button's spot. It is the screen width less the gear (h - 8),
                // less 40, less the width of the "Обычное меню" label drawn at h * 0.357.
                float x = menu.field_22789 - (h - 8) - 40 - com.velratro.gui.Gfx.width(com.velratro.gui.Gfx.Face.MEDIUM, "Обычное меню", h * 0.357f);
                menu.method_25402(new net.minecraft.class_11909(x, h / 2, new net.minecraft.class_11910(0, 0)), false);
                String list = frame();
                // The "add" row lies below the bar (h + 7), past 1 + OFFLINE.size() rows of height
                // h - 6, in the middle of a row of height h - 8. For example, with h = 30 and one
                // nick, the row is at 37 + 48 + 11 = 96.
                float add = h + 7 + (1 + com.velratro.config.Accounts.OFFLINE.size()) * (h - 6) + (h - 8) / 2;
                menu.method_25402(new net.minecraft.class_11909(x, add, new net.minecraft.class_11910(0, 0)), false);
                // Each code point of "Alex_2" is typed into the form as a separate character
                // event.
                for (int c : "Alex_2".codePoints().toArray()) menu.method_25400(new net.minecraft.class_11905(c, 0));
                String form = frame();
                // The key press 257 is expected to add the typed nick, leaving [Alex_1, Alex_2] in
                // OFFLINE.
                menu.method_25404(new net.minecraft.class_11908(257, 0, 0));
                return list + " // " + form + " // " + com.velratro.config.Accounts.OFFLINE;
            });
            job("J11", () -> shown(new net.minecraft.class_526((net.minecraft.class_437) null)));
            job("J13", () -> shown(new net.minecraft.class_429(null, null)));
            job("J14", () -> shown(new net.minecraft.class_426(null, null, null)));
            job("J15", () -> shown(new com.velratro.menu.PacksScreen(null, mc.method_1520())));
            job("J16", () -> shown(new com.velratro.menu.KeybindScreen(null)));
            job("J20", () -> shown(new com.velratro.menu.BackdropScreen(null)));
            job("J25", () -> shown(new com.velratro.menu.ModulesScreen(null)));
            job("J21", () -> mc.method_22683().title);
            job("J17", () -> shown(new net.minecraft.class_433()));
            job("J18", () -> shown(new net.minecraft.class_419(net.minecraft.class_2561.method_43470("Timed out"))));
            job("J19", () -> shown(new net.minecraft.class_424(net.minecraft.class_2561.method_43470("Saving world"))));
            // The open screen is cleared so the next group starts with no screen open.
            mc.method_1507(null);
        }
    }
}
