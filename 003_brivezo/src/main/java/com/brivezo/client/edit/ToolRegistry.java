package com.brivezo.client.edit;

import com.brivezo.Buildprint;
import com.brivezo.api.editor.BuildprintAction;
import com.brivezo.api.editor.BuildprintTool;
import com.brivezo.api.editor.EditorListener;
import com.brivezo.api.editor.EditorState;
import com.brivezo.api.editor.GizmoDraw;
import com.brivezo.config.Pack;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

/**
 * The editor's toolbar - the one list everything reads.
 *
 * <p>{@linkplain Group Groups} hold slots; a slot is a built-in tool, a tool added by another mod, or a one-shot
 * action. Built-ins come first, and the market group is always listed last. Mods also register overlays and
 * listeners here; a mod's call that throws is logged once and does not break the editor.
 */
public final class ToolRegistry {

    /** A toolbar row, in order. */
    public record Group(String id, Component title) {}

    /** One toolbar entry. */
    public sealed interface Slot permits BuiltIn, Custom, Action {
        String id();

        /** The group this lives in. */
        String group();

        Component name();

        Identifier sprite();

        /** The real item when there is one, else empty. */
        ItemStack icon();

        Component leftHint();

        Component rightHint();

        /** Whether the slot can be used in this state. */
        boolean usable(EditorState state);

        default boolean isAction() {
            return false;
        }
    }

    /** A built-in editor tool. */
    public record BuiltIn(EditorTool tool) implements Slot {
        public String id() {
            return "buildprint:" + tool.id();
        }

        public String group() {
            // Any built-in group other than MAKE lands in PLACE.
            return tool.group() == EditorTool.Group.MAKE ? MAKE : PLACE;
        }

        public Component name() {
            return tool.displayName();
        }

        public Identifier sprite() {
            return tool.sprite();
        }

        public ItemStack icon() {
            return ItemStack.EMPTY;
        }

        public Component leftHint() {
            return tool.leftHint();
        }

        public Component rightHint() {
            return tool.rightHint();
        }

        public boolean usable(EditorState s) {
            return tool.usable(s.hasRegion(), s.hasBlueprint());
        }
    }

    /** A tool some mod added. */
    public record Custom(BuildprintTool tool, String group) implements Slot {
        public String id() {
            return tool.id();
        }

        public Component name() {
            return tool.name();
        }

        public Identifier sprite() {
            return tool.sprite();
        }

        public ItemStack icon() {
            return tool.icon();
        }

        public Component leftHint() {
            return tool.leftHint();
        }

        public Component rightHint() {
            return tool.rightHint();
        }

        public boolean usable(EditorState s) {
            // A tool whose check throws stays usable, so a broken check cannot lock it out.
            return safely(() -> tool.usable(s), true, tool.id());
        }
    }

    /** A one-shot button some mod added. */
    public record Action(BuildprintAction action, String group) implements Slot {
        public String id() {
            return action.id();
        }

        public Component name() {
            return action.name();
        }

        public Identifier sprite() {
            return action.sprite();
        }

        public ItemStack icon() {
            return action.icon();
        }

        public Component leftHint() {
            return action.name();
        }

        public Component rightHint() {
            // Actions have no right-click hint, so callers must handle a null here.
            return null;
        }

        public boolean usable(EditorState s) {
            return safely(() -> action.usable(s), true, action.id());
        }

        public boolean isAction() {
            return true;
        }
    }

    /**
     * Copy-on-write because registration is rare and the toolbar reads these lists often; a
     * registration during iteration never throws, and readers keep the old snapshot.
     */
    private static final List<Group> GROUPS = new CopyOnWriteArrayList<>();
    private static final List<Slot> SLOTS = new CopyOnWriteArrayList<>();
    /**
     * Holds every tool, including ROTATE, which has no entry in SLOTS.
     */
    private static final Map<EditorTool, BuiltIn> BUILT_IN = new EnumMap<>(EditorTool.class);
    private static final List<EditorListener> LISTENERS = new CopyOnWriteArrayList<>();
    /**
     * LinkedHashMap keeps registration order for drawing. Re-registering an id replaces the drawer
     * but keeps its original place.
     */
    private static final Map<String, BiConsumer<GizmoDraw, EditorState>> OVERLAYS = Collections.synchronizedMap(new LinkedHashMap<>());

