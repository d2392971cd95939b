package com.telrario.common.edit;

import com.telrario.common.TelraRioCommon;

import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextColor;
import net.minecraft.network.chat.contents.TranslatableContents;

/**
 * Reads what the server says back to the edit commands. While commands are being sent, confirmations
 * and "already so" answers are hidden from chat, and errors are reported to the {@link Sink}.
 *
 * <p>Text matches compare by prefix (or suffix), so a message with extra detail after it still
 * matches.
 */
public final class CommandFeedback {
    private CommandFeedback() {
    }

    /** Translation key prefixes of server confirmations for the commands the edit sends. */
    private static final List<String> SUCCESS_KEYS = List.of(
            "commands.fill.success", "commands.setblock.success", "commands.data.block.modified",
            "commands.summon.success", "commands.teleport.success", "commands.kill.success");

    /** Failure keys meaning the target already held what the command would write. */
    private static final List<String> ALREADY_SO_KEYS = List.of(
            "commands.fill.failed", "commands.setblock.failed", "commands.data.merge.failed");

    /** WorldEdit's success messages, matched only while WorldEdit is in use. */
    private static final List<String> WORLDEDIT_SUCCESS = List.of(
            "First position set to", "Second position set to", "Operation completed", "Selection type changed",
            "Selection cleared", "Cuboid: ",
            "0 blocks have been changed", "blocks have been changed",
            "Loaded ", "url:", "The clipboard has been pasted", "Pasted", "Position already set", "Tip:");

    /** Phrases of refusals that may arrive without Minecraft's red. */
    private static final List<String> REFUSALS = List.of(
            "action was cancelled", "no allowed region", "you don't have permission", "you do not have permission",
            "lacking permission", "no permission", "not permitted", "is not allowed");

    /** Receives what the feedback reveals, and tells which edit methods are currently active. */
    interface Sink {
        boolean commandsActive();

        boolean worldEditActive();

        /** A server error seen while commands were active. */
        void onCommandError(String message);

        /** A message carrying FAWE's {@code (FAWE)} prefix was seen. */
        void sawFawe();

        /** Whether FAWE is in use. */
        boolean faweActive();

        /** Every chat message seen, with whether it reads as an error. */
        void sawMessage(String message, boolean error);
    }

    static void register(Sink sink) {
        CommandFeedback.sink = sink;
    }

    /**
     * Decides whether a game message may be shown. While commands are active, confirmations and
     * "already so" answers are hidden; errors are reported and still shown.
     */
    public static boolean allowGame(Component message, boolean actionBar) {
        // This check also sees action bar messages, and runs before any filtering.
        if (sink != null && message.getString().trim().startsWith("(FAWE)")) {
            sink.sawFawe();
        }
        // Chat lines that allowChat refuses are hidden before anything else looks at them.
        if (!actionBar && !AxiomProtocol.allowChat(message.getString())) return false;
        // Every chat line reaches the sink, whether or not commands are active.
        if (sink != null && !actionBar) sink.sawMessage(plain(message), isError(message));
        if (!actionBar && sink != null && sink.commandsActive()) {
            // Checked before isError, because the "already so" keys end in ".failed" and would
            // read as errors.
            if (alreadySo(message)) return false;
            if (isSuccess(message)) {
                if (sink.faweActive()) {
                    TelraRioCommon.LOGGER.info("TelraRio edit: FAWE answered: {}", plain(message));
                }
                return false;
            }
            // Errors stay visible, and anything not recognised is shown as well.
            if (isError(message)) sink.onCommandError(plain(message));
            return true;
        }
        return true;
    }

    /** A server confirmation of work done, by translation key or, with WorldEdit active, by text. */
    private static boolean isSuccess(Component message) {
        if (message.getContents() instanceof TranslatableContents t
                && SUCCESS_KEYS.stream().anyMatch(key -> t.getKey().startsWith(key))) return true;
        if (sink.worldEditActive()) {
            String flat = plain(message);
            for (String prefix : WORLDEDIT_SUCCESS) {
                // The suffix match lets a phrase at the end of a longer line count, such as a
                // number in front of "blocks have been changed".
                if (flat.startsWith(prefix) || flat.endsWith(prefix)) return true;
            }
        }
        return false;
    }

    /** A failure whose cells already hold the target, so nothing needed changing. */
    private static boolean alreadySo(Component message) {
        // An exact key match, searched through all siblings.
        if (hasKey(message, ALREADY_SO_KEYS)) return true;
        String flat = plain(message);
        // Text fallbacks for when the message arrives as plain text rather than as a translation
        // key.
        return flat.startsWith("Could not set the block")
                || flat.startsWith("No blocks were filled")
                || flat.startsWith("Nothing changed. The specified properties already have these values");
    }

    /** Whether one of the keys appears anywhere in the component tree. */
    private static boolean hasKey(Component message, List<String> keys) {
        if (message.getContents() instanceof TranslatableContents t && keys.contains(t.getKey())) return true;
        for (Component part : message.getSiblings()) if (hasKey(part, keys)) return true;
        return false;
    }

    /** The message's text, trimmed and without FAWE's prefix. */
    private static String plain(Component message) {
        String flat = message.getString().trim();
        // Six is the length of "(FAWE)".
        return flat.startsWith("(FAWE)") ? flat.substring(6).trim() : flat;
    }

    /**
     * A server refusal: red text, a known refusal phrase, or an error-like translation key.
     */
    static boolean isError(Component message) {
        // Red on the whole line, or on its first visible part.
        if (red(message) || firstTextRed(message)) return true;
        // The root locale keeps the lowercasing from changing with the user's language.
        String lower = plain(message).toLowerCase(Locale.ROOT);
        for (String p : REFUSALS) if (lower.contains(p)) return true;
        if (message.getContents() instanceof TranslatableContents t) {
            String key = t.getKey();
            return key.startsWith("command.") || key.startsWith("argument.")
                    || key.startsWith("permissions.") || key.endsWith(".failed") || key.endsWith(".toobig");
        }
        return false;
    }

    private static boolean firstTextRed(Component c) {
        // The first sibling with visible text, FAWE's prefix aside, decides the line's color.
        for (Component part : c.getSiblings()) {
            if (part.getString().isBlank() || part.getString().startsWith("(FAWE)")) continue;
            return red(part) || firstTextRed(part);
        }
        return false;
    }

    private static boolean red(Component part) {
        TextColor color = part.getStyle().getColor();
        // 0xFF5555 is RED's color value and 0xAA0000 is DARK_RED's. Comparing values also catches
        // colors given as plain RGB.
        return color != null
                && (color.equals(RED) || color.getValue() == 0xFF5555 || color.getValue() == 0xAA0000);
    }

    private static final TextColor RED = TextColor.fromLegacyFormat(ChatFormatting.RED);

    /**
     * Null until register(). Every use is either guarded or reached only after a null check.
     */
    private static Sink sink;
}
