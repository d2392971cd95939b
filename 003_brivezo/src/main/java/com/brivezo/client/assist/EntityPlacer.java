package com.brivezo.client.assist;

import com.brivezo.client.entities.BuildEntities;
import com.brivezo.client.entities.EntityMaterials;
import com.brivezo.client.entities.EntityRules;
import com.brivezo.client.entities.EntityStatus;
import com.brivezo.client.integration.TweakerooBridge;
import com.brivezo.client.net.ClickAnswers;
import com.brivezo.compat.SwingCompat;
import com.brivezo.schematic.LoadedSchematic;
import com.brivezo.schematic.SchematicManager;
import com.telrario.common.compat.Nbt;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.boss.enderdragon.EndCrystal;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.decoration.BlockAttachedEntity;
import net.minecraft.world.entity.decoration.HangingEntity;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.entity.decoration.painting.Painting;
import net.minecraft.world.entity.decoration.painting.PaintingVariant;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.TypedEntityData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Places and fixes a build's entities (item frames, paintings, armour stands, end crystals,
 * minecarts), one piece at a time.
 *
 * <p>Each piece gets one click and is then left alone until its time is up and the server has
 * answered the click (`SETTLE`, `ClickAnswers`).
 */
public final class EntityPlacer {
    /** Ticks waited on top of the round trip before an acted-on piece is judged again. */
    private static final int SETTLE_TICKS = 10;

    public enum Result {
        /** Sent a click; the answer arrives later. */
        ACTED,
        /** The needed item isn't at hand -- `lastMissing` names it. */
        MISSING_ITEM,
        /** Nothing to click against, or out of reach. */
        NO_SPOT,
        /** Nothing to do. */
        NOTHING,
        /** Not ready yet (still turning to the needed look). */
        WAIT,
        /** Can't be done in survival at all (an invisible frame, a posed or armed armour
         * stand). `lastCant` says why. */
        CANT
    }

    /** The piece the player's view runs into, and how far away the hit is. */
    public record Aim(LoadedSchematic build, EntityStatus.Checked checked, double distance) {}

    /**
     * until is a PlayerClock tick; click is the value ClickAnswers.latest gave right after the
     * piece was acted on.
     */
    private record Settle(int until, long click) {}

    /** Acted-on pieces, by `schematic-id << 32 | target-index`: the tick to wait until and the
     * click that has to be answered before the piece is judged again. */
    private static final Map<Long, Settle> SETTLE = new HashMap<>();
    /** How often we placed each piece ourselves. */
    private static final Map<Long, Integer> OURS = new HashMap<>();
    /** Pieces given up on -- key to the reason token for {@code lastCant}. */
    private static final Map<Long, String> GAVE_UP = new HashMap<>();

    /** What was missing last time {@link #act} answered {@link Result#MISSING_ITEM}. */
    static Item lastMissing = Items.AIR;
    /** Set whenever {@link #act} answers {@link Result#CANT}, with the reason token. Empty
     * string == no recent CANT. */
    public static String lastCant = "";

    private EntityPlacer() {}

    /** Forget the settle/tally/give-up state. */
    public static void reset() {
        SETTLE.clear();
        OURS.clear();
        GAVE_UP.clear();
    }

    // ---- aiming ----

