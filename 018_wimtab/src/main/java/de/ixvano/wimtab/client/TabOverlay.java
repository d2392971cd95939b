/*
 * Draws a custom player list while the player-list key is held, but only if the three wimtab
 * scoreboard objectives exist. render builds one row per listed player and widens each column to
 * fit its widest cell. It then sizes the panel from the table, the server perf line and the header
 * and footer images, and draws everything under a scale matrix. Helpers format cells, read scores,
 * build the perf line through Perf and read image sizes from PNG headers into a static cache. A
 * false result tells the caller to draw the vanilla list instead.
 */
package de.ixvano.wimtab.client;

import de.ixvano.wimtab.Perf;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.PlayerFaceExtractor;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.GameType;
import net.minecraft.world.scores.Objective;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.ReadOnlyScoreInfo;
import net.minecraft.world.scores.ScoreHolder;
import net.minecraft.world.scores.Scoreboard;

/**
 * Die stilisierte TAB-Liste: Header, Tabelle (Name, Tode, Kills, Time, Ping),
 * Footer und die Server-Leistung. Die Daten kommen aus Scoreboard-Zielen.
 */
final class TabOverlay {

    private static final Identifier HEADER =
        Identifier.fromNamespaceAndPath("wimtab", "textures/gui/header.png");
    private static final Identifier FOOTER =
        Identifier.fromNamespaceAndPath("wimtab", "textures/gui/footer.png");

    /**
     * Indexed by pingLevel: 0 is the unknown icon, and a higher index means lower latency.
     */
    private static final Identifier[] PING = {
        Identifier.withDefaultNamespace("icon/ping_unknown"),
        Identifier.withDefaultNamespace("icon/ping_1"),
        Identifier.withDefaultNamespace("icon/ping_2"),
        Identifier.withDefaultNamespace("icon/ping_3"),
        Identifier.withDefaultNamespace("icon/ping_4"),
        Identifier.withDefaultNamespace("icon/ping_5"),
    };

    private static final int RED = 0xFFFF5555;
    private static final int ORANGE = 0xFFFFAA00;
    private static final int BLUE = 0xFF55AAFF;
    private static final int GREEN = 0xFF55FF55;
    private static final int PINK = 0xFFFF77BB;
    private static final int GRAY = 0xFFAAAAAA;
    private static final int WHITE = 0xFFFFFFFF;
    /**
     * Half-transparent white, so the names of spectators appear faded.
     */
    private static final int SPECTATOR = 0x90FFFFFF;
    private static final int BACKGROUND = 0x80000000;
    private static final String PERF_SEP = "  |  ";

    /**
     * Vertical step for each text line, including the heading row, both separator lines and the
     * player rows; the panel height is counted in these steps.
     */
    private static final int ROW = 9;
    private static final int GAP = 12;
    private static final int PAD = 4;
    /**
     * Width kept at the table's left edge for the 8-pixel player face plus one pixel of space.
     */
    private static final int HEAD = 9;
    /**
     * Drawn width of the ping-bar sprite; the ping column is never narrower than this.
     */
    private static final int PING_W = 10;

    /**
     * Image sizes by identifier, filled by size(); a failed read is stored as {0,0} as well, so it
     * is not retried.
     */
    private static final Map<Identifier, int[]> SIZES = new HashMap<>();

    private TabOverlay() {}

