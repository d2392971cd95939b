package com.telrario.common.report;

import com.telrario.common.compat.Desktop;
import com.telrario.common.platform.Platform;
import com.telrario.common.platform.SiteLinks;
import com.telrario.common.ui.Click;
import com.telrario.common.ui.Draw;
import com.telrario.common.ui.Gfx;
import com.telrario.common.ui.GuiSprites;
import com.telrario.common.ui.Icons;
import com.telrario.common.ui.Screens;
import com.telrario.common.ui.ScrollView;
import com.telrario.common.ui.Text;
import com.telrario.common.ui.settings.House;
import com.telrario.common.ui.settings.KitButton;
import com.telrario.common.ui.settings.KitCheckbox;
import com.telrario.common.ui.settings.KitFrame;
import com.telrario.common.ui.settings.KitScreen;
import com.telrario.common.ui.settings.KitStyle;
import com.telrario.common.ui.settings.TextField;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.ConfirmLinkScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/**
 * The report panel: the report's words on one side, every attachment beside it.
 *
 * <p>Title, description and contact sit on the left with Send bottom-right, the attachments
 * on the right. Below 440px it shows one view at a time. The Sent page lists the reports
 * sent for this mod on the left and the selected one's details on the right, with a status
 * line at the bottom.</p>
 *
 * <p>Switching the kind changes the attachment defaults, but any attachment the player
 * already toggled is left alone. A failed send stays on the panel with its error.</p>
 */
final class ReportScreen extends KitScreen {

    /** The privacy page the privacy note links to. */
    private static final String PRIVACY_URL = "https://site.example/privacy#reports";
    /** How many characters of a sent report's body are kept in the store. */
    private static final int BODY_KEPT = 1000;
    /** From this width the two columns share the window; below it, one view at a time. */
    private static final int TWO_COLUMNS_MIN = 440;

    // The panel page.
    private static final int SEND_W = 90;
    private static final int CAPTION_H = 12;
    private static final int ROW = 24;
    private static final int ROW_TIGHT = 20;

    // The Sent page's row geometry.
    private static final int SENT_ROW = 28;
    private static final int SENT_TITLE_DY = 5;
    private static final int SENT_STATUS_DY = 16;
    /** The small screenshot picture drawn in its attachment row. */
    private static final int MINI_W = 32;

    private static final int MINI_H = 18;

    /** The body's character limit. */
    private static final int BODY_LIMIT = 4000;

    /** From this body length on, the character count is shown. */
    private static final int COUNTER_FROM = BODY_LIMIT * 7 / 8;
    /** Room kept beside the body box inside its well. */
    private static final int BODY_BAR = 8;

    enum Page {
        REPORT,
        SENT
    }

    enum Phase {
        EDIT,
        SENDING,
        FAILED
    }

    private final ReportProvider provider;
    private final ReportKind fixedKind;
    private final String crash;
    private final String trace;
    private final Draft draft;
    private final Collector.Snapshot snapshot;
    private final String signature;
    private final String errorLine;
    private final boolean preview;

    private List<ReportStore.Sent> previewSent = List.of();
    private ReportKind kind;
    private List<Attachment> attachments;
    /** Attachment types the player toggled; a kind change leaves those alone. */
    private final Set<Attachment.Type> touched = EnumSet.noneOf(Attachment.Type.class);
    private boolean shotPending;
    private Page page = Page.REPORT;
    private Phase phase = Phase.EDIT;
    private boolean showAttached;
    /** The send in flight: cancelling a send must mean nothing happens after it. */
    private CompletableFuture<?> inFlight;
    private Component notice;
    /** The colour of {@link #notice}: grey for a greeting, green for a success, red for a problem. */
    private Tone noticeTone = Tone.DIM;

    /** The tone the notice line speaks in. */
    private enum Tone {
        DIM, GOOD, BAD
    }

    // Page state a rebuild needs to lay out the same way.
    private boolean wide;
    private int pad;
    private int wordsX;
    private int wordsW;
    private int kindY;
    private int titleCapY;
    private int bodyCapY;
    private int contactCapY = -1;
    private int accountY = -1;

    /** Where the notice line starts, and its wrapped lines; empty when there is none. */
    private int noticeY = -1;
    private List<String> noticeLines = List.of();
    private int attX;
    private int attW;
    private int attCapY;
    private int listTop;
    private int rowH;
    private int attBottom;
    private int linkX;
    private int linkY = -1;
    private int linkW;
    private int thumbX;
    private int thumbY;
    private int thumbW;
    private int thumbH;
    private final List<Row> rows = new ArrayList<>();

    private TextField titleBox;
    private TextField contactBox;
    private MultiLineEditBox bodyBox;
    private KitButton sendButton;
    private KitButton discardButton;

    // Sent page.
    private List<ReportStore.Sent> sent = List.of();
    private int selected = -1;
    /** A report to open on the next rebuild — used to show the one just sent. */
    private String selectId;
    /** Whether a status re-check is in flight. */
    private boolean refreshing;
    /** The Sent page's scrolling list. */
    private final ScrollView sentView = new ScrollView();
    /** The selected report's details, scrolled on their own. */
    private final ScrollView detailView = new ScrollView();

    private int listX;
    private int listW;
    private int sentTop;
    private int sentH;
    private int detailX;
    private int detailTop;
    private int detailBottom;
    private List<Piece> detail = List.of();

    /** Where the reply's card starts and ends, in detail coordinates — {@code -1} when none. */
    private int cardTop = -1;
    private int cardBottom;

    /** One line of the detail panel: text to draw, at a y the view decides to paint it at. */
    private record Piece(String text, int colour, int dx, int y, boolean caption) {
    }

    /** An attachment and where its row is, so a click lands on the right one. */
    private record Row(Attachment attachment, int y) {
    }

    ReportScreen(ReportProvider provider, ReportKind fixedKind, String crash, String trace,
            CompletableFuture<Path> shot, Screen parent) {
        this(provider, fixedKind, crash, trace, shot, parent, null, null);
    }

