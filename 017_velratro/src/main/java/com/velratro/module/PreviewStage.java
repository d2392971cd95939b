package com.velratro.module;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3965;
import net.minecraft.class_746;

/**
 * Stages effect previews around the local player: replays the previewed module's
 * effect on a cycle and returns an action that undoes any temporary changes.
 */
public final class PreviewStage {

    /**
     * Cycle state is static and shared, so only one module is previewed at a time; switching
     * modules resets it.
     */
    private static Module current;
    /** The block the overlay preview outlines. */
    static class_3965 block;
    private static long cycleStart;
    private static int cycle;

    // Modules that can be previewed on stage.
    public static boolean supports(Module m) {
        return m instanceof WorldVisuals.JumpCircles  || m instanceof Trails
                || m instanceof WorldVisuals.BlockOverlay  || m instanceof HitboxCustomizer
                || m instanceof HitColor     || m instanceof HitEffect
                || m instanceof Atmosphere.KillEffect
                || m instanceof HitRange
                || m instanceof Emotes    || m instanceof Phrase;
    }

    /** Effects that live on the ground and so need a surface under them. */
    public static boolean ground(Module m) {
        return m instanceof WorldVisuals.JumpCircles || m instanceof Trails
                || m instanceof WorldVisuals.BlockOverlay || m instanceof HitRange;
    }

    /**
     * Requires a loaded player and world. Callers must run the returned action before the next
     * call, because HitColor captures the current hurt fields each time and would otherwise save
     * its own forced values.
     */
    public static Runnable apply(Module m) {
        class_310 mc = class_310.method_1551();
        class_746 me = mc.field_1724;
        long now = System.nanoTime();

        // Lingering effects get a longer cycle.
        double span = (m instanceof Atmosphere.KillEffect || m instanceof Emotes
                || m instanceof Phrase) ? 2.8 : 1.6;

        // Restart the cycle when a different module is previewed.
        if (m != current) {
            current = m;
            cycle = 0;
            cycleStart = 0;
        }
        // span is in seconds while nanoTime is in nanoseconds; e.g. 1.6 s is 1.6e9 ns.
        boolean repeat = now - cycleStart > span * 1e9;
        if (repeat) {
            cycleStart = now;
            // The first cycle after a reset is numbered 1. So when more than one emote is enabled,
            // the first emote played is index 1 of the enabled list.
            cycle++;
        }

        double timer = (now - cycleStart) / 1e9;

        double yaw = Math.toRadians(me.field_6283);
        class_243 at = me.method_73189();
        // This is the direction the player faces on the ground plane; yaw 0 gives (0, 0, 1).
        class_243 ahead = new class_243(-Math.sin(yaw), 0, Math.cos(yaw));
        class_238 spot = me.method_5829();

        if (m instanceof WorldVisuals.JumpCircles jc) {
            if (jc.fx.index > 0) {
                if (repeat) FxEffects.jump(at, jc.fx.index);
            } else if (timer < jc.duration.value) {
                jc.previewCircle(at.method_1031(0, 0.03, 0), cycleStart);
            }
        } else if (m instanceof Trails tr && tr.ribbon.index == 0) {
            // Steps are laid out behind the player.
            tr.previewSteps(at, ahead.method_1021(-1));
        } else if (m instanceof WorldVisuals.BlockOverlay) {
            // Find the first solid block below a spot just ahead of the player.
            class_2338 under = class_2338.method_49638(at.method_1019(ahead.method_1021(1.2))).method_10074();
            int drop = 0;
            // This walks at most 4 blocks further down. If all of them are air, the overlay sits
            // on the last one tried.
            for (; drop < 4 && mc.field_1687.method_8320(under).method_26215(); drop++) under = under.method_10074();
            block = new class_3965(
                    class_243.method_24953(under), class_2350.field_11036, under, false);
        } else if (m instanceof HitColor hc) {
            if (repeat) hc.previewHit(spot);
            // The tint is the same overlay the hurt flash uses, so force it on.
            int hurt = me.field_6235, flash = me.field_6254;
            // Forced only during the first 0.6 s of each cycle.
            if (timer < 0.6) { me.field_6235 = 9; me.field_6254 = 10; }
            return () -> { me.field_6235 = hurt; me.field_6254 = flash; };
        } else if (m instanceof HitEffect he) {
            if (repeat) FxEffects.hit(spot.method_1005().method_1019(ahead.method_1021(0.6)), he.style.index);
        } else if (m instanceof Atmosphere.KillEffect ke) {
            if (repeat) {
                class_238 corpse = spot.method_997(ahead.method_1021(1.4));
                if (ke.fx.index > 0) FxEffects.kill(corpse, ke.fx.index);
                else ke.previewBurst(corpse.method_1005());
            }
        } else if (m instanceof HitRange hr && hr.who.index == 1) {
            // Switched to 0 only for this call; the returned action puts 1 back.
            hr.who.index = 0;
            return () -> hr.who.index = 1;
        } else if (m instanceof Phrase ps) {
            FxEffects.PHRASES.clear(); // one at a time, not a spam wall
            FxEffects.PHRASES.add(FxEffects.phraseMark(ps, at, cycleStart, span));
        } else if (m instanceof Emotes em && repeat) {
            // Cycle through the emotes the player enabled.
            List<Integer> on = new ArrayList<>();
            for (int i = 0; i < Emotes.NAMES.length; i++)
                if (em.enabledEmotes[i].value) on.add(i);
            // The emote lasts 0.2 s less than the cycle, e.g. 2.6 s of 2.8, so it ends before the
            // next one starts. With no emote enabled, nothing plays.
            if (!on.isEmpty())
                Emotes.start(me.method_5477().getString(),
                        on.get(cycle % on.size()), span - 0.2);
        }

        return () -> {};
    }

    private PreviewStage() {}
}
