/*
 * Client-side invitations for shared canvases, carried over three raw-byte channels. An incoming
 * player list replaces the stored online list, which offerFor filters into people who can still be
 * invited. An outgoing invite is marked as sent, queued, and released by tick at most once per
 * pacing gap. An incoming invitation is decoded, handed to the game thread and shown as a chat
 * line with a join button. The queue and its send time are guarded by the queue's own lock. The
 * online list is volatile and is always replaced whole, never edited.
 */
package com.brivezo.client.net;

import com.brivezo.Buildprint;
import com.brivezo.client.BuildprintClient;
import com.brivezo.client.gui.SyncScreen;
import com.brivezo.client.policy.PolicyFeature;
import com.brivezo.client.policy.PolicyRules;
import com.brivezo.sync.InviteChoices;
import com.brivezo.sync.SyncManager;
import com.telrario.common.feedback.Tone;
import com.telrario.common.feedback.Voice;
import com.telrario.common.hooks.ClientHooks;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Invitations over the invite channels: who is online, inviting someone, and receiving an invitation. */
public final class Invites {
    /**
     * Written to only, by tick. Invites go out on this channel.
     */
    private static final Channel INVITE = new Channel("telrario:invite");
    /**
     * Carries the server's list of online players. onList decodes it.
     */
    private static final Channel LIST = new Channel("telrario:invite_list");
    /**
     * Carries an invitation sent to this player. onInvited decodes it.
     */
    private static final Channel INVITED = new Channel("telrario:invited");

    /**
     * Replaced whole by onList and read by offerFor, so readers never see a list that is half
     * built.
     */
    private static volatile List<InviteChoices.Player> online = List.of();
    /**
     * Remembers which player was invited to which share code, and when, so that repeats can be
     * suppressed.
     */
    private static final InviteChoices.Sent SENT = new InviteChoices.Sent();

    /**
     * Minimum gap between two sends. If two invites are queued at once, the first goes out
     * straight away and the second only on a tick at least 1100 ms later.
     */
    private static final long PACE_MS = 1100L;
    private static final Deque<Pending> QUEUE = new ArrayDeque<>();
    /**
     * Read and written only under the QUEUE lock. It starts at 0, so the first invite is never
     * held back by pacing.
     */
    private static long lastSentAt;

    private Invites() {
    }

    public static void init() {
        // Payloads that arrive on the invite channel are ignored.
        ClientHooks.foreignPayload(INVITE.type, INVITE.codec, p -> {
        }, null);
        ClientHooks.quietPayload(LIST.type, LIST.codec, p -> onList(p.data()),
                null, new Identifier[]{INVITE.type.id()});
        ClientHooks.quietPayload(INVITED.type, INVITED.codec, p -> onInvited(p.data()),
                null, new Identifier[]{INVITE.type.id()});
        // Leaving a server drops the online list, the unsent invites and the sent marks, so
        // nothing carries over to the next server.
        ClientHooks.onLeave(mc -> {
            online = List.of();
            synchronized (QUEUE) {
                QUEUE.clear();
            }
            SENT.clear();
        });
    }

    // Inviting needs a server that listens on the invite channel and a policy that allows it.
    public static boolean available() {
        return ClientHooks.serverListens(INVITE.type.id()) && PolicyRules.allows(PolicyFeature.INVITES);
    }

    /**
     * Returns an empty list unless the connection is live, inviting is available and a share code
     * exists. Otherwise it returns online players who are not already members, also excluding the
     * local player when one exists.
     */
    public static List<InviteChoices.Player> offerFor(SyncManager.Connection c) {
        if (c == null || !c.connected() || !available() || c.shareCode() == null) {
            return List.of();
        }
        List<String> members = c.members.stream().map(m -> m.name).toList();
        LocalPlayer player = Minecraft.getInstance().player;
        return InviteChoices.notIn(online, members, player == null ? null : player.getName().getString());
    }

    public static boolean invited(SyncManager.Connection c, InviteChoices.Player p) {
        // The current time is passed in, so whether an invite still counts as recent depends on
        // when this is asked.
        return SENT.recently(p.id(), c.shareCode(), System.currentTimeMillis());
    }