    /**
     * @param previewDraft a draft to show instead of the saved one; passing one makes this a
     *                     preview that neither sends nor saves
     * @param given        attachments to use instead of gathering them
     */
    ReportScreen(ReportProvider provider, ReportKind fixedKind, String crash, String trace,
            CompletableFuture<Path> shot, Screen parent, Draft previewDraft, List<Attachment> given) {
        super(Component.translatable("telrario.report.title", provider.name()), parent);
        this.provider = provider;
        this.fixedKind = fixedKind;
        this.crash = crash;
        this.trace = trace;
        this.preview = previewDraft != null;
        this.draft = preview ? previewDraft : Reports.store().draft(provider.id());
        // A fixed kind always wins. Otherwise the draft's kind is reused unless it is one that
        // comes from an error, and BUG is the fallback.
        this.kind = fixedKind != null ? fixedKind
                : draft.kind != null && !draft.kind.fromError() ? draft.kind : ReportKind.BUG;
        this.snapshot = Collector.snapshot(Minecraft.getInstance());
        String source = crash != null ? crash : trace;
        Signature.Result sig = source == null ? null : Signature.of(source, provider.packages());
        this.signature = sig == null ? null : sig.hash();
        // Keeps only the simple class name, e.g. "java.lang.IllegalStateException" becomes
        // "IllegalStateException". With no dot, lastIndexOf gives -1, so the whole name is kept.
        this.errorLine = sig == null ? null : sig.exceptionClass().substring(sig.exceptionClass().lastIndexOf('.') + 1);
        // Given attachments skip gathering entirely: no update check, no collection and no
        // screenshot wait, so shotPending stays false.
        if (given != null) {
            this.attachments = new ArrayList<>(given);
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        Updates.latest(provider); // start the update check early
        this.shotPending = shot != null;
        // Collection finishes off the client thread. Its result is applied through mc.execute, and
        // a failed collection still leaves an empty, non-null list so the Send button can become
        // ready.
        Collector.build(snapshot, provider, kind, crash, trace, shot != null)
                .whenComplete((list, err) -> mc.execute(() -> {
                    attachments = list != null ? new ArrayList<>(list) : new ArrayList<>();
                    if (err != null) {
                        Reports.LOG.warn("Couldn't gather everything for a report", err);
                    }
                    // The screenshot is awaited only after the list exists, because
                    // screenshotTaken edits that list in place.
                    if (shot != null) {
                        shot.whenComplete((path, e) -> mc.execute(() -> screenshotTaken(path)));
                    }
                    rebuildWidgets();
                }));
    }

    /** The screen opened on one mod's sent reports, selecting the one with the given id. */
    static ReportScreen sentPage(ReportProvider provider, String id, Screen parent) {
        // Opens on the report page's state with no crash or trace, then switches to SENT. The
        // status refresh starts before the first layout.
        ReportScreen screen = new ReportScreen(provider, null, null, null, null, parent);
        screen.page = Page.SENT;
        screen.selectId = id;
        screen.refreshSent();
        return screen;
    }

    /** Whether the Sent page is showing the report with this id right now. */
    boolean showing(String id) {
        // Checks bounds first, so a stale selected index after the list shrank never throws.
        return page == Page.SENT && selected >= 0 && selected < sent.size()
                && sent.get(selected).id.equals(id);
    }

    /** A fixed content width for previews; 0 keeps the default. */
    private int previewWidth;

    void previewWidth(int w) {
        this.previewWidth = w;
    }

    /** Shows one state of the screen, for the settings panel's reference render. */
    void previewState(Page page, Phase phase, Component notice, List<ReportStore.Sent> sent, String selected) {
        this.page = page;
        this.phase = phase;
        this.selectId = selected;
        this.notice = notice;
        this.noticeTone = phase == Phase.FAILED ? Tone.BAD : Tone.DIM;
        this.previewSent = sent == null ? List.of() : sent;
    }

    /**
     * A null path means the capture failed: the screenshot row is removed. Otherwise the row is
     * replaced with one pointing at the file, keeping the player's on/off choice. Only the first
     * screenshot attachment is handled.
     */
    private void screenshotTaken(Path path) {
        shotPending = false;
        // Before collection finishes there is no row to update. The pending flag is already
        // cleared, so the summary stops saying the picture is being taken.
        if (attachments == null) return;
        for (int i = 0; i < attachments.size(); i++) {
            Attachment a = attachments.get(i);
            if (a.type != Attachment.Type.SCREENSHOT) continue;
            if (path == null) {
                attachments.remove(i);
            } else {
                String size = "";
                // If the file's size can't be read, the size stays an empty string.
                try {
                    size = Collector.size(Files.size(path));
                } catch (IOException ignored) {
                    // The row shows the picture; the size is a detail.
                }
                attachments.set(i, new Attachment(Attachment.Type.SCREENSHOT, null, path,
                        null, size, a.on));
            }
            rebuildWidgets();
            return;
        }
    }

    @Override
    protected int maxContentWidth() {
        return previewWidth > 0 ? previewWidth : 720;
    }

    @Override
    protected int navWidth(int contentW) {
        // This also sets wide as a side effect. layout() and the painting code read wide, so this
        // must run before them on every rebuild.
        wide = contentW >= TWO_COLUMNS_MIN;
        if (!wide) return 0;
        // The left column: two fifths on the Sent page, eleven twentieths on the report page.
        return page == Page.SENT ? (contentW - 6) * 2 / 5 : (contentW - 6) * 11 / 20;
    }

    @Override
    protected String titleBeside() {
        String name = displayName();
        return name == null
                ? I18n.get("telrario.report.anonymous")
                : I18n.get("telrario.report.signed_in", name);
    }

    @Override
    protected void layout() {
        pad = KitFrame.inset(look);
        // Everything placed by the previous layout is forgotten here. Painting checks these nulls
        // and -1 values to know which parts exist in the current view.
        rows.clear();
        titleBox = contactBox = null;
        bodyBox = null;
        discardButton = sendButton = null;
        linkY = noticeY = accountY = contactCapY = -1;
        // Zero means no thumbnail is clickable until paintAttachments draws one this frame.
        thumbW = 0;

        if (page == Page.SENT) {
            // The Sent page has none of the report widgets, so it skips refreshSend.
            placeSent();
            return;
        }
        int top = panelTop + pad;
        int bottom = panelBottom - pad;
        if (wide) {
            layoutWords(navX + pad, top, navW - 2 * pad, bottom);
            placeAttachments(panelX + pad, top, panelW - 2 * pad, bottom);
        } else if (showAttached) {
            placeAttachments(panelX + pad, top, panelW - 2 * pad, bottom);
        } else {
            layoutWords(panelX + pad, top, panelW - 2 * pad, bottom);
        }
        refreshSend();
    }

    private void layoutWords(int x, int top, int w, int bottom) {
        this.wordsX = x;
        this.wordsW = w;
        int y = top;

        kindY = y;
        if (fixedKind == null) {
            // The two kind buttons split the width with a 4px gap. For example, w = 300 gives two
            // buttons of 148px.
            int half = (w - 4) / 2;
            addRenderableWidget(new KitButton(look, x, y, half, ROW_TIGHT,
                    Component.translatable(ReportKind.BUG.langKey()),
                    () -> setKind(ReportKind.BUG)).chosen(() -> kind == ReportKind.BUG));
            addRenderableWidget(new KitButton(look, x + half + 4, y, w - half - 4, ROW_TIGHT,
                    Component.translatable(ReportKind.FEATURE.langKey()),
                    () -> setKind(ReportKind.FEATURE)).chosen(() -> kind == ReportKind.FEATURE));
        }
        // Advances even with a fixed kind. That row then holds the painted kind label instead of
        // the buttons.
        y += ROW + 4;

        titleCapY = y;
        y += CAPTION_H;
        titleBox = new TextField(font, look, x, y, w, ROW_TIGHT,
                Component.translatable("telrario.report.field.title"), false);
        titleBox.setMaxLength(100);
        titleBox.setValue(draft.title);
        titleBox.setHint(Component.translatable("telrario.report.field.title.hint." + kind.wire));
        titleBox.setResponder(v -> {
            draft.title = v;
            refreshSend();
        });
        addRenderableWidget(titleBox);
        y += ROW + 4;

        bodyCapY = y;
        y += CAPTION_H;
        int bodyTop = y;
        // Send is pinned to the bottom edge. Everything below the body is stacked upward from this
        // row.
        int rowY = bottom - ROW_TIGHT;
        sendButton = addRenderableWidget(new KitButton(look, x + w - SEND_W, rowY, SEND_W, ROW_TIGHT,
                sendLabel(), this::send));

        // The row left of Send: the contact field or account line when wide, the attachments
        // button when narrow.
        int leftW = w - SEND_W - 6;
        boolean anonymous = displayName() == null;
        int contactBottom = rowY;
        if (wide) {
            if (anonymous) {
                contactBox = contactField(x, rowY, leftW);
                contactCapY = rowY - CAPTION_H;
                contactBottom = contactCapY;
            } else {
                // Signed in and wide: the account line sits beside Send, vertically inside its
                // row.
                accountY = rowY + 6;
            }
        } else {
            addRenderableWidget(new KitButton(look, x, rowY, leftW, ROW_TIGHT,
                    Component.translatable("telrario.report.attached.open", onCount()),
                    () -> {
                        showAttached = true;
                        rebuildWidgets();
                    }).icon(Icons.EYE_BUTTON));
            if (anonymous) {
                // Narrow: the contact field takes its own full-width row above the attachments
                // button.
                contactBox = contactField(x, rowY - 8 - ROW_TIGHT, w);
                contactCapY = rowY - 8 - ROW_TIGHT - CAPTION_H;
                contactBottom = contactCapY;
            } else {
                // 8px gap plus about one text line above the button row.
                accountY = rowY - 8 - 10;
                contactBottom = accountY;
            }
        }

        // Long notices get two lines at most, the second trimmed.
        Component line = noticeLine();
        noticeLines = line == null ? List.of() : Text.wrap(font, line.getString(), w);
        if (noticeLines.size() > 2) {
            // With three or more lines, the second is cut and marked with an ellipsis. For
            // example, five wrapped lines become the first line plus the trimmed second.
            noticeLines = List.of(noticeLines.get(0), Text.trim(font, noticeLines.get(1) + " \u2026", w));
        }
        if (!noticeLines.isEmpty()) {
            // The notice stacks above the contact field or account line, and the body ends above
            // it.
            noticeY = contactBottom - 6 - noticeLines.size() * Text.lineStep(font);
            contactBottom = noticeY;
        }

        // The body keeps at least 30px even when the window is too short for everything to fit.
        int bodyH = Math.max(30, contactBottom - 8 - bodyTop);
        // The body's text colour: the theme's own when themed, light grey otherwise.
        int ink = house ? House.TEXT : 0xFFE0E0E0;
        // The box is BODY_BAR narrower than the column. bodyWell adds it back so the well spans
        // the full width.
        bodyBox = ReportCalls.bodyBox(font, x, bodyTop, w - BODY_BAR, bodyH, ink,
                house ? House.SHADOW : true, Component.translatable("telrario.report.field.body"));
        bodyBox.setCharacterLimit(BODY_LIMIT);
        bodyBox.setValue(draft.body);
        // Edits go straight into the draft. It is saved when the screen is removed, not on every
        // keystroke.
        bodyBox.setValueListener(v -> draft.body = v);
        addRenderableWidget(bodyBox);
    }

    private TextField contactField(int x, int y, int w) {
        TextField field = new TextField(font, look, x, y, w, ROW_TIGHT,
                Component.translatable("telrario.report.field.contact"), false);
        field.setMaxLength(100);
        field.setValue(draft.contact);
        field.setHint(Component.translatable("telrario.report.field.contact.hint"));
        field.setResponder(v -> {
            draft.contact = v;
            refreshSend();
        });
        return addRenderableWidget(field);
    }

    /**
     * What the notice line says — the current notice, else the send's own progress;
     * {@code null} when there is nothing to say.
     */
    private Component noticeLine() {
        if (notice != null) return notice;
        return phase == Phase.SENDING ? Component.translatable("telrario.report.sending.line") : null;
    }

    private void placeAttachments(int left, int top, int w, int bottom) {
        attX = left;
        attW = w;
        attCapY = top;
        listTop = top + CAPTION_H + 2;
        attBottom = bottom;
        if (attachments == null) return;

        // Full-height rows only when the trailer beneath the list still fits; tight ones otherwise.
        int noteH = 4 * Text.lineStep(font) + 4 + 10;
        // Example: listTop 40 and 5 attachments need 40 + 120 + 8 + 54 = 222. If bottom is under
        // 222, rows shrink to ROW_TIGHT.
        rowH = listTop + attachments.size() * ROW + 8 + noteH <= bottom ? ROW : ROW_TIGHT;
        int eyeX = left + w - 4 - ROW_TIGHT;

        for (int i = 0; i < attachments.size(); i++) {
            Attachment a = attachments.get(i);
            // Rows are stored with their y so painting and clicks use the same geometry as the
            // widgets.
            int rowTop = listTop + i * rowH;
            rows.add(new Row(a, rowTop));

            // The checkbox takes what the summary and the eye button leave, never under 16px.
            int summaryW = summaryWidth(a, w);
            int boxW = Math.max(16, eyeX - 6 - summaryW - (left + 6));
            // Centred vertically in the row: a 16px box in a 24px row sits 4px down.
            KitCheckbox box = new KitCheckbox(left + 6, rowTop + (rowH - 16) / 2, boxW,
                    Component.translatable(a.langKey()), () -> a.on, v -> toggle(a));
            box.setTooltip(Tooltip.create(Component.translatable(a.langKey() + ".tooltip")));
            addRenderableWidget(box);

            // Every attachment can be looked at before it leaves. A screenshot opens its
            // picture, and until the capture lands there is none.
            boolean canView = a.type != Attachment.Type.SCREENSHOT || a.image != null;
            KitButton eye = new KitButton(look, eyeX, rowTop + (rowH - ROW_TIGHT) / 2,
                    ROW_TIGHT, ROW_TIGHT,
                    Component.translatable(a.type == Attachment.Type.SCREENSHOT
                            ? "telrario.report.attachment.view_image" : "telrario.report.attachment.view"),
                    () -> view(a))
                    .ghost(Icons.EYE);
            // A screenshot with no image yet still shows the eye button, but greyed out.
            eye.active = canView;
            eye.setTooltip(Tooltip.create(eye.getMessage()));
            addRenderableWidget(eye);
        }
    }

    /** The room one attachment's summary is given: at most two fifths of its row. */
    private int summaryWidth(Attachment attachment, int w) {
        if (attachment.type == Attachment.Type.SCREENSHOT && attachment.image != null) {
            return MINI_W;
        }
        // The cap is two fifths of the row's free width. For example, w = 200 gives (200 - 12 -
        // 20) * 2 / 5 = 67px, so long summaries are trimmed to that.
        return Math.min(font.width(summary(attachment)), (w - 12 - ROW_TIGHT) * 2 / 5);
    }

    private void placeSent() {
        sent = sentList();
        // With duplicate ids, the last match wins.
        if (selectId != null) {
            for (int i = 0; i < sent.size(); i++) {
                if (sent.get(i).id.equals(selectId)) selected = i;
            }
            // The pending id is kept while the list is empty, so a later rebuild after the status
            // refresh can still select it.
            if (!sent.isEmpty()) selectId = null;
        }
        // A stale index past the end falls back to the first row, or to -1 when nothing is left.
        if (selected >= sent.size()) selected = sent.isEmpty() ? -1 : 0;
        if (selected < 0 && !sent.isEmpty()) selected = 0;

        int noticeRoom = Text.lineStep(font) + 6;
        this.sentTop = panelTop + pad;
        if (wide) {
            listX = navX + pad;
            listW = navW - 2 * pad;
            sentH = panelBottom - pad - sentTop;
            detailX = panelX + pad;
            detailTop = panelTop + pad;
        } else {
            listX = panelX + pad;
            listW = panelW - 2 * pad;
            // Narrow: the list shows two to three rows, 2 * 28 + 2 = 58 up to 86px, and scrolls
            // past that.
            sentH = Math.min(3, Math.max(sent.size(), 2)) * SENT_ROW + 2;
            detailX = listX;
            detailTop = sentTop + sentH + 10;
        }
        int detailW = wide ? panelW - 2 * pad : listW;
        // The detail area keeps at least 20px even when the window is short. It stays clear of the
        // status line at the bottom.
        detailBottom = Math.max(detailTop + 20, panelBottom - pad - noticeRoom);

        sentView.setBounds(listX, sentTop, listW, sentH, 3, 1, 1);
        sentView.setContentHeight(sent.size() * SENT_ROW);

        detailView.setBounds(detailX, detailTop, detailW, detailBottom - detailTop, 0, 0, 0);
        ReportStore.Sent chosen = selectedSent();
        if (chosen == null) {
            detail = List.of();
            cardTop = -1;
            detailView.setContentHeight(0);
            return;
        }
        // Laid out twice on purpose: the first pass learns whether the text needs the bar,
        // the second builds it at that width.
        int w = detailView.layout(contentW -> buildDetail(chosen, contentW));
        buildDetail(chosen, w);
        String key = ReplyTracker.key(chosen);
        // Opening a report marks its current reply as told. The store is notified only when the
        // reply key changed, so an unchanged reply doesn't write again on every rebuild. A preview
        // never marks anything.
        if (!preview && key != null && !key.equals(chosen.toldReply)) {
            ReplyTracker.told(chosen);
            Reports.store().sentChanged();
        }
    }

    private ReportStore.Sent selectedSent() {
        return selected >= 0 && selected < sent.size() ? sent.get(selected) : null;
    }

    /**
     * Everything the detail panel holds: the report's own words, the reply — who answered
     * when — in its own card when there is one, a note when there is none, and the
     * conversation's state. Returns the content height.
     */
    private int buildDetail(ReportStore.Sent entry, int w) {
        List<Piece> out = new ArrayList<>();
        int step = Text.lineStep(font);
        int y = 0;
        // A report stored without a title shows its id instead.
        for (String line : Text.wrap(font, entry.title == null ? entry.id : entry.title, w)) {
            out.add(new Piece(line, cStrong(), 0, y, false));
            y += step;
        }
        y += 2;
        // The report's id, kind and the day it was sent.
        out.add(new Piece(Text.trim(font, entry.id + "  ·  "
                + I18n.get(ReportKind.byWire(entry.kind).langKey()) + "  ·  "
                + DateTimeFormatter.ofPattern("d MMM yyyy").withZone(ZoneId.systemDefault())
                .format(Instant.ofEpochMilli(entry.sentAt)), w), cDim(), 0, y, false));
        y += step;
        out.add(new Piece(Text.trim(font, progress(entry), w), progressColour(entry), 0, y, false));
        y += step;
        if (entry.body != null && !entry.body.isBlank()) {
            y += 6;
            for (String line : Text.wrap(font, entry.body.strip(), w)) {
                out.add(new Piece(line, cText(), 0, y, false));
                y += step;
            }
        }

        // The reply, in its own card with the author and date above it.
        y += 10;
        // A caption piece carries a translation key, not text. paintCaption translates it and
        // ignores the colour and dx.
        out.add(new Piece("telrario.report.sent.answer", 0, 0, y, true));
        y += CAPTION_H + 2;
        // cardTop and cardBottom are set as a side effect here. drawSent reads them to draw the
        // card behind these lines.
        if (ReplyTracker.key(entry) != null) {
            cardTop = y;
            // Text inside the card is inset 8px on each side. At least 1px is kept so wrapping
            // never gets a zero width.
            int inner = Math.max(1, w - 16);
            y += 7; // inside the card's top
            String from = from(entry);
            if (from != null) {
                out.add(new Piece(Text.trim(font, from, inner), cDim(), 8, y, false));
                y += step + 3;
            }
            for (String line : Text.wrap(font, entry.reply.strip(), inner)) {
                out.add(new Piece(line, cText(), 8, y, false));
                y += step;
            }
            y += 6; // inside the card's bottom
            cardBottom = y;
        } else {
            cardTop = -1;
            for (String line : Text.wrap(font, I18n.get("telrario.report.sent.no_answer", provider.name()), w)) {
                out.add(new Piece(line, cDim(), 0, y, false));
                y += step;
            }
        }

        // The conversation's state, when the report has one.
        if (entry.thread != null) {
            y += 10;
            out.add(new Piece("telrario.report.sent.conversation", 0, 0, y, true));
            y += CAPTION_H + 2;
            String line = entry.threadUnread > 0
                    ? I18n.get("telrario.report.sent.conversation.new", entry.threadUnread)
                    : "closed".equals(entry.thread)
                    ? I18n.get("telrario.report.sent.conversation.closed", entry.threadMessages)
                    : I18n.get("telrario.report.sent.conversation.open", entry.threadMessages);
            for (String wrapped : Text.wrap(font, line, w)) {
                out.add(new Piece(wrapped, entry.threadUnread > 0 ? KitStyle.info() : cDim(), 0, y, false));
                y += step;
            }
        }
        detail = out;
        return y;
    }

    /** The reply's date in full, with the time. */
    private static String date(long millis) {
        return DateTimeFormatter.ofPattern("d MMM yyyy, HH:mm")
                .withZone(ZoneId.systemDefault()).format(Instant.ofEpochMilli(millis));
    }

    /** Who answered and when, in words — {@code null} when the server said neither. */
    private static String from(ReportStore.Sent entry) {
        boolean by = entry.repliedBy != null && !entry.repliedBy.isBlank();
        boolean at = entry.repliedAt > 0;
        // repliedAt is in seconds and date() takes milliseconds, hence the factor of 1000.
        if (by && at) return I18n.get("telrario.report.sent.from_at", entry.repliedBy, date(entry.repliedAt * 1000));
        if (by) return I18n.get("telrario.report.sent.from", entry.repliedBy);
        if (at) return I18n.get("telrario.report.sent.at", date(entry.repliedAt * 1000));
        return null;
    }

    private List<ReportStore.Sent> sentList() {
        return preview ? previewSent : Reports.store().sent(provider.id());
    }

    @Override
    protected List<KitButton> footerLeft() {
        List<KitButton> out = new ArrayList<>();
        if (page == Page.SENT) {
            out.add(button(Component.translatable("telrario.report.attached.back"),
                    () -> switchPage(Page.REPORT)));
            KitButton copy = button(Component.translatable("telrario.report.done.copy_id"),
                    () -> {
                        // Checked again at click time because the list can change after the
                        // buttons were built.
                        if (selected >= 0 && selected < sent.size()) {
                            minecraft.keyboardHandler.setClipboard(sent.get(selected).id);
                        }
                    }).icon(Icons.COPY_BUTTON);
            // Destructive, so it asks first.
            KitButton delete = button(Component.translatable("telrario.report.sent.delete"),
                    this::deleteSelected)
                    .confirm(Component.translatable("telrario.report.sent.delete.armed"))
                    .icon(Icons.TRASH_BUTTON);
            delete.setTooltip(Tooltip.create(Component.translatable("telrario.report.sent.delete.tooltip")));
            // Copy and Delete need a selected report. An empty list leaves both greyed.
            copy.active = delete.active = selected >= 0;
            // The conversation lives on its own page; this button opens it, carrying the
            // unread count when there are new messages.
            ReportStore.Sent chosen = selectedSent();
            if (chosen != null && chosen.thread != null) {
                Component label = chosen.threadUnread > 0
                        ? Component.translatable("telrario.report.sent.thread.new", chosen.threadUnread)
                        : Component.translatable("telrario.report.sent.thread");
                KitButton talk = button(label,
                        () -> Screens.open(new ReportThreadScreen(provider, chosen, this)));
                talk.setTooltip(Tooltip.create(Component.translatable("telrario.report.sent.thread.tooltip")));
                // A preview has nothing to send a message to.
                talk.active = !preview;
                out.add(talk);
            }
            out.add(copy);
            out.add(delete);
            return out;
        }
        if (!wide && showAttached) {
            out.add(button(Component.translatable("telrario.report.attached.back"), () -> {
                showAttached = false;
                rebuildWidgets();
            }));
            return out;
        }
        out.add(button(Component.translatable("telrario.report.tab.sent", sentList().size()),
                () -> switchPage(Page.SENT)));
        // Offered only when nobody is signed in and the identity has a sign-in screen.
        Screen signIn =
                displayName() == null && provider.identity() != null
                        ? provider.identity().signInScreen(this) : null;
        if (signIn != null) {
            KitButton signInButton = button(Component.translatable("telrario.report.sign_in"),
                    () -> Screens.open(provider.identity().signInScreen(this)));
            signInButton.setTooltip(Tooltip.create(
                    Component.translatable("telrario.report.sign_in.tooltip")));
            out.add(signInButton);
        }
        if (phase == Phase.FAILED) {
            KitButton copy = button(Component.translatable("telrario.report.copy"), this::copyAll)
                    .icon(Icons.COPY_BUTTON);
            copy.setTooltip(Tooltip.create(Component.translatable("telrario.report.copy.tooltip")));
            KitButton save = button(Component.translatable("telrario.report.save"), this::saveAll)
                    .icon(Icons.SAVE_BUTTON);
            save.setTooltip(Tooltip.create(Component.translatable("telrario.report.save.tooltip")));
            out.add(copy);
            out.add(save);
        } else {
            discardButton = button(Component.translatable("telrario.report.discard"),
                    this::discard)
                    .confirm(Component.translatable("telrario.report.discard.armed"));
            discardButton.setTooltip(Tooltip.create(
                    Component.translatable("telrario.report.discard.tooltip")));
            // Discard has nothing to clear while the draft is empty.
            discardButton.active = !draft.isEmpty();
            out.add(discardButton);
        }
        return out;
    }

    private void switchPage(Page target) {
        this.page = target;
        notice = null;
        // Entering the Sent page re-checks statuses. refreshSent skips this when a check is
        // already running.
        if (target == Page.SENT) refreshSent();
        rebuildWidgets();
    }

    private void setKind(ReportKind newKind) {
        kind = newKind;
        draft.kind = newKind;
        if (attachments != null) {
            for (Attachment a : attachments) {
                // Types the player toggled keep their state. Every other type takes the new kind's
                // default.
                if (!touched.contains(a.type)) a.on = Collector.defaultOn(a.type, newKind);
            }
        }
        rebuildWidgets();
    }

    private void toggle(Attachment a) {
        a.on = !a.on;
        // Recorded by type, so a later kind change leaves every attachment of this type as the
        // player set it.
        touched.add(a.type);
    }

    private void view(Attachment a) {
        if (a.type == Attachment.Type.SCREENSHOT) {
            // Opens the picture itself.
            if (a.image != null) Desktop.open(a.image);
            return;
        }
        // The full contents of one attachment, in a window of their own.
        Screens.open(new ReportViewScreen(a, summary(a), this));
    }

    private void discard() {
        // Clears the text fields only. The chosen kind stays.
        draft.title = "";
        draft.body = "";
        draft.contact = "";
        if (!preview) {
            Reports.store().saveDraft(provider.id(), draft);
        }
        rebuildWidgets();
    }

    private Component sendLabel() {
        String s;
        switch (phase) {
            case SENDING -> s = "telrario.report.sending";
            case FAILED -> s = "telrario.report.retry";
            default -> s = "telrario.report.send";
        }
        return Component.translatable(s);
    }

    private void refreshSend() {
        if (discardButton != null) {
            discardButton.active = !draft.isEmpty();
        }
        if (sendButton == null) return;
        sendButton.setMessage(sendLabel());
        // Ready needs collection to have finished (attachments non-null) and a non-blank title.
        // The body and contact are optional.
        boolean ready = attachments != null && !draft.title.isBlank();
        // Clickable during a send: pressing it then cancels. Otherwise greyed until there
        // is a title and the collection has finished.
        sendButton.active = phase == Phase.SENDING || ready;
        sendButton.setTooltip(phase == Phase.SENDING
                ? Tooltip.create(Component.translatable("telrario.report.sending.tooltip"))
                : ready ? null
                : Tooltip.create(Component.translatable(attachments == null
                ? "telrario.report.send.collecting" : "telrario.report.send.needs_title")));
    }

    private String displayName() {
        ReportIdentity id = provider.identity();
        if (id == null) return null;
        try {
            return id.displayName();
        } catch (Throwable ignored) {
            return null;
        }
    }

    private ReportPayload.Input input() {
        boolean anonymous = displayName() == null;
        return new ReportPayload.Input(
                kind, provider.id(), Reports.modVersion(provider), provider.packages(),
                draft.title.trim(), draft.body.trim(),
                anonymous ? draft.contact.trim() : null,
                Reports.store().install(), signature, snapshot.system(), snapshot.mods(),
                snapshot.shaderPack(), attachments == null ? List.of() : new ArrayList<>(attachments));
    }

    // ---- Sending ---------------------------------------------------------------------

    private void send() {
        if (phase == Phase.SENDING) {
            // Interrupting the composed future makes finishSend see the cancellation and ignore
            // whatever arrives later.
            if (inFlight != null) inFlight.cancel(true);
            phase = Phase.EDIT;
            say(Component.translatable("telrario.report.cancelled"), Tone.DIM);
            return;
        }
        // A preview never sends. The same readiness rules as the Send button apply, in case it is
        // reached another way.
        if (preview || attachments == null || draft.title.isBlank()) return;
        phase = Phase.SENDING;
        notice = null;
        // The payload and identity are read here on the client thread. The async stages then work
        // from these captured values.
        ReportPayload.Input payload = input();
        ReportIdentity identity = provider.identity();
        Minecraft mc = Minecraft.getInstance();

        var future = CompletableFuture.supplyAsync(() -> {
                    try {
                        return ReportPayload.encode(payload);
                    } catch (IOException e) {
                        // Wrapped so the failure arrives as err in whenComplete rather than
                        // escaping the supplier.
                        throw new CompletionException(e);
                    }
                })
                .thenCompose(body -> Reports.sender().send(body, bearer(identity)));
        inFlight = future;
        // The future is passed along so finishSend can tell whether it is still the current send.
        future.whenComplete((r, err) -> mc.execute(() -> finishSend(future, payload, r, err)));
        rebuildWidgets();
    }

    private static String bearer(ReportIdentity identity) {
        if (identity == null) return null;
        try {
            return identity.bearer();
        } catch (Throwable ignored) {
            // A failing identity sends without credentials instead of breaking the send.
            return null;
        }
    }

    private void finishSend(CompletableFuture<?> future, ReportPayload.Input payload,
            ReportSender.Result r, Throwable err) {
        // A completion that no longer matches inFlight belongs to a send that was cancelled or
        // replaced by a newer one. Cancelling leaves inFlight pointing at the cancelled future, so
        // isCancelled() catches a late result from that send too. Returning here keeps a late
        // response from overwriting the phase, the notice or the draft.
        if (future != inFlight || err instanceof CancellationException || future.isCancelled()) {
            return; // cancelled; a late response must not change the screen
        }
        // Cleared only once a result is accepted, so the guard above keeps telling this send apart
        // from stale ones until then.
        inFlight = null;
        if (r != null && r.ok()) {
            ReportStore.Sent entry = new ReportStore.Sent();
            entry.id = r.id();
            entry.token = r.deleteToken();
            entry.mod = provider.id();
            entry.kind = payload.kind().wire;
            entry.title = payload.title();
            entry.sentAt = System.currentTimeMillis();
            entry.status = r.status() == null ? "new" : r.status();
            entry.fixedIn = r.fixedIn();
            // The stored body keeps BODY_KEPT characters in all: BODY_KEPT - 1 of the text plus
            // the ellipsis. For example, a 4000-character body is stored as its first 999
            // characters and "…".
            entry.body = payload.body().length() > BODY_KEPT
                    ? payload.body().substring(0, BODY_KEPT - 1) + "…" : payload.body();
            // The new entry records its current status key as already told.
            entry.toldStatus = ReplyTracker.statusKey(entry);
            Reports.store().addSent(entry);
            // A newer version is offered after a problem report, not after a feature request.
            boolean problem = payload.kind() != ReportKind.FEATURE;
            if (problem) tellUpdate(provider);
            draft.title = "";
            draft.body = "";
            draft.contact = "";
            // Saved right away, even though removed() saves again. This way the cleared draft is
            // stored even if the success dialog leads elsewhere.
            Reports.store().saveDraft(provider.id(), draft);
            phase = Phase.EDIT;
            notice = null;
            // The success window replaces this screen and returns to its parent; when this
            // screen is no longer in front, a toast says it instead.
            if (Screens.current() == this) {
                Screens.open(ReportSentDialog.real(provider, r, problem, parent));
            } else {
                Replies.voice(provider).toast("telrario.report.done.toast", r.id());
            }
            return;
        }
        // The failure stays on the panel, with Retry, Copy and Save at hand.
        phase = Phase.FAILED;
        // A null result means the send ended in an exception, reported as "offline". Otherwise the
        // server's error code picks the message key.
        String key = r == null ? "offline" : r.error();
        // An empty string fills the message argument when the result carries none.
        notice = Component.translatable("telrario.report.error." + key, r != null && r.arg() != null ? r.arg() : "");
        noticeTone = Tone.BAD;
        if (err != null) {
            Reports.LOG.warn("Sending a report failed", err);
        }
        // Rebuilt only while in front. Otherwise the phase and notice are in place for when the
        // screen is next laid out.
        if (Screens.current() == this) rebuildWidgets();
    }

    /**
     * After a problem report, tells in chat about a newer version of the mod when there is
     * one. Says nothing when there is nothing to say.
     */
    private static void tellUpdate(ReportProvider reportProvider) {
        Minecraft mc = Minecraft.getInstance();
        Updates.latest(reportProvider).whenComplete((latest, err) -> mc.execute(() -> {
            String have = UpdateCheck.plain(Reports.modVersion(reportProvider));
            UpdateCheck.Latest newer = UpdateCheck.newer(have, latest);
            if (newer == null) return;
            Replies.chat(Updates.links(Replies.voice(reportProvider).warn("telrario.report.update.chat",
                    reportProvider.name(), UpdateCheck.plain(newer.latest()), have), newer));
        }));
    }

    private void say(Component text, Tone tone) {
        notice = text;
        noticeTone = tone;
        rebuildWidgets();
    }

    private void copyAll() {
        minecraft.keyboardHandler.setClipboard(ReportPayload.asText(input()));
        say(Component.translatable("telrario.report.copied"), Tone.GOOD);
    }

    /** Saves the report's text, and the screenshot when it is included, as a zip in the config folder. */
    private void saveAll() {
        // A preview has no report of its own to save.
        if (preview) return;
        ReportPayload.Input payload = input();
        Path dir = Platform.configDir().resolve("telrario").resolve("reports");
        String stamp = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss").withZone(ZoneId.systemDefault())
                .format(Instant.now());
        Path zip = dir.resolve(provider.id() + "-report-" + stamp + ".zip");
        Minecraft mc = Minecraft.getInstance();
        // Runs off the client thread. Only the resulting notice and the folder opening go back
        // through mc.execute.
        CompletableFuture.runAsync(() -> {
            try {
                Files.createDirectories(dir);
                // Closing the ZipOutputStream first writes the zip's central directory. Without it
                // the file would be unreadable.
                try (OutputStream out = Files.newOutputStream(zip); ZipOutputStream z = new ZipOutputStream(out)) {
                    z.putNextEntry(new ZipEntry("report.txt"));
                    z.write(ReportPayload.asText(payload).getBytes(StandardCharsets.UTF_8));
                    z.closeEntry();
                    Attachment shot = ReportPayload.find(payload, Attachment.Type.SCREENSHOT);
                    // The screenshot goes in only when it is switched on and the file still
                    // exists. Otherwise the zip holds just the text.
                    if (shot != null && shot.on && shot.image != null && Files.exists(shot.image)) {
                        z.putNextEntry(new ZipEntry("screenshot.jpg"));
                        z.write(Files.readAllBytes(shot.image));
                        z.closeEntry();
                    }
                }
                mc.execute(() -> {
                    say(Component.translatable("telrario.report.saved", zip.getFileName().toString()), Tone.GOOD);
                    Desktop.open(dir);
                });
            } catch (IOException e) {
                // Any I/O failure, including creating the folder, ends in the same notice. The
                // partial zip is left as it is.
                mc.execute(() -> say(Component.translatable("telrario.report.save.failed"), Tone.BAD));
            }
        });
    }

    /** Asks the server for the sent reports' current status, once at a time. */
    private void refreshSent() {
        if (preview) return;
        List<ReportStore.Sent> mine = Reports.store().sent(provider.id());
        // No request when there is nothing to check, or while one is already running.
        if (mine.isEmpty() || refreshing) return;
        refreshing = true;
        Minecraft mc = Minecraft.getInstance();
        Reports.sender().statuses(mine).whenComplete((list, err) -> mc.execute(() -> {
            // Cleared even when the check failed, so the next visit can try again.
            refreshing = false;
            if (list != null) {
                Replies.arrived(list);
            }
            // Rebuilt only if the player is still looking at the Sent page of this screen.
            if (Screens.current() == this && page == Page.SENT) {
                rebuildWidgets();
            }
        }));
    }

    private void deleteSelected() {
        // Checked again because the selection may have moved since the button was armed.
        if (preview || selected < 0 || selected >= sent.size()) return;
        ReportStore.Sent chosen = sent.get(selected);
        Minecraft mc = Minecraft.getInstance();
        Reports.sender().delete(chosen).whenComplete((ok, err) -> mc.execute(() -> {
            if (Boolean.TRUE.equals(ok)) {
                // The local entry is removed only after the server confirms. A failed or refused
                // delete keeps it.
                Reports.store().removeSent(chosen.id);
                notice = Component.translatable("telrario.report.sent.deleted", chosen.id);
                noticeTone = Tone.GOOD;
            } else {
                notice = Component.translatable("telrario.report.sent.delete.failed");
                noticeTone = Tone.BAD;
            }
            if (Screens.current() == this) rebuildWidgets();
        }));
    }

    private int onCount() {
        int n = 0;
        if (attachments != null) {
            for (Attachment a : attachments) {
                if (a.on) n++;
            }
        }
        return n;
    }

    // Tone colours come from the style.
    static int good() {
        return KitStyle.good();
    }

    static int bad() {
        return KitStyle.bad();
    }

    /** The notice's tone. */
    private int tone(Tone tone) {
        return switch (tone) {
            case DIM -> cDim();
            case GOOD -> good();
            case BAD -> bad();
        };
    }

    /** A field caption, drawn the way the kit draws captions. */
    private void paintCaption(Gfx ctx, String key, int x, int y, int w) {
        KitFrame.caption(ctx, font, look, Component.translatable(key), x, y, w);
    }

    // ---- Painting --------------------------------------------------------------------

    @Override
    protected void drawUnder(Gfx ctx, int mouseX, int mouseY, float delta) {
        if (navW > 0) {
            KitFrame.panel(ctx, look, navX, panelTop, navW, panelBottom - panelTop);
        }
        if (page == Page.SENT) {
            drawSent(ctx, mouseX, mouseY);
            return;
        }
        if (titleBox != null) {
            paintWords(ctx);
        }
        if (wide || showAttached) {
            paintAttachments(ctx, mouseX, mouseY);
        }
    }

    private void paintWords(Gfx ctx) {
        int left = wordsX;
        int w = wordsW;
        boolean shadowed = shadow();
        if (fixedKind != null) {
            // The fixed kind in bold, followed by the exception's simple class name when known.
            Component label = Component.translatable(fixedKind.langKey())
                    .withStyle(ChatFormatting.BOLD);
            ctx.text(font, label, left, kindY + 6, cWarn(), shadowed);
            if (errorLine != null) {
                int lw = font.width(label) + 8;
                ctx.text(font, Text.trim(font, errorLine, w - lw), left + lw,
                        kindY + 6, cDim(), shadowed);
            }
        }
        paintCaption(ctx, "telrario.report.field.title", left, titleCapY, w);

        paintCaption(ctx, "telrario.report.field.body", left, bodyCapY, w);
        // The character count, shown near the limit and red at it.
        int length = draft.body.length();
        // COUNTER_FROM is 4000 * 7 / 8 = 3500, so the count appears for the last 500 characters.
        if (length >= COUNTER_FROM) {
            String count = length + " / " + BODY_LIMIT;
            int cw = font.width(count);
            // A plain background behind the count, so the caption line doesn't show through it.
            ctx.fill(left + w - cw - 4, bodyCapY - 1, left + w, bodyCapY + 9,
                    house ? House.FACE : -0x39393A);
            // At exactly BODY_LIMIT the count turns red. The box's character limit stops it from
            // going higher.
            Text.right(ctx, font, count, left + w, bodyCapY, length >= BODY_LIMIT ? bad() : cWarn());
        }
        if (bodyBox != null) {
            bodyWell(ctx, bodyBox.getX(), bodyBox.getY(), bodyBox.getWidth() + BODY_BAR, bodyBox.getHeight(), bodyBox.isFocused());
        }
        // The body's placeholder, for the current kind, until typing begins.
        if (bodyBox != null && draft.body.isEmpty()) {
            List<String> hint = Text.wrap(font, I18n.get("telrario.report.field.body.hint."
                    + kind.wire), bodyBox.getWidth() - 10);
            int py = bodyBox.getY() + 5;
            for (String line : hint) {
                // Hint lines that would spill past the box's bottom are dropped.
                if (py + 9 > bodyBox.getY() + bodyBox.getHeight()) break;
                ctx.text(font, line, bodyBox.getX() + 5, py,
                        house ? House.TEXT_DIM : 0xFF8A8A8A, false);
                py += Text.lineStep(font);
            }
        }

        if (contactCapY >= 0) {
            paintCaption(ctx, "telrario.report.field.contact", left, contactCapY, w);
        }
        if (accountY >= 0) {
            int room = wide ? w - SEND_W - 6 : w;
            ctx.text(font, Text.trim(font, I18n.get("telrario.report.contact.account"), room), left, accountY, cDim(), shadowed);
        }
        // The notice line, wrapped to the well's width (two lines at most).
        if (noticeY >= 0) {
            int y = noticeY;
            // With no notice, the line is the sending progress, always in the dim tone.
            Tone level = notice != null ? noticeTone : Tone.DIM;
            for (String line : noticeLines) {
                ctx.text(font, line, left, y, tone(level), shadowed);
                y += Text.lineStep(font);
            }
        }
    }

    /**
     * The body's well: the theme's sunken fill with a rim that brightens on focus when
     * themed, the vanilla text field sprite otherwise.
     */
    private void bodyWell(Gfx ctx, int x, int y, int w, int h, boolean focused) {
        if (house) {
            // Focused and themed, the rim is white with shadows on, else the accent. Unfocused, it
            // is opaque black.
            int edge = focused ? (House.SHADOW ? -1 : House.accent()) : -0x1000000;
            House.sunken(ctx, x, y, w, h, edge);
        } else {
            GuiSprites.blit(ctx, Identifier.withDefaultNamespace(
                    focused ? "widget/text_field_highlighted" : "widget/text_field"), x, y, w, h);
        }
    }

    private void paintAttachments(Gfx ctx, int mouseX, int mouseY) {
        int left = attX;
        int w = attW;
        boolean sh = shadow();
        paintCaption(ctx, "telrario.report.attached", left, attCapY, w);

        if (attachments == null) {
            KitStyle.emptyState(ctx, font, I18n.get("telrario.report.collecting"),
                    null, left, w, listTop + 40);
            return;
        }

        // The attachment list is one card, with rules between the rows.
        int listH = rows.size() * rowH;
        // The card starts 2px above the first row and is 3px taller than the rows, so the rules
        // and washes sit inside it.
        KitFrame.groupCard(ctx, look, left, listTop - 2, w, listH + 3);
        Component tip = null;
        for (int i = 0; i < rows.size(); i++) {
            Row row = rows.get(i);
            if (i > 0) KitFrame.rule(ctx, look, left + 6, row.y() - 1, w - 12);
            if (Draw.over(mouseX, mouseY, left, row.y(), w, rowH)) {
                KitStyle.rowWash(ctx, left + 1, row.y(), w - 2, rowH - 1, false, true);
            }
            Attachment a = row.attachment();
            // Summaries end left of the eye button, with 6px to spare.
            int right = left + w - 4 - ROW_TIGHT - 6;
            if (a.type == Attachment.Type.SCREENSHOT && a.image != null) {
                // The picture itself, small enough to share the row with its box.
                int py = row.y() + (rowH - MINI_H) / 2;
                paintPicture(ctx, a, right - MINI_W, py, MINI_W, MINI_H);
            } else {
                String text = summary(a);
                int summaryW = summaryWidth(a, w);
                if (summaryW > 0) {
                    Text.right(ctx, font, Text.trim(font, text, summaryW),
                            right, row.y() + (rowH - 8) / 2, cDim());
                }
            }
        }

        // Below the list: what was removed from the included files.
        int y = listTop + listH + 8;
        Map<LogScrubber.Kind, Integer> removed = removedTotal();
        String line = removed.isEmpty() ? I18n.get("telrario.report.removed.none")
                : I18n.get("telrario.report.removed", removedText(removed));
        for (String wrapped : Text.wrap(font, line, w)) {
            // The trailer stops 20px above the bottom, leaving room for the privacy link. Lines
            // that don't fit are dropped.
            if (y + 20 > attBottom) {
                break;
            }
            ctx.text(font, wrapped, left, y, cDim(), sh);
            y += Text.lineStep(font);
        }

        // One plain link to the privacy page.
        String link = I18n.get("telrario.report.privacy");
        this.linkX = left;
        this.linkY = y + 3;
        this.linkW = Math.min(font.width(link), w);
        // The hit area is the 9px text plus 1px above and below. mouseClicked tests the same
        // rectangle.
        boolean linkHot = Draw.over(mouseX, mouseY, linkX, linkY - 1, linkW, 9 + 2);
        int linkColour = linkHot ? cStrong() : cValue();
        ctx.text(font, Text.trim(font, link, w), linkX, linkY, linkColour, sh);
        // The link's underline.
        ctx.fill(linkX, linkY + 9, linkX + linkW, linkY + 9 + 1, linkColour);
        if (linkHot) {
            tip = Component.literal(PRIVACY_URL);
        }

        // The screenshot at 16:9, as large as fits under the link.
        thumbW = 0;
        Attachment shot = screenshot();
        int top = linkY + 9 + 10;
        int room = attBottom - top;
        // The thumbnail is drawn only with at least 40px of room below the link.
        if (shot != null && shot.image != null && room >= 40) {
            int tw = w;
            // Fitted to 16:9 within width and height. For example, w = 240 gives 240x135, and if
            // only 100px of room is left it becomes 177x100.
            int th = tw * 9 / 16;
            if (th > room) {
                th = room;
                tw = th * 16 / 9;
            }
            thumbX = left + (w - tw) / 2;
            thumbY = top;
            thumbW = tw;
            thumbH = th;
            paintPicture(ctx, shot, thumbX, thumbY, tw, th);
            boolean hot = Draw.over(mouseX, mouseY, thumbX, thumbY, tw, th);
            if (hot) {
                Draw.outline(ctx, thumbX - 1, thumbY - 1, tw + 2, th + 2, house ? House.accent() : -1);
                tip = Component.translatable("telrario.report.attachment.view_image");
            }
            if (!shot.on) {
                // A screenshot left out of the send says so on the picture.
                String out = I18n.get("telrario.report.attachment.left_out");
                int ow = font.width(out) + 8;
                int ox = thumbX + (tw - ow) / 2;
                // The "left out" badge is 14px tall and centred on the picture.
                int oy = thumbY + (th - 14) / 2;
                ctx.fill(ox, oy, ox + ow, oy + 14, -0x40000000);
                ctx.text(font, out, ox + 4, oy + 3, -1, true);
            }
        }
        if (tip != null) {
            ctx.setTooltipForNextFrame(tip, mouseX, mouseY);
        }
    }

    /** A captured picture on a dark ground, with an outline around it. */
    private void paintPicture(Gfx ctx, Attachment a, int left, int top, int w, int h) {
        Identifier tex = Thumbnail.get(a.image);
        ctx.fill(left, top, left + w, top + h, 0xFF101010);
        if (tex != null) {
            GuiSprites.textureScaled(ctx, tex, left, top, w, h, 0, 0,
                    Thumbnail.width(), Thumbnail.height(), Thumbnail.width(), Thumbnail.height());
        }
        if (!a.on) {
            // Dimmed while left out of the send.
            ctx.fill(left, top, left + w, top + h, -0x60000000);
        }
        Draw.outline(ctx, left - 1, top - 1, w + 2, h + 2, KitStyle.border());
    }

    /** The report's screenshot attachment, if there is one. */
    private Attachment screenshot() {
        if (attachments == null) return null;
        for (Attachment a : attachments) {
            if (a.type == Attachment.Type.SCREENSHOT) return a;
        }
        return null;
    }

    /** The one-line description of an attachment, in plain words. */
    private String summary(Attachment a) {
        return switch (a.type) {
            case MODS -> I18n.get("telrario.report.attachment.mods.summary", a.summary);
            case STATE -> I18n.get("telrario.report.attachment.state.summary", a.summary);
            case SCREENSHOT -> a.image != null
                    ? a.summary
                    : I18n.get(shotPending ? "telrario.report.attachment.screenshot.taking"
                    : "telrario.report.attachment.screenshot.none");
            default -> a.summary == null ? "" : a.summary;
        };
    }

    private Map<LogScrubber.Kind, Integer> removedTotal() {
        List<LogScrubber.Result> on = new ArrayList<>();
        // attachments must be non-null here. paintAttachments returns before calling this while
        // collection is still running.
        for (Attachment a : attachments) {
            if (a.on) on.add(new LogScrubber.Result("", a.removed));
        }
        Map<LogScrubber.Kind, Integer> sum = LogScrubber.Result.sum(on);
        // Zero counts are dropped, so an empty map means nothing was removed.
        sum.values().removeIf(v -> v == 0);
        return sum;
    }

    /** The trailer's one sentence: "6 paths, 3 hostnames and 2 addresses removed". */
    private static String removedText(Map<LogScrubber.Kind, Integer> removed) {
        List<String> parts = new ArrayList<>();
        for (Map.Entry<LogScrubber.Kind, Integer> e : LogScrubber.nonZero(removed)) {
            String key = "telrario.report.removed." + e.getKey().name().toLowerCase(Locale.ROOT)
                    + (e.getValue() == 1 ? ".one" : ".many");
            parts.add(I18n.get(key, e.getValue()));
        }
        // For more than one part, all but the last are joined with commas and the last is attached
        // with the translated "and". For example, three parts read "6 paths, 3 hostnames" + and +
        // "2 addresses".
        if (parts.size() == 1) return parts.getFirst();
        return String.join(", ", parts.subList(0, parts.size() - 1))
                + I18n.get("telrario.report.removed.and") + parts.getLast();
    }

    // ---- Sent page -------------------------------------------------------------------

    private void drawSent(Gfx ctx, int mouseX, int mouseY) {
        boolean sh = shadow();
        KitFrame.groupCard(ctx, look, listX, sentTop, listW, sentH);

        if (!sent.isEmpty()) {
            int rowLeft = sentView.contentX();
            int rowW = sentView.contentWidth();
            int hotRow = sentRowAt(mouseX, mouseY);
            sentView.clip(ctx);
            // Only the visible rows are drawn.
            for (int i = sentView.offset() / SENT_ROW; i < sent.size(); i++) {
                ReportStore.Sent entry = sent.get(i);
                int y = sentView.top(i * SENT_ROW);
                // Stops at the first row below the list's bottom edge.
                if (y >= sentTop + sentH) break;
                KitStyle.rowWash(ctx, rowLeft, y, rowW, SENT_ROW, i == selected, i == hotRow);
                int textW = rowW - 12;
                ctx.text(font, Text.trim(font, entry.title, textW), rowLeft + 6, y + SENT_TITLE_DY,
                        i == selected ? KitStyle.selectedText() : cText(), sh);
                ctx.text(font, Text.trim(font, status(entry), textW), rowLeft + 6, y + SENT_STATUS_DY,
                        i == selected ? KitStyle.selectedText() : statusColour(entry), sh);
            }
            sentView.unclip(ctx);
            sentView.renderBar(ctx, mouseX, mouseY);
        } else {
            KitStyle.emptyState(ctx, font, I18n.get("telrario.report.sent.empty"),
                    I18n.get("telrario.report.sent.empty.hint"),
                    listX, listW, sentTop + Math.min(sentH / 2, 60));
        }

        if (!detail.isEmpty()) {
            int left = detailView.contentX();
            int w = detailView.contentWidth();
            detailView.clip(ctx);
            // The reply's card.
            if (cardTop >= 0) {
                KitFrame.groupCard(ctx, look, left, detailView.top(cardTop), w, cardBottom - cardTop);
            }
            // Only the lines inside the panel are drawn.
            for (Piece p : detail) {
                int y = detailView.top(p.y());
                // Lines wholly above or below the panel are skipped. 9 is the text height.
                if (y + 9 < detailTop || y > detailBottom) continue;
                if (p.caption()) {
                    paintCaption(ctx, p.text(), left, y, w);
                } else {
                    ctx.text(font, p.text(), left + p.dx(), y, p.colour(), sh);
                }
            }
            detailView.unclip(ctx);
            detailView.renderBar(ctx, mouseX, mouseY);
        }

        // The status line: results of the page's own actions.
        int x = wide ? panelX + pad : listX;
        int w = wide ? panelW - 2 * pad : listW;
        int lineY = panelBottom - pad - 9;
        if (notice != null) {
            ctx.text(font, Text.trim(font, notice.getString(), w), x, lineY, tone(noticeTone), sh);
        } else if (refreshing) {
            ctx.text(font, I18n.get("telrario.report.sent.checking"), x, lineY, cDim(), sh);
        }
    }

    private int sentRowAt(double mx, double my) {
        if (!sentView.inside(mx, my) || sentView.onBar(mx, my)) return -1;
        // Turns the click into a row index through the scroll offset. For example, a click 10px
        // into the content at offset 50 lands at 60 / 28, row 2.
        int i = (int) Math.floor((my - sentView.contentY() + sentView.offset()) / (double) SENT_ROW);
        return i >= 0 && i < sent.size() ? i : -1;
    }

    private static String status(ReportStore.Sent entry) {
        // An unread message from the mod comes first, then an answer.
        if (entry.thread != null && entry.threadUnread > 0) {
            return I18n.get("telrario.report.status.message");
        }
        if (entry.answered) return I18n.get("telrario.report.status.answered");
        return progress(entry);
    }

    private static String progress(ReportStore.Sent entry) {
        // A fixed-in version beats every other state, including answered.
        if (entry.fixedIn != null && !entry.fixedIn.isBlank()) {
            return I18n.get("telrario.report.status.fixed", entry.fixedIn);
        }
        String state = entry.status == null ? "new" : entry.status;
        // A new report that has an answer reads as answered.
        if ("new".equals(state) && entry.answered) return I18n.get("telrario.report.status.answered");
        String key = switch (state) {
            // "known" and "merged" read the same. Any status not listed, including "new", reads as
            // new.
            case "known", "merged" -> "telrario.report.status.known";
            case "fixed" -> "telrario.report.status.fixed_plain";
            case "wontfix" -> "telrario.report.status.wontfix";
            default -> "telrario.report.status.new";
        };
        return I18n.get(key);
    }

    /** An answer or an unread message is coloured over the report's state. */
    private int statusColour(ReportStore.Sent entry) {
        return entry.answered || (entry.thread != null && entry.threadUnread > 0)
                ? KitStyle.info() : progressColour(entry);
    }

    private int progressColour(ReportStore.Sent entry) {
        if ((entry.fixedIn != null && !entry.fixedIn.isBlank()) || "fixed".equals(entry.status)) {
            return good();
        }
        // "known" and "merged" use the normal text colour. Everything else not fixed stays dim.
        return "known".equals(entry.status) || "merged".equals(entry.status) ? cText() : cDim();
    }

    // ---- Input -----------------------------------------------------------------------

    @Override
    public boolean mouseClicked(Click click, boolean doubled) {
        double mx = click.x();
        double my = click.y();
        if (page == Page.SENT) {
            // Scrollbars get the click first, so dragging a bar never changes the selection.
            if (sentView.mouseClicked(mx, my) || detailView.mouseClicked(mx, my)) return true;
            if (sentView.inside(mx, my)) {
                int i = sentRowAt(mx, my);
                // Choosing another report starts its details at the top. Clicking the selected one
                // does nothing.
                if (i >= 0 && i != selected) {
                    selected = i;
                    detailView.scrollTo(0);
                    rebuildWidgets();
                }
                // Every click inside the list is consumed, even one on empty space below the rows.
                return true;
            }
            return super.mouseClicked(click, doubled);
        }
        // Widgets go first, so a click on a checkbox or eye button is handled there. The row-wide
        // toggle below then doesn't flip it a second time.
        if (super.mouseClicked(click, doubled)) return true;
        // The narrow report view shows no attachments, so there is nothing else to hit.
        if (!wide && !showAttached) return false;
        if (attachments == null) return false;
        for (Row row : rows) {
            if (!Draw.over(mx, my, attX, row.y(), attW, rowH)) continue;
            // The whole row is the target, not just the little box.
            toggle(row.attachment());
            return true;
        }
        if (linkY >= 0 && Draw.over(mx, my, linkX, linkY - 1, linkW, 9 + 2)) {
            ConfirmLinkScreen.confirmLinkNow(this,
                    URI.create(SiteLinks.tag(PRIVACY_URL, "in-game", provider.id())));
            return true;
        }
        // The screenshot opens whole.
        Attachment shot = screenshot();
        if (thumbW > 0 && shot != null && Draw.over(mx, my, thumbX, thumbY, thumbW, thumbH)) {
            view(shot);
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseDragged(Click click, double dx, double dy) {
        if (page == Page.SENT
                && (sentView.mouseDragged(click.y()) || detailView.mouseDragged(click.y()))) {
            return true;
        }
        return super.mouseDragged(click, dx, dy);
    }

    @Override
    public boolean mouseReleased(Click click) {
        // Both views let go of a drag whatever the page, so a drag never stays stuck after a page
        // switch.
        sentView.mouseReleased();
        detailView.mouseReleased();
        return super.mouseReleased(click);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double hAmt, double vAmt) {
        if (page == Page.SENT
                && (sentView.mouseScrolled(mouseX, mouseY, vAmt) || detailView.mouseScrolled(mouseX, mouseY, vAmt))) {
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, hAmt, vAmt);
    }

    @Override
    public void removed() {
        if (!preview) {
            // Leaving the screen stores the draft, so an unsent report survives closing. A preview
            // never writes.
            Reports.store().saveDraft(provider.id(), draft);
        }
        super.removed();
    }

    @Override
    public void onClose() {
        // Thumbnail textures are released before returning to the parent screen.
        Thumbnail.release();
        Screens.open(parent);
    }
}
