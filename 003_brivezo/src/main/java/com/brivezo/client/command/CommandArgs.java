package com.brivezo.client.command;

import com.brivezo.client.BuildprintClient;
import com.brivezo.client.edit.EditorMode;
import com.brivezo.client.edit.EditorRaycaster;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;

/**
 * Shared helpers the command nodes are built from: positions from the camera,
 * player or crosshair, direction words and their suggestions, and a
 * coordinate argument.
 */
final class CommandArgs {

    /** The six direction words, as offered in suggestions. */
    static final List<String> DIRECTIONS =
            List.of("up", "down", "north", "south", "east", "west");

    private CommandArgs() {}

    /** The block a command acts on: where the free camera is when it's out,
     *  else where the player stands. */
    static BlockPos here() {
        Minecraft mc = Minecraft.getInstance();
        // mc.player must be non-null whenever the free camera is absent.
        return EditorMode.freecam() != null
                ? BlockPos.containing(EditorMode.freecam().position())
                : mc.player.blockPosition();
    }

    /** The block under the crosshair within 256 blocks, or {@code null} when
     *  that block is air. */
    static BlockPos lookedAt() {
        Minecraft mc = Minecraft.getInstance();
        // The hit goes straight into getBlockState, so pickBlock must not return null. Air counts
        // as "nothing looked at" so callers can fall back to here().
        BlockPos hit = EditorRaycaster.pickBlock(mc, EditorRaycaster.crosshair(mc), 256, true);
        return mc.level.getBlockState(hit).isAir() ? null : hit;
    }

    /** The block under the crosshair, else where you stand. */
    static BlockPos lookedAtOrHere() {
        BlockPos hit = lookedAt();
        return hit != null ? hit : here();
    }

    /** The axis direction the crosshair points along; the biggest component wins. */
    static Direction facing() {
        Vec3 dir = EditorRaycaster.crosshair(Minecraft.getInstance()).dir();
        double ax = Math.abs(dir.x), ay = Math.abs(dir.y), az = Math.abs(dir.z);
        // Ties go to the vertical axis, then x over z. (0.5, 0.5, 0.2) gives UP, and (0.6, 0.1,
        // 0.6) gives EAST. A zero vector gives DOWN.
        if (ay >= ax && ay >= az) return dir.y > 0 ? Direction.UP : Direction.DOWN;
        if (ax >= az) return dir.x > 0 ? Direction.EAST : Direction.WEST;
        return dir.z > 0 ? Direction.SOUTH : Direction.NORTH;
    }

    static String fmt(BlockPos pos) {
        return pos.getX() + ", " + pos.getY() + ", " + pos.getZ();
    }

    /** Suggest the words that start with what's been typed, ignoring case. */
    static CompletableFuture<Suggestions> suggest(List<String> words, SuggestionsBuilder b) {
        // With nothing typed, every word is suggested. Matching ignores case, but suggestions keep
        // each word's own spelling.
        String typed = b.getRemaining().toLowerCase(Locale.ROOT);
        for (String word : words) {
            if (word.toLowerCase(Locale.ROOT).startsWith(typed)) b.suggest(word);
        }
        return b.buildFuture();
    }

    /** Bare = the looked-at block (or here), then an explicit spot. */
    static <S> LiteralArgumentBuilder<S> withPos(String name, Function<BlockPos, Integer> then) {
        return LiteralArgumentBuilder.<S>literal(name)
                .executes(c -> then.apply(lookedAtOrHere()))
                .then(RequiredArgumentBuilder.<S, Coords>argument("pos", new CoordsArgument())
                        .executes(c -> then.apply(c.getArgument("pos", Coords.class).resolve(here()))));
    }

