package com.telrario.common.report;

import com.telrario.common.compat.Keys;
import com.telrario.common.ui.Click;
import com.telrario.common.ui.Gfx;
import com.telrario.common.ui.Icons;
import com.telrario.common.ui.KeyPress;
import com.telrario.common.ui.Screens;
import com.telrario.common.ui.ScrollView;
import com.telrario.common.ui.Text;
import com.telrario.common.ui.settings.KitButton;
import com.telrario.common.ui.settings.KitFrame;
import com.telrario.common.ui.settings.KitScreen;
import com.telrario.common.ui.settings.KitStyle;
import com.telrario.common.ui.settings.TextField;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;

/**
 * One of the user's own reports, as a conversation: what they said, and what
 * was written back.
 *
 * <p>A closed thread shows its transcript and nothing else, with no compose
 * field.
 */
final class ReportThreadScreen extends KitScreen {
    private static final int SEND_W = 70;
    private static final int BOX_H = 18;
    /** [client ticks] — how often an open thread quietly re-fetches. */
    private static final int POLL_TICKS = 300;
    /**
     * [characters] — the compose field refuses input past this.
     */
    private static final int TEXT_LIMIT = 2000;
    /** [%] — the widest a message bubble runs before it wraps. */
    private static final int CARD_SHARE = 80;

    /**
     * One message, laid out and positioned within the scrolling body. Stored
     * content-relative: {@link ScrollView#top(int)} adds the live scroll.
     */
    private record Card(int x, int y, int w, int h, boolean mine, String header, java.util.List<String> lines) {}

    private final ReportProvider provider;
    private final ReportStore.Sent sent;

    private final ScrollView view = new ScrollView();
    /** The conversation to draw. */
    private String state;
    private java.util.List<ReportSender.Message> messages = java.util.List.of();
    private boolean loading;
    private boolean sending;
    private boolean loadedOnce;
    private String error;
    /** What is in the compose field; kept across the relayouts it triggers. */
    private String typed = "";
    private int ticks;
    /** Jump to the newest message on the next layout. */
    private boolean toBottom = true;

    // Layout, computed in layout() for drawUnder() to reuse: a message pane on
    // top, then a one-line hint, then a compose row shared by the field and
    // its Send button.
    private int pad;
    private int listTop;
    private int listBottom;
    private int boxY;
    private TextField box;
    private KitButton sendButton;

    /**
     * The bubbles, laid out at the current panel width by
     * {@link #buildCards(int)} and stored content-relative.
     */
    private java.util.List<Card> cards = java.util.List.of();

    ReportThreadScreen(ReportProvider provider, ReportStore.Sent sent, Screen parent) {
        super(Component.translatable("telrario.report.thread.title"), parent);
        this.provider = provider;
        this.sent = sent;
        // Starts from the stored state, which may be null. Null is not "open", so the compose row
        // appears only after a fetch reports the thread open.
        this.state = sent.thread;
        load();
    }

    @Override
    protected int maxContentWidth() {
        return 560;
    }

    /** The report being discussed: its tracking ID, then the title it was filed under. */
    @Override
    protected String titleBeside() {
        // A blank title falls back to the ID, so the line then shows the ID twice.
        String title = sent.title == null || sent.title.isBlank() ? sent.id : sent.title;
        return sent.id + "  ·  " + title;
    }

    /**
     * Only the exact state "open" allows composing; null and any other value read as closed.
     */
    private boolean open() {
        return "open".equals(state);
    }

    @Override
    protected void layout() {
        pad = KitFrame.inset(look);
        int left = panelX + pad;
        int w = panelW - 2 * pad;

        // Bottom to top: compose row, status hint, then the message pane takes
        // what is left.
        listTop = panelTop + pad;
        boxY = panelBottom - pad - BOX_H;
        // Leaves a 4-px gap, one text line for the status hint, and 8 px above the compose row;
        // drawUnder puts the hint at boxY - 8 - step.
        listBottom = boxY - 8 - Text.lineStep(font) - 4;

        // Cleared so a relayout of a now-closed thread holds no stale field or button.
        box = null;
        sendButton = null;
        if (open()) {
            box = new TextField(font, look, left, boxY, w - SEND_W - 6, BOX_H,
                    Component.translatable("telrario.report.thread.field"), false);
            box.setMaxLength(TEXT_LIMIT);
            box.setHint(Component.translatable("telrario.report.thread.field.hint"));
            // Restores the typed text, which would otherwise be lost on every rebuild.
            box.setValue(typed);
            // sendButton is still null here during layout; it is created just below.
            box.setResponder(v -> {
                typed = v;
                if (sendButton != null) sendButton.active = canSend();
            });
            addRenderableWidget(box);
            // One px higher than the field, so the taller button lines up with it.
            sendButton = new KitButton(look, left + w - SEND_W, boxY - 1, SEND_W, 20,
                    Component.translatable(sending
                            ? "telrario.report.thread.sending"
                            : "telrario.report.thread.send"), this::send);
            sendButton.active = canSend();
            addRenderableWidget(sendButton);
            setInitialFocus(box);
        } else {
            // Closed: the pane runs down to the status line at the panel floor.
            listBottom = panelBottom - pad - Text.lineStep(font) - 4;
        }
        view.setBounds(panelX, listTop, panelW, listBottom - listTop, KitFrame.scrollInset(look), 0, 0);
        view.layout(this::buildCards);
        // Runs after view.layout so maxOffset reflects the new content height.
        if (toBottom) {
            view.scrollTo(view.maxOffset());
            toBottom = false;
        }
    }

