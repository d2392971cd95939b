package com.brivezo.client.carried;

import com.brivezo.Buildprint;
import com.telrario.common.hooks.ClientHooks;

import io.netty.buffer.Unpooled;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** Packets sent to the server for taking from carried boxes, either through other mods' payload classes (built by reflection) or, when those classes are absent, as raw bytes on their channels. */
final class CarriedNet {
    private CarriedNet() {}

    /** Take It Out: the box index, the slot within it, and a flag. */
    private static final String TAKE_IT_OUT = "net.maxbel.takeitout.Takeitout$GetShulkerStackPayload";

    /** shulkerpickblock: the item, the hotbar slot, a flag and the source selection strategy. */
    private static final String PICK_BLOCK = "com.yourname.shulkerpickblock.network.PickFromShulkerPayload";

    /** The enum holding shulkerpickblock's source selection strategies. */
    private static final String PICK_STRATEGY = "com.yourname.shulkerpickblock.config.SourceSelectionStrategy";

    /** QuickShulker: the menu slot. */
    private static final String QUICK_SHULKER = "net.kyrptonaught.quickshulker.network.OpenShulkerPacket";

    /** Builders' Shulkers: the slot and an animation id. */
    private static final String BUILDERS = "io.github.moncefdev.shulkerinventory.network.OpenShulkerPayload";

    /** Traveler's Backpack: an action tag. */
    private static final String TRAVELERS = "com.tiviacz.travelersbackpack.network.ServerboundActionTagPacket";

    /** Sophisticated Backpacks: opening a backpack and picking a block from one. */
    private static final String SOPHISTICATED_OPEN = "net.p3pp3rf1y.sophisticatedbackpacks.network.BackpackOpenPayload";
    private static final String SOPHISTICATED_PICK = "net.p3pp3rf1y.sophisticatedbackpacks.network.BlockPickPayload";

    /** The Traveler's Backpack action type that opens a backpack. */
    private static final int TRAVELERS_OPEN_BACKPACK = 2;

    private static final String POLICY_TAKE = "telrario:take";
    private static final String POLICY_STATUS = "telrario:take_status";
    private static final String POLICY_PUT = "telrario:put";

    /** Our own channels for these four payloads; null when their payload class is present and is sent instead. */
    private static Raw.Channel takeItOut, pickBlock, quickShulker, builders;

    private static final Raw.Channel POLICY_TAKE_C = new Raw.Channel(POLICY_TAKE);
    private static final Raw.Channel POLICY_STATUS_C = new Raw.Channel(POLICY_STATUS);
    private static final Raw.Channel POLICY_PUT_C = new Raw.Channel(POLICY_PUT);

    /**
     * Must run before any send. The four fallback fields stay null until then, and null means
     * "their class is present", so an early send always goes through reflection.
     */
    static void register(Consumer<byte[]> policyReply) {
        // take and put are only sent; status replies are handed to policyReply.
        ClientHooks.foreignPayload(POLICY_TAKE_C.type, POLICY_TAKE_C.codec, p -> {}, null);
        ClientHooks.foreignPayload(POLICY_PUT_C.type, POLICY_PUT_C.codec, p -> {}, null);
        ClientHooks.quietPayload(POLICY_STATUS_C.type, POLICY_STATUS_C.codec, p -> policyReply.accept(p.data()), null,
                new Identifier[]{POLICY_TAKE_C.type.id(), POLICY_PUT_C.type.id()});
        takeItOut = ours(TAKE_IT_OUT, "takeitout:getstack");
        pickBlock = ours(PICK_BLOCK, "shulkerpickblock:pick_from_shulker");
        quickShulker = ours(QUICK_SHULKER, "quickshulker:open_shulker_packet");
        builders = ours(BUILDERS, "builders-shulkers:open_shulker");
    }

    /** Registers a raw channel under their id, unless their payload class is present, in which case null is returned. */
    private static Raw.Channel ours(String theirClass, String theirId) {
        // When their payload class exists, their own payload is sent, so nothing is registered
        // under their id.
        if (present(theirClass)) return null;
        Raw.Channel c = new Raw.Channel(theirId);
        ClientHooks.foreignPayload(c.type, c.codec, p -> {}, null);
        return c;
    }