    /** The missing or wrong piece the player is looking at, across every visible build in the
     * current dimension -- `null` if nothing is aimed at one (or the block the player is
     * aiming at is nearer than any piece). */
    public static Aim aimed(Minecraft mc) {
        LocalPlayer player = mc.player;
        if (player == null || mc.level == null) return null;
        Vec3 eye = player.getEyePosition();
        double reach = TweakerooBridge.blockReach(player);
        Vec3 end = eye.add(player.getViewVector(1)
                .scale(reach));
        // A piece behind the block under the crosshair doesn't count.
        double blockDist = mc.hitResult != null && mc.hitResult.getType() == HitResult.Type.BLOCK
                ? mc.hitResult.getLocation()
                        .distanceTo(eye)
                : Double.MAX_VALUE;
        Aim best = null;
        String dimension = mc.level.dimension()
                .identifier()
                .toString();
        for (LoadedSchematic build : SchematicManager.all()) {
            if (!build.isVisible() || build.dimension() != null && !build.dimension()
                    .equals(dimension)) continue;
            for (EntityStatus.Checked c : EntityStatus.of(build)) {
                if (c.verdict() != EntityStatus.Verdict.MISSING && c.verdict() != EntityStatus.Verdict.WRONG) {
                    continue;
                }
                // A wrong piece is aimed at through the real entity, a missing one through the
                // ghost.
                Entity shown = c.verdict() == EntityStatus.Verdict.WRONG && c.real() != null
                        ? c.real()
                        : c.target()
                                .entity();
                // Grows the box by 1/16 block on every side, so thin frames and paintings are
                // easier to hit.
                AABB box = shown.getBoundingBox()
                        .inflate(0.5 / 8.0);
                Optional<Vec3> hit = box.clip(eye, end);
                // An eye already inside the box counts as a hit at distance 0.
                if (box.contains(eye)) hit = Optional.of(eye);
                if (hit.isEmpty()) continue;
                double d = hit.get()
                        .distanceTo(eye);
                // A piece may sit up to the same 1/16 block behind the aimed block, so a frame
                // flush on the aimed wall still counts.
                if (d > blockDist + 0.5 / 8.0) continue;
                // On equal distances the earlier build and piece are kept.
                if (best == null || d < best.distance()) best = new Aim(build, c, d);
            }
        }
        return best;
    }

    // ---- the act ----

    /**
     * Put this piece where the build wants it: a missing piece is placed, a wrong one fixed or
     * taken down.
     *
     * @param mayTakeAway whether a wrong piece that can't be fixed in place may be taken down
     * @param reachable whether the block to click against can be reached
     */
    public static Result act(Minecraft mc, LoadedSchematic build, EntityStatus.Checked c, boolean mayTakeAway,
            Predicate<BlockPos> reachable) {
        LocalPlayer player = mc.player;
        if (player == null || mc.gameMode == null || mc.level == null) return Result.NOTHING;
        // Build id in the high 32 bits, target index in the low ones: id 3, index 5 gives
        // 0x0000000300000005.
        long key = (long) build.id() << 32 | c.target()
                .index();
        String gaveUp = GAVE_UP.get(key);
        // Only a missing piece is refused. A piece given up on while wrong is still taken down
        // once by fix, and from then on it is refused here with the stored reason.
        if (gaveUp != null && c.verdict() == EntityStatus.Verdict.MISSING) {
            lastCant = gaveUp;
            return Result.CANT;
        }
        int now = PlayerClock.now(player);
        // A settle ends once its time is up and its click is answered.
        SETTLE.values()
                .removeIf(s -> now - s.until() >= 0 && ClickAnswers.isAnswered(mc.level, s.click()));
        // A piece still settling reports ACTED, so the caller treats it as in progress and not as
        // done.
        if (SETTLE.containsKey(key)) return Result.ACTED;
        Result r = switch (c.verdict()) {
            case MISSING -> place(mc, player, c.target(), reachable, key);
            case WRONG -> fix(mc, player, c, mayTakeAway, key);
            default -> Result.NOTHING;
        };
        // Only ACTED starts a settle. WAIT, MISSING_ITEM, NO_SPOT and CANT are judged again on the
        // next call.
        if (r == Result.ACTED) {
            // Wait a round trip plus the settle ticks.
            SETTLE.put(key, new Settle(now + SETTLE_TICKS + ClickAnswers.roundTripTicks(mc),
                    ClickAnswers.latest(mc.level)));
        }
        return r;
    }