    /**
     * Quietly does nothing if the share code is missing or fails InviteWire.validCode, or if the
     * player was invited to it recently.
     */
    public static void invite(SyncManager.Connection c, InviteChoices.Player p) {
        String code = c.shareCode();
        if (code == null || !InviteWire.validCode(code) || invited(c, p)) {
            return;
        }
        // The mark is set before queueing, so a second click made before the send goes out is
        // already treated as invited.
        SENT.mark(p.id(), code, System.currentTimeMillis());
        synchronized (QUEUE) {
            QUEUE.add(new Pending(p.id(), p.name(), code, c.label()));
        }
        // Tries to send at once. If the pacing gap has not passed yet, the invite waits for a
        // later tick.
        tick(Minecraft.getInstance());
    }

    /**
     * Sends at most one queued invite per call. The time is recorded as soon as an invite is taken
     * from the queue, so a send that fails still uses up the pacing slot, and that invite is not
     * put back.
     */
    public static void tick(Minecraft mc) {
        Pending next;
        synchronized (QUEUE) {
            long now = System.currentTimeMillis();
            if (QUEUE.isEmpty() || now - lastSentAt < PACE_MS) {
                return;
            }
            next = QUEUE.poll();
            lastSentAt = now;
        }
        // The confirmation bar appears only when sendToServer reports success.
        if (!ClientHooks.sendToServer(INVITE.of(InviteWire.encode(
                next.to, next.code, next.title)))) {
            return;
        }
        BuildprintClient.VOICE.bar(Component.translatable("buildprint.invite.sent",
                Voice.value(next.name), Voice.value(next.title)));
    }

    /**
     * If decoding fails, the failure is logged at debug level and the previous online list is
     * kept.
     */
    private static void onList(byte[] data) {
        try {
            online = InviteWire.decodeList(data).stream()
                    .map(p -> new InviteChoices.Player(p.id(), p.name())).toList();
        } catch (IOException e) {
            Buildprint.LOGGER.debug("bad invite list: {}", e.getMessage());
        }
    }

    /**
     * Decoding happens on the calling thread. Only the chat output is passed on to the game
     * thread.
     */
    private static void onInvited(byte[] data) {
        InviteWire.Invited invited;
        try {
            invited = InviteWire.decodeInvited(data);
        } catch (IOException e) {
            Buildprint.LOGGER.debug("bad invite: {}", e.getMessage());
            return;
        }
        // The chat panel lives on the game thread.
        Minecraft.getInstance().execute(() -> say(invited));
    }

    private static void say(InviteWire.Invited invited) {
        // An invite for a canvas we already track is staleness, not news.
        List<String> ours = SyncManager.connections().stream()
                .flatMap(c -> Stream.of(c.code, c.shareCode())).toList();
        if (InviteChoices.alreadyIn(invited.code(), ours)) {
            return;
        }
        // A blank title falls back to the canvas code.
        String title = invited.title().isBlank() ? invited.code() : invited.title();
        BuildprintClient.VOICE.line(Tone.INFO, Component.translatable("buildprint.invite.received",
                Voice.value(invited.fromName()), Voice.value(title)))
                .button("buildprint.invite.join", "buildprint.invite.join.tip", () -> {
                    SyncManager.join(invited.code());
                    SyncScreen.openFromChat();
                })
                .send();
    }

    /**
     * Holds everything tick needs to encode and announce one queued invite.
     */
    private record Pending(UUID to, String name, String code, String title) {
    }

    /** A raw-payload channel: the bytes travel as-is, capped at 16 KiB when read. */
    record Raw(CustomPacketPayload.Type<Raw> type, byte[] data) implements CustomPacketPayload {
    }

    /**
     * Pairs a payload type with a codec that copies the raw bytes in and out unchanged.
     */
    private static final class Channel {
        final CustomPacketPayload.Type<Raw> type;
        final StreamCodec<RegistryFriendlyByteBuf, Raw> codec;

        Channel(String id) {
            type = new CustomPacketPayload.Type<>(Identifier.parse(id));
            codec = CustomPacketPayload.codec(
                    (r, buf) -> buf.writeBytes(r.data()),
                    buf -> {
                        // Copies at most 16 KiB. For example, with 20,000 readable bytes, 16,384
                        // are copied.
                        byte[] d = new byte[Math.min(buf.readableBytes(), 16 * 1024)];
                        buf.readBytes(d);
                        // The rest is skipped so the buffer ends fully consumed even when the
                        // payload was cut short.
                        buf.skipBytes(buf.readableBytes());
                        return new Raw(type, d);
                    });
        }

        Raw of(byte[] data) {
            return new Raw(type, data);
        }
    }
}
