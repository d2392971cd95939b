package com.telrario.common.onboarding;

import com.telrario.common.TelraRioCommon;
import com.telrario.common.compat.ChatActions;
import com.telrario.common.ui.Screens;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * The registry for onboarding walkthroughs, and the traffic cop for what is on
 * screen, because only one thing can be over the world at a time.
 */
public final class Onboarding {

    /**
     * Registration order is kept, and providers() and the hand-opened chooser list in that order.
     * Registering an id a second time replaces the earlier provider but keeps its first slot.
     */
    private static final Map<String, OnboardingProvider> PROVIDERS = new LinkedHashMap<>();

    /** Flipped once the looking-for-work pass has run, so it can never loop. */
    private static boolean checked;

    /** A "teach that" the player asked for, waiting for a clean moment to open. */
    private static OnboardingProvider requested;

    private Onboarding() {
    }

    /** Register a walkthrough. */
    public static void register(OnboardingProvider provider) {
        // A provider with a duplicate id silently replaces the earlier one.
        PROVIDERS.put(provider.id(), provider);
    }

    /** Every registered provider, in registration order. */
    public static List<OnboardingProvider> providers() {
        // This returns an unmodifiable snapshot, so later registrations never change a list
        // already handed out.
        return List.copyOf(PROVIDERS.values());
    }

    /**
     * Ask for a walkthrough by id. It opens on a later tick, once no chat
     * screen is in the way.
     */
    public static void open(String id) {
        OnboardingProvider p = PROVIDERS.get(id);
        if (p == null) {
            TelraRioCommon.LOGGER.warn("No walkthrough registered for {}", id);
            return;
        }
        // Only one request is held. A second open before the first fires replaces it.
        requested = p;
    }

    /**
     * A screen ready to play one walkthrough, returning to the parent when it
     * ends. Falls back to the parent when nothing is registered under that id.
     */
    public static Screen screenFor(String id, Screen parent) {
        OnboardingProvider p = PROVIDERS.get(id);
        return p == null ? parent : new OnboardingScreen(p, parent, null);
    }

    /**
     * The chooser, opened by hand: browse mode shows every registered
     * walkthrough, done or not, and Done drops you back where you were.
     */
    public static Screen chooserFor(Screen parent) {
        if (PROVIDERS.isEmpty()) return parent;
        return new OnboardingChooserScreen(parent, providers(), /* byHand */ true);
    }

    /**
     * Called every game tick by the client. Does nothing without a player and
     * a level; otherwise opens anything the player asked for, and runs the
     * looking-for-work pass the first time the screen can be interrupted.
     */
    public static void tick(Minecraft mc) {
        if (mc.player == null || mc.level == null) return;

        // While a chat screen is up, the request stays held and is tried again on the next tick.
        // The walkthrough opens over the current screen, which becomes its parent.
        if (requested != null && !(Screens.current() instanceof ChatScreen)) {
            OnboardingProvider p = requested;
            requested = null;
            // A requested walkthrough stands in for the first-join pass, which then never runs.
            checked = true;
            Screens.open(new OnboardingScreen(p, Screens.current(), null));
            return;
        }

        // Until the screen can be interrupted, nothing below runs and checked stays false, so the
        // pass waits rather than being lost.
        if (!mc.canInterruptScreen()) return;
        if (checked) {
            // Past first-join business, so release notes get their say.
            WhatsNew.tick(mc);
            return;
        }
        checked = true;

        // One pending walkthrough opens straight away, and several open the chooser. Both get a
        // null parent, so finishing drops the player back into the game.
        List<OnboardingProvider> pending = pending();
        if (pending.isEmpty()) return;
        if (pending.size() == 1) {
            Screens.open(new OnboardingScreen(pending.getFirst(), null, null));
        } else {
            Screens.open(new OnboardingChooserScreen(null));
        }
    }

    /** Walkthroughs that want a first-join pass, skipping the optional ones. */
    static List<OnboardingProvider> pending() {
        List<OnboardingProvider> out = new ArrayList<>();
        for (OnboardingProvider p : PROVIDERS.values()) {
            try {
                // A provider that throws is left out, and the others are still offered.
                if (p.pending() && !optional(p)) out.add(p);
            } catch (Throwable t) {
                TelraRioCommon.LOGGER.warn("Walkthrough {} failed to say whether it's pending", p.id(), t);
            }
        }
        return out;
    }

    static boolean optional(OnboardingProvider p) {
        try {
            return p.optional();
        } catch (Throwable t) {
            TelraRioCommon.LOGGER.warn("Walkthrough {} failed to say whether it's optional", p.id(), t);
            // A failing optional() counts as not optional, so that walkthrough stays in the
            // first-join pass.
            return false;
        }
    }

    /**
     * A walkthrough ended. Save that it happened (logging rather than throwing
     * if the provider fails), hand the player back to wherever they came from,
     * and, when they left early, leave the command that brings them back.
     */
    static void ended(OnboardingProvider p, boolean early, Screen parent,
            OnboardingChooserScreen chooser) {
        try {
            // This runs even when the player left early, so leaving early still counts as done.
            p.markDone();
        } catch (Throwable t) {
            TelraRioCommon.LOGGER.warn("Walkthrough {} failed to save that it's done", p.id(), t);
        }

        Minecraft mc = Minecraft.getInstance();

        // A chooser that still has something to offer (or was opened by hand)
        // takes the player back; otherwise they land where the chooser came from.
        if (chooser != null && chooser.returnTo()) {
            // Going back to the chooser returns before the reopen line, so that player gets no
            // chat hint.
            Screens.open(chooser);
            return;
        }
        Screens.open(chooser != null ? chooser.parent() : parent);

        String cmd = p.reopenCommand();
        // The hint needs all three: an early exit, a command, and a player to send it to.
        if (early && cmd != null && mc.player != null) {
            Component line = Component.translatable("telrario.onboarding.reopen", p.name(), cmd)
                    .withStyle(s -> s.withColor(ChatFormatting.GRAY)
                            .withClickEvent(ChatActions.runCommand(cmd))
                            .withHoverEvent(ChatActions.showText(Component.literal(cmd))));
            mc.player.sendSystemMessage(line);
        }
    }
}
