package com.telrario.common.report;

import com.telrario.common.feedback.Line;
import com.telrario.common.platform.Platform;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.resources.language.I18n;

/**
 * Update answers, asked at most once per provider per hour; a failed answer
 * is remembered as long as a good one. Also the helpers that show them.
 */
final class Updates {
    private Updates() {
    }

    private record Asked(CompletableFuture<UpdateCheck.Latest> answer, long at) {
    }

    /**
     * Keyed by provider id.
     */
    private static final Map<String, Asked> ASKED = new HashMap<>();
    private static final long KEEP_MS = 60 * 60_000L;

    static CompletableFuture<UpdateCheck.Latest> latest(ReportProvider p) {
        long now = System.currentTimeMillis();
        Asked a = ASKED.get(p.id());
        // The future itself is cached, so for an hour every call shares one request, whether it is
        // in flight, answered or failed.
        if (a != null && now - a.at() < KEEP_MS) {
            return a.answer();
        }
        String mc = Platform.modVersion("minecraft").orElse(null);
        // Without a Minecraft version nothing is cached, so the next call checks again.
        if (mc == null) {
            return CompletableFuture.completedFuture(null);
        }
        CompletableFuture<UpdateCheck.Latest> f = Reports.sender().latest(p.id(), mc, Platform.loader());
        ASKED.put(p.id(), new Asked(f, now));
        return f;
    }

    /** The newer version remembered right now; null when unasked, in flight, or already caught up. */
    static UpdateCheck.Latest newerNow(ReportProvider p) {
        Asked a = ASKED.get(p.id());
        // Only a finished answer is read, so this never blocks.
        return a != null && a.answer().isDone()
                ? UpdateCheck.newer(Reports.modVersion(p), a.answer().getNow(null)) : null;
    }

    /** Attaches a link for each listing that carries the newest version. */
    static Line links(Line line, UpdateCheck.Latest l) {
        // A link is added only for a listing that carries the newest version.
        if (l.has(l.modrinth())) {
            line.url("telrario.report.update.modrinth", l.modrinth().url());
        }
        if (l.has(l.curseforge())) {
            line.url("telrario.report.update.curseforge", l.curseforge().url());
        }
        return line;
    }

    static String where(UpdateCheck.Latest l) {
        boolean mr = l.has(l.modrinth());
        boolean cf = l.has(l.curseforge());
        // Selects the "both", "modrinth", "curseforge" or "none" translation.
        String key = mr && cf ? "both" : mr ? "modrinth" : cf ? "curseforge" : "none";
        return I18n.get("telrario.report.update.where." + key);
    }

}
