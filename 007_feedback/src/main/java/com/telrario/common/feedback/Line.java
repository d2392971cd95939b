package com.telrario.common.feedback;

import com.telrario.common.compat.ChatActions;
import com.telrario.common.platform.SiteLinks;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;

/** A chat line with buttons appended, in the order they are given. {@link #button} registers a one-shot action, so a stale click reports "already used" instead of running twice. */
public final class Line {

    private final Voice voice;
    /** The message text; the prefix and the buttons are added in {@link #build}. */
    private final MutableComponent text;
    private final List<Component> buttons = new ArrayList<>();
    /**
     * The prefix is on unless noPrefix() is called.
     */
    private boolean prefixed = true;

    Line(Voice voice, MutableComponent text) {
        this.voice = voice;
        this.text = text;
    }

    /** A bracketed press-to-run button, a one-shot: the first click runs, a second click reports "already used" and changes nothing. */
    public Line button(String labelKey, Runnable action) {
        return button(labelKey, null, action);
    }

    /** A one-shot press-to-run button whose hover reads {@code hoverKey}. */
    public Line button(String labelKey, String hoverKey, Runnable action) {
        // once=true: the first click removes the id, and later clicks report "used".
        return add(labelKey, hoverKey, Palette.BUTTON, ChatActions.runCommand(Actions.add(action, true)));
    }

    /** A button that runs every time it is clicked. */
    public Line repeatable(String labelKey, String hoverKey, Runnable action) {
        // once=false, but it can still be evicted by newer buttons and then answer "expired".
        return add(labelKey, hoverKey, Palette.BUTTON, ChatActions.runCommand(Actions.add(action, false)));
    }

    /** A one-shot button in the danger colour, for destructive actions. */
    public Line danger(String labelKey, String hoverKey, Runnable action) {
        return add(labelKey, hoverKey, Palette.DANGER, ChatActions.runCommand(Actions.add(action, true)));
    }

    /** A link that runs a real command, so it keeps working however often it is clicked. */
    public Line command(String labelKey, String hoverKey, String command) {
        // This is not registered with Actions, so eviction never affects it.
        return add(labelKey, hoverKey, Palette.LINK, ChatActions.runCommand(command));
    }

    /** A link with a ready-made label and hover that runs {@code command} on click. */
    public Line command(Component label, Component hover, String command) {
        buttons.add(button(label, hover, Palette.LINK, ChatActions.runCommand(command), null));
        return this;
    }

    /** A one-shot button with a ready-made label and hover; the action counterpart of {@link #command(Component, Component, String)}. */
    public Line button(Component label, Component hover, Runnable action) {
        buttons.add(button(label, hover, Palette.BUTTON, ChatActions.runCommand(Actions.add(action, true)), null));
        return this;
    }

    /** A link that puts a command in the chat bar rather than running it, for commands that need a typed value. */
    public Line suggest(String labelKey, String hoverKey, String command) {
        return add(labelKey, hoverKey, Palette.LINK, ChatActions.suggestCommand(command));
    }

    /** A link that opens {@code url} in a browser, with the address spelled out in the hover so a user can see where the click lands. */
    public Line url(String labelKey, String url) {
        // The tag is applied before both the click and the hover, so the hover shows exactly the
        // address that opens. URI.create throws on a malformed URL.
        url = SiteLinks.tag(url, "chat", voice.modId());
        return add(labelKey, null, Palette.LINK, ChatActions.openUrl(URI.create(url)), Component.literal(url));
    }

    /** A gray hover on the line's text. */
    public Line hover(String key, Object... args) {
        Component tip = Voice.text(ChatFormatting.GRAY, key, args);
        // This sets the hover on the text's own style, so a second call replaces the first.
        text.withStyle(s -> s.withHoverEvent(ChatActions.showText(tip)));
        return this;
    }

    /** Drops the prefix; the line's text is the message. */
    public Line noPrefix() {
        prefixed = false;
        return this;
    }

    /** The line, one space between items. */
    public MutableComponent build() {
        MutableComponent line = prefixed ? voice.prefix().append(text) : Component.empty().append(text);
        // Buttons follow the text in the order they were added, each preceded by a single space.
        for (Component btn : buttons) line.append(Component.literal(" ")).append(btn);
        return line;
    }

    /** Builds and sends to this voice's audience. */
    public void send() {
        voice.chat(build());
    }

    private Line add(String labelKey, String hoverKey, ChatFormatting colour, ClickEvent click) {
        return add(labelKey, hoverKey, colour, click, null);
    }

    private Line add(String labelKey, String hoverKey, ChatFormatting colour, ClickEvent click, Component extra) {
        buttons.add(button(Component.translatable(labelKey),
                hoverKey == null ? null : Component.translatable(hoverKey), colour, click, extra));
        return this;
    }

    /** A {@code [label]} button: {@code colour} chrome, {@code click} acting on press, and a white {@code hover} with {@code extra} faint beneath. */
    static MutableComponent button(Component label, Component hover, ChatFormatting colour, ClickEvent click, Component extra) {
        MutableComponent tip = null;
        // Copied so the caller's hover component is not restyled white.
        if (hover != null) tip = hover.copy().withStyle(ChatFormatting.WHITE);
        if (extra != null) {
            MutableComponent faint = extra.copy().withStyle(Palette.FAINT);
            // With no hover, extra alone becomes the tooltip. Otherwise it goes on a new line
            // beneath.
            tip = tip == null ? faint : tip.append("\n").append(faint);
        }
        // With neither hover nor extra, there is no hover event at all.
        HoverEvent hoverEvent = tip == null ? null : ChatActions.showText(tip);
        // Colour, click and hover are set on the outer component, so the brackets and the label
        // share them.
        return Component.literal("[").append(label).append("]").withStyle(s -> s.withColor(colour)
                .withClickEvent(click)
                .withHoverEvent(hoverEvent));
    }
}