    /** Tools to place. */
    public static final String PLACE = "place";
    /** Tools to make. */
    public static final String MAKE = "make";
    /** The marketplace row, always last in the toolbar. */
    public static final String MARKET = "market";
    /** The marketplace button's id. */
    public static final String MARKETPLACE = "buildprint:marketplace";

    static {
        GROUPS.add(new Group(PLACE, EditorTool.Group.PLACE.title()));
        GROUPS.add(new Group(MAKE, EditorTool.Group.MAKE.title()));
        GROUPS.add(new Group(MARKET, Component.translatable("buildprint.editor.group.market")));
        // The marketplace action is the first slot added, but its group is still listed last
        // because groups() moves MARKET to the end.
        SLOTS.add(new Action(new MarketplaceAction(), MARKET));
        for (EditorTool t : EditorTool.values()) {
            BuiltIn b = new BuiltIn(t);
            BUILT_IN.put(t, b);
            // rotate has no slot of its own; slot() routes its id to move
            if (t != EditorTool.ROTATE) SLOTS.add(b);
        }
    }

    /**
     * The marketplace button. Usable only while the pack enables the marketplace; opens it through
     * {@link EditorController#openMarketplace}.
     */
    private static final class MarketplaceAction implements BuildprintAction {
        public String id() {
            return MARKETPLACE;
        }

        public Component name() {
            return Component.translatable("buildprint.editor.tool.marketplace");
        }

        public Identifier sprite() {
            return Identifier.fromNamespaceAndPath("buildprint", "editor/marketplace");
        }

        public boolean usable(EditorState state) {
            return Pack.marketplace();
        }

        public void run(EditorState state) {
            EditorController.openMarketplace();
        }
    }

    private ToolRegistry() {}

    /**
     * Adds a new group with its own header.
     *
     * <p>@throws IllegalArgumentException if the id is blank or taken
     */
    public static void registerGroup(String id, Component title) {
        requireId(id);
        // group() searches by exact id. A blank id is already rejected by requireId, so it never
        // reaches this check.
        if (group(id) != null) throw new IllegalArgumentException("editor group " + id + " already exists");
        GROUPS.add(new Group(id, title));
    }

    /** Adds a tool to a group, keyed by id. */
    public static void registerTool(String group, BuildprintTool tool) {
        add(new Custom(tool, requireGroup(group)));
    }

    /** Adds a one-shot button to a group, keyed by id. */
    public static void registerAction(String group, BuildprintAction action) {
        add(new Action(action, requireGroup(group)));
    }

    /**
     * Draws something over the world while the editor is open.
     *
     * <p>Overlays are kept per id, in order; one that throws is reported once and skipped, and the rest still draw.
     */
    public static void registerOverlay(String id, BiConsumer<GizmoDraw, EditorState> overlay) {
        requireId(id);
        // The same id replaces the earlier overlay instead of adding a second one.
        OVERLAYS.put(id, overlay);
    }

    /** Watches editor events. Null is ignored. */
    public static void addListener(EditorListener listener) {
        if (listener != null) LISTENERS.add(listener);
    }

    private static void add(Slot slot) {
        requireId(slot.id());
        // slot() resolves the rotate id to move, so a mod tool with rotate's id is also refused as
        // taken.
        if (slot(slot.id()) != null) throw new IllegalArgumentException("editor tool " + slot.id() + " already exists");
        SLOTS.add(slot);
        Buildprint.LOGGER.info("BuildPrint editor: {} added to {}", slot.id(), slot.group());
    }

    private static void requireId(String id) {
        if (id == null || id.isBlank()) throw new IllegalArgumentException("blank id");
    }

    private static String requireGroup(String group) {
        if (group(group) == null) throw new IllegalArgumentException("no editor group " + group);
        return group;
    }

