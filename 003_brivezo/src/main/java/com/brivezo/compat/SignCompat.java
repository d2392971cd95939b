/*
 * Binds the sign methods, the sign update packet constructor, the editor packet's position
 * accessor and the SignText codec once, through static initialisers, picking the signature by
 * McVersion.IS_26_3_PLUS. The public methods then call through these handles with either a
 * SignTextSlot constant or a boolean. A handle or codec that could not be bound is left null. The
 * matching public method then returns null or "", or does nothing.
 */
package com.brivezo.compat;

import com.brivezo.Buildprint;
import com.mojang.serialization.Codec;
import com.telrario.common.compat.McVersion;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundOpenSignEditorPacket;
import net.minecraft.network.protocol.game.ServerboundSignUpdatePacket;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.entity.SignText;

/**
 * Reads and writes a sign's text across the signature change.
 *
 * <p>On 26.3 and later a sign face is picked by a {@code SignTextSlot} value,
 * before that by a boolean. Each piece is reflected in once, here, and callers
 * use the stable shape.
 */
public final class SignCompat {

    /**
     * Both stay null before 26.3 and are passed only on the 26.3 branches.
     */
    private static final Object SLOT_FRONT = slot("FRONT");
    private static final Object SLOT_BACK  = slot("BACK");

    /**
     * Each handle is null when binding failed, and every public caller checks for that before
     * invoking.
     */
    private static final MethodHandle GET_TEXT    = bindGetText();
    private static final MethodHandle SET_TEXT    = bindSetText();
    private static final MethodHandle NEW_PACKET  = bindPacket();
    private static final MethodHandle EDITOR_POS  = bindEditorPos();
    private static final MethodHandle GET_MESSAGE = bindGetMessage();
    private static final MethodHandle GET_MESSAGES = bindGetMessages();
    private static final Object       SIGN_TEXT_CODEC = bindCodec();

    private SignCompat() {}

    /** The text of one face of a sign. */
    public static SignText getText(SignBlockEntity sign, boolean front) {
        if (GET_TEXT == null) return null;
        try {
            // Only the face argument differs: a slot constant on 26.3 and later, the raw boolean
            // before.
            return McVersion.IS_26_3_PLUS
                    ? (SignText) GET_TEXT.invoke(sign, front ? SLOT_FRONT : SLOT_BACK)
                    : (SignText) GET_TEXT.invoke(sign, front);
        } catch (Throwable t) {
            Buildprint.LOGGER.debug("BuildPrint: reading sign text failed", t);
            return null;
        }
    }

    public static void setText(SignBlockEntity sign, SignText text, boolean front) {
        if (SET_TEXT == null) return;
        try {
            // invoke (rather than invokeExact) discards the boolean that the older setText
            // returns, so both branches work as plain statements.
            if (McVersion.IS_26_3_PLUS) SET_TEXT.invoke(sign, text, front ? SLOT_FRONT : SLOT_BACK);
            else                        SET_TEXT.invoke(sign, text, front);
        } catch (Throwable t) {
            Buildprint.LOGGER.debug("BuildPrint: writing sign text failed", t);
        }
    }

    /** A packet setting the lines of one face of the sign at {@code pos}. */
    public static ServerboundSignUpdatePacket updatePacket(BlockPos pos, boolean front, List<String> lines) {
        // A null return means no packet could be built, either because the constructor wasn't
        // bound or because the call below failed.
        if (NEW_PACKET == null) return null;
        try {
            // The older constructor takes four separate strings, so lines must hold at least four
            // entries. A three-line list throws IndexOutOfBoundsException at lines.get(3), which
            // is logged and yields null.
            return McVersion.IS_26_3_PLUS
                    ? (ServerboundSignUpdatePacket) NEW_PACKET.invoke(pos, lines, front ? SLOT_FRONT : SLOT_BACK)
                    : (ServerboundSignUpdatePacket) NEW_PACKET.invoke(
                            pos, front, lines.get(0), lines.get(1), lines.get(2), lines.get(3));
        } catch (Throwable t) {
            Buildprint.LOGGER.warn("BuildPrint: could not build the sign update packet", t);
            return null;
        }
    }

    /** The codec a schematic's sign text is read and written through. */
    @SuppressWarnings("unchecked")
    public static Codec<SignText> codec() {
        // Returns null when bindCodec found no field. The cast checks nothing at runtime because
        // of erasure.
        return (Codec<SignText>) SIGN_TEXT_CODEC;
    }

    /**
     * The plain text on one line of a sign face, or {@code ""} when it can't
     * be read.
     */
    public static String line(SignText text, int index) {
        if (text == null) return "";
        try {
            // getMessage is bound only before 26.3. On later versions, or when it is missing, the
            // line is read from getMessages.
            if (GET_MESSAGE != null) {
                Component c = (Component) GET_MESSAGE.invoke(text, index, false);
                return c == null ? "" : c.getString();
            }
            if (GET_MESSAGES == null) return "";
            Object messages = GET_MESSAGES.invoke(text, false);
            // An index at or past the end gives null and so "": index 4 on a four-line list
            // returns "". A negative index throws inside get or the array access, and the catch
            // below also returns "".
            Component c = messages instanceof List<?> list
                    ? (index < list.size() ? (Component) list.get(index) : null)
                    : messages instanceof Component[] array && index < array.length ? array[index] : null;
            return c == null ? "" : c.getString();
        } catch (Throwable t) {
            Buildprint.LOGGER.debug("BuildPrint: reading sign line {} failed", index, t);
            return "";
        }
    }

