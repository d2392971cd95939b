package com.telrario.common.report;

import com.telrario.common.ui.Draw;
import com.telrario.common.ui.Gfx;
import com.telrario.common.ui.Icons;
import com.telrario.common.ui.Screens;
import com.telrario.common.ui.Text;
import com.telrario.common.ui.VanillaCalls;
import com.telrario.common.ui.settings.CodeCard;
import com.telrario.common.ui.settings.KitButton;
import com.telrario.common.ui.settings.KitDialog;
import com.telrario.common.ui.settings.KitFrame;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.screens.ConfirmLinkScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

/**
 * Confirmation shown once a report has been delivered: what happens next,
 * whether the exception is already known and fixed, and always the tracking ID
 * to keep. Its first button jumps straight to the Sent tab of the report screen;
 * Done simply closes the dialog.
 *
 * <p>Built on {@link KitDialog}, with the tracking ID on the shared
 * {@link CodeCard}.
 */
final class ReportSentDialog extends KitDialog {
    /**
     * Space between the tracking-ID card and the prose. contentHeight's 50 is 42 + GAP, so change
     * both together.
     */
    private static final int GAP = 8;

    private final ReportSender.Result result;
    private final int sentCount;
    private final Supplier<Screen> sentPage;
    /** The mod's display name, or null to drop the update line. */
    private final String modName;
    /** The installed version on display. */
    private final String installed;
    /** The newer upstream release, or null when there is none. */
    private final Supplier<UpdateCheck.Latest> update;
    /** The release currently offered, or null until one is known. */
    private UpdateCheck.Latest shown;

    /**
     * With no mod name, the update line and its button never appear, and the supplier always
     * yields null.
     */
    ReportSentDialog(ReportSender.Result result, int sentCount, Supplier<Screen> sentPage, Screen parent) {
        this(result, sentCount, sentPage, null, null, () -> null, parent);
    }

    ReportSentDialog(ReportSender.Result result, int sentCount, Supplier<Screen> sentPage,
            String modName, String installed, Supplier<UpdateCheck.Latest> update, Screen parent) {
        super(Component.empty(), parent);
        this.result = result;
        this.sentCount = sentCount;
        this.sentPage = sentPage;
        this.modName = modName;
        this.installed = installed;
        this.update = update;
    }

    /**
     * The dialog for a sent report of {@code p}; a newer release is only offered
     * when the report was about a problem.
     */
    static ReportSentDialog real(ReportProvider p, ReportSender.Result r, boolean problem, Screen parent) {
        // sentCount is read once, here, so the Sent-tab button shows the count as of this report
        // and does not change while the dialog stays open.
        return new ReportSentDialog(r, Reports.store().sent(p.id()).size(),
                () -> ReportScreen.sentPage(p, r.id(), parent), p.name(), UpdateCheck.plain(Reports.modVersion(p)),
                problem ? () -> Updates.newerNow(p) : () -> null, parent);
    }

    /**
     * buttons(), contentHeight() and drawContent() all read shown. Refreshing it before
     * super.init() keeps one layout consistent with one value.
     */
    @Override
    protected void init() {
        // Each layout picks up whatever release is known right now.
        shown = update.get();
        // Keep the screen drawn beneath in step with this one's size.
        if (parent != null && (parent.width != width || parent.height != height)) {
            // The parent is drawn beneath at this dialog's size, so it is resized first.
            ReportCalls.resize(parent, width, height);
        }
        super.init();
    }

    /** Surfaces the update line once a newer release becomes known. */
    @Override
    public void tick() {
        super.tick();
        // This fires only while nothing is shown yet; the rebuild re-runs init(), which sets
        // shown, so it rebuilds at most once per new release.
        if (shown == null && update.get() != null) rebuildWidgets();
    }

    /** The dialog title, drawn bold beside the check icon. */
    @Override
    public Component getTitle() {
        return Component.translatable("telrario.report.done.title");
    }

    @Override
    protected int dialogWidth() {
        return 280;
    }

    /**
     * Draws the parent screen beneath and dims it with a scrim; without a parent
     * it falls back to the plain background.
     */
    @Override
    public void extractTransparentBackground(Gfx ctx) {
        if (parent == null) {
            super.extractTransparentBackground(ctx);
            return;
        }
        // Mouse at -1,-1 so nothing in the parent draws as hovered under the scrim.
        VanillaCalls.renderScreenBackground(parent, ctx, -1, -1, 0f);
        VanillaCalls.renderScreen(parent, ctx, -1, -1, 0f);
        // A new stratum puts the scrim above everything the parent drew.
        ctx.nextStratum();
        Draw.scrim(ctx, width, height);
    }