    private int buildCards(int w) {
        java.util.List<Card> out = new java.util.ArrayList<>();
        int step = Text.lineStep(font);
        int cardW = Math.max(60, w * CARD_SHARE / 100);
        int y = 0;
        for (ReportSender.Message m : messages) {
            boolean mine = !m.fromStaff();
            // 16 is 8 px padding each side; drawUnder indents text by 8.
            java.util.List<String> lines = Text.wrap(font, m.text().strip(), cardW - 16);
            // Staff replies carry their author's name; the user's own words are
            // labeled "You".
            String who = m.fromStaff()
                    ? (m.author() == null || m.author().isBlank() ? "TelraRio" : m.author())
                    : I18n.get("telrario.report.thread.you");
            String header = Text.trim(font, who + "  ·  " + date(m.createdAt()), cardW - 16);
            // 6 top, header line, 3, body lines, 5 bottom. At step 10 with 2 lines: 6+10+3+20+5 =
            // 44, then 6 px gap to the next card.
            int h = 6 + step + 3 + lines.size() * step + 5;
            // The user's own messages align right, staff replies left.
            out.add(new Card(mine ? w - cardW : 0, y, cardW, h, mine, header, lines));
            y += h + 6;
        }
        cards = out;
        // Content height for the scroll view, including the trailing 6-px gap.
        return y;
    }

    /** The day, month and time of {@code seconds} in the local zone, or "" when unknown. */
    private static String date(long seconds) {
        // Epoch seconds; zero or negative means unknown. Month names follow the default locale.
        if (seconds <= 0) return "";
        return DateTimeFormatter.ofPattern("d MMM, HH:mm")
                .withZone(java.time.ZoneId.systemDefault())
                .format(java.time.Instant.ofEpochSecond(seconds));
    }

    private boolean canSend() {
        return open() && !sending && !typed.isBlank();
    }

    /** Re-fetch, disabled while a fetch is running. */
    @Override
    protected java.util.List<KitButton> footerLeft() {
        KitButton refresh = button(Component.translatable("telrario.report.thread.refresh"), this::load)
                .icon(Icons.REFRESH_BUTTON);
        refresh.active = !loading;
        return java.util.List.of(refresh);
    }

    private void load() {
        // One request at a time. While sending, the send's reply already carries the conversation.
        if (loading || sending) return;
        loading = true;
        Minecraft mc = Minecraft.getInstance();
        // The callback hops to the client thread. A null result (any error) becomes an "offline"
        // failure; err itself is not inspected.
        Reports.sender().conversation(sent).whenComplete((got, err) -> mc.execute(() -> {
            loading = false;
            arrived(got != null ? got : ReportSender.Conversation.failed("offline", null));
        }));
    }

    private void send() {
        String text = typed.strip();
        if (!canSend() || text.isEmpty()) return;
        sending = true;
        error = null;
        // Rebuilds so the button shows its sending label and is disabled.
        rebuildWidgets();
        Minecraft mc = Minecraft.getInstance();
        Reports.sender().sendMessage(sent, text).whenComplete((got, err) -> mc.execute(() -> {
            sending = false;
            ReportSender.Conversation c = got != null ? got
                    : ReportSender.Conversation.failed("offline", null);
            // Cleared only on success, so a failed message stays in the field to retry.
            if (c.ok()) typed = "";
            arrived(c);
        }));
    }

