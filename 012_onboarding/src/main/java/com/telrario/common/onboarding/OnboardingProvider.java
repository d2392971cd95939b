package com.telrario.common.onboarding;

import java.util.List;

import net.minecraft.network.chat.Component;

/**
 * A mod's first-join walkthrough.
 *
 * Implement this and call {@link Onboarding#register(OnboardingProvider)}; a
 * pending, non-optional walkthrough opens itself once the player is in a world.
 */
public interface OnboardingProvider {

    /** Stable id, used to look the walkthrough up. */
    String id();

    /** Human name, shown in the chooser. */
    Component name();

    /** One line, shown under the name in the chooser. */
    Component summary();

    /** Does this player still need to go through it? */
    boolean pending();

    /** Record that the walkthrough is done. */
    void markDone();

    /** The pages, in order. */
    List<OnboardingPage> pages(String startPageId);

    /** The tour to start on, or null. */
    default String startTour() {
        // Null means no tour is named to start on.
        return null;
    }

    /**
     * The command that brings a player back to this walkthrough, if they left it
     * early; null for none.
     */
    default String reopenCommand() {
        // Null means no reopen line in chat after an early exit.
        return null;
    }

    /** Whether the first-join pass skips this walkthrough. */
    default boolean optional() {
        // Optional walkthroughs still show in the hand-opened chooser and can still be opened by
        // id.
        return false;
    }

    /** Whether every page's picture should be drawn at the same size. */
    default boolean samePictureSize() {
        return false;
    }
}