    /** The two prose paragraphs: what comes next, then where the answer appears. */
    private List<String> lines(int w) {
        List<String> out = new ArrayList<>(Text.wrap(font, I18n.get("telrario.report.done.follow_up"), w));
        out.addAll(Text.wrap(font, I18n.get("telrario.report.done.answers"), w));
        return out;
    }

    /** The "already known" line — empty for a new report or an unknown status. */
    private List<String> known(int w) {
        String k = known(result.status(), result.count(), result.fixedIn());
        return k == null ? List.of() : Text.wrap(font, k, w);
    }

    /** The newer release on offer — empty until one is known. */
    private List<String> updateLines(int w) {
        if (shown == null || modName == null) return List.of();
        return Text.wrap(font, I18n.get("telrario.report.update.sent",
                modName, UpdateCheck.plain(shown.latest()), installed == null ? "?" : installed, Updates.where(
                        shown)), w);
    }

    /** The status line, the tracking-ID card and the paragraphs, sized to fit. */
    @Override
    protected int contentHeight(int w) {
        int step = Text.lineStep(font);
        // Must match drawContent: 42 for the card plus GAP, one step per prose line, and 4 extra
        // before each optional block.
        int h = 50 + lines(w).size() * step;
        List<String> k = known(w);
        if (!k.isEmpty()) h += 4 + k.size() * step;
        List<String> u = updateLines(w);
        if (!u.isEmpty()) h += 4 + u.size() * step;
        return h;
    }

    @Override
    protected void layoutContent(int x, int y, int w) {
        // The card takes the top 42 px of the content area; drawContent starts the prose below
        // that.
        addRenderableWidget(new CodeCard(x, y, w,
                Component.translatable("telrario.report.done.id_label"),
                result::id, Component.translatable("telrario.report.done.copy_id")));
    }

    @Override
    protected void drawContent(Gfx ctx, int x, int y, int w, int mouseX, int mouseY) {
        boolean sh = shadow();
        // The title sits at the frame's inset from the box top, not at the content y.
        int titleY = boxY + KitFrame.inset(look);
        Icons.CHECK.draw(ctx, x, titleY - 4);
        ctx.text(font, getTitle().copy().withStyle(ChatFormatting.BOLD), x + 20, titleY, cStrong(), sh);
        int step = Text.lineStep(font);
        int py = y + 42 + GAP;
        for (String l : lines(w)) {
            ctx.text(font, l, x, py, cDim(), sh);
            py += step;
        }
        List<String> k = known(w);
        if (!k.isEmpty()) {
            py += 4;
            for (String l : k) {
                ctx.text(font, l, x, py, ReportScreen.good(), sh);
                py += step;
            }
        }
        List<String> u = updateLines(w);
        if (!u.isEmpty()) {
            py += 4;
            for (String l : u) {
                ctx.text(font, l, x, py, cWarn(), sh);
                py += step;
            }
        }
    }

    @Override
    protected List<KitButton> buttons() {
        List<KitButton> out = new ArrayList<>();
        // Jump straight to the "Sent" tab where the report can be watched for
        // an answer.
        out.add(button(Component.translatable("telrario.report.tab.sent", sentCount),
                () -> Screens.open(sentPage.get())));
        // The download link opens through the game's own confirm screen.
        UpdateCheck.Site get = shown == null || modName == null ? null : shown.first();
        if (get != null) out.add(button(Component.translatable("telrario.report.update.button"),
                () -> ConfirmLinkScreen.confirmLinkNow(this, URI.create(get.url()))));
        out.add(button(CommonComponents.GUI_DONE, this::onClose));
        return out;
    }

    /**
     * The "exception known and which release fixes it" line, or null for a new
     * one (or when the status is unknown).
     */
    static String known(String status, int count, String fixedIn) {
        // A null status means the server gave none. Example: status "known", count 3, fixedIn
        // "1.4" gives the fixed line; a blank fixedIn falls back to the known line.
        if (status == null || status.equals("new")) return null;
        return fixedIn != null && !fixedIn.isBlank() ? I18n.get("telrario.report.done.fixed", count, fixedIn)
                : I18n.get("telrario.report.done.known", count);
    }
}
