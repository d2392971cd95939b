package com.brivezo.client.render;

import com.brivezo.client.BuildCompletion;
import com.brivezo.client.BuildprintClient;
import com.brivezo.schematic.FocusFinish;
import com.brivezo.schematic.LoadedSchematic;
import com.brivezo.schematic.MaterialFocus;
import com.brivezo.schematic.SchematicLibrary;
import com.brivezo.schematic.SchematicManager;
import com.brivezo.schematic.compare.DiffCache;
import com.brivezo.schematic.compare.MaterialList;
import com.brivezo.schematic.compare.SchematicDiff;
import com.brivezo.schematic.persistence.PlacementPersistence;
import com.telrario.common.ui.BlockIcons;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;

/**
 * Acts on a schematic's material focus: clears it once the focused materials are finished,
 * focuses on the held block, and describes the current focus for the HUD.
 */
public final class FocusView {

    private FocusView() {}

    /** Ticks between re-checks of the loaded builds. */
    private static final int EVERY_TICKS = 20;

    private static int ticks;
    private static final FocusFinish FINISH = new FocusFinish();

    /**
     * For each visible build the player is near, clear its focus and announce it once the
     * focused materials read finished.
     */
    public static void tick(Minecraft mc) {
        // Pre-increment means the first check runs on the 20th call, then once every 20 ticks.
        if (++ticks % EVERY_TICKS != 0) return;
        if (mc.player == null || mc.level == null) return;

        String dim = mc.level.dimension().identifier().toString();
        // Every loaded id goes in, skipped ones included, so retain drops state only for builds no
        // longer loaded.
        Set<Integer> live = new HashSet<>();
        for (LoadedSchematic l : SchematicManager.snapshot()) {
            live.add(l.id());
            // A build with no dimension set matches any dimension.
            if (!l.isVisible()
                    || (l.dimension() != null && !l.dimension().equals(dim))
                    || !BuildCompletion.near(mc, l)) {
                // Hidden, in another dimension or out of range: forget its finish state.
                FINISH.forget(l.id());
                continue;
            }
            // Null here means no focus, an incomplete scan or nothing required; it is passed
            // through as is.
            Boolean shownDone = computeShownDone(l);
            // Null when slicing is off, otherwise the low and high visible layers.
            List<Integer> layers = l.sliceEnabled()
                    ? List.of(l.visibleSliceLo(), l.visibleSliceHi()) : null;
            // Clearing goes through set, so reaching this also saves the placements.
            if (FINISH.finished(l.id(), l.materialFocus(), layers, shownDone)) {
                set(l, MaterialFocus.ALL);
                BuildprintClient.VOICE.bar(Component.translatable(
                        "buildprint.focus.done",
                        SchematicLibrary.displayName(l.displayName())));
            }
        }
        // Drop state for builds that are no longer loaded.
        FINISH.retain(live);
    }

    /**
     * Whether the on-screen materials are all placed correctly, or null when there is no
     * focus or the count is not yet a complete scan of something required.
     */
    private static Boolean computeShownDone(LoadedSchematic l) {
        if (l.materialFocus().isAll()) {
            return null;
        }
        MaterialList tally = DiffCache.onScreen(l);
        // A partial scan or a view with nothing required gives null rather than true, so neither
        // can read as finished.
        if (!tally.fullyScanned() || tally.requiredTotal() <= 0) {
            return null;
        }
        return tally.missing() == 0 && tally.wrongBlock() == 0 && tally.wrongState() == 0;
    }

    /** The materials of a build. */
    public static Set<String> materials(LoadedSchematic l) {
        return DiffCache.get(l).materials();
    }

    /** Set a focus and save the placements when it changed. */
    public static void set(LoadedSchematic l, MaterialFocus focus) {
        // An unchanged focus returns before saving, so repeated calls with the same focus never
        // write placements.
        if (focus.equals(l.materialFocus())) return;
        l.setMaterialFocus(focus);
        PlacementPersistence.saveCurrent();
    }

    /**
     * Focus the build the player is in on the materials matching the main-hand item, and
     * report the result on the action bar.
     */
    public static void showHeld() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;

