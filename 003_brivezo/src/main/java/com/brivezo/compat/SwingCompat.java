package com.brivezo.compat;

import com.brivezo.Buildprint;
import com.telrario.common.compat.McVersion;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Swings the player's arm.
 *
 * <p>26.3 added a {@code SwingAnimation} and a boolean argument to
 * {@code LivingEntity.swing}, so the call is bound by reflection.
 *
 * <p>On 26.3 the animation is {@code SwingAnimation.DEFAULT}.
 */
public final class SwingCompat {

    /**
     * A null handle makes swing do nothing.
     */
    private static final MethodHandle SWING = bind();
    private static final Object DEFAULT_ANIMATION = defaultAnimation();

    private SwingCompat() {}

    public static void swing(Player player, InteractionHand hand) {
        if (SWING == null) return;
        try {
            // On 26.3 the boolean result is dropped and the added boolean argument is always
            // false. DEFAULT_ANIMATION is passed as it is, even when its lookup gave null.
            if (McVersion.IS_26_3_PLUS) SWING.invoke(player, hand, DEFAULT_ANIMATION, false);
            else                        SWING.invoke(player, hand);
        } catch (Throwable t) {
            Buildprint.LOGGER.debug("BuildPrint: swing animation failed", t);
        }
    }

    /**
     * The swing a use produced: only on {@link InteractionResult.Success} whose
     * swing source is the client's ({@code CLIENT} or {@code PREDICTED}).
     */
    public static void afterClick(Player player, InteractionHand hand, InteractionResult result) {
        // Results that aren't a success, and success results with any other swing source, produce
        // no swing.
        if (result instanceof InteractionResult.Success success && clientSwings(success.swingSource().name())) {
            swing(player, hand);
        }
    }

    /**
     * Compares the swing source by name, so no {@code SwingSource} constant is
     * referenced directly.
     */
    static boolean clientSwings(String swingSource) {
        // The strings must equal the enum constant names exactly. Any other name, including a
        // renamed constant, gives no swing.
        return swingSource.equals("CLIENT") || swingSource.equals("PREDICTED");
    }

    private static MethodHandle bind() {
        try {
            MethodHandles.Lookup l = MethodHandles.lookup();
            if (McVersion.IS_26_3_PLUS) {
                Class<?> animation = Class.forName("net.minecraft.world.item.component.SwingAnimation");
                // findVirtual matches the return type too: boolean on 26.3, void before.
                return l.findVirtual(LivingEntity.class, "swing",
                        MethodType.methodType(boolean.class, InteractionHand.class, animation, boolean.class));
            }
            return l.findVirtual(LivingEntity.class, "swing",
                    MethodType.methodType(void.class, InteractionHand.class));
        } catch (ReflectiveOperationException e) {
            Buildprint.LOGGER.warn("BuildPrint: could not bind LivingEntity.swing on Minecraft {} — assist actions will "
                    + "place and break without the arm animation", McVersion.raw(), e);
            return null;
        }
    }

    private static Object defaultAnimation() {
        if (!McVersion.IS_26_3_PLUS) return null;
        try {
            return Class.forName("net.minecraft.world.item.component.SwingAnimation")
                    .getField("DEFAULT").get(null);
        } catch (ReflectiveOperationException e) {
            // Not logged. swing then passes null as the animation.
            return null;
        }
    }
}