    private static Result place(Minecraft mc, LocalPlayer player, BuildEntities.Target t,
            Predicate<BlockPos> reachable, long key) {
        Entity want = t.entity();
        // Survival only: some pieces (invisible frames, posed or armed armour stands) can't be
        // made by a player.
        String cant = player.isCreative() ? null : survivalCant(want);
        if (cant != null) {
            lastCant = cant;
            return Result.CANT;
        }
        // Where the click has to land: the wall block for hangings, the block below for
        // stands and crystals, the rail for minecarts.
        Direction face;
        BlockPos support;
        Vec3 hit;
        if (want instanceof HangingEntity h) {
            face = h.getDirection();
            // The wall block is the one behind the piece. Facing north, it is the block to the
            // south, and the hit is the centre of its north face.
            support = h.getPos()
                    .relative(face.getOpposite());
            // Aim at the middle of the wall block's face the piece hangs on.
            hit = Vec3.atCenterOf(support)
                    .add(face.getStepX() * 0.5, face.getStepY() * 0.5, face.getStepZ() * 0.5);
        } else if (want instanceof BlockAttachedEntity || placesOnTop(want)) {
            face = Direction.UP;
            // The click lands on top of the block below, at the target's own x and z, so the piece
            // lands where the build has it.
            BlockPos at = want instanceof BlockAttachedEntity a ? a.getPos() : want.blockPosition();
            support = at.below();
            hit = new Vec3(t.pos().x, support.getY() + 1.0, t.pos().z);
        } else if (minecart(want)) {
            face = Direction.UP;
            support = want.blockPosition();
            // A minecart is clicked onto the rail in its own block, 1/8 block above the rail
            // block's floor. Without a rail there is nothing to click.
            if (!mc.level.getBlockState(support)
                    .is(BlockTags.RAILS)) return Result.NO_SPOT;
            hit = Vec3.atBottomCenterOf(support)
                    .add(0, 0.125, 0);
        } else return Result.NOTHING;
        // A replaceable block (air, grass) gives nothing to click against.
        if (mc.level.getBlockState(support)
                .canBeReplaced()) return Result.NO_SPOT;
        if (!reachable.test(support)) return Result.NO_SPOT;
        // Turn to the look that places the stand with the wanted facing first.
        if (want instanceof ArmorStand
                && !LookTurn.ready(player, EntityRules.placeLook(want.getYRot()), player.getXRot(), false))
            return Result.WAIT;
        // hold sets lastMissing when survival inventory lacks the item.
        if (!hold(mc, player, want, t)) return Result.MISSING_ITEM;
        BlockHitResult click = new BlockHitResult(hit, face, support, false);
        Sneak.without(player,
                () -> SwingCompat.afterClick(player, InteractionHand.MAIN_HAND,
                        mc.gameMode.useItemOn(player, InteractionHand.MAIN_HAND, click)));
        // The placing count is what fix later checks to decide when to give up on a painting or
        // stand.
        OURS.merge(key, 1, Integer::sum);
        return Result.ACTED;
    }

    /** The {@link #lastCant} reason for a piece that can't be made in survival, or null. */
    static String survivalCant(Entity ghost) {
        if (ghost instanceof ItemFrame f && f.isInvisible())
            return "frame_invisible";
        if (ghost instanceof ArmorStand s) {
            // A freshly made stand gives the default shape to compare against.
            ArmorStand plain = new ArmorStand(s.getType(), s.level());
            if (!EntityStatus.sameShape(s, plain)) return "stand_shape";
            // Hand items can't be given to a stand in survival.
            if (!s.getItemBySlot(EquipmentSlot.MAINHAND).isEmpty()
                    || !s.getItemBySlot(EquipmentSlot.OFFHAND).isEmpty())
                return "stand_hands";
        }
        return null;
    }

    private static boolean minecart(Entity e) {
        // Every entity type whose registry path ends in "minecart" counts, plain or with a chest,
        // hopper and so on.
        return BuiltInRegistries.ENTITY_TYPE.getKey(e.getType())
                .getPath()
                .endsWith("minecart");
    }

    /** Armour stands and end crystals are placed on top of the block below them. */
    private static boolean placesOnTop(Entity e) {
        return e instanceof ArmorStand
                || e instanceof EndCrystal;
    }

    // ---- fixes ----