    static boolean policyTake(int request, int slot, Item item, int count) {
        // The item is written as its registry key string, e.g. "minecraft:stone". Returns false
        // when nothing was sent.
        return send(POLICY_TAKE_C.of(TakeWire.encode(new TakeWire.Request(request, slot,
                BuiltInRegistries.ITEM.getKey(item).toString(), count))));
    }

    static boolean policyPuts() {
        // True only when the server reports that it listens on the put channel.
        return ClientHooks.serverListens(POLICY_PUT_C.type.id());
    }

    static boolean policyPut(int request, int box, int from, int count) {
        return send(POLICY_PUT_C.of(TakeWire.encode(new TakeWire.Put(request, box, from, count))));
    }

    static boolean takeItOut(int carriedIndex, int slot) {
        // The raw bytes follow their constructor's argument order: two fixed-width ints, then
        // false. The receiving side reads them in that order.
        if (takeItOut == null) return send(theirs(TAKE_IT_OUT, new Class<?>[]{ int.class, int.class, boolean.class }, carriedIndex, slot, false));
        return send(takeItOut.write(buf -> { buf.writeInt(carriedIndex); buf.writeInt(slot); buf.writeBoolean(false); }));
    }

    /** Picks the item into the given hotbar slot, using the LARGEST_STACK strategy. */
    static boolean pickBlock(Item item, int hotbarSlot) {
        if (pickBlock == null) {
            Object largest = enumConstant(PICK_STRATEGY, "LARGEST_STACK");
            // Their constructor needs the strategy constant, so without it nothing is sent.
            if (largest == null) return false;
            return send(theirs(PICK_BLOCK, new Class<?>[]{ Item.class, int.class, boolean.class, largest.getClass() }, item, hotbarSlot, false, largest));
        }
        // The numeric item id only means the same item if client and server share the item
        // registry order. The last varint takes the place of the strategy argument.
        return send(pickBlock.write(buf -> { buf.writeVarInt(BuiltInRegistries.ITEM.getId(item)); buf.writeVarInt(hotbarSlot); buf.writeBoolean(false); buf.writeVarInt(0); }));
    }

    static boolean quickShulker(int menuSlot) {
        if (quickShulker == null) return send(theirs(QUICK_SHULKER, new Class<?>[]{ int.class }, menuSlot));
        return send(quickShulker.write(buf -> buf.writeInt(menuSlot)));
    }

    static boolean builders(int menuSlot) {
        // Taken once and used by both paths. nanoTime makes successive calls carry different ids.
        long animationId = System.nanoTime();
        if (builders == null) return send(theirs(BUILDERS, new Class<?>[]{ int.class, long.class }, menuSlot, animationId));
        return send(builders.write(buf -> { buf.writeVarInt(menuSlot); buf.writeVarLong(animationId); }));
    }

    static boolean travelers(int carriedIndex) {
        CompoundTag tag = new CompoundTag();
        tag.putInt("ActionType", TRAVELERS_OPEN_BACKPACK);
        tag.putInt("Arg0", carriedIndex);
        tag.putBoolean("Arg1", true);
        // There is no raw fallback here. If the class is missing, theirs returns null and this
        // returns false.
        return send(theirs(TRAVELERS, new Class<?>[]{ CompoundTag.class }, tag));
    }

    static boolean sophisticatedOpen(int carriedIndex) {
        return send(theirs(SOPHISTICATED_OPEN, new Class<?>[]{ int.class, String.class, String.class }, carriedIndex, "", "main"));
    }

    static boolean sophisticatedPick(Item item) {
        return send(theirs(SOPHISTICATED_PICK, new Class<?>[]{ ItemStack.class }, new ItemStack(item)));
    }

    /** Whether the packet for the given mod can be written: through our channel or their payload class. */
    static boolean canWrite(String mod) {
        // For the four raw-capable mods, after register exactly one of the two conditions can
        // hold. The others depend on their class alone, and unknown names give false.
        return switch (mod) {
            case "takeitout" -> takeItOut != null || present(TAKE_IT_OUT);
            case "shulkerpickblock" -> pickBlock != null || present(PICK_BLOCK);
            case "quickshulker" -> quickShulker != null || present(QUICK_SHULKER);
            case "builders-shulkers" -> builders != null || present(BUILDERS);
            case "travelersbackpack" -> present(TRAVELERS);
            case "sophisticatedbackpacks" -> present(SOPHISTICATED_OPEN);
            case "sophisticatedpick" -> present(SOPHISTICATED_PICK);
            default -> false;
        };
    }

