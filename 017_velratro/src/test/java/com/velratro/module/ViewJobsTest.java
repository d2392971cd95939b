/*
 * Calls the module methods that game hooks use to replace a value, and checks what each returns
 * with the module on and off. start() reuses ModuleJobsTest.start(), so both classes share one
 * booted client and the same module singletons. Most tests switch their module off again at the
 * end, and tests that replace a field of the shared client (field_1724, field_1690) put the old
 * object back in finally.
 */
package com.velratro.module;

import static org.junit.jupiter.api.Assertions.*;

import java.util.UUID;

import net.minecraft.class_1297;
import net.minecraft.class_310;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Modules whose game hook (a mixin) hands them a value to change: the hook's call into the module, as the mixin makes it. */
class ViewJobsTest {
    static class_310 mc;

    @BeforeAll
    static void start() throws Exception {
        // Reuses the other class's setup; its null check means running both classes boots the
        // client only once.
        ModuleJobsTest.start();
        mc = class_310.method_1551();
    }

    @Test
    void VR_J64_stretchWidensToThePreset() {
        Stretch s = Stretch.INSTANCE;
        // With smooth off and preset 1, aspect must give 4:3 at once for a 16:9 input; switched
        // off, it returns the input unchanged.
        s.smooth.value = false;
        s.preset.index = 1;
        s.setEnabled(true);
        assertEquals(4 / 3f, s.aspect(16 / 9f), 1e-6, "GameRendererMixin's projection aspect");
        s.setEnabled(false);
        assertEquals(16 / 9f, s.aspect(16 / 9f), 1e-6);
    }

    @Test
    void VR_J65_cleanViewHidesChosenOverlays() {
        CleanView c = CleanView.INSTANCE;
        c.setEnabled(true);
        c.fog.value = true;
        // noFire follows only the enabled flag, while noFog also needs fog set to true.
        assertTrue(CleanView.noFire() && CleanView.noFog());
        c.fog.value = false;
        assertFalse(CleanView.noFog());
        c.setEnabled(false);
        assertFalse(CleanView.noFire());
    }

    @Test
    void VR_J66_optimizationCullsFarEntities() {
        Optimization o = Optimization.INSTANCE;
        // With cull distance 32 and the viewer at 0, 0, 0, the entity whose method_23317 is 40 is
        // beyond it and not drawn, the one at 5 is drawn.
        o.entityCullDistance.value = 32;
        class_1297 far = new class_1297(UUID.randomUUID()) {
            @Override public double method_23317() { return 40; }
        };
        class_1297 near = new class_1297(UUID.randomUUID()) {
            @Override public double method_23317() { return 5; }
        };
        assertFalse(Optimization.shouldDraw(far, 0, 0, 0));
        assertTrue(Optimization.shouldDraw(near, 0, 0, 0));
    }

    @Test
    void VR_J67_particlesCanBeSwitchedOff() {
        Particles p = Particles.INSTANCE;
        p.setEnabled(true);
        net.minecraft.class_2394 flame = new net.minecraft.class_2394();
        assertFalse(Particles.hide(flame), "ParticleEngineMixin keeps it");
        // With the module on, hide follows master: true keeps the particle, false hides it; master
        // and enabled are set back afterwards.
        p.master.value = false;
        assertTrue(Particles.hide(flame));
        p.master.value = true;
        p.setEnabled(false);
    }


    @Test
    void VR_J47_fullbrightRaisesGamma() {
        Fullbright f = Fullbright.INSTANCE;
        f.smooth.value = false;
        // Mode 0 with smooth off makes gamma() equal brightness at once; overridesGamma follows
        // only the enabled flag.
        f.mode.index = 0;
        f.setEnabled(true);
        assertTrue(f.overridesGamma(), "OptionInstanceMixin's gamma");
        assertEquals(f.brightness.value, f.gamma(), 1e-9);
        f.setEnabled(false);
        assertFalse(f.overridesGamma());
    }

    @Test
    void VR_J49_customHandTransformsHeldItemsOnly() {
        CustomHand h = CustomHand.INSTANCE;
        h.setEnabled(true);
        assertTrue(h.applies(new net.minecraft.class_1799(net.minecraft.class_1802.field_8634)));
        // field_8634 counts as held and is transformed, field_8037 does not.
        assertFalse(h.applies(net.minecraft.class_1799.field_8037), "an empty hand is unchanged");
        h.setEnabled(false);
    }

    @Test
    void VR_J51_glintChosenPerItem() {
        EnchantGlint.INSTANCE.setEnabled(true);
        // For the same field_8802 stack, custom follows only the module's enabled flag.
        assertTrue(EnchantGlint.custom(new net.minecraft.class_1799(net.minecraft.class_1802.field_8802)), "a diamond sword");
        EnchantGlint.INSTANCE.setEnabled(false);
        assertFalse(EnchantGlint.custom(new net.minecraft.class_1799(net.minecraft.class_1802.field_8802)));
    }