    private static Result fix(Minecraft mc, LocalPlayer player, EntityStatus.Checked c, boolean mayTakeAway,
            long key) {
        Entity real = c.real();
        // The squared range plus 4 gives some slack: with range 3 the limit is 9 + 4 = 13, about
        // 3.6 blocks.
        if (real == null || real.distanceToSqr(player) > player.entityInteractionRange() * player.entityInteractionRange()
                + 4) return Result.NO_SPOT;
        Entity ghost = c.target()
                .entity();

        // Same kind of frame: fill an empty one, turn a right item to its rotation, otherwise
        // take it down.
        if (ghost instanceof ItemFrame want
                && real instanceof ItemFrame have
                && want.getType() == have.getType() && want.isInvisible() == have.isInvisible()) {
            ItemStack wanted = want.getItem();
            ItemStack held = have.getItem();
            if (!wanted.isEmpty() && held.isEmpty()) {
                // An empty frame that should hold an item: put the item in.
                if (!HeldMatch.equip(
                        mc, player, s -> EntityStatus.frameItemFits(wanted, s), wanted.copyWithCount(1))) {
                    lastMissing = wanted.getItem();
                    return Result.MISSING_ITEM;
                }
                interact(mc, player, have);
                return Result.ACTED;
            }
            if (!wanted.isEmpty() && EntityStatus.frameItemFits(wanted, held)) {
                // A frame item has rotations 0..7 and each click moves it one on. Want 1, have 6:
                // (1 - 6) mod 8 = 3 clicks, all sent in this one call.
                int steps = Math.floorMod(want.getRotation() - have.getRotation(), 8);
                for (int i = 0; i < steps; i++) interact(mc, player, have);
                // The right item at the right rotation leaves nothing to do.
                return steps > 0 ? Result.ACTED : Result.NOTHING;
            }
            // The item is wrong: only taking the frame down helps.
            if (!mayTakeAway) return Result.NOTHING;
            mc.gameMode.attack(player, have);
            SwingCompat.swing(player, InteractionHand.MAIN_HAND);
            return Result.ACTED;
        }

        // Only pieces placed since the last reset count as ours. Other wrong paintings and stands
        // fall through to the generic rule.
        boolean ours = OURS.containsKey(key);
        // Our own painting that came out wrong is taken down to try again, until EntityRules
        // says to give up.
        if (ghost instanceof Painting want
                && real instanceof Painting have && ours) {
            PaintingVariant w = want.getVariant()
                    .value();
            PaintingVariant h = have.getVariant()
                    .value();
            boolean sameSize = w.width() == h.width() && w.height() == h.height();
            EntityRules.PaintingNext next = EntityRules.painting(false, sameSize, OURS.get(key));
            // Even when giving up, this wrong painting is still taken down now. The give-up only
            // takes effect once it shows as missing.
            if (next == EntityRules.PaintingNext.GIVE_UP)
                GAVE_UP.put(key, sameSize ? "painting_luck" : "painting_size");
            return takeDown(mc, player, real);
        }
        if (ghost instanceof ArmorStand want
                && real instanceof ArmorStand have) {
            // If shape and facing match but no armour slot needs filling, the loop finds nothing
            // and the stand falls through to the generic take-down.
            if (EntityStatus.sameShape(want, have) && EntityRules.sameFacing(want.getYRot(), have.getYRot())) {
                // Fill the first empty armour slot the build wants filled.
                for (EquipmentSlot slot : EntityStatus.ARMOR) {
                    ItemStack piece = want.getItemBySlot(slot);
                    if (!piece.isEmpty() && have.getItemBySlot(slot)
                            .isEmpty()) {
                        if (!HeldMatch.equip(
                                mc, player, s -> EntityStatus.frameItemFits(piece, s), piece.copyWithCount(1))) {
                            lastMissing = piece.getItem();
                            return Result.MISSING_ITEM;
                        }
                        interact(mc, player, have);
                        return Result.ACTED;
                    }
                }
            } else if (ours) {
                // Shape or facing differs on our own stand: take it down, giving up after three
                // placings.
                if (OURS.get(key) >= 3) GAVE_UP.put(key, "stand_facing");
                return takeDown(mc, player, real);
            }
        }

        // Anything else wrong is only taken down when allowed.
        if (!mayTakeAway) return Result.NOTHING;
        return takeDown(mc, player, real);
    }

    private static Result takeDown(Minecraft mc, LocalPlayer player, Entity real) {
        mc.gameMode.attack(player, real);
        SwingCompat.swing(player, InteractionHand.MAIN_HAND);
        return Result.ACTED;
    }

    private static void interact(Minecraft mc, LocalPlayer player, Entity e) {
        SwingCompat.afterClick(player, InteractionHand.MAIN_HAND,
                mc.gameMode.interact(player, e,
                        new EntityHitResult(e, e.getBoundingBox()
                                .getCenter()),
                        InteractionHand.MAIN_HAND));
    }

    // ---- getting the item ----