    /**
     * The {@code <amount> [direction]} tail. With only an amount, the
     * crosshair's facing is used. {@code allowAll} also accepts {@code all},
     * which reaches the consumer as a {@code null} direction.
     */
    static <S> LiteralArgumentBuilder<S> amountAndDirection(
            String name, boolean allowAll, BiFunction<Integer, Direction, Integer> then) {
        // "all" is offered last, and only when allowAll is set.
        List<String> words = allowAll
                ? Stream.concat(DIRECTIONS.stream(), Stream.of("all")).toList()
                : DIRECTIONS;
        return LiteralArgumentBuilder.<S>literal(name)
                .then(RequiredArgumentBuilder.<S, Integer>argument("amount", IntegerArgumentType.integer(1, 4096))
                        .executes(c -> then.apply(IntegerArgumentType.getInteger(c, "amount"), facing()))
                        .then(RequiredArgumentBuilder.<S, String>argument("direction", StringArgumentType.word())
                                .suggests((c, b) -> suggest(words, b))
                                .executes(c -> {
                                    String raw = StringArgumentType.getString(c, "direction")
                                            .toLowerCase(Locale.ROOT);
                                    int amount = IntegerArgumentType.getInteger(c, "amount");
                                    // "all" is checked before Direction.byName, because it is not
                                    // a direction name and would otherwise hit the error branch.
                                    if (allowAll && raw.equals("all")) return then.apply(amount, null);
                                    Direction dir = Direction.byName(raw);
                                    if (dir == null) {
                                        // The error key depends on allowAll: the variant with
                                        // "all" uses the selection message, the other uses the
                                        // placement one.
                                        BuildprintClient.VOICE.error(allowAll
                                                        ? "buildprint.sel.bad_dir" : "buildprint.place.bad_dir", raw).send();
                                        return 0;
                                    }
                                    return then.apply(amount, dir);
                                })));
    }

    /**
     * A parsed block position: each axis an absolute value or a {@code ~}
     * offset from the position it is resolved against.
     */
    record Coords(int x, boolean relX, int y, boolean relY, int z, boolean relZ) {
        BlockPos resolve(BlockPos from) {
            return new BlockPos(
                    relX ? from.getX() + x : x,
                    relY ? from.getY() + y : y,
                    relZ ? from.getZ() + z : z);
        }
    }

    /** {@code <x> <y> <z>} where any axis may be {@code ~} or {@code ~offset}. */
    static final class CoordsArgument implements ArgumentType<Coords> {

        private static final SimpleCommandExceptionType INCOMPLETE =
                new SimpleCommandExceptionType(Component.translatable("buildprint.sel.coords_expected"));

        private static final List<String> EXAMPLES = List.of("0 64 0", "~ ~ ~", "~1 ~-2 ~");

        @Override
        public Coords parse(StringReader reader) throws CommandSyntaxException {
            int[] v = new int[3];
            boolean[] rel = new boolean[3];
            for (int i = 0; i < 3; i++) {
                if (i > 0) {
                    // Axes are separated by exactly one space. "1 2" fails here at the missing
                    // third axis, and "1  2 3" fails when readInt meets the second space.
                    if (!reader.canRead() || reader.peek() != ' ') throw INCOMPLETE.createWithContext(reader);
                    reader.skip();
                }
                // This catches a trailing space with no value after it, such as "1 2 ".
                if (!reader.canRead()) throw INCOMPLETE.createWithContext(reader);
                // Parsing stops after the third axis without consuming the rest of the input,
                // leaving it to the dispatcher.
                if (reader.peek() == '~') {
                    reader.skip();
                    rel[i] = true;
                    // A bare ~ is offset 0; ~3 / ~-2 read their number right here.
                    v[i] = reader.canRead() && reader.peek() != ' ' ? reader.readInt() : 0;
                } else {
                    v[i] = reader.readInt();
                }
            }
            return new Coords(v[0], rel[0], v[1], rel[1], v[2], rel[2]);
        }

        @Override
        public <S> CompletableFuture<Suggestions> listSuggestions(CommandContext<S> c, SuggestionsBuilder b) {
            // "~ ~ ~" is offered only while the argument is still empty.
            if (b.getRemaining().isEmpty()) b.suggest("~ ~ ~");
            return b.buildFuture();
        }

        @Override
        public List<String> getExamples() { return EXAMPLES; }
    }
}