    /**
     * @return true, wenn wir die Liste selbst gezeichnet haben (Tab gehalten und
     *         Scoreboard-Ziele vorhanden); sonst den nativen Bildschirm belassen.
     */
    static boolean render(GuiGraphicsExtractor g) {
        Minecraft mc = Minecraft.getInstance();
        // Returning false happens before anything is drawn or the pose is pushed, so the caller
        // can fall back to the vanilla list cleanly.
        if (mc.level == null || mc.player == null || !mc.options.keyPlayerList.isDown()) {
            return false;
        }

        Scoreboard sb = mc.level.getScoreboard();
        Objective oDeaths = sb.getObjective("wimtab_deaths");
        Objective oKills = sb.getObjective("wimtab_kills");
        Objective oMinutes = sb.getObjective("wimtab_minutes");
        // All three objectives are required; if any one is missing the vanilla list is shown.
        if (oDeaths == null || oKills == null || oMinutes == null) {
            return false;
        }
        Font font = mc.font;

        // Wichtig: die konkrete PlayerInfo merken – daraus kommen Skin und Hutschicht
        // (PlayerInfo vs. PlayerSkin!).
        List<Row> rows = new ArrayList<>();
        // Rows are ordered by profile name, ignoring case, and capped at 80.
        mc.player.connection.getListedOnlinePlayers().stream()
            .sorted(Comparator.comparing(p -> p.getProfile().name(), String.CASE_INSENSITIVE_ORDER))
            .limit(80)
            .forEach(player -> {
                ScoreHolder holder = ScoreHolder.fromGameProfile(player.getProfile());
                rows.add(new Row(player,
                    name(player),
                    Integer.toString(value(sb, holder, oDeaths)),
                    Integer.toString(value(sb, holder, oKills)),
                    time(value(sb, holder, oMinutes)),
                    Math.max(player.getLatency(), 0) + " ms"));
            });

        int nameW = font.width("Name");
        int deathsW = font.width("Tode");
        int killsW = font.width("Kills");
        int timeW = font.width("Time");
        // Each column starts at its heading width and grows to its longest cell; the ping column
        // also adds a 2-pixel gap plus the bars, so a 30-pixel "120 ms" needs 42.
        int pingW = Math.max(font.width("Ping"), PING_W);
        for (Row r : rows) {
            nameW = Math.max(nameW, font.width(r.name()));
            deathsW = Math.max(deathsW, font.width(r.deaths()));
            killsW = Math.max(killsW, font.width(r.kills()));
            timeW = Math.max(timeW, font.width(r.time()));
            pingW = Math.max(pingW, font.width(r.ping()) + 2 + PING_W);
        }

        // Table width is the face slot, five columns and four gaps of 12.
        int tableW = HEAD + nameW + GAP + deathsW + GAP + killsW + GAP + timeW + GAP + pingW;
        List<Perf.Part> perf = perf(sb);
        int perfW = 0;
        // Mirrors the drawing loop at the end of render; change both together or the perf line
        // will not be centred.
        for (int i = 0; i < perf.size(); i++) {
            perfW += (i > 0 ? font.width(PERF_SEP) : 0)
                + font.width(perf.get(i).label() + " ")
                + font.width(perf.get(i).value());
        }
        int[] header = size(mc, HEADER);
        int[] footer = size(mc, FOOTER);
        // The panel fits the widest of table, perf line and both images, plus PAD on each side.
        int width = Math.max(Math.max(tableW, perfW), Math.max(header[0], footer[0])) + PAD * 2;
        // Three extra ROWs cover the column headings and the two separator lines, and 13 is the
        // perf line after its PAD. An image that failed to load has height 0 and adds nothing.
        int height = PAD
            + (header[1] > 0 ? header[1] + PAD : 0)
            + ROW * (3 + rows.size())
            + (footer[1] > 0 ? PAD + footer[1] : 0)
            + (perf.isEmpty() ? 0 : 13)
            + PAD;

        float scale = ClientConfig.scale();
        // Positions are in unscaled units because the pose is scaled afterwards: with guiWidth 480
        // and scale 0.75, screenW is 640, and centring within 640 lands at the real centre once
        // scaled.
        int screenW = Math.round(g.guiWidth() / scale);
        int left = (screenW - width) / 2;
        // Keeps the top margin near 10 real GUI pixels: 10 / 0.75 rounds to 13, which scales back
        // to 9.75.
        int top = Math.round(10.0F / scale);
        // The table is centred on its own, so it stays centred when an image or the perf line
        // makes the panel wider.
        int x = (screenW - tableW) / 2;
        int xName = x + HEAD;
        int xDeaths = xName + nameW + GAP;
        int xKills = xDeaths + deathsW + GAP;
        int xTime = xKills + killsW + GAP;
        int xPing = xTime + timeW + GAP;

        // In einer neuen GUI-Ebene über dem bisher Gezeichneten zeichnen.
        g.nextStratum();
        // Each path past this point pops the matrix before returning true.
        g.pose().pushMatrix();
        g.pose().scale(scale, scale);
        g.fill(left, top, left + width, top + height, BACKGROUND);
        int y = top + PAD;

        if (header[1] > 0) {
            g.blit(RenderPipelines.GUI_TEXTURED, HEADER, (screenW - header[0]) / 2, y,
                0.0F, 0.0F, header[0], header[1], header[0], header[1]);
            y += header[1] + PAD;
        }

        g.text(font, "Name", xName, y, GRAY);
        centered(g, font, "Tode", xDeaths, deathsW, y, RED);
        centered(g, font, "Kills", xKills, killsW, y, ORANGE);
        centered(g, font, "Time", xTime, timeW, y, BLUE);
        centered(g, font, "Ping", xPing, pingW, y, GREEN);
        y += ROW;
        separator(g, font, x, tableW, y);
        y += ROW;

        int rowBg = mc.options.getBackgroundColor(0x20FFFFFF);
        for (Row r : rows) {
            PlayerInfo info = r.info();
            g.fill(x, y, x + tableW, y + 8, rowBg);
            // The face comes from the PlayerInfo kept in the row, which supplies the skin texture
            // and the hat-layer flag.
            PlayerFaceExtractor.extractRenderState(g, info.getSkin().body().texturePath(), x, y,
                8, info.showHat(), false, -1);

            int textColor = info.getGameMode() == GameType.SPECTATOR ? SPECTATOR : WHITE;
            g.text(font, r.name(), xName, y, textColor);
            centered(g, font, r.deaths(), xDeaths, deathsW, y, RED);
            centered(g, font, r.kills(), xKills, killsW, y, ORANGE);
            centered(g, font, r.time(), xTime, timeW, y, BLUE);
            // The bars sit at the right edge of the ping column, and the ms text is right-aligned
            // 2 pixels to their left.
            int bars = xPing + pingW - PING_W;
            g.text(font, r.ping(), bars - 2 - font.width(r.ping()), y, GREEN);
            g.blitSprite(RenderPipelines.GUI_TEXTURED, PING[pingLevel(info.getLatency())],
                bars, y, PING_W, 8);
            y += ROW;
        }

        separator(g, font, x, tableW, y);
        y += ROW;
        if (footer[1] > 0) {
            // This is the same PAD before the footer that the height sum counts.
            y += PAD;
            g.blit(RenderPipelines.GUI_TEXTURED, FOOTER, (screenW - footer[0]) / 2, y,
                0.0F, 0.0F, footer[0], footer[1], footer[0], footer[1]);
            y += footer[1];
        }
        if (!perf.isEmpty()) {
            y += PAD;
            // Items are drawn left to right from a start that centres the total perfW.
            int px = (screenW - perfW) / 2;
            for (int i = 0; i < perf.size(); i++) {
                Perf.Part part = perf.get(i);
                if (i > 0) {
                    g.text(font, PERF_SEP, px, y, Perf.SEPARATOR);
                    px += font.width(PERF_SEP);
                }
                g.text(font, part.label() + " ", px, y, GRAY);
                px += font.width(part.label() + " ");
                g.text(font, part.value(), px, y, part.color());
                px += font.width(part.value());
            }
        }

        g.pose().popMatrix();
        return true;
    }