    /**
     * All groups in registration order, with the market group moved to the end.
     */
    public static List<Group> groups() {
        List<Group> out = new ArrayList<>(GROUPS.size());
        Group market = null;
        for (Group g : GROUPS) {
            // Market is pulled out wherever it sits, so groups registered later still come before
            // it.
            if (g.id().equals(MARKET)) market = g; else out.add(g);
        }
        if (market != null) out.add(market);
        return out;
    }

    public static Group group(String id) {
        for (Group g : GROUPS) if (g.id().equals(id)) return g;
        return null;
    }

    /**
     * A group's slots. Paste is listed only while the controller offers it.
     */
    public static List<Slot> slotsIn(String group) {
        List<Slot> out = new ArrayList<>();
        // Paste is re-checked on every call, so the list can change between frames without any
        // re-registration.
        for (Slot s : SLOTS) if (s.group().equals(group) && (!isPaste(s) || EditorController.pasteOffered())) out.add(s);
        return out;
    }

    public static boolean isPaste(Slot slot) {
        return slot instanceof BuiltIn b && b.tool() == EditorTool.PASTE;
    }

    /** Group by group, in order, built-ins first. */
    public static List<Slot> ordered() {
        List<Slot> out = new ArrayList<>(SLOTS.size());
        // Slots whose group id matches no group would never appear here; requireGroup prevents
        // that for mod slots.
        for (Group g : groups()) out.addAll(slotsIn(g.id()));
        return out;
    }

    /**
     * The slots in key order; the same as {@link #ordered()}.
     */
    public static List<Slot> keyed() {
        return ordered();
    }

    public static Slot slot(String id) {
        // rotate has no slot of its own, so its id resolves to move
        if (BUILT_IN.get(EditorTool.ROTATE).id().equals(id)) return BUILT_IN.get(EditorTool.MOVE);
        for (Slot s : SLOTS) if (s.id().equals(id)) return s;
        return null;
    }

    public static BuiltIn builtIn(EditorTool tool) {
        return BUILT_IN.get(tool);
    }

    /**
     * Sends an event to every listener; one that throws is logged and the rest still run.
     */
    static void fire(Consumer<EditorListener> event) {
        // Iterates a snapshot of LISTENERS, so a listener added during an event first hears the
        // next event.
        for (EditorListener l : LISTENERS) {
            try {
                event.accept(l);
            } catch (RuntimeException e) {
                Buildprint.LOGGER.warn("BuildPrint editor: a listener failed", e);
            }
        }
    }

    /**
     * Runs a mod's call. A throw is logged once per id and the fallback is returned.
     */
    static boolean safely(BooleanSupplier call, boolean fallback, String who) {
        // Only RuntimeException is caught, so Errors still propagate. After the first warning for
        // an id, later failures from it are silent for as long as WARNED holds that id.
        try {
            return call.getAsBoolean();
        } catch (RuntimeException e) {
            if (WARNED.add(who)) {
                Buildprint.LOGGER.warn("BuildPrint editor: {} failed (logged once)", who, e);
            }
            return fallback;
        }
    }

    static void safely(Runnable call, String who) {
        // The boolean is discarded; it only lets a Runnable use the same catch-and-log path.
        safely(() -> {
            call.run();
            return true;
        }, true, who);
    }

    /**
     * add() returns true only the first time an id is seen, which makes the "logged once" rule
     * hold across threads.
     */
    private static final Set<String> WARNED = ConcurrentHashMap.newKeySet();

    static void drawOverlays(GizmoDraw draw, EditorState state) {
        List<Map.Entry<String, BiConsumer<GizmoDraw, EditorState>>> all;
        synchronized (OVERLAYS) {
            // Copies under the map's lock, then draws without holding it, so an overlay that
            // registers another overlay neither deadlocks nor throws.
            all = new ArrayList<>(OVERLAYS.entrySet());
        }
        // The overlay id is the log key, so each failing overlay warns once and the rest still
        // draw.
        for (Map.Entry<String, BiConsumer<GizmoDraw, EditorState>> e : all) safely(() -> e.getValue().accept(draw, state), e.getKey());
    }
}
