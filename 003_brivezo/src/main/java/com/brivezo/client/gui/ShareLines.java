package com.brivezo.client.gui;

import com.brivezo.client.BuildprintClient;
import com.brivezo.sync.SyncManager;
import com.telrario.common.compat.ChatActions;
import com.telrario.common.feedback.Line;
import com.telrario.common.feedback.Tone;
import com.telrario.common.feedback.Voice;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/**
 * The chat lines announcing a live share: its name, the code that copies on a
 * click, and, when there is one, a link to copy or open.
 */
public final class ShareLines {

    private ShareLines() {}

    /**
     * A live share of a saved list: its name, the code, and the link.
     */
    public static void list(String name, String joinCode, String webUrl) {
        send("buildprint.share.chat.list", name, joinCode, webUrl, "buildprint.share.chat.copy_link");
    }

    /**
     * A sync session: its label, the code, and the invite link.
     */
    public static void session(SyncManager.Connection c) {
        // No connection sends no line.
        if (c == null) return;
        send("buildprint.share.chat.session", c.label(), c.shareCode(), c.shareUrl(),
                "buildprint.share.chat.copy_invite");
    }

    private static void send(String structureKey, String name, String joinCode, String webUrl,
                             String copyKey) {
        Line line = BuildprintClient.VOICE.line(Tone.INFO,
                Component.translatable(structureKey, Voice.value(name), codePart(joinCode)));
        // Without a link the line carries only the name and the code, with no copy or open
        // actions.
        if (webUrl != null) {
            line.repeatable(copyKey, "buildprint.share.chat.copy.tip", () -> {
                        // Copies the link, not the code, and confirms on the bar.
                        Minecraft.getInstance().keyboardHandler.setClipboard(webUrl);
                        BuildprintClient.VOICE.bar("buildprint.share.chat.copied");
                    });
            line.url("buildprint.share.chat.open", webUrl);
        }
        line.send();
    }

    /**
     * The session code as its own component, accent and bold, copying on click.
     */
    private static Component codePart(String joinCode) {
        // A missing code leaves an empty part; the line is still sent.
        if (joinCode == null) return Component.empty();
        // The brackets are only shown, and a click copies the bare code.
        return Component.literal("[" + joinCode + "]").withStyle(s -> s
                .withColor(BuildprintClient.VOICE.accent())
                .withBold(true)
                .withClickEvent(ChatActions.copyToClipboard(joinCode))
                .withHoverEvent(ChatActions.showText(Component.translatable("buildprint.share.copy_code.tip")
                        .withStyle(ChatFormatting.WHITE))));
    }

}