    /**
     * Integer division leaves an odd spare pixel on the right; text wider than the column starts
     * left of colX.
     */
    private static void centered(GuiGraphicsExtractor g, Font font, String s, int colX, int colW, int y, int color) {
        g.text(font, s, colX + (colW - font.width(s)) / 2, y, color);
    }

    private static void separator(GuiGraphicsExtractor g, Font font, int x, int tableW, int y) {
        // Uses as many '=' as fit in the table width, at least one, and centres the line in the
        // leftover space.
        String line = "=".repeat(Math.max(1, tableW / font.width("=")));
        g.text(font, line, x + (tableW - font.width(line)) / 2, y, PINK);
    }

    /**
     * A tab display name set for the player takes precedence; otherwise the profile name is shown
     * with the team's prefix, suffix and colour.
     */
    private static Component name(PlayerInfo info) {
        Component custom = info.getTabListDisplayName();
        return custom != null
            ? custom
            : PlayerTeam.formatNameForTeam(info.getTeam(), Component.literal(info.getProfile().name()));
    }

    /**
     * A player with no score on the objective counts as 0.
     */
    private static int value(Scoreboard sb, ScoreHolder holder, Objective objective) {
        ReadOnlyScoreInfo info = sb.getPlayerScoreInfo(holder, objective);
        return info == null ? 0 : info.value();
    }

    /**
     * Reads one value per Perf.KEYS entry from the wimtab_server objective, each under a name-only
     * holder. If the objective or any single score is missing, the whole perf line is left out.
     */
    private static List<Perf.Part> perf(Scoreboard sb) {
        Objective o = sb.getObjective("wimtab_server");
        if (o == null) {
            return List.of();
        }
        int[] v = new int[Perf.KEYS.size()];
        for (int i = 0; i < v.length; i++) {
            ReadOnlyScoreInfo info = sb.getPlayerScoreInfo(ScoreHolder.forNameOnly(Perf.KEYS.get(i)), o);
            if (info == null) {
                return List.of();
            }
            v[i] = info.value();
        }
        return Perf.parts(v);
    }

    /**
     * Under an hour shows minutes, otherwise whole hours rounded down: 45 gives "45 min" and 135
     * gives "2 h".
     */
    private static String time(int minutes) {
        return minutes < 60 ? minutes + " min" : (minutes / 60) + " h";
    }

    /**
     * Negative latency means unknown (0); lower latency gives more bars, so 120 gives 5, 450 gives
     * 3 and 1200 gives 1.
     */
    private static int pingLevel(int latency) {
        if (latency < 0) return 0;
        if (latency < 150) return 5;
        if (latency < 300) return 4;
        if (latency < 600) return 3;
        if (latency < 1000) return 2;
        return 1;
    }

    /** Liest die Bildmaße direkt aus dem PNG-Kopf (keine Bilddekodierung). */
    private static int[] size(Minecraft mc, Identifier id) {
        // A PNG stores width and height as big-endian ints at bytes 16 and 20, after the 8-byte
        // signature and the IHDR length and type; ByteBuffer reads big-endian by default. A
        // missing resource, a short file or a read error yields {0,0}, which hides that image.
        return SIZES.computeIfAbsent(id, key -> mc.getResourceManager().getResource(key).map(res -> {
            try (InputStream in = res.open()) {
                ByteBuffer buf = ByteBuffer.wrap(in.readNBytes(24));
                return new int[] {buf.getInt(16), buf.getInt(20)};
            } catch (IOException | RuntimeException e) {
                return new int[] {0, 0};
            }
        }).orElse(new int[] {0, 0}));
    }

    /**
     * Keeps the PlayerInfo next to the formatted cells, so skin, hat, game mode and raw latency
     * are read at draw time.
     */
    private record Row(PlayerInfo info, Component name, String deaths, String kills, String time, String ping) {}
}