    /**
     * Puts the item that places this piece in hand: a creative player gets it made, a painting
     * prefers the exact variant, then a plain one.
     */
    private static boolean hold(Minecraft mc, LocalPlayer player, Entity ghost, BuildEntities.Target t) {
        ItemStack want = EntityMaterials.placingItem(ghost);
        // A piece with no placing item fails without touching lastMissing.
        if (want.isEmpty()) return false;
        if (player.isCreative()) {
            // Build the stack, then bring it up into a free hotbar slot.
            ItemStack stack = creativeItem(ghost, want, t);
            int slot = PlaceExecutor.takeSlot(player, 0);
            if (slot < 0) return false;
            player.getInventory()
                    .setItem(slot, stack);
            // In the player's inventory menu hotbar slots are numbered 36 to 44, so hotbar slot 0
            // is sent as 36.
            mc.gameMode.handleCreativeModeItemAdd(stack, 36 + slot);
            PlaceExecutor.broughtUp(slot, stack.getItem());
            HotbarSlots.select(player.getInventory(), slot);
            return true;
        }
        if (ghost instanceof Painting p) {
            // Our painting preferred, any plain painting after.
            if (HeldMatch.equip(mc, player, paintingOf(p), ItemStack.EMPTY)) return true;
            if (HeldMatch.equip(mc, player, EntityPlacer::plainPainting, ItemStack.EMPTY))
                return true;
            lastMissing = Items.PAINTING;
            return false;
        }
        if (PlaceExecutor.equip(mc, player, want.getItem())) return true;
        lastMissing = want.getItem();
        return false;
    }

    /**
     * What a creative player receives for this piece: a painting of the right variant; a frame
     * with its invisible flag and, when fixed, its item and rotation; a stand with its saved
     * data minus identity, position, motion and rotation; the bare item otherwise.
     */
    private static ItemStack creativeItem(
            Entity ghost, ItemStack want, BuildEntities.Target t) {
        ItemStack stack = want.copyWithCount(1);
        if (ghost instanceof Painting p) {
            stack.set(DataComponents.PAINTING_VARIANT, p.getVariant());
            return stack;
        }
        CompoundTag data = null;
        // With no saved source, a frame or stand gets the bare item.
        CompoundTag saved = t.source() == null ? null : t.source()
                .nbt();
        if (ghost instanceof ItemFrame && saved != null) {
            CompoundTag frame = new CompoundTag();
            // Only true flags are written. Item and rotation are copied only for a fixed frame.
            if (Nbt.getBooleanOr(saved, "Invisible", false))
                frame.putBoolean("Invisible", true);
            if (Nbt.getBooleanOr(saved, "Fixed", false)) {
                frame.putBoolean("Fixed", true);
                Nbt.getCompound(saved, "Item")
                        .ifPresent(item -> frame.put("Item", item.copy()));
                frame.putByte("ItemRotation", Nbt.getByteOr(saved, "ItemRotation",
                        (byte) 0));
            }
            // A frame with neither flag set gets no entity data at all.
            data = frame.isEmpty() ? null : frame;
        } else if (ghost instanceof ArmorStand && saved != null) {
            data = saved.copy();
            // Identity, position, motion, rotation and type id are dropped. The stand then takes
            // its place and facing from the click, and its type from the typed data.
            for (String k : new String[] {"UUID", "Pos", "Motion", "Rotation", "id"})
                data.remove(k);
        }
        if (data != null) setEntityData(stack, ghost, data);
        return stack;
    }

    /** Attaches the entity data to the stack, typed by the ghost's entity type. */
    private static void setEntityData(ItemStack stack, Entity ghost, CompoundTag data) {
        stack.set(DataComponents.ENTITY_DATA,
                TypedEntityData.of(ghost.getType(), data));
    }

    /**
     * Matches a painting item of exactly this painting's variant.
     */
    private static Predicate<ItemStack> paintingOf(
            Painting p) {
        // A painting item with no variant component compares against null and never matches here.
        return s -> s.is(Items.PAINTING) && p.getVariant()
                .equals(s.get(DataComponents.PAINTING_VARIANT));
    }

    private static boolean plainPainting(ItemStack s) {
        // A painting item without a variant places one chosen by the game.
        return s.is(Items.PAINTING)
                && !s.has(DataComponents.PAINTING_VARIANT);
    }
}