    private static boolean send(CustomPacketPayload payload) {
        // A payload that could not be built is reported as not sent.
        return payload != null && ClientHooks.sendToServer(payload);
    }

    /** Whether the class exists, without initializing it. */
    private static boolean present(String theirClass) {
        try {
            // Loaded without initializing, so probing does not run their static initializers.
            // LinkageError covers a class that is found but can't be linked.
            Class.forName(theirClass, false, CarriedNet.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException | LinkageError e) {
            return false;
        }
    }

    /** Builds their payload through the constructor of the given shape; null when that fails. */
    private static CustomPacketPayload theirs(String theirClass, Class<?>[] shape, Object... args) {
        try {
            // Initialized here because it is about to be constructed. A missing class, a
            // constructor of another shape, a throwing constructor or a non-payload class all end
            // in one warning per class name and a null.
            Class<?> clazz = Class.forName(theirClass, true, CarriedNet.class.getClassLoader());
            return (CustomPacketPayload) clazz.getConstructor(shape).newInstance(args);
        } catch (ReflectiveOperationException | LinkageError | ClassCastException e) {
            Shapes.warnOnce(theirClass, e);
            return null;
        }
    }

    /** The constant of their enum with the given name, or null when there is none. */
    private static Object enumConstant(String theirEnum, String name) {
        try {
            Class<?> clazz = Class.forName(theirEnum, true, CarriedNet.class.getClassLoader());
            // Matched by name, so reordering their constants doesn't change which one is picked.
            for (Object constant : clazz.getEnumConstants()) if (((Enum<?>) constant).name().equals(name)) return constant;
            return null;
        } catch (ReflectiveOperationException | LinkageError | ClassCastException e) {
            Shapes.warnOnce(theirEnum, e);
            return null;
        }
    }

    /** Logs each class that could not be built only once. */
    private static final class Shapes {
        private static final Set<String> warned = ConcurrentHashMap.newKeySet();

        static void warnOnce(String cls, Throwable cause) {
            // add is true only for the first call with a name, so each class warns once per run.
            if (warned.add(cls)) Buildprint.LOGGER.warn("BuildPrint can't build {} for taking from carried boxes ({}); that way is skipped", cls, cause.toString());
        }
    }

    /** A payload carried as raw bytes on the channel of its type. */
    record Raw(CustomPacketPayload.Type<Raw> type, byte[] data) implements CustomPacketPayload {
        /**
         * The bytes are written verbatim with no length prefix, so the payload body is exactly the
         * data array.
         */
        static final class Channel {
            final CustomPacketPayload.Type<Raw> type;
            final StreamCodec<RegistryFriendlyByteBuf, Raw> codec;
            Channel(String id) {
                type = new CustomPacketPayload.Type<>(Identifier.parse(id));
                codec = CustomPacketPayload.codec(
                        (p, buf) -> buf.writeBytes(p.data()),
                        buf -> {
                            // keeps at most 4096 bytes and skips the rest
                            byte[] data = new byte[Math.min(buf.readableBytes(), 4096)];
                            buf.readBytes(data);
                            // Skipping the remainder leaves no unread bytes after decoding, even
                            // past the 4096 kept.
                            buf.skipBytes(buf.readableBytes());
                            return new Raw(type, data);
                        });
            }

            Raw of(byte[] data) { return new Raw(type, data); }

            /** A payload whose bytes are written by the given body. */
            Raw write(Consumer<FriendlyByteBuf> fill) {
                FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
                // The bytes are copied out before the buffer is released, so the Raw never refers
                // to freed memory. The release also runs when fill throws.
                try { fill.accept(buf); byte[] data = new byte[buf.readableBytes()]; buf.readBytes(data); return new Raw(type, data); } finally { buf.release(); }
            }
        }

    }
}
