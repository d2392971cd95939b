package com.telrario.common.feedback;

import com.telrario.common.TelraRioCommon;
import com.telrario.common.compat.ChatActions;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.toasts.SystemToast;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * A little speaker for one mod. Chat lines, hotbar notes, big centred announcements,
 * and pop-up toasts, all in a consistent look. Every display call is run on the game
 * thread, so it can be called from a worker thread.
 *
 * <pre>{@code
 * public class MyMod {
 *     public static final Voice SAY = Voice.of("mymod", "MyMod", ChatFormatting.AQUA);
 *
 *     void onStart() {
 *         SAY.info("mymod.startup", Voice.value("hello"), Voice.command("/mymod help"));
 *         SAY.success("mymod.ready");
 *     }
 * }
 * }</pre>
 *
 * <h2>Tones</h2>
 * <p>Four tones ({@link Tone}): {@code info}, {@code success}, {@code warn}, {@code error}.
 * Use whichever fits; they set the colour.
 *
 * <p>Compose text with {@code Component.literal(...).withStyle(c)},
 * {@code .append(Component.translatable(...))}, and {@link #value}/{@link #command} for
 * reports and suggestions.
 */
public final class Voice {

    /** How long a toast stays on screen, in milliseconds. */
    private static final long TOAST_MS = 5_000L;

    /**
     * One speaker per mod id, readable and writable from any thread. ConcurrentHashMap rejects
     * null keys, so forMod checks for null before looking up.
     */
    private static final Map<String, Voice> BY_MOD = new ConcurrentHashMap<>();

    private final String modId;
    private final String name;
    private final ChatFormatting accent;
    /**
     * Each speaker has its own toast id, so SystemToast.addOrUpdate refreshes this speaker's toast
     * while it is still showing instead of stacking a new one.
     */
    private final SystemToast.SystemToastId toastId = new SystemToast.SystemToastId(TOAST_MS);

    private static final int BAR_EDGE = 4;

    private Voice(String modId, String name, ChatFormatting accent) {
        this.modId = modId;
        this.name = name;
        this.accent = accent;
    }

    /** A speaker for {@code modId}, showing {@code [name]} at the start of messages, coloured {@code accent}. */
    public static Voice of(String modId, String name, ChatFormatting accent) {
        Voice v = new Voice(modId, name, accent);
        // A second of() with the same modId replaces the registered speaker. The earlier instance
        // still works, but forMod no longer returns it.
        BY_MOD.put(modId, v);
        return v;
    }

    /** The speaker previously created for {@code modId}, or {@code null} if it hasn't made one yet. */
    public static Voice forMod(String modId) {
        return modId == null ? null : BY_MOD.get(modId);
    }

    public String modId() {
        return modId;
    }

    public String name() {
        return name;
    }

    public ChatFormatting accent() {
        return accent;
    }

    /** An informational line. */
    public Line info(String key, Object... args) {
        return line(Tone.INFO, key, args);
    }

    /** A success line. */
    public Line success(String key, Object... args) {
        return line(Tone.SUCCESS, key, args);
    }

    /** A warning line. */
    public Line warn(String key, Object... args) {
        return line(Tone.WARNING, key, args);
    }

    /** An error line. */
    public Line error(String key, Object... args) {
        return line(Tone.ERROR, key, args);
    }

    /** A line in the given tone. */
    public Line line(Tone tone, String key, Object... args) {
        return new Line(this, text(tone.chat, key, args));
    }

    /** A line in the given tone from an already-built {@link Component} body (it keeps its own colours). */
    public Line line(Tone tone, Component text) {
        // The tone colour sits on an empty parent, so parts of text with no colour of their own
        // take the tone colour.
        return new Line(this, Component.empty().withStyle(tone.chat).append(text));
    }

    /** {@code [name] } in the speaker's accent colour. */
    public MutableComponent prefix() {
        return Component.literal("[" + name + "] ").withStyle(accent);
    }

    // ---- hotbar (the line above where items sit) ----

    /** A short status in the hotbar area. Fitted to the screen width. */
    public void bar(String key, Object... args) {
        bar(Tone.INFO, key, args);
    }

    /** A short status in the hotbar area in the given tone. Fitted to the screen width. */
    public void bar(Tone tone, String key, Object... args) {
        bar(text(tone.bar, key, args));
    }

    /** A short status in the hotbar area, keeping {@code message}'s colours. Fitted to the screen width. */
    public void bar(Component message) {
        runOnClient(mc -> {
            // Without a player, for example on the title screen, the status is dropped with
            // nothing logged.
            if (mc.player == null) return;
            // Fits the text to the scaled screen width less 8 pixels. For example, a scaled width
            // of 427 leaves 419 pixels.
            int room = mc.getWindow().getGuiScaledWidth() - 8;
            VanillaChat.bar(mc.player, BarFit.fit(message, room, mc.font::width));
        });
    }

    /** Clear the hotbar status line. */
    public void clearBar() {
        // Clearing also needs a player and goes through the same width fitting.
        bar(Component.empty());
    }

    // ---- toast (the little pop-up in the corner) ----

    /** A corner pop-up with the mod's name as title and the translated {@code key} below. */
    public void toast(String key, Object... args) {
        toast(text(null, key, args));
    }

    /** A corner pop-up with the mod's name as title and {@code message} below. Falls back to chat if the toast can't be shown. */
    public void toast(Component message) {
        Component title = Component.literal(name);
        runOnClient(mc -> {
            try {
                SystemToast.addOrUpdate(VanillaChat.toastManager(mc), toastId, title, message);
            } catch (Throwable e) {
                TelraRioCommon.LOGGER.warn("TelraRio: couldn't show a toast, writing it to chat", e);
                if (mc.player != null)
                    VanillaChat.chat(mc.player, prefix().append(message.copy().withStyle(Tone.INFO.chat)));
            }
        });
    }

    // ---- the big announcement in the middle of the screen ----

    /** A big announcement in the middle of the screen with an optional subtitle. Falls back to chat if it can't be shown. */
    public void title(Component title, Component subtitle) {
        runOnClient(mc -> {
            if (mc.player == null) return;
            try {
                // The title call always receives a subtitle, using an empty one when none is
                // given.
                VanillaChat.title(mc, title, subtitle == null ? Component.empty() : subtitle);
            } catch (Throwable e) {
                TelraRioCommon.LOGGER.warn("TelraRio: couldn't show a title, writing it to chat", e);
                // In the chat fallback the title takes the success colour and the subtitle the
                // info colour, joined by a space.
                MutableComponent msg = prefix().append(title.copy().withStyle(Tone.SUCCESS.chat));
                if (subtitle != null) msg.append(Component.literal(" ")).append(subtitle.copy().withStyle(Tone.INFO.chat));
                VanillaChat.chat(mc.player, msg);
            }
        });
    }

    // ---- little helpers for the bits that stand out ----

    /** The look for a value you want to stand out (a name, a path, a count). Components that already have a colour keep it. */
    public static Component value(Object value) {
        // An uncoloured Component is copied before styling, so the caller's instance is left
        // unchanged. A null value shows as the literal text "null".
        if (value instanceof Component c) return c.getStyle().getColor() == null ? c.copy().withStyle(Palette.VALUE) : c;
        return Component.literal(String.valueOf(value)).withStyle(Palette.VALUE);
    }

    /** A command the player can click to fill into their chat box - it's not run until they press enter. */
    public static Component command(String typed) {
        return Component.literal(typed).withStyle(s -> s
                .withColor(Palette.COMMAND)
                .withClickEvent(ChatActions.suggestCommand(typed))
                .withHoverEvent(ChatActions.showText(
                        Component.translatable("telrario_feedback.help.click_to_type").withStyle(Palette.FAINT))));
    }

    /** Attach a click behaviour and a hover text to a chunk of text. */
    public static MutableComponent clickable(Component text, Component hover, Runnable action) {
        // The click runs the command string returned by Actions.add for this action.
        String run = Actions.add(action, false);
        return text.copy().withStyle(s -> s
                .withClickEvent(ChatActions.runCommand(run))
                .withHoverEvent(ChatActions.showText(hover)));
    }

    /** Translatable component in the given colour (or uncoloured if {@code null}), with its arguments styled as values. */
    static MutableComponent text(ChatFormatting colour, String key, Object... args) {
        // Every argument goes through value(), so translation arguments always use the value
        // colour unless they already carry one.
        Object[] shown = new Object[args.length];
        for (int i = 0; i < args.length; i++) shown[i] = value(args[i]);
        MutableComponent msg = Component.translatable(key, shown);
        // A null colour leaves the message unstyled; toast(key) relies on this.
        return colour == null ? msg : msg.withStyle(colour);
    }

    /** Send {@code line} as a chat message - on the game thread, safe to call from anywhere. */
    void chat(Component line) {
        runOnClient(mc -> {
            if (mc.player != null) VanillaChat.chat(mc.player, line);
        });
    }

    /**
     * Run {@code job} on the Minecraft game thread. The game UI is only updated on the game
     * thread, but speakers can be called from other threads. When called from the game thread
     * it runs right away, otherwise it's queued with {@link Minecraft#execute(Runnable)}.
     * Nothing runs if there is no Minecraft instance.
     */
    private static void runOnClient(Consumer<Minecraft> job) {
        Minecraft mc = Minecraft.getInstance();
        if (mc == null) return;
        // On the game thread the job runs synchronously, before this call returns. From any other
        // thread it is queued, so checks such as mc.player happen when it actually runs.
        if (mc.isSameThread()) {
            job.accept(mc);
        } else {
            mc.execute(() -> job.accept(mc));
        }
    }
}