    @Test
    void VR_J53_selfNametagShownAndColoured() {
        Atmosphere.SelfNametag n = Atmosphere.SelfNametag.INSTANCE;
        n.setEnabled(true);
        n.health.value = true;
        // shows is true for the client's own field_1724 and false for any other class_746
        // instance.
        assertTrue(Atmosphere.SelfNametag.shows(mc.field_1724));
        assertFalse(Atmosphere.SelfNametag.shows(new net.minecraft.class_746()));
        String tag = Atmosphere.SelfNametag.decorate(mc.field_1724, net.minecraft.class_2561.method_43470("Dev")).getString();
        assertTrue(tag.startsWith("\ue000 Dev") && tag.endsWith("20 ❤"), "badge, name, health: " + tag);
        n.setEnabled(false);
    }

    @Test
    void VR_J54_worldCustomizerSetsTimeAndWeather() {
        Atmosphere.World w = Atmosphere.World.INSTANCE;
        w.setEnabled(true);
        // Hour 12 must give day time 6000; weather index 2 forces rain to 1 and thunder to 0
        // whatever is passed in, and off, dayTime returns -1 while rain hands its input back.
        w.hour.value = 12;
        w.weather.index = 2;
        assertEquals(6000, Atmosphere.World.dayTime(), "noon");
        assertEquals(1f, Atmosphere.World.rain(0f));
        assertEquals(0f, Atmosphere.World.thunder(1f));
        w.setEnabled(false);
        assertEquals(-1, Atmosphere.World.dayTime());
        assertEquals(0.3f, Atmosphere.World.rain(0.3f));
    }

    @Test
    void VR_J63_R4_motionBlurPicksAShippedPostEffect() {
        Extras.MotionBlur b = Extras.MotionBlur.INSTANCE;
        // Both conditions off so effect() picks a level on each call: motion_blur_5 first after
        // enabling, then motion_blur_35.
        b.onlyTurning.value = false;
        b.notMenu.value = false;
        b.setEnabled(true);
        var first = b.effect();
        var then = b.effect();
        b.setEnabled(false);
        assertEquals("velratro:motion_blur_5", first.toString(), "the first frame after a pause is the weakest");
        assertEquals("velratro:motion_blur_35", then.toString());
        // Every level from 5 to 90 in steps of 5, 18 files, must exist as a resource.
        for (int p = 5; p <= 90; p += 5)
            assertNotNull(getClass().getResource("/assets/velratro/post_effect/motion_blur_" + p + ".json"), "effect " + p);
    }

    @Test
    void VR_J44_lowHealthBeatsTheHeart() {
        net.minecraft.class_746 was = mc.field_1724;
        // Only the growth of the played list of method_1483() is counted.
        var played = mc.method_1483().played;
        ScreenExtras.LowHp low = ScreenExtras.LowHp.INSTANCE;
        low.beat.value = true;
        low.setEnabled(true);
        try {
            // This tick with the unchanged field_1724 sets the baseline; then method_6032
            // returning 3 makes the next two ticks add exactly one entry.
            low.tick();
            int healthy = played.size();
            mc.field_1724 = new net.minecraft.class_746() {
                @Override public float method_6032() { return 3f; }
            };
            low.tick();
            low.tick();
            assertEquals(healthy + 1, played.size(), "one beat, the next one later");
        } finally {
            mc.field_1724 = was;
            low.setEnabled(false);
        }
    }

    /** An option of the game whose default the mixin accessor reads (the stand-in option alone has no accessor). */
    static final class Opt<T> extends net.minecraft.class_7172<T> implements com.velratro.mixin.OptionInitialAccessor {
        Opt(T value) { super(value); }
        @Override public Object velratro$initial() { return method_41753(); }
    }

    /**
     * VR-F3: KeyBinds finds the game's options by their run-time (intermediary) method names: the mouse sensitivity is
     * left to its own slider, and the entity distance gets its 50..500 % range.
     */
    @Test
    void VR_F3_J100_optionsAreMatchedByTheirRuntimeNames() {
        net.minecraft.class_315 was = mc.field_1690;
        mc.field_1690 = new net.minecraft.class_315() {
            // Kept in fields so each call returns the same Opt; method_45578 builds a new Opt on
            // every call.
            final Opt<Double> sensitivity = new Opt<>(0.5), entities = new Opt<>(1.0);
            { field_1839 = new net.minecraft.class_304[0]; }
            @Override public net.minecraft.class_7172<Double> method_42495() { return sensitivity; }
            @Override public net.minecraft.class_7172<Double> method_42517() { return entities; }
            @Override public net.minecraft.class_7172<Double> method_45578(net.minecraft.class_3419 c) { return new Opt<>(1.0); }
        };
        try {
            // init reads the replaced field_1690; setting ids are mc_ plus the method's name,
            // which the lookups below rely on.
            KeyBinds.INSTANCE.init(mc);
            var ids = KeyBinds.INSTANCE.settings.stream().map(x -> x.id).toList();
            assertFalse(ids.contains("mc_method_42495"), "no second sensitivity setting");
            var distance = (Setting.Slider) KeyBinds.INSTANCE.settings.get(ids.indexOf("mc_method_42517"));
            assertEquals(50, distance.min);
            assertEquals(500, distance.max);
        } finally {
            mc.field_1690 = was;
        }
    }
}