    /** The position a {@code ClientboundOpenSignEditorPacket} opens for, across the rename. */
    public static BlockPos editorPos(ClientboundOpenSignEditorPacket packet) {
        if (EDITOR_POS == null) return null;
        try {
            return (BlockPos) EDITOR_POS.invoke(packet);
        } catch (Throwable t) {
            Buildprint.LOGGER.debug("BuildPrint: reading the sign editor packet position failed", t);
            return null;
        }
    }

    /**
     * The name is chosen from the running version and the lookup covers public members only.
     */
    private static MethodHandle bindEditorPos() {
        try {
            // The accessor returns a BlockPos either way — only its name differs.
            return MethodHandles.lookup().findVirtual(
                    ClientboundOpenSignEditorPacket.class,
                    McVersion.IS_26_3_PLUS ? "pos" : "getPos",
                    MethodType.methodType(BlockPos.class));
        } catch (ReflectiveOperationException e) {
            Buildprint.LOGGER.error("BuildPrint: could not bind ClientboundOpenSignEditorPacket position", e);
            return null;
        }
    }

    /** A {@code SignTextSlot} constant on 26.3 and later; {@code null} before. */
    private static Object slot(String name) {
        // Before 26.3 no slot constant is needed, so nothing is looked up and the fields stay
        // null.
        if (!McVersion.IS_26_3_PLUS) return null;
        try {
            Class<?> slot = Class.forName("net.minecraft.world.level.block.entity.SignTextSlot");
            return slot.getField(name).get(null);
        } catch (ReflectiveOperationException e) {
            Buildprint.LOGGER.error("BuildPrint: SignTextSlot.{} missing on Minecraft {}", name, McVersion.raw(), e);
            return null;
        }
    }

    /**
     * Throwing ClassNotFoundException, a ReflectiveOperationException, lets each binder's single
     * catch handle a missing class.
     */
    private static Class<?> slotClass() throws ClassNotFoundException {
        return Class.forName("net.minecraft.world.level.block.entity.SignTextSlot");
    }

    private static MethodHandle bindGetText() {
        try {
            MethodHandles.Lookup l = MethodHandles.lookup();
            // The face parameter type decides which overload findVirtual matches.
            Class<?> arg = McVersion.IS_26_3_PLUS ? slotClass() : boolean.class;
            return l.findVirtual(SignBlockEntity.class, "getText",
                    MethodType.methodType(SignText.class, arg));
        } catch (ReflectiveOperationException e) {
            Buildprint.LOGGER.error("BuildPrint: could not bind SignBlockEntity.getText", e);
            return null;
        }
    }

    private static MethodHandle bindSetText() {
        try {
            MethodHandles.Lookup l = MethodHandles.lookup();
            // findVirtual matches the full method type, return type included, so each version
            // needs its own type.
            if (McVersion.IS_26_3_PLUS) {
                // setText returns void on 26.3 and boolean before.
                return l.findVirtual(SignBlockEntity.class, "setText",
                        MethodType.methodType(void.class, SignText.class, slotClass()));
            }
            return l.findVirtual(SignBlockEntity.class, "setText",
                    MethodType.methodType(boolean.class, SignText.class, boolean.class));
        } catch (ReflectiveOperationException e) {
            Buildprint.LOGGER.error("BuildPrint: could not bind SignBlockEntity.setText", e);
            return null;
        }
    }

    private static MethodHandle bindPacket() {
        try {
            MethodHandles.Lookup l = MethodHandles.lookup();
            // The argument shapes match the two invoke calls in updatePacket: position, list and
            // slot on 26.3 and later; position, boolean and four strings before.
            return McVersion.IS_26_3_PLUS
                    ? l.findConstructor(ServerboundSignUpdatePacket.class,
                            MethodType.methodType(void.class, BlockPos.class, List.class, slotClass()))
                    : l.findConstructor(ServerboundSignUpdatePacket.class,
                            MethodType.methodType(void.class, BlockPos.class, boolean.class,
                                    String.class, String.class, String.class, String.class));
        } catch (ReflectiveOperationException e) {
            Buildprint.LOGGER.error("BuildPrint: could not bind ServerboundSignUpdatePacket", e);
            return null;
        }
    }

    /** Only bound before 26.3; later versions read lines through {@code getMessages}. */
    private static MethodHandle bindGetMessage() {
        // Failing quietly here is expected, because line() still has getMessages to fall back on.
        if (McVersion.IS_26_3_PLUS) return null;
        try {
            return MethodHandles.lookup().findVirtual(SignText.class, "getMessage",
                    MethodType.methodType(Component.class, int.class, boolean.class));
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    /** List on 26.3, array before. */
    private static MethodHandle bindGetMessages() {
        try {
            // line() tells the two return shapes apart with instanceof, so either one is accepted.
            Class<?> lines = McVersion.IS_26_3_PLUS ? List.class : Component[].class;
            return MethodHandles.lookup().findVirtual(SignText.class, "getMessages",
                    MethodType.methodType(lines, boolean.class));
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    /** The codec field is named {@code CODEC} or {@code DIRECT_CODEC}, depending on the version. */
    private static Object bindCodec() {
        // The first public static field found wins, and CODEC is tried first.
        for (String name : new String[] { "CODEC", "DIRECT_CODEC" }) {
            try {
                return SignText.class.getField(name).get(null);
            } catch (ReflectiveOperationException ignored) {
                // Try the other spelling.
            }
        }
        // Sign text codec lookups then get null from codec().
        Buildprint.LOGGER.error(
                "BuildPrint: no SignText codec field on Minecraft {} — sign text in schematics won't be read or written",
                McVersion.raw());
        return null;
    }
}
