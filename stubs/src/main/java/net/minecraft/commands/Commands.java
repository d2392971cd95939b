// Stand-in for the game's server command set: its brigadier tree with the game's own commands (setblock, fill, give,
// clear, item, effect, tp/teleport, kill, gamemode), run on the integrated server's world and its one player. What a
// command changes of the player reaches the client's player of each naming side as the game's packets would.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.main.MojangGame;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * Selector, target and entity words are read but never resolved: each command acts on the single
 * server player or the given block, and no permission is checked, whereas the game's commands
 * resolve selectors to every matching entity and ask the source for permission level 2.
 */
public class Commands {
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    public Commands() {
        // Any mode word other than keep places the block as replace does, so destroy drops nothing
        // here, where the game's destroy mode drops the old block as items.
        dispatcher.register(literal("setblock").then(pos(argument("block", TOKEN).executes(c -> setblock(c, "replace"))
            .then(argument("mode", TOKEN).executes(c -> setblock(c, c.getArgument("mode", String.class)))))));
        // Only keep, outline and hollow act differently from replace here, and any other mode word
        // acts as replace. The game's destroy mode is not taken, and a filter block after replace
        // fails to parse as an extra word.
        dispatcher.register(literal("fill").then(pos(argument("x2", TOKEN).then(argument("y2", TOKEN).then(argument("z2", TOKEN)
            .then(argument("block", TOKEN).executes(c -> fill(c, "replace"))
                .then(argument("mode", TOKEN).executes(c -> fill(c, c.getArgument("mode", String.class))))))))));
        dispatcher.register(literal("give").then(argument("targets", TOKEN).then(argument("item", TOKEN).executes(c -> give(c, 1))
            .then(argument("count", IntegerArgumentType.integer(1, 6400)).executes(c -> give(c, IntegerArgumentType.getInteger(c, "count")))))));
        dispatcher.register(literal("clear").executes(c -> clear(null, -1)).then(argument("targets", TOKEN).executes(c -> clear(null, -1))
            .then(argument("item", TOKEN).executes(c -> clear(item(c), -1))
                .then(argument("maxCount", IntegerArgumentType.integer(0)).executes(c -> clear(item(c), IntegerArgumentType.getInteger(c, "maxCount")))))));
        dispatcher.register(literal("item").then(literal("replace").then(literal("block").then(pos(argument("slot", TOKEN).then(literal("with")
                .then(argument("item", TOKEN).executes(c -> replaceInBlock(c, 1))
                    .then(argument("count", IntegerArgumentType.integer(1, 99)).executes(c -> replaceInBlock(c, IntegerArgumentType.getInteger(c, "count")))))))))
            .then(literal("entity").then(argument("targets", TOKEN)
            .then(argument("slot", TOKEN).then(literal("with").then(argument("item", TOKEN).executes(c -> replace(c, 1))
                .then(argument("count", IntegerArgumentType.integer(1, 99)).executes(c -> replace(c, IntegerArgumentType.getInteger(c, "count")))))))))));
        // The hideParticles word is accepted but ignored, so particles always show, whereas the
        // game hides them when it is true.
        dispatcher.register(literal("effect")
            .then(literal("give").then(argument("targets", TOKEN).then(argument("effect", TOKEN).executes(c -> effect(c, 30, 0))
                .then(argument("seconds", TOKEN).executes(c -> effect(c, seconds(c), 0))
                    .then(argument("amplifier", IntegerArgumentType.integer(0, 255)).executes(c -> effect(c, seconds(c), IntegerArgumentType.getInteger(c, "amplifier")))
                        .then(argument("hideParticles", TOKEN).executes(c -> effect(c, seconds(c), IntegerArgumentType.getInteger(c, "amplifier")))))))))
            .then(literal("clear").executes(c -> clearEffects(null)).then(argument("targets", TOKEN).executes(c -> clearEffects(null))
                .then(argument("effect", TOKEN).executes(c -> clearEffects(effectId(c)))))));
        // A single word after tp or teleport fails here, since no branch takes a lone destination
        // entity, which the game's tp teleports the source to.
        for (String name : new String[] {"tp", "teleport"}) {
            dispatcher.register(literal(name)
                .then(pos(argument("yaw", TOKEN).then(argument("pitch", TOKEN).executes(c -> teleport(c, true))), c -> teleport(c, false)))
                .then(argument("targets", TOKEN).then(pos(argument("yaw", TOKEN).then(argument("pitch", TOKEN).executes(c -> teleport(c, true))), c -> teleport(c, false)))));
        }
        // No entity data is taken after the position, unlike the game's summon.
        dispatcher.register(literal("summon").then(argument("entity", TOKEN).executes(c -> summon(c, false))
            .then(argument("x", TOKEN).then(argument("y", TOKEN).then(argument("z", TOKEN).executes(c -> summon(c, true)))))));
        dispatcher.register(literal("kill").executes(c -> kill()).then(argument("targets", TOKEN).executes(c -> kill())));
        dispatcher.register(literal("gamemode").then(argument("gamemode", TOKEN).executes(this::gamemode)
            .then(argument("target", TOKEN).executes(this::gamemode))));
    }

