package com.telrario.common.hooks;

import com.mojang.logging.LogUtils;
import com.telrario.common.hooks.mixin.DebugScreenEntriesAccessor;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.debug.DebugScreenDisplayer;
import net.minecraft.client.gui.components.debug.DebugScreenEntry;
import net.minecraft.client.gui.components.debug.DebugScreenEntryStatus;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;

import org.jspecify.annotations.Nullable;

/**
 * Puts each debug line source into the F3 screen's own entry list.
 *
 * <p>Started lazily, by the first registration of debug lines.
 */
public final class DebugScreenLines {
    /**
     * Ids of sources whose failure has already been logged; never cleared, so each source logs at
     * most once.
     */
    private static final Set<String> FAILED = ConcurrentHashMap.newKeySet();
    private static volatile boolean started;

    private DebugScreenLines() {
    }

    /**
     * Synchronized with the flag, so only one installer is ever set.
     */
    static synchronized void start() {
        if (started) return;
        started = true;
        DebugLines.installer(DebugScreenLines::install);
    }

    private static void install(DebugLines.Source source) {
        var id = Identifier.fromNamespaceAndPath(source.modId(), source.name());
        // putIfAbsent leaves an entry already under this id in the game's list untouched.
        DebugScreenEntriesAccessor.telrario_hooks$entries().putIfAbsent(id, new Entry(id, source));
        // A client that already exists gets the defaults added on its own thread.
        var client = Minecraft.getInstance();
        // Only a client whose debug entries implement Statuses gets the defaults; the work is
        // queued on the client thread.
        if (client != null && client.debugEntries instanceof Statuses statuses) client.execute(statuses::telrario_hooks$addDefaults);
    }

    /**
     * Marks every source shown by default as in the overlay, leaving statuses already present alone.
     */
    public static void addDefaults(Map<Identifier, DebugScreenEntryStatus> statuses) {
        // Walks a snapshot; putIfAbsent keeps any status already set for an id, so a section a
        // player turned off stays off.
        for (var source : DebugLines.sources()) {
            if (!source.shownByDefault()) continue;
            statuses.putIfAbsent(Identifier.fromNamespaceAndPath(source.modId(), source.name()),
                DebugScreenEntryStatus.IN_OVERLAY);
        }
    }

    /** Implemented by the client's debug entries to add the defaults. */
    public interface Statuses {
        void telrario_hooks$addDefaults();
    }

    private record Entry(Identifier id, DebugLines.Source source) implements DebugScreenEntry {
        @Override
        public boolean isAllowed(boolean reducedDebugInfo) {
            // Shown even when reduced debug info is on.
            return true;
        }

        @Override
        public void display(DebugScreenDisplayer displayer, @Nullable Level level, @Nullable LevelChunk clientChunk,
                @Nullable LevelChunk serverChunk) {
            var lines = DebugLines.linesOf(source, e -> {
                // Logged once per source.
                if (FAILED.add(source.id()))
                    LogUtils.getLogger().warn("Debug lines of {} failed", source.id(), e);
            });
            // An empty result adds no group at all.
            if (!lines.isEmpty()) displayer.addToGroup(id, lines);
        }
    }
}