        LoadedSchematic l = ViewSettings.focused();
        if (l == null) {
            BuildprintClient.VOICE.bar(Component.translatable("buildprint.visibility.not_inside"));
            return;
        }
        String name = SchematicLibrary.displayName(l.displayName());
        ItemStack hand = mc.player.getMainHandItem();
        // An empty hand skips matching, so held is empty and the branch below chooses the message.
        List<String> held = hand.isEmpty() ? List.of() : heldMaterials(l, hand);
        if (held.isEmpty()) {
            // Nothing in the hand belongs to this build: clear an existing focus, or say why not.
            if (!l.materialFocus().isAll()) {
                set(l, MaterialFocus.ALL);
                BuildprintClient.VOICE.bar(Component.translatable("buildprint.focus.all", name));
            } else if (hand.isEmpty()) {
                BuildprintClient.VOICE.bar(Component.translatable("buildprint.focus.hold", name));
            } else {
                BuildprintClient.VOICE.bar(Component.translatable(
                        "buildprint.focus.not_in_build", hand.getHoverName().getString(), name));
            }
            return;
        }
        // solo can return ALL, which is reported below as the focus being cleared.
        MaterialFocus next = l.materialFocus().solo(held);
        set(l, next);
        if (next.isAll()) {
            BuildprintClient.VOICE.bar(Component.translatable("buildprint.focus.all", name));
            return;
        }
        String key = keyName();
        BuildprintClient.VOICE.bar(key == null
                ? Component.translatable(
                        "buildprint.focus.only", name, hand.getHoverName().getString())
                : Component.translatable(
                        "buildprint.focus.only_key", name, hand.getHoverName().getString(), key));
    }

    /**
     * The build's materials matching a held stack: its block, or any material whose icon
     * stack is the same item.
     */
    static List<String> heldMaterials(LoadedSchematic l, ItemStack hand) {
        // Non-block items give a null id, which equals no material, so only the icon comparison
        // can match them.
        String blockId = hand.getItem() instanceof BlockItem bi
                ? BuiltInRegistries.BLOCK.getKey(bi.getBlock()).toString() : null;
        List<String> out = new ArrayList<>();
        for (String id : materials(l)) {
            if (id.equals(blockId)
                    || BlockIcons.stackFor(id).getItem() == hand.getItem()) {
                out.add(id);
            }
        }
        return out;
    }

    /** A short label for a build's focus, or null when there isn't one. */
    public static String label(LoadedSchematic l) {
        MaterialFocus f = l.materialFocus();
        if (f.isAll()) return null;
        SchematicDiff diff = DiffCache.get(l);
        Set<String> mats = diff.materials();
        List<String> first = new ArrayList<>();
        // An only-focus lists the materials it shows; any other focus lists the ones it hides.
        if (f.only()) {
            first.addAll(f.shown(mats));
        } else {
            for (String id : mats) {
                if (!f.shows(id)) first.add(id);
            }
        }
        if (first.isEmpty()) return null;
        // Most required first, display name as the tie-break.
        first.sort(Comparator
                .<String>comparingInt(id -> diff.requiredFor(id)).reversed()
                .thenComparing(id -> BlockIcons.displayName(id)));
        String head = BlockIcons.displayName(first.get(0));
        // Three listed materials give the first name plus a count of 2 more.
        int rest = first.size() - 1;
        String key = f.only() ? "only" : "except";
        return rest == 0
                ? Component.translatable("buildprint.focus.label." + key, head).getString()
                : Component.translatable(
                        "buildprint.focus.label." + key + "_more", head, rest).getString();
    }

    /** How many of a build's materials the focus shows. */
    public static int shownCount(LoadedSchematic l) {
        return l.materialFocus().shownCount(materials(l));
    }

    /** The name of the key bound to focus, or null when nothing is bound. */
    private static String keyName() {
        KeyMapping key = BuildprintClient.focusKey();
        if (key == null || key.isUnbound()) {
            return null;
        }
        return key.getTranslatedKeyMessage().getString();
    }

}
