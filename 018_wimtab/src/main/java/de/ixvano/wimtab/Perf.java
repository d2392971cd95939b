/*
 * Measures server tick rate, tick time, process CPU load and heap use into a small int array, then
 * turns that array into labelled, threshold-coloured parts and one chat component. The array
 * layout is the contract between the two halves: TabManager sends its slots as raw scores under
 * KEYS and OBJECTIVE, and builds the footer line from the same array through component, which
 * calls parts.
 */
package de.ixvano.wimtab;

import com.sun.management.OperatingSystemMXBean;

import java.lang.management.ManagementFactory;
import java.util.List;
import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.server.MinecraftServer;

/** Server performance metrics shown as a single line in the TAB footer. */
public final class Perf {

    public static final String OBJECTIVE = "wimtab_server";

    /** Score holder names for the raw values, in the order returned by {@link #measure}. */
    public static final List<String> KEYS =
            List.of("#tps10", "#mspt10", "#cpu", "#ram_used", "#ram_max");

    public static final int LABEL = 0xFFAAAAAA, SEPARATOR = 0xFF555555;
    private static final int GOOD = 0xFF55FF55, WARN = 0xFFFFFF55, BAD = 0xFFFF5555;

    public record Part(String label, String value, int color) {}

    private Perf() {}

    /** Order matches {@link #KEYS}; values are int×10 except cpu and the memory pair. */
    static int[] measure(MinecraftServer server) {
        // Average tick time in milliseconds, e.g. 25,000,000 ns becomes 25.0.
        double mspt = server.getAverageTickTimeNanos() / 1_000_000.0;
        // TPS is capped at the configured tick rate, so 25 ms per tick gives min(20, 40) = 20. A
        // zero tick time falls back to 20 to avoid dividing by zero.
        double tps = Math.min(server.tickRateManager().tickrate(), mspt > 0 ? 1000.0 / mspt : 20.0);
        // CPU load is a fraction from 0 to 1. It reads as 0 when the bean is not the com.sun
        // variant, and negative readings are clamped to 0.
        double cpu = ManagementFactory.getOperatingSystemMXBean() instanceof OperatingSystemMXBean os
                ? Math.max(os.getProcessCpuLoad(), 0) : 0;
        Runtime rt = Runtime.getRuntime();
        // Shifting right by 20 turns bytes into MiB.
        long used = (rt.totalMemory() - rt.freeMemory()) >> 20, max = rt.maxMemory() >> 20;
        // Example: tps 19.96 becomes 200, mspt 25.04 becomes 250, and cpu 0.42 becomes 42 percent.
        return new int[]{(int) Math.round(tps * 10), (int) Math.round(mspt * 10),
                (int) Math.round(cpu * 100), (int) used, (int) max};
    }

    public static List<Part> parts(int[] perf) {
        // Guards against a zero heap maximum, which leaves the RAM part green.
        double ramPct = perf[4] > 0 ? 100.0 * perf[3] / perf[4] : 0;
        // Locale.ROOT keeps the decimal point a dot. RAM in MiB is divided by 1024, so 3072/8192
        // shows "3.0 / 8.0 GB" at 37.5 %, which is below 75 and coloured good.
        return List.of(
                new Part("TPS", String.format(Locale.ROOT, "%.1f", perf[0] / 10.0),
                        color(perf[0] >= 190, perf[0] >= 150)),
                new Part("MSPT", String.format(Locale.ROOT, "%.1f", perf[1] / 10.0),
                        color(perf[1] <= 400, perf[1] <= 500)),
                new Part("CPU", perf[2] + " %", color(perf[2] < 70, perf[2] < 90)),
                new Part("RAM", String.format(Locale.ROOT, "%.1f / %.1f GB",
                        perf[3] / 1024.0, perf[4] / 1024.0),
                        color(ramPct < 75, ramPct < 90)));
    }

    static Component component(int[] perf) {
        MutableComponent out = Component.empty();
        List<Part> parts = parts(perf);
        for (int i = 0; i < parts.size(); i++) {
            Part p = parts.get(i);
            // A separator goes before every part except the first.
            if (i > 0) out.append(Component.literal("  |  ").withStyle(style(SEPARATOR)));
            out.append(Component.literal(p.label() + " ").withStyle(style(LABEL)));
            out.append(Component.literal(p.value()).withStyle(style(p.color())));
        }
        return out;
    }

    private static Style style(int argb) {
        // The alpha byte is masked off because the text colour takes only RGB.
        return Style.EMPTY.withColor(TextColor.fromRgb(argb & 0xFFFFFF));
    }

    /** Green = good, yellow = degraded, red = bad. */
    private static int color(boolean good, boolean warn) {
        return good ? GOOD : warn ? WARN : BAD;
    }
}