    public CommandDispatcher<CommandSourceStack> getDispatcher() { return dispatcher; }

    public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) { return LiteralArgumentBuilder.literal(name); }

    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    /** One word of a command: a coordinate (~ relative), an id with its block state or a selector. */
    private static final ArgumentType<String> TOKEN = reader -> {
        // Reads up to the next space with no quoting, so a name or data holding a space splits
        // into two words, where the game's item, block and text arguments accept quoted strings
        // with spaces.
        int start = reader.getCursor();
        while (reader.canRead() && reader.peek() != ' ') reader.skip();
        if (reader.getCursor() == start) throw CommandSyntaxException.error("Expected a value", reader);
        return reader.getString().substring(start, reader.getCursor());
    };

    /** x y z before what follows; without "then" the position alone runs the given command. */
    private static RequiredArgumentBuilder<CommandSourceStack, String> pos(com.mojang.brigadier.builder.ArgumentBuilder<CommandSourceStack, ?> next) {
        return argument("x", TOKEN).then(argument("y", TOKEN).then(argument("z", TOKEN).then(next)));
    }

    private static RequiredArgumentBuilder<CommandSourceStack, String> pos(com.mojang.brigadier.builder.ArgumentBuilder<CommandSourceStack, ?> next,
            com.mojang.brigadier.Command<CommandSourceStack> alone) {
        return argument("x", TOKEN).then(argument("y", TOKEN).then(argument("z", TOKEN).executes(alone).then(next)));
    }

    private static ServerPlayer player() { return MojangGame.serverPlayer; }

    /** The server's player and the client's, which the server's packets keep alike. */
    private static void players(Consumer<Player> change) {
        change.accept(player());
        Player local = Minecraft.getInstance().player;
        if (local != null) change.accept(local);
    }

    /** The intermediary side's client player; none where that client was not started. */
    private static net.minecraft.class_746 intermediaryPlayer() {
        net.minecraft.class_310 client = net.minecraft.class_310.method_1551();
        return client == null ? null : client.field_1724;
    }

    private static void say(String text) { say(Component.literal(text)); }

    private static void say(Component text) { new CommandSourceStack().sendSuccess(() -> text, false); }

    private static CommandSyntaxException error(String text) { return new CommandSyntaxException(text, null, -1); }

    /** A coordinate: a number, or ~ with an offset from the base. */
    private static double coordinate(CommandContext<CommandSourceStack> c, String name, double base) throws CommandSyntaxException {
        String s = c.getArgument(name, String.class);
        try {
            // Only absolute and ~ forms are read, so the game's ^ local coordinates fail here as
            // invalid. A whole x or z is not moved to the block centre as the game's entity
            // positions are: /tp 10 64 10 gives x 10.0 here and 10.5 in the game.
            return s.startsWith("~") ? base + (s.length() > 1 ? Double.parseDouble(s.substring(1)) : 0) : Double.parseDouble(s);
        } catch (NumberFormatException e) {
            throw error("Invalid coordinate: " + s);
        }
    }

    private static BlockPos blockPos(CommandContext<CommandSourceStack> c, String x, String y, String z) throws CommandSyntaxException {
        ServerPlayer p = player();
        BlockPos at = p.blockPosition();
        return BlockPos.containing(coordinate(c, x, at.getX()), coordinate(c, y, at.getY()), coordinate(c, z, at.getZ()));
    }

    /** A block state: id[name=value,...]. */
    private static BlockState blockState(String text) throws CommandSyntaxException {
        int bracket = text.indexOf('[');
        Identifier id = Identifier.tryParse(bracket < 0 ? text : text.substring(0, bracket));
        if (id == null || !BuiltInRegistries.BLOCK.containsKey(id)) throw error("Unknown block type '" + text + "'");
        BlockState state = BuiltInRegistries.BLOCK.getValue(id).defaultBlockState();
        if (bracket >= 0) {
            for (String pair : text.substring(bracket + 1, text.length() - (text.endsWith("]") ? 1 : 0)).split(",")) {
                if (pair.isBlank()) continue;
                String[] kv = pair.split("=", 2);
                Property<?> property = state.getBlock().getStateDefinition().getProperty(kv[0].strip());
                if (property == null || kv.length < 2) throw error("Block " + id + " does not have property '" + kv[0].strip() + "'");
                state = with(state, property, kv[1].strip(), id);
            }
        }
        return state;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static BlockState with(BlockState state, Property property, String value, Identifier id) throws CommandSyntaxException {
        var v = property.getValue(value);
        if (v.isEmpty()) throw error("Block " + id + " does not accept '" + value + "' for " + property.getName() + " property");
        return state.setValue(property, (Comparable) v.get());
    }

    private static Item item(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        String text = c.getArgument("item", String.class);
        Identifier id = Identifier.tryParse(text.indexOf('[') < 0 ? text : text.substring(0, text.indexOf('[')));
        if (id == null || !BuiltInRegistries.ITEM.containsKey(id)) throw error("Unknown item '" + text + "'");
        return BuiltInRegistries.ITEM.getValue(id);
    }

    /**
     * The item with the components written after its id, id[custom_name="…",container=[{slot:0,item:{id:"…",count:5}}]]
     * (the name as text, the slots of a box's contents), count of it.
     */
    private static ItemStack stack(CommandContext<CommandSourceStack> c, int count) throws CommandSyntaxException {
        ItemStack stack = new ItemStack(item(c), count);
        String text = c.getArgument("item", String.class);
        if (text.indexOf('[') < 0) return stack;
        // Only custom_name and container are applied, and any other component written is parsed
        // and dropped, unlike the game's item argument, which sets every component. A custom_name
        // given as a text compound keeps only its text, losing colour and style.
        var components = net.minecraft.nbt.TagParser.parseComponents(text.substring(text.indexOf('[')));
        if (components.get("custom_name") instanceof net.minecraft.nbt.CompoundTag name) stack.set(DataComponents.CUSTOM_NAME, Component.literal(name.getStringOr("text", "")));
        else components.getString("custom_name").ifPresent(name -> stack.set(DataComponents.CUSTOM_NAME, Component.literal(name)));
        if (components.get("container") instanceof net.minecraft.nbt.ListTag slots) {
            List<ItemStack> items = new ArrayList<>();
            for (net.minecraft.nbt.Tag t : slots) {
                if (!(t instanceof net.minecraft.nbt.CompoundTag slot)) continue;
                var item = slot.getCompound("item").orElseGet(net.minecraft.nbt.CompoundTag::new);
                Identifier id = Identifier.tryParse(item.getStringOr("id", ""));
                int at = slot.getIntOr("slot", 0);
                while (items.size() <= at) items.add(ItemStack.EMPTY);
                if (id != null && BuiltInRegistries.ITEM.containsKey(id)) items.set(at, new ItemStack(BuiltInRegistries.ITEM.getValue(id), item.getIntOr("count", 1)));
            }
            stack.set(DataComponents.CONTAINER, net.minecraft.world.item.component.ItemContainerContents.fromItems(items));
        }
        return stack;
    }

    private static String name(ItemStack stack) { return stack.getHoverName().getString(); }

    private int setblock(CommandContext<CommandSourceStack> c, String mode) throws CommandSyntaxException {
        BlockPos pos = blockPos(c, "x", "y", "z");
        String text = c.getArgument("block", String.class);
        int brace = text.indexOf('{');   // the block entity's data, as SNBT after the state (written without spaces)
        BlockState state = blockState(brace < 0 ? text : text.substring(0, brace));
        var level = MojangGame.server.overworld();
        if (level.isOutsideBuildHeight(pos)) throw error("Cannot place block outside the world");
        if (mode.equals("keep") && !level.getBlockState(pos).isAir() || !level.setBlock(pos, state, Block.UPDATE_ALL)) {
            throw new com.mojang.brigadier.exceptions.SimpleCommandExceptionType(Component.translatable("commands.setblock.failed")).create();
        }
        if (brace >= 0 && level.getBlockEntity(pos) != null) {
            level.getBlockEntity(pos).loadData(net.minecraft.nbt.TagParser.parseCompoundFully(text.substring(brace)));
            level.sendBlockUpdated(pos, state, state, Block.UPDATE_ALL);
        }
        say(Component.translatable("commands.setblock.success", pos.getX(), pos.getY(), pos.getZ()));
        return 1;
    }

    private int fill(CommandContext<CommandSourceStack> c, String mode) throws CommandSyntaxException {
        BlockPos a = blockPos(c, "x", "y", "z"), b = blockPos(c, "x2", "y2", "z2");
        BlockState state = blockState(c.getArgument("block", String.class));
        int x0 = Math.min(a.getX(), b.getX()), y0 = Math.min(a.getY(), b.getY()), z0 = Math.min(a.getZ(), b.getZ());
        int x1 = Math.max(a.getX(), b.getX()), y1 = Math.max(a.getY(), b.getY()), z1 = Math.max(a.getZ(), b.getZ());
        long volume = (long) (x1 - x0 + 1) * (y1 - y0 + 1) * (z1 - z0 + 1);
        // The limit is fixed at 32768 here, where the game reads it from a game rule with that
        // default. For example, 33 by 33 by 33 is 35937 blocks and fails.
        if (volume > 32768) throw error("Too many blocks in the specified area (maximum 32768, specified " + volume + ")");
        var level = MojangGame.server.overworld();
        int filled = 0;
        for (int x = x0; x <= x1; x++) {
            for (int y = y0; y <= y1; y++) {
                for (int z = z0; z <= z1; z++) {
                    BlockPos p = new BlockPos(x, y, z);
                    boolean edge = x == x0 || x == x1 || y == y0 || y == y1 || z == z0 || z == z1;
                    BlockState put = state;
                    if (!edge && mode.equals("hollow")) put = Blocks.AIR.defaultBlockState();
                    else if (!edge && mode.equals("outline") || mode.equals("keep") && !level.getBlockState(p).isAir()) continue;
                    if (level.setBlock(p, put, Block.UPDATE_ALL)) filled++;
                }
            }
        }
        if (filled == 0) throw new com.mojang.brigadier.exceptions.SimpleCommandExceptionType(Component.translatable("commands.fill.failed")).create();
        say(Component.translatable("commands.fill.success", filled));
        return filled;
    }

    private int give(CommandContext<CommandSourceStack> c, int count) throws CommandSyntaxException {
        ItemStack given = stack(c, 1);
        int max = given.getMaxStackSize();
        players(p -> {
            // What does not fit in the inventory is lost, where the game's give drops the rest as
            // item entities at the player.
            for (int left = count; left > 0; left -= max) p.getInventory().add(given.copyWithCount(Math.min(max, left)));
        });
        mirrorInventory();
        say("Gave " + count + " [" + name(given) + "] to " + player().getScoreboardName());
        return count;
    }

    private int clear(Item only, int maxCount) throws CommandSyntaxException {
        int[] removed = new int[1];
        players(p -> {
            Inventory inv = p.getInventory();
            int left = maxCount <= 0 ? Integer.MAX_VALUE : maxCount, n = 0;   // 0 counts them all
            for (int slot = 0; slot < inv.getContainerSize() && left > 0; slot++) {
                ItemStack stack = inv.getItem(slot);
                if (stack.isEmpty() || only != null && !stack.is(only)) continue;
                int take = Math.min(left, stack.getCount());
                n += take;
                left -= take;
                if (maxCount == 0) continue;
                if (take == stack.getCount()) inv.setItem(slot, ItemStack.EMPTY);
                else stack.setCount(stack.getCount() - take);
            }
            if (p == player()) removed[0] = n;   // what the server's player had
        });
        mirrorInventory();
        if (removed[0] == 0) throw error("No items were found on player " + player().getScoreboardName());
        say((maxCount == 0 ? "Found " + removed[0] + " matching item(s) on player " : "Removed " + removed[0] + " item(s) from player ")
            + player().getScoreboardName());
        return removed[0];
    }

    /** The slot names of /item: armour, hands, hotbar and inventory slots, as the player's inventory numbers them. */
    private static int slot(String name) throws CommandSyntaxException {
        switch (name) {
            // Only these names exist here, so the game's enderchest., horse. and player.cursor
            // slots fail as unknown.
            case "armor.feet": return 36;
            case "armor.legs": return 37;
            case "armor.chest": return 38;
            case "armor.head": return 39;
            case "weapon.offhand": return Inventory.SLOT_OFFHAND;
            case "weapon", "weapon.mainhand": return player().getInventory().getSelectedSlot();
            default:
                try {
                    if (name.startsWith("hotbar.")) return check(Integer.parseInt(name.substring(7)), 9);
                    if (name.startsWith("inventory.")) return 9 + check(Integer.parseInt(name.substring(10)), 27);
                    if (name.startsWith("container.")) return check(Integer.parseInt(name.substring(10)), 36);
                } catch (NumberFormatException e) {
                    // an unknown slot below
                }
                throw error("Unknown slot '" + name + "'");
        }
    }

    private static int check(int n, int size) throws CommandSyntaxException {
        if (n < 0 || n >= size) throw error("Unknown slot number " + n);
        return n;
    }

    private int replace(CommandContext<CommandSourceStack> c, int count) throws CommandSyntaxException {
        int slot = slot(c.getArgument("slot", String.class));
        ItemStack put = stack(c, count);
        players(p -> p.getInventory().setItem(slot, put.copy()));
        mirrorInventory();
        say("Replaced a slot on " + player().getScoreboardName() + " with " + name(put));
        return 1;
    }

    /** A slot (container.N) of the container block at x y z: the clients are told of its block entity's change. */
    private int replaceInBlock(CommandContext<CommandSourceStack> c, int count) throws CommandSyntaxException {
        BlockPos pos = blockPos(c, "x", "y", "z");
        var level = MojangGame.server.overworld();
        if (!(level.getBlockEntity(pos) instanceof net.minecraft.world.Container container)) {
            throw error("Target block at " + pos.getX() + ", " + pos.getY() + ", " + pos.getZ() + " is not a container");
        }
        String name = c.getArgument("slot", String.class);
        int slot = name.startsWith("container.") ? slot(name) : -1;
        if (slot < 0 || slot >= container.getContainerSize()) throw error("Could not put an item into slot " + name);
        ItemStack put = stack(c, count);
        container.setItem(slot, put);
        level.sendBlockUpdated(pos, level.getBlockState(pos), level.getBlockState(pos), Block.UPDATE_ALL);
        say("Replaced a slot at " + pos.getX() + ", " + pos.getY() + ", " + pos.getZ() + " with " + name(put));
        return 1;
    }

    /** The game's mob effects by id (from effects.txt beside MobEffect, written from minecraft-data). */
    private static Map<String, Holder<MobEffect>> effects;
    /** The intermediary side's effect of each id (the ones it names are its own). */
    private static final Map<String, net.minecraft.class_6880<net.minecraft.class_1291>> INTERMEDIARY_EFFECTS = new LinkedHashMap<>();

    private static Holder<MobEffect> mobEffect(String id) throws CommandSyntaxException {
        if (effects == null) {
            effects = new LinkedHashMap<>();
            try (var in = new java.io.BufferedReader(new java.io.InputStreamReader(MobEffect.class.getResourceAsStream("effects.txt"), java.nio.charset.StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    if (line.startsWith("#")) continue;
                    String[] parts = line.split(" ");
                    effects.put(parts[0], Holder.direct(new MobEffect(parts[1].equals("good") ? MobEffect.Category.BENEFICIAL : MobEffect.Category.HARMFUL)));
                }
            } catch (java.io.IOException e) {
                throw new java.io.UncheckedIOException(e);
            }
        }
        Holder<MobEffect> effect = effects.get(id);
        if (effect == null) throw error("Can't find element 'minecraft:" + id + "' of type 'minecraft:mob_effect'");
        return effect;
    }

    private static net.minecraft.class_6880<net.minecraft.class_1291> intermediaryEffect(String id) {
        if (INTERMEDIARY_EFFECTS.isEmpty()) {
            for (java.lang.reflect.Field f : net.minecraft.class_1294.class.getFields()) {
                try {
                    @SuppressWarnings("unchecked")
                    var holder = (net.minecraft.class_6880<net.minecraft.class_1291>) f.get(null);
                    INTERMEDIARY_EFFECTS.put(holder.comp_349().id(), holder);
                } catch (IllegalAccessException | ClassCastException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return INTERMEDIARY_EFFECTS.computeIfAbsent(id, k -> net.minecraft.class_6880.method_40223(new net.minecraft.class_1291(k, 0xFFFFFF)));
    }

    private static String effectId(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        String text = c.getArgument("effect", String.class);
        Identifier id = Identifier.tryParse(text);
        if (id == null) throw error("Invalid effect '" + text + "'");
        mobEffect(id.getPath());
        return id.getPath();
    }

    /** Seconds, or "infinite" (-1). */
    private static int seconds(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        String s = c.getArgument("seconds", String.class);
        if (s.equals("infinite")) return -1;
        try {
            int n = Integer.parseInt(s);
            if (n >= 1 && n <= 1000000) return n;
        } catch (NumberFormatException e) {
            // the error below
        }
        throw error("Invalid duration '" + s + "'");
    }

    private int effect(CommandContext<CommandSourceStack> c, int seconds, int amplifier) throws CommandSyntaxException {
        String id = effectId(c);
        Holder<MobEffect> effect = mobEffect(id);
        if (id.equals("instant_health") || id.equals("instant_damage")) {
            // an instant effect acts at once, as the game's: 4 healed or 6 damage, doubled by each amplifier level
            say("Applied effect " + Component.translatable("effect.minecraft." + id).getString() + " to " + player().getScoreboardName());
            health(id.equals("instant_health") ? 4 << amplifier : -(6 << amplifier), "was killed by magic");
            return 1;
        }
        int ticks = seconds < 0 ? -1 : seconds * 20;
        players(p -> p.addEffect(new MobEffectInstance(effect, ticks, amplifier, false, true, true)));
        net.minecraft.class_746 ip = intermediaryPlayer();
        if (ip != null) {
            var holder = intermediaryEffect(id);
            ip.effects.removeIf(e -> e.method_5579().comp_349() == holder.comp_349());
            ip.effects.add(new net.minecraft.class_1293(holder, ticks, amplifier));
        }
        say("Applied effect " + Component.translatable("effect.minecraft." + id).getString() + " to " + player().getScoreboardName());
        return 1;
    }

    private int clearEffects(String id) throws CommandSyntaxException {
        Holder<MobEffect> only = id == null ? null : mobEffect(id);
        boolean[] any = new boolean[1];
        players(p -> any[0] |= only == null ? !p.activeEffects.isEmpty() : p.activeEffects.containsKey(only));
        if (!any[0]) throw error("Target has no effects to remove");
        players(p -> {
            if (only == null) p.activeEffects.clear();
            else p.activeEffects.remove(only);
        });
        net.minecraft.class_746 ip = intermediaryPlayer();
        if (ip != null) ip.effects.removeIf(e -> id == null || e.method_5579().comp_349() == intermediaryEffect(id).comp_349());
        say(id == null ? "Removed every effect from " + player().getScoreboardName()
            : "Removed effect " + Component.translatable("effect.minecraft." + id).getString() + " from " + player().getScoreboardName());
        return 1;
    }

    private int teleport(CommandContext<CommandSourceStack> c, boolean rotation) throws CommandSyntaxException {
        ServerPlayer p = player();
        double x = coordinate(c, "x", p.getX()), y = coordinate(c, "y", p.getY()), z = coordinate(c, "z", p.getZ());
        float yaw = rotation ? (float) coordinate(c, "yaw", p.getYRot()) : p.getYRot();
        float pitch = rotation ? Math.clamp((float) coordinate(c, "pitch", p.getXRot()), -90f, 90f) : p.getXRot();
        place(x, y, z, yaw, pitch);
        say(String.format(java.util.Locale.ROOT, "Teleported %s to %.6f, %.6f, %.6f", p.getScoreboardName(), x, y, z));
        return 1;
    }

    /** Puts the player of both sides at a place and facing. */
    public static void place(double x, double y, double z, float yaw, float pitch) {
        players(p -> p.snapTo(x, y, z, yaw, pitch));
        net.minecraft.class_746 ip = intermediaryPlayer();
        if (ip != null) {
            ip.x = x;
            ip.y = y;
            ip.z = z;
            ip.yaw = yaw;
            ip.pitch = pitch;
        }
    }

    /**
     * An entity of the kind at the player's place or x y z: in the server's world and, as the game's add-entity packet brings
     * it, in the client's of each naming side (one entity: same UUID and id).
     */
    private int summon(CommandContext<CommandSourceStack> c, boolean at) throws CommandSyntaxException {
        String text = c.getArgument("entity", String.class);
        Identifier id = Identifier.tryParse(text);
        net.minecraft.world.entity.EntityType<?> type = id == null ? null : BuiltInRegistries.ENTITY_TYPE.getOptional(id).orElse(null);
        if (type == null) throw error("Can't find element '" + text + "' of type 'minecraft:entity_type'");
        ServerPlayer p = player();
        double x = at ? coordinate(c, "x", p.getX()) : p.getX(), y = at ? coordinate(c, "y", p.getY()) : p.getY(), z = at ? coordinate(c, "z", p.getZ()) : p.getZ();
        java.util.UUID uuid = java.util.UUID.randomUUID();
        var server = MojangGame.server.overworld();
        // The result of adding is not checked, so the success message is said even where the
        // game's summon would report that the entity could not be summoned.
        server.tryAddFreshEntityWithPassengers(entity(type, server, uuid, x, y, z));
        var client = Minecraft.getInstance().level;
        if (client != null) client.entities.add(entity(type, client, uuid, x, y, z));
        net.minecraft.class_310 ic = net.minecraft.class_310.method_1551();
        if (ic != null && ic.field_1687 != null) {
            // a living entity of its kind; the animal kinds are animals
            net.minecraft.class_1309 copy = List.of("cow", "pig", "sheep", "chicken").contains(id.getPath()) ? new net.minecraft.class_1429(uuid) : new net.minecraft.class_1309(uuid);
            copy.kind = net.minecraft.class_2960.method_60654(id.toString());
            copy.method_5814(x, y, z);
            ic.field_1687.entities.add(copy);
        }
        say(Component.translatable("commands.summon.success", type.getDescription()));
        return 1;
    }

    private static net.minecraft.world.entity.Entity entity(net.minecraft.world.entity.EntityType<?> type, net.minecraft.world.level.Level level,
            java.util.UUID uuid, double x, double y, double z) {
        net.minecraft.world.entity.Entity e = type.create(level, net.minecraft.world.entity.EntitySpawnReason.COMMAND);
        e.setUUID(uuid);
        e.setPos(x, y, z);
        return e;
    }

    /**
     * The player dies: its death reaches the client (the kill packet, whose death screens open on both sides) and the
     * server's death listeners; the death screen's Respawn respawns it at the world spawn.
     */
    private int kill() {
        ServerPlayer p = player();
        die(Component.literal(p.getScoreboardName() + " was killed"));
        say("Killed " + p.getScoreboardName());
        return 1;
    }

    /** The player dies of this cause (a kill, damage that left it no health). */
    private static void die(Component death) {
        ServerPlayer p = player();
        // Health, the death stat, the message, the kill packet and the listeners are all a death
        // does here, whereas the game's death also drops the inventory unless keepInventory is on.
        p.setHealth(0f);
        p.getStats().increment(p, net.minecraft.stats.Stats.CUSTOM.get(net.minecraft.stats.Stats.DEATHS), 1);   // the game's death counts the stat
        p.sendSystemMessage(death);
        p.connection.send(new net.minecraft.network.protocol.game.ClientboundPlayerCombatKillPacket(p.getId(), death));
        net.minecraft.client.main.IntermediaryGame.killed(net.minecraft.class_2561.method_43470(death.getString()));
        if (net.minecraft.client.main.IntermediaryGame.player != null) {
            net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents.AFTER_DEATH.invoker()
                .afterDeath(net.minecraft.client.main.IntermediaryGame.player, new net.minecraft.class_1282("genericKill"));
        }
    }

    /**
     * The player's health changes by this much (damage below 0, none while invulnerable; healing up to its maximum) on
     * the server and, as the game's health packet tells them, on both clients; with no health left it dies of the cause.
     */
    public static void health(float change, String cause) {
        ServerPlayer p = player();
        if (p == null || p.getHealth() <= 0f || change < 0 && p.getAbilities().invulnerable) return;
        // The change goes straight to health, with no absorption, armour or resistance taken off,
        // which the game's damage passes through first.
        float health = Math.clamp(p.getHealth() + change, 0f, p.getMaxHealth());
        players(q -> q.setHealth(health));
        net.minecraft.class_746 ip = intermediaryPlayer();
        if (ip != null) ip.health = health;
        if (health <= 0f) die(Component.literal(p.getScoreboardName() + " " + cause));
    }

    /**
     * The local player's attack on an entity reaches the server (the game's attack packet): a living one of the server's
     * world loses the damage and is hurt for 10 ticks, and the clients' copies are told (the game's entity data and damage
     * event); a hit of more than 2 makes the game's damage particles, one for each 2, through the particle manager.
     */
    public static void attack(java.util.UUID id, float damage) {
        if (!(net.minecraft.client.main.IntermediaryGame.server.overworld().getEntity(id) instanceof net.minecraft.world.entity.LivingEntity target) || !target.isAlive()) return;
        // Each attack takes its full damage, with no armour and no invulnerable ticks after a hit.
        // The game ignores a hit during those ticks unless it is stronger than the last.
        target.setHealth(target.getHealth() - damage);
        target.hurtTime = 10;
        if (Minecraft.getInstance().level != null) for (var e : Minecraft.getInstance().level.entities) {
            if (e.getUUID().equals(id) && e instanceof net.minecraft.world.entity.LivingEntity copy) {
                copy.setHealth(target.getHealth());
                copy.hurtTime = 10;
            }
        }
        net.minecraft.class_310 ic = net.minecraft.class_310.method_1551();
        if (ic != null && ic.field_1687 != null) for (net.minecraft.class_1297 e : ic.field_1687.entities) {
            if (!id.equals(e.method_5667()) || !(e instanceof net.minecraft.class_1309 copy)) continue;
            copy.health = target.getHealth();
            copy.field_6235 = 10;
            net.minecraft.class_243 at = copy.method_5829().method_1005();
            for (int i = 0; damage > 2 && i < (int) (damage * 0.5F); i++) ic.field_1713.method_3056(new net.minecraft.class_2394(net.minecraft.class_2398.field_11209), at.field_1352, at.field_1351, at.field_1350, 0, 0, 0);
        }
    }

    /** An entity taken out of the server's world is taken out of the clients' (the game's remove-entities packet). */
    public static void removed(java.util.UUID id) {
        if (Minecraft.getInstance().level != null) Minecraft.getInstance().level.entities.removeIf(e -> e.getUUID().equals(id));
        net.minecraft.class_310 ic = net.minecraft.class_310.method_1551();
        if (ic != null && ic.field_1687 != null) ic.field_1687.entities.removeIf(e -> {
            if (!id.equals(e.method_5667())) return false;
            if (e instanceof net.minecraft.class_1309 copy) copy.removed = true;
            return true;
        });
    }

    private int gamemode(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        String mode = c.getArgument("gamemode", String.class);
        if (!List.of("survival", "creative", "adventure", "spectator").contains(mode)) throw error("Unknown game mode: " + mode);
        players(p -> {
            var a = p.getAbilities();
            a.instabuild = mode.equals("creative");
            a.mayfly = a.invulnerable = mode.equals("creative") || mode.equals("spectator");
            // Creative clears flying here too, where the game's creative mode leaves flying as it
            // was.
            a.flying = mode.equals("spectator");
            a.mayBuild = !mode.equals("adventure") && !mode.equals("spectator");
        });
        // Said even when the mode was already set, where the game's gamemode changes nothing and
        // reports no change then.
        say("Set own game mode to " + Character.toUpperCase(mode.charAt(0)) + mode.substring(1) + " Mode");
        return 1;
    }

    /** The client's inventory of the intermediary side takes the server player's (as the game's slot packets bring it). */
    public static void mirrorInventory() {
        net.minecraft.class_746 ip = intermediaryPlayer();
        if (ip == null) return;
        Inventory inv = player().getInventory();
        List<ItemStack> slots = new ArrayList<>();
        for (int i = 0; i < inv.getContainerSize(); i++) slots.add(inv.getItem(i));
        for (int i = 0; i < slots.size() && i < ip.inventory.method_5439(); i++) {
            ItemStack s = slots.get(i);
            net.minecraft.class_1799 stack = net.minecraft.client.main.IntermediaryGame.stack(s);
            if (!s.isEmpty()) stack.maxDamage = s.getItem().getMaxDamage();
            ip.inventory.method_5447(i, stack);
        }
    }
}
