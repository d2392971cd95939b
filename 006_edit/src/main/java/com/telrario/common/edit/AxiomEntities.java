package com.telrario.common.edit;

import com.telrario.common.compat.Nbt;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.entity.decoration.painting.Painting;

/**
 * Spawning and deleting entities through Axiom's server plugin, and checking what was placed.
 */
final class AxiomEntities {
    /** Byte cap for one packet. */
    private static final int MAX_PACKET_BYTES = 30_000;
    /** Entries per packet. */
    private static final int MAX_ENTRIES = 1_000;

    private AxiomEntities() {}

    /**
     * Spawns the entities through the plugin and returns their UUIDs, index-paired with the
     * input; an entry is null when the entity couldn't be encoded or is too big to carry.
     */
    static List<UUID> spawn(List<CompoundTag> entities) {
        // uuids stays index-paired with entities: every input adds exactly one entry, null when it
        // is skipped.
        var uuids = new ArrayList<UUID>(entities.size());
        var batch = new ArrayList<byte[]>();
        int bytes = 0;
        for (var entity : entities) {
            var uuid = UUID.randomUUID();
            var entry = entry(entity, uuid);
            // An entry over the byte cap could never fit a packet, so it is skipped instead of
            // sent.
            if (entry == null || entry.length > MAX_PACKET_BYTES) {
                uuids.add(null);
                continue;
            }
            // Flush before the new entry would pass the byte cap or the entry cap. A batch is
            // never sent empty, and an entry of exactly 30,000 bytes still goes out alone.
            if (!batch.isEmpty() && (bytes + entry.length > MAX_PACKET_BYTES || batch.size() >= MAX_ENTRIES)) {
                send(AxiomProtocol.SPAWN_ENTITY, batch);
                batch.clear();
                bytes = 0;
            }
            batch.add(entry);
            bytes += entry.length;
            uuids.add(uuid);
        }
        if (!batch.isEmpty()) {
            send(batch);
        }
        return uuids;
    }

    static void delete(List<UUID> uuids) {
        var batch = new ArrayList<byte[]>();
        // Each entry is a 16-byte UUID, so a full batch of 1,000 is 16,000 bytes and stays under
        // the byte cap.
        for (var uuid : uuids) {
            var buf = new FriendlyByteBuf(Unpooled.buffer());
            buf.writeUUID(uuid);
            batch.add(bytes(buf));
            if (batch.size() >= MAX_ENTRIES) {
                send(AxiomProtocol.DELETE_ENTITY, batch);
                batch.clear();
            }
        }
        if (!batch.isEmpty()) {
            send(AxiomProtocol.DELETE_ENTITY, batch);
        }
    }

    private static byte[] entry(CompoundTag entity, UUID uuid) {
        var id = PlanEntities.normalize(Nbt.string(entity, "id", ""));
        var at = PlanEntities.pos(entity);
        // Without a position or an id the entity can't be spawned, and it gets a null UUID.
        if (at == null || id.isEmpty()) {
            return null;
        }
        // Block-attached entities are placed at the center of their block.
        var block = PlanEntities.blockAttached(id) ? PlanEntities.blockPos(entity) : null;
        // Example: block (10, 64, -3) gives (10.5, 64.5, -2.5).
        double[] pos = block != null
            ? new double[] {block[0] + 0.5, block[1] + 0.5, block[2] + 0.5}
            : at;
        // Rotation is used only when it has both angles.
        float yaw = 0;
        float pitch = 0;
        ListTag rotation = Nbt.list(entity, "Rotation");
        if (rotation.size() == 2) {
            yaw = Nbt.floatAt(rotation, 0, 0);
            pitch = Nbt.floatAt(rotation, 1, 0);
        }
        var tag = entity.copy();
        // The tag is made to match what the packet carries: the normalized id and the same
        // position.
        tag.putString("id", id);
        var position = new ListTag();
        for (double c : pos) {
            position.add(DoubleTag.valueOf(c));
        }
        tag.put("Pos", position);
        tag.remove("Motion"); // a captured fall should not reach the world as a velocity
        tag.remove("UUID"); // the spawn packet carries the UUID
        // Passengers are not spawned along with their mount.
        tag.remove("Passengers");
        var buf = new FriendlyByteBuf(Unpooled.buffer());
        buf.writeUUID(uuid);
        buf.writeDouble(pos[0]);
        buf.writeDouble(pos[1]);
        buf.writeDouble(pos[2]);
        buf.writeFloat(yaw);
        buf.writeFloat(pitch);
        buf.writeBoolean(false);
        buf.writeNbt(tag);
        return bytes(buf);
    }

    private static void send(List<byte[]> spawns) {
        send(AxiomProtocol.SPAWN_ENTITY, spawns);
    }

    private static void send(CustomPacketPayload.Type<AxiomProtocol.Raw> type, List<byte[]> entries) {
        var buf = new FriendlyByteBuf(Unpooled.buffer());
        buf.writeVarInt(entries.size());
        for (var entry : entries) {
            buf.writeBytes(entry);
        }
        AxiomProtocol.send(type, buf);
    }

    private static byte[] bytes(FriendlyByteBuf buf) {
        var out = new byte[buf.readableBytes()];
        buf.readBytes(out);
        return out;
    }

    /** What checking the spawned entities against our render set turned up. */
    record Outcome(int placed, int missing, String note) {}

    /**
     * Counts how many of the spawned entities the client sees, and notes frames that came up
     * empty and paintings with a different variant. An entity the client doesn't see counts as
     * missing.
     */
    static Outcome check(Minecraft mc, List<CompoundTag> entities, List<UUID> uuids) {
        // Only entities the client has received count; any other spawned entity shows as missing.
        var seen = new HashMap<UUID, Entity>();
        if (mc.level != null) {
            for (var entity : mc.level.entitiesForRendering()) {
                seen.put(entity.getUUID(), entity);
            }
        }
        int placed = 0;
        int missing = 0;
        int emptyFrames = 0;
        int otherPictures = 0;
        for (int i = 0; i < entities.size(); i++) {
            // The caller already counted null entries as skipped, so they don't count as missing
            // here.
            var uuid = uuids.get(i);
            if (uuid == null) {
                continue; // never sent
            }
            var got = seen.get(uuid);
            if (got == null) {
                missing++;
                continue;
            }
            placed++;
            var want = entities.get(i);
            if (got instanceof ItemFrame frame) {
                // The frame should hold an item but came up empty.
                if (!Nbt.compound(want, "Item").isEmpty() && frame.getItem().isEmpty()) {
                    emptyFrames++;
                }
            }
            if (got instanceof Painting painting) {
                // A painting is checked only when the plan names a variant, and the wanted variant
                // is normalized before comparing.
                var variant = Nbt.string(want, "variant", "");
                var has = painting.getVariant().unwrapKey().map(k -> k.identifier().toString()).orElse("");
                if (!variant.isEmpty() && !PlanEntities.normalize(variant).equals(has)) {
                    otherPictures++;
                }
            }
        }
        var notes = new ArrayList<String>();
        if (missing > 0) {
            notes.add(Component.translatable("telrario_edit.note.axiom_entities_missing", missing).getString());
        }
        if (emptyFrames > 0) {
            notes.add(Component.translatable("telrario_edit.note.axiom_frames_empty", emptyFrames).getString());
        }
        if (otherPictures > 0) {
            notes.add(Component.translatable("telrario_edit.note.axiom_paintings_other", otherPictures).getString());
        }
        // note is null when nothing was found.
        return new Outcome(placed, missing, notes.isEmpty() ? null : String.join(" ", notes));
    }
}
