package com.brivezo.client.assist;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.protocol.game.ServerboundPlayerInputPacket;
import net.minecraft.world.entity.player.Input;

/**
 * Sneak control toward the server: {@link #push}/{@link #pop} hold sneak for
 * a scope, and {@link #without} runs a use with sneak momentarily released.
 */
final class Sneak {

    private Sneak() {
    }

    private static final Input SNEAK = new Input(false, false, false, false, false, true, false);

    /** Whether {@link #push} currently holds sneak. */
    private static boolean sneakPushed;

    /** The player's key state before {@link #push}. */
    private static Input keysBeforeSneak;

    /** The input last sent to the server before {@link #push}. */
    private static Input sentBefore;

    /** Starts sneaking, both locally and toward the server. */
    static void push(LocalPlayer player) {
        sentBefore = lastSent(player);
        keysBeforeSneak = player.input.keyPresses;
        player.input.keyPresses = withShift(keysBeforeSneak, true);
        player.setShiftKeyDown(true);
        player.connection.send(new ServerboundPlayerInputPacket(SNEAK));
        sneakPushed = true;
    }

    /**
     * Runs {@code use} with sneak released, then restores the keys and the
     * input the server saw before. Runs {@code use} directly when neither the
     * server nor the keys sneak.
     */
    static void without(LocalPlayer player, Runnable use) {
        Input keys = player.input.keyPresses;
        Input sent = lastSent(player);
        boolean serverSneaks = sneakPushed || sent != null && sent.shift();
        if (!serverSneaks && !keys.shift()) {
            use.run();
            return;
        }
        Input before = sneakPushed ? SNEAK : sent != null ? sent : Input.EMPTY;
        player.input.keyPresses = withShift(keys, false);
        player.connection.send(new ServerboundPlayerInputPacket(withShift(before, false)));
        try {
            use.run();
        } finally {
            player.input.keyPresses = keys;
            player.connection.send(new ServerboundPlayerInputPacket(before));
        }
    }

    /** Ends the sneak started by {@link #push}, restoring the keys and the
     *  input the server saw before. */
    static void pop(LocalPlayer player) {
        Input restore = sentBefore;
        sentBefore = null;
        sneakPushed = false;
        if (keysBeforeSneak != null) {
            player.input.keyPresses = keysBeforeSneak;
        }
        keysBeforeSneak = null;
        player.setShiftKeyDown(false);
        player.connection.send(new ServerboundPlayerInputPacket(restore != null ? restore : Input.EMPTY));
    }

    private static Input lastSent(LocalPlayer player) {
        return player.getLastSentInput();
    }

    private static Input withShift(Input in, boolean shift) {
        return new Input(in.forward(), in.backward(), in.left(), in.right(), in.jump(), shift, in.sprint());
    }

}