    /**
     * Applies a fetched or sent conversation, or shows its error. On failure the
     * typed text survives the relayout.
     */
    private void arrived(ReportSender.Conversation c) {
        if (c.ok()) {
            // Only the message count is compared: 5 to 6 scrolls down, 6 to 6 keeps the reader's
            // position.
            boolean more = c.messages().size() != messages.size();
            error = null;
            state = c.state();
            messages = c.messages();
            // A new message jumps to the newest; a routine refresh must not
            // yank a reader who scrolled up.
            toBottom = more || !loadedOnce;
            loadedOnce = true;
            // Our own record follows, so the Sent list agrees with what is on
            // screen.
            sent.thread = state;
            sent.threadMessages = messages.size();
            // Viewing the thread counts as reading it, so nothing stays unread or pending
            // notification.
            sent.threadUnread = 0;
            // Never moves backward, even if the newest message is older than what was recorded.
            if (!messages.isEmpty()) sent.threadLastAt = Math.max(sent.threadLastAt, messages.getLast().createdAt());
            sent.toldThread = null;
            Reports.store().sentChanged();
        } else {
            // The server reports the thread as closed.
            if ("closed".equals(c.error())) state = "closed";
            // The error code is part of the translation key, so every code needs a matching entry.
            error = c.arg() == null
                    ? I18n.get("telrario.report.thread.error." + c.error())
                    : I18n.get("telrario.report.thread.error." + c.error(), c.arg());
        }
        // Rebuild only when the screen is still on top, so a stacked dialog is
        // not replaced.
        if (Screens.current() == this) rebuildWidgets();
    }

    @Override
    public void tick() {
        super.tick();
        // Every 300 ticks (15 s at 20 ticks per second), only while the thread is open.
        if (++ticks % POLL_TICKS == 0 && open()) load();
    }

    @Override
    protected void drawUnder(Gfx ctx, int mouseX, int mouseY, float delta) {
        boolean sh = shadow();
        int step = Text.lineStep(font);
        // Stays on the loading text until a fetch first succeeds.
        if (messages.isEmpty()) {
            String head = I18n.get(
                    loading || !loadedOnce
                            ? "telrario.report.thread.loading"
                            : "telrario.report.thread.empty");
            KitStyle.emptyState(ctx, font, head, null, panelX, panelW, (listTop + listBottom) / 2);
        } else {
            int left = view.contentX();
            view.clip(ctx);
            for (Card c : cards) {
                int y = view.top(c.y());
                if (y + c.h() < listTop || y > listBottom) continue; // culled — outside the body band
                KitFrame.groupCard(ctx, look, left + c.x(), y, c.w(), c.h());
                int tx = left + c.x() + 8;
                ctx.text(font, c.header(), tx, y + 6, c.mine() ? cDim() : KitStyle.info(), sh);
                int ly = y + 6 + step + 3;
                for (String l : c.lines()) {
                    ctx.text(font, l, tx, ly, c.mine() ? cText() : cStrong(), sh);
                    ly += step;
                }
            }
            view.unclip(ctx);
            view.renderBar(ctx, mouseX, mouseY);
        }

        int left = panelX + pad;
        int w = panelW - 2 * pad;
        // The status line sits right above the compose row, or at the panel
        // floor when the thread is closed.
        int lineY = open() ? boxY - 8 - step : panelBottom - pad - step;
        // Priority: error, then the closed notice, then the sending notice.
        String line = error != null
                ? error
                : !open() && state != null
                        ? I18n.get("telrario.report.thread.closed", provider.name())
                        : sending ? I18n.get("telrario.report.thread.sending_line") : null;
        if (line != null) ctx.text(font, Text.trim(font, line, w), left, lineY, error != null ? KitStyle.bad() : cDim(), sh);
    }

    @Override
    public boolean keyPressed(KeyPress p) {
        // Enter in the compose field sends.
        if (Keys.isEnter(p.key()) && box != null && box.isFocused()) {
            send();
            return true;
        }
        return super.keyPressed(p);
    }

    @Override
    public boolean mouseClicked(Click c, boolean dbl) {
        // The scroll view sees clicks first so a scrollbar drag starts before any widget takes the
        // click.
        if (view.mouseClicked(c.x(), c.y())) return true;
        return super.mouseClicked(c, dbl);
    }

    @Override
    public boolean mouseDragged(Click c, double dx, double dy) {
        if (view.mouseDragged(c.y())) return true;
        return super.mouseDragged(c, dx, dy);
    }

    @Override
    public boolean mouseReleased(Click c) {
        // Always forwarded, so a drag ends even when released outside the view.
        view.mouseReleased();
        return super.mouseReleased(c);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double h, double v) {
        if (view.mouseScrolled(mouseX, mouseY, v)) return true;
        return super.mouseScrolled(mouseX, mouseY, h, v);
    }
}
