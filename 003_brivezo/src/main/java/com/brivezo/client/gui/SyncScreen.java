package com.brivezo.client.gui;

import com.brivezo.client.net.Invites;
import com.brivezo.sync.InviteChoices;
import com.brivezo.sync.SharedWorld;
import com.brivezo.sync.SyncApi;
import com.brivezo.sync.SyncManager;
import com.telrario.common.compat.Keys;
import com.telrario.common.ui.Click;
import com.telrario.common.ui.Gfx;
import com.telrario.common.ui.Icons;
import com.telrario.common.ui.Screens;
import com.telrario.common.ui.ScrollList;
import com.telrario.common.ui.ScrollView;
import com.telrario.common.ui.Text;
import com.telrario.common.ui.VanillaCalls;
import com.telrario.common.ui.settings.CodeCard;
import com.telrario.common.ui.settings.KitButton;
import com.telrario.common.ui.settings.KitFrame;
import com.telrario.common.ui.settings.TextField;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Lists the shared folders you are in, with the details and people of the selected one.
 */
public class SyncScreen extends SyncPanelScreen {

    private static final int ROW_H = 30;
    private static final int PERSON_H = 20;
    private static final int ERROR_TEXT_X = 26;

    /** The error reads as a note standing on the card, not text fallen on it. */
    private List<String> errorLines = List.of();
    private int errorY;
    private int errorH;

    private TextField codeBox;
    private KitButton joinButton;

    private final ScrollView view = new ScrollView().well(true);
    private List<SyncManager.Connection> sessions = List.of();
    private String selectedCode;

    private String joinedCode;
    private int listX;
    private int listY;
    private int listW;
    private int listH;

    private final List<KitButton> rowButtons = new ArrayList<>();

    /** Details column geometry, filled in when the screen is laid out. */
    private int factsY;

    private int peopleY;

    private int bandY;
    private int bandH;

    private final ScrollView peopleView = new ScrollView().well(true);
    private List<SyncApi.Member> people = List.of();

    /** People from the server you could invite. Walked by the same scroller as the roster. */
    private List<InviteChoices.Player> offer = List.of();
    /** The offer as it was at the last layout, to notice when it changes. */
    private String offerSeen = "";
    private final List<KitButton> personButtons = new ArrayList<>();

    /** The note shown at the bottom of the details column, or {@code null} when there is none. */
    private String notice;
    private int noticeColour;
    private List<String> noticeLines = List.of();
    /** Whether the action sits below the notice rather than beside it. */
    private boolean bandStacked;
    /** Whether the notice is too long for its slot, so its full wording waits in a tooltip. */
    private boolean noticeCut;

    private static final int MIN_BESIDE = 90;
    private static final int LIST_W = 160;
    private static final int LIST_MIN_W = 120;

    /** What the details column can offer to change about this shared folder. */
    private enum HereAction {
        NONE,
        SHOW,
        HIDE
    }

    private HereAction hereAction = HereAction.NONE;

    /** A request to open this screen once chat has closed. */
    private static boolean pending;

    private static final int ADMIN_H = 16;

    public SyncScreen(Screen parent) {
        super(Component.translatable("buildprint.sync.title"), parent);
    }

    /** Opens with {@code select} already chosen. */
    public SyncScreen(Screen parent, SyncManager.Connection select) {
        this(parent);
        if (select != null) selectedCode = select.code;
    }

    /** Ask for this screen to open once chat closes. */
    public static void openFromChat() {
        pending = true;
    }

    /** Opens a deferred screen once chat is no longer showing. */
    public static void tick(Minecraft mc) {
        if (!pending || Screens.current() instanceof ChatScreen) return;
        pending = false;
        Screens.open(new SyncScreen(Screens.current()));
    }

    @Override
    protected int navWidth(int contentW) {
        String copy = "buildprint.sync.share.copy_link";
        String open = "buildprint.sync.share.open_link";
        // The room to split is the content width minus 6 and a pad on each side.
        int room = contentW - 6 - 2 * pad();
        int nav = room - Math.max(codeWidth(), linkButtonsWidth(copy, open));
        // When sizing against linkButtonsWidth leaves under 160 for the list, the width is worked
        // out again against linkButtonWidth instead.
        if (nav < 160) nav = room - Math.max(codeWidth(), linkButtonWidth(copy, open));
        // The list width is clamped to at least LIST_MIN_W and at most 11/20 of the content width.
        // A contentW of 400 caps it at 220, whatever room the share code and link buttons leave.
        return Math.max(LIST_MIN_W, Math.min(nav, contentW * 11 / 20));
    }

    /**
     * The widest room any connection's share code needs.
     */
    private int codeWidth() {
        int w = 0;
        for (SyncManager.Connection c : SyncManager.connections()) {
            String code = c.shareCode();
            // This is the bold code width times 1.5, rounded up, plus 40. A bold width of 61 gives
            // (183 + 1) / 2 = 92, then 132.
            if (code != null) w = Math.max(w, (font.width(Component.literal(code).withStyle(ChatFormatting.BOLD)) * 3 + 1) / 2 + 40);
        }
        return w;
    }

    @Override
    protected String titleBeside() {
        int n = SyncManager.connections().size();
        return n == 0 ? "" : tr(n == 1 ? "buildprint.sync.count_one" : "buildprint.sync.count", n);
    }

    private SyncManager.Connection selected() {
        for (SyncManager.Connection c : sessions) if (c.code.equals(selectedCode)) return c;
        return sessions.isEmpty() ? null : sessions.get(0);
    }

    @Override
    protected void layout() {
        SyncManager.setChangeListener(this::rebuildWidgets);
        sessions = SyncManager.connections();
        if (joinedCode != null) {
            // Once joinedCode matches a connection, it takes the selection over whatever
            // selectedCode held, a single time.
            for (SyncManager.Connection c : sessions) if (c.code.equals(joinedCode)) selectedCode = joinedCode;
            if (joinedCode.equals(selectedCode)) joinedCode = null;
        }
        SyncManager.Connection sel = selected();
        // selectedCode is settled on the row actually shown: the first session when the old code
        // is gone, null only when there are none.
        selectedCode = sel == null ? null : sel.code;

        int x = navX + pad();
        int w = navW - 2 * pad();
        int y = top();

        // Join cluster.
        int joinW = Math.max(50, font.width(tr("buildprint.sync.join")) + 16);
        // codeBox is made anew on every layout, so the typed text is carried over by hand.
        String typed = codeBox == null ? "" : codeBox.getValue();
        codeBox = textField(x, y, w - joinW - 4, 18, Component.translatable("buildprint.sync.code_hint"));
        codeBox.setHint(Component.translatable("buildprint.sync.code_hint"));
        codeBox.setMaxLength(24);
        codeBox.setValue(typed);
        codeBox.setResponder(s -> refreshJoin());
        addRenderableWidget(codeBox);
        joinButton = addRenderableWidget(btn(Component.translatable("buildprint.sync.join"), b -> {
                    // The trimmed code is kept before the box is cleared, so the joined connection
                    // can be selected once it appears.
                    joinedCode = codeBox.getValue().trim();
                    SyncManager.join(joinedCode);
                    codeBox.setValue("");
                    rebuildWidgets();
                })
                .bounds(x + w - joinW, y - 1, joinW, 20)
                .build());
        // This runs once both widgets exist, so the join button starts disabled while the box
        // holds fewer than 8 characters.
        refreshJoin();
        y += 24;

        // The failure reads as a note on the card, wrapped to fit beside the icon.
        String failure = SyncManager.lastError();
        errorLines = failure == null ? List.of() : Text.wrap(font, failure, w - ERROR_TEXT_X - 6);
        errorY = y - 2;
        // The card is at least as tall as the 16-pixel icon, plus 8 of padding, and 0 when there
        // is no failure. Three lines at a step of 10 give max(16, 30) + 8 = 38.
        errorH = failure == null ? 0 : Math.max(16, errorLines.size() * Text.lineStep(font)) + 8;
        // The 2-pixel gap below the card is added only when the card is shown.
        y += errorH > 0 ? errorH + 2 : 0;

        // List.
        listX = x - 3;
        listY = y;
        listW = w + 6;
        // The list keeps at least one row's height even when the panel is shorter.
        listH = Math.max(ROW_H, panelBottom - pad() - listY);
        view.setBounds(listX, listY, listW, listH, 3, 3, 3);
        view.setContentHeight(sessions.size() * ROW_H);

        // rowButtons is indexed like sessions; placeRowButtons places button i on row i.
        rowButtons.clear();
        for (SyncManager.Connection c : sessions) {
            KitButton leave = addRenderableWidget(new KitButton(
                            look, 0, 0, 18, 18, Component.translatable("buildprint.sync.list.leave"), () -> {
                                SyncManager.leave(c.code);
                                rebuildWidgets();
                            })
                    .ghost(Icons.REMOVE)
                    .confirm(Component.translatable("buildprint.sync.list.leave_confirm")));
            leave.setTooltip(Tooltip.create(Component.translatable("buildprint.sync.list.leave.tip")));
            rowButtons.add(leave);
        }
        // This scrolls so the selected row is in view after every rebuild.
        if (sel != null) view.reveal(sessions.indexOf(sel) * ROW_H, ROW_H);
        placeRowButtons();

        layoutDetails(sel);
    }

    /** Lays out the build being looked at. People is the only part that can grow, so it sits on whatever room the facts left. */
    private void layoutDetails(SyncManager.Connection c) {
        // These fields are cleared first, so no connection leaves no stale notice, action or offer
        // for drawing and tick() to read.
        notice = null;
        hereAction = HereAction.NONE;
        offer = List.of();
        offerSeen = "";
        if (c == null) return;
        int x = panelX + pad();
        int w = panelW - 2 * pad();
        int y = top() + 14;

        addRenderableWidget(new CodeCard(x, y, w, Component.translatable("buildprint.sync.share.code_label"), c::shareCode,
                Component.translatable("buildprint.share.copy_code.tip")));
        y += 48;

        int linkH = linkButtons(x, y, w, c::shareUrl, "buildprint.sync.share.copy_link", "buildprint.sync.share.open_link");
        factsY = y + linkH + 8;

        // Builds elsewhere offer SHOW, which wins over HIDE. HIDE applies only when nothing is
        // elsewhere and this folder already shows from elsewhere.
        hereAction = !SyncManager.elsewhere(c).isEmpty()
                ? HereAction.SHOW
                : SyncManager.showsFromElsewhere(c) ? HereAction.HIDE : HereAction.NONE;
        // The colour is reset to warn before notice(c), which may lower it to dim.
        noticeColour = cWarn();
        notice = notice(c);
        // The "shown here" note fills the band only when there is no problem to report.
        if (notice == null && hereAction == HereAction.HIDE) {
            notice = tr("buildprint.sync.why.shown_here");
            noticeColour = cDim();
        }

        // The action stands beside the notice when it has the width to spare, below it when the card is too narrow for both. People is
        // the only part that can grow, and it keeps the room that is left.
        int buttonW = hereButtonWidth();
        int step = Text.lineStep(font);
        // This is the text width left beside the button, with 12 for padding and 4 for the gap.
        // For w 200 and a button of 80 it gives 104, which is at least MIN_BESIDE, so the two sit
        // side by side.
        int beside = w - 12 - (buttonW > 0 ? buttonW + 4 : 0);
        bandStacked = buttonW > 0 && beside < MIN_BESIDE;
        int textW = !bandStacked && buttonW != 0 ? beside : w - 12;
        noticeLines = notice == null ? List.of() : Text.wrap(font, notice, textW);
        // This is the height left for the notice after the facts row (18 + 4), the people caption
        // (14), one person row and a 4 gap. At least one person row always stays visible.
        int room = panelBottom - pad() - (factsY + 18 + 4 + 14 + PERSON_H + 4);
        int buttonRoom = bandStacked ? 8 + 16 : 0;
        // At least one line is kept; a stacked band also reserves 24 for its button.
        int maxLines = Math.max(1, (room - 8 - buttonRoom) / step);
        noticeCut = noticeLines.size() > maxLines;
        if (noticeCut) {
            List<String> kept = new ArrayList<>(noticeLines.subList(0, maxLines));
            // The last kept line is joined to the start of the next one and trimmed, so the cut
            // shows as an ellipsis. The full text is shown in the hover tooltip.
            kept.set(maxLines - 1, Text.trim(font, kept.get(maxLines - 1) + " " + noticeLines.get(maxLines), textW));
            noticeLines = kept;
        }
        int textH = noticeLines.size() * step;
        // A stacked band is text + 4 + button 20 + 8. Beside, it is the taller of text and button,
        // plus 8. Two lines at step 10 beside a button give max(20, 20) + 8 = 28.
        bandH = notice == null ? 0 : bandStacked ? textH + 4 + 20 + 8 : Math.max(textH, buttonW > 0 ? 20 : 0) + 8;
        // The band is anchored to the panel bottom and grows upward.
        bandY = panelBottom - pad() - bandH;

        // The people scroller ends above the band, so it must be laid out after bandY is known.
        layoutPeople(c, x, w);

        if (hereAction != HereAction.NONE) {
            String key = hereKey();
            addRenderableWidget(btn(Component.translatable(key), b -> {
                        if (hereAction == HereAction.SHOW) SyncManager.showHere(c);
                        else SyncManager.stopShowingHere(c);
                        rebuildWidgets();
                    })
                    .tooltip(Tooltip.create(Component.translatable(key + ".tip")))
                    .bounds(x + w - 4 - buttonW, bandStacked ? bandY + bandH - 4 - 20 : bandY + (bandH - 20) / 2, buttonW, 20)
                    .build());
        }
    }

    /**
     * Lays out the members, and behind them the people on the server who could be invited, both in one scroller.
     */
    private void layoutPeople(SyncManager.Connection c, int x, int w) {
        personButtons.clear();
        people = c.members;
        // This must match the caption drawn at peopleY - 14 and the fixed heights subtracted in
        // layoutDetails.
        peopleY = factsY + 18 + 4 + 14;

        int bottom = notice != null ? bandY - 4 : panelBottom - pad();
        // The scroller keeps at least one row even when the band leaves less room.
        int h = Math.max(PERSON_H, bottom - peopleY);
        peopleView.setBounds(x - 3, peopleY, w + 6, h, 4, 2, 2);
        // The invite offer is built only when the folder has members, and offerSeen records its
        // state for tick() to compare.
        offer = people.isEmpty() ? List.of() : Invites.offerFor(c);
        offerSeen = people.isEmpty() ? "" : offerKey(c);
        peopleView.setContentHeight(peopleRows() * PERSON_H);

        for (SyncApi.Member m : people) {
            if (!canChangeAdmin(c, m)) {
                // A null keeps personButtons aligned with the rows. drawPeople reads a non-null
                // entry as "this row has a toggle" and hides its role text.
                personButtons.add(null);
                continue;
            }
            // The role is captured at layout, so a click asks for the opposite of what was shown;
            // the rebuild then shows the new state.
            boolean admin = m.isAdmin;
            KitButton toggle = addRenderableWidget(new KitButton(
                            look, 0, 0, adminToggleWidth(), ADMIN_H, Component.translatable("buildprint.sync.role.admin"), () -> {
                                SyncManager.promote(c, m.memberId, !admin);
                                rebuildWidgets();
                            })
                    .chosen(() -> admin)
                    .toggle());
            toggle.setTooltip(Tooltip.create(Component.translatable(admin ? "buildprint.sync.demote" : "buildprint.sync.promote")
                    .append("\n")
                    .append(Component.translatable("buildprint.sync.promote.tip"))));
            personButtons.add(toggle);
        }

        if (!offer.isEmpty()) {
            personButtons.add(null); // the heading's slot
            for (InviteChoices.Player p : offer) {
                boolean sent = Invites.invited(c, p);
                KitButton invite = addRenderableWidget(new KitButton(
                        look,
                        0,
                        0,
                        inviteWidth(),
                        ADMIN_H,
                        Component.translatable(sent ? "buildprint.sync.invited" : "buildprint.sync.invite"),
                        () -> {
                            Invites.invite(c, p);
                            rebuildWidgets();
                        }));
                // An invite already sent stays visible but cannot be clicked again.
                invite.active = !sent;
                invite.setTooltip(Tooltip.create(Component.translatable(
                        sent ? "buildprint.sync.invited.tip" : "buildprint.sync.invite.tip", p.name())));
                personButtons.add(invite);
            }
        }
        placePeopleButtons();
    }

    /** Rows in the list: the members, then the heading, then whoever you could still invite. */
    private int peopleRows() {
        return people.size() + (offer.isEmpty() ? 0 : 1 + offer.size());
    }

    private int inviteWidth() {
        return Math.max(
                        font.width(Component.translatable("buildprint.sync.invite")),
                        font.width(Component.translatable("buildprint.sync.invited")))
                + 12;
    }

    /** Which of the offer is already invited, so a changed offer can be noticed. */
    private static String offerKey(SyncManager.Connection c) {
        // Each player gives its id plus "+" when invited or "-" when not, so a player coming,
        // going or being invited changes the key.
        return Invites.offerFor(c).stream()
                .map(p -> p.id() + (Invites.invited(c, p) ? "+" : "-"))
                .collect(Collectors.joining());
    }

    /** Checks the invite offer every ten game ticks and rebuilds when it has changed. */
    @Override
    public void tick() {
        super.tick();
        if (minecraft == null || minecraft.level == null) return;
        // The offer is checked only every tenth game tick and never while the roster is empty,
        // since no offer is built then.
        if (minecraft.level.getGameTime() % 10L != 0 || people.isEmpty()) return;
        if (!offerKey(selected()).equals(offerSeen)) rebuildWidgets();
    }

    private int adminToggleWidth() {
        return font.width(Component.translatable("buildprint.sync.role.admin")) + 12;
    }

    private void placePeopleButtons() {
        int right = peopleView.contentX() + peopleView.contentWidth();
        int top = peopleView.contentY();
        int bottom = top + peopleView.viewHeight();
        for (int i = 0; i < personButtons.size(); i++) {
            KitButton b = personButtons.get(i);
            if (b == null) continue;
            // Buttons are centred in their row: (20 - 16) / 2 = 2 pixels down.
            int by = peopleView.top(i * PERSON_H) + (PERSON_H - ADMIN_H) / 2;
            b.setPosition(right - b.getWidth(), by);
            // A button shows only when it lies wholly inside the viewport, with 1 pixel of slack,
            // so half-scrolled rows hide theirs.
            VanillaCalls.setVisible(b, by >= top - 1 && by + ADMIN_H <= bottom + 1);
        }
    }

    private static boolean canChangeAdmin(SyncManager.Connection c, SyncApi.Member m) {
        // Only an admin may change roles, and never for the owner or themselves. Demoting another
        // admin also needs canEnd().
        if (!c.isAdmin() || m.isOwner || isSelf(c, m)) return false;
        return !m.isAdmin || c.canEnd();
    }

    private static boolean isSelf(SyncManager.Connection c, SyncApi.Member m) {
        // A member with no id never counts as oneself.
        return m.memberId != null && m.memberId.equals(c.memberId);
    }

    @Override
    protected List<KitButton> footerLeft() {
        SyncManager.Connection c = selected();
        // Adding builds is offered only to an admin of a connected folder.
        if (c == null || !c.isAdmin() || !c.connected()) return List.of();
        KitButton add = button(Component.translatable("buildprint.sync.share.add_builds"), () -> Screens.open(
                        new SyncStartScreen(this, null, c)))
                .icon(Icons.LAYERS_BUTTON);
        add.setTooltip(Tooltip.create(Component.translatable("buildprint.sync.share.add_builds.tip")));
        return List.of(add);
    }

    private void placeRowButtons() {
        int inner = view.contentX() + view.contentWidth();
        for (int i = 0; i < rowButtons.size(); i++) {
            int by = view.top(i * ROW_H) + (ROW_H - 18) / 2;
            KitButton b = rowButtons.get(i);
            b.setPosition(inner - 2 - 18, by);
            // Leave buttons follow the same rule as people buttons: shown only when wholly inside
            // the list, with 1 pixel of slack.
            VanillaCalls.setVisible(b, by >= listY + 1 && by + 18 <= listY + listH - 1);
        }
    }

    /**
     * States that keep builds from showing, in the order they are reported: the first one present is named, with its count.
     */
    private static final List<SharedWorld.State> PROBLEMS = List.of(
            SharedWorld.State.ELSEWHERE,
            SharedWorld.State.NOT_SHARED,
            SharedWorld.State.DOWNLOAD_FAILED,
            SharedWorld.State.LOAD_FAILED,
            SharedWorld.State.OTHER_WORLD,
            SharedWorld.State.OTHER_DIMENSION);

    /** The one build state worth reporting upward, with how many builds are in it. */
    private static Map.Entry<SharedWorld.State, Integer> problem(SyncManager.Connection c) {
        Map<SharedWorld.State, Integer> counts = new EnumMap<>(SharedWorld.State.class);
        for (SyncManager.Entry e : c.entries.values()) {
            // This counts builds per state, and the first PROBLEMS state with any count is
            // reported.
            counts.merge(SyncManager.state(c, e), 1, Integer::sum);
        }
        for (SharedWorld.State problem : PROBLEMS) {
            Integer n = counts.get(problem);
            if (n != null) return Map.entry(problem, n);
        }
        return null;
    }

    /** Why this shared folder shows less than all of its builds, or {@code null} when there is nothing to report. */
    private String notice(SyncManager.Connection c) {
        // A connection status is shown in the facts row instead, so it suppresses the notice.
        if (c.statusKey != null) return null;
        Map.Entry<SharedWorld.State, Integer> problem = problem(c);
        if (problem == null) return null;
        // Builds in another dimension are reported in the dim colour.
        if (problem.getKey() == SharedWorld.State.OTHER_DIMENSION) noticeColour = cDim();
        // Builds elsewhere that have settled are reported in the dim colour too.
        if (problem.getKey() == SharedWorld.State.ELSEWHERE && SyncManager.elsewhereSettled(c)) {
            noticeColour = cDim();
            return tr("buildprint.sync.why.there", problem.getValue());
        }
        // Otherwise builds elsewhere get their own explanation.
        if (problem.getKey() == SharedWorld.State.ELSEWHERE) return elsewhereNotice(c, problem.getValue());
        // The translation key comes from the lower-cased state name, so renaming a state needs a
        // matching key.
        return tr("buildprint.sync.why." + problem.getKey().name().toLowerCase(Locale.ROOT), problem.getValue());
    }

    /** The elsewhere explanation, with coordinates when only one build is elsewhere. */
    private static String elsewhereNotice(SyncManager.Connection c, int count) {
        List<SyncManager.Entry> builds = SyncManager.elsewhere(c);
        // Coordinates only for a single build; several get a count.
        String text = builds.size() == 1
                ? tr(
                        "buildprint.sync.why.elsewhere_at",
                        builds.get(0).remote.originX,
                        builds.get(0).remote.originY,
                        builds.get(0).remote.originZ)
                : tr("buildprint.sync.why.elsewhere", count);
        // Add a hint when the ground under any of these builds matches.
        if (builds.stream().anyMatch(e -> SyncManager.groundMatches(e.remote))) {
            text += " " + tr("buildprint.sync.why.ground_matches");
        }
        return text;
    }

    private String hereKey() {
        return hereAction == HereAction.SHOW ? "buildprint.sync.show_here" : "buildprint.sync.stop_here";
    }

    private int hereButtonWidth() {
        if (hereAction == HereAction.NONE) return 0;
        // The button is never narrower than 60, however short its label.
        return Math.max(60, font.width(tr(hereKey())) + 16);
    }

    private String rowDetail(SyncManager.Connection c) {
        if (c.statusKey != null) return tr(c.statusKey);
        int notShown = SyncManager.notShown(c);
        String role = ownRole(c);
        if (notShown > 0) {
            return c.members.size() + " · " + role + " · " + tr("buildprint.sync.build.not_shown", notShown);
        }
        return c.members.size() + " · " + role + " · " + builds(c);
    }

    private void refreshJoin() {
        if (joinButton == null || codeBox == null) return;
        // Join needs at least 8 characters after trimming; the box holds at most 24.
        joinButton.active = codeBox.getValue().trim().length() >= 8;
    }

    /** The session row under the mouse, or -1. */
    private int rowAt(double mx, double my) {
        // Clicks on the scrollbar, above the content or right of the well are not rows.
        if (!view.inside(mx, my) || view.onBar(mx, my) || my < view.contentY() || mx >= listX + view.wellWidth()) return -1;
        // The scroll offset is added before dividing. 45 pixels into the content at offset 30
        // gives 75 / 30, which is row 2.
        int row = (int) Math.floor((my - view.contentY() + view.offset()) / ROW_H);
        return row >= 0 && row < sessions.size() ? row : -1;
    }

    @Override
    public boolean mouseClicked(Click click, boolean doubled) {
        // Widgets get the click first, so pressing a leave button does not also select its row.
        if (super.mouseClicked(click, doubled)) return true;
        if (click.button() != Keys.MOUSE_BUTTON_LEFT) return false;
        if (view.mouseClicked(click.x(), click.y())) {
            // A click in the list can scroll it, so the leave buttons are moved to match.
            placeRowButtons();
            return true;
        }
        if (peopleView.mouseClicked(click.x(), click.y())) {
            // A click in the people scroller can scroll it, so the buttons are moved to match.
            placePeopleButtons();
            return true;
        }
        int row = rowAt(click.x(), click.y());
        if (row < 0) return false;
        selectedCode = sessions.get(row).code;
        rebuildWidgets();
        return true;
    }

    @Override
    public boolean mouseDragged(Click click, double dragX, double dragY) {
        if (view.mouseDragged(click.y())) {
            placeRowButtons();
            return true;
        }
        if (peopleView.mouseDragged(click.y())) {
            placePeopleButtons();
            return true;
        }
        return super.mouseDragged(click, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(Click click) {
        // Both scrollers are released, whichever one was dragged.
        view.mouseReleased();
        peopleView.mouseReleased();
        return super.mouseReleased(click);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double hAmt, double vAmt) {
        if (view.mouseScrolled(mouseX, mouseY, vAmt)) {
            placeRowButtons();
            return true;
        }
        if (peopleView.mouseScrolled(mouseX, mouseY, vAmt)) {
            placePeopleButtons();
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, hAmt, vAmt);
    }

    @Override
    protected void drawUnder(Gfx ctx, int mouseX, int mouseY, float delta) {
        hoverX = mouseX;
        hoverY = mouseY;
        columnPanel(ctx);
        drawList(ctx, mouseX, mouseY);
        int x = navX + pad();
        int w = navW - 2 * pad();
        if (errorH > 0) drawErrorBand(ctx, x, w);
        drawDetails(ctx);
        // The full wording on hover, where the notice was cut short.
        boolean onNotice = mouseX >= panelX + pad()
                && mouseX < panelX + panelW - pad()
                && mouseY >= bandY
                && mouseY < bandY + bandH - (bandStacked ? 16 + 8 : 0);
        if (noticeCut && notice != null && onNotice)
            ctx.setTooltipForNextFrame(font, Component.literal(notice), mouseX, mouseY);
    }

    /** Draws the last error on a card with a warning stripe and icon. */
    private void drawErrorBand(Gfx ctx, int x, int w) {
        int bx = x - 3;
        int bw = w + 6;
        KitFrame.groupCard(ctx, look, bx, errorY, bw, errorH);
        int warn = cWarn();
        ctx.fill(bx, errorY, bx + 2, errorY + errorH, warn);
        Icons.WARNING.draw(ctx, bx + 6, errorY + (errorH - 16) / 2);

        int step = Text.lineStep(font);
        // The lines are centred in the card, 1 pixel low.
        int ty = errorY + (errorH - errorLines.size() * step) / 2 + 1;
        for (String line : errorLines) {
            ctx.text(font, line, bx + ERROR_TEXT_X, ty, warn, Text.shadow(warn));
            ty += step;
        }
    }

    private void drawList(Gfx ctx, int mouseX, int mouseY) {
        view.drawWell(ctx, KitFrame.listSkin(look));
        if (sessions.isEmpty()) {
            KitFrame.emptyStateOnList(
                    ctx,
                    font,
                    look,
                    tr("buildprint.sync.list.empty"),
                    tr("buildprint.sync.list.hint"),
                    listX + 8,
                    listW - 16,
                    listY + listH / 2);
            return;
        }

        int hover = rowAt(mouseX, mouseY);
        int rx = view.contentX();
        int rw = view.contentWidth();
        view.clip(ctx);
        for (int i = 0; i < sessions.size(); i++) {
            int ry = view.top(i * ROW_H);
            // Rows wholly outside the list are skipped.
            if (ry + ROW_H < listY || ry > listY + listH) continue;
            SyncManager.Connection c = sessions.get(i);
            boolean sel = c.code.equals(selectedCode);
            KitFrame.listSkin(look).row(ctx, rx, ry, rw, ROW_H, sel, i == hover);

            // The connection's colour as a bar along the row's left edge.
            int colour = SyncManager.colorOf(c);
            ctx.fill(rx + 1, ry + 1, rx + 3, ry + ROW_H - 1, colour);

            // Text columns start clear of the leave button.
            int tx = rx + 8;
            // Detail text stops 24 short of the right edge, clear of the 18-wide leave button; the
            // bold label uses 26.
            int tw = rw - 8 - 24;
            ScrollList.Skin skin = KitFrame.listSkin(look);
            // trimBold measures the bold text the row actually draws.
            ctx.text(
                    font,
                    Component.literal(Text.trimBold(font, c.label(), rw - 8 - 26))
                            .withStyle(ChatFormatting.BOLD),
                    tx,
                    ry + 5,
                    skin.text(sel, false, false),
                    skin.shadow());
            Icons.PEOPLE_BUTTON.draw(ctx, tx - 3, ry + 14);
            // A status or unshown builds turn the detail line to the warn colour, even on the
            // selected row.
            boolean trouble = c.statusKey != null || SyncManager.notShown(c) > 0;
            ctx.text(
                    font,
                    trim(rowDetail(c), tw - 14),
                    tx + 13,
                    ry + 18,
                    trouble ? cWarn() : sel ? skin.text(true, false, false) : skin.secondary(),
                    skin.shadow());
        }
        view.unclip(ctx);
        view.renderBar(ctx, mouseX, mouseY);
    }

    private void drawDetails(Gfx ctx) {
        SyncManager.Connection c = selected();
        int x = panelX + pad();
        int w = panelW - 2 * pad();

        if (c == null) {
            KitFrame.emptyState(
                    ctx,
                    font,
                    look,
                    tr("buildprint.sync.details.none"),
                    tr("buildprint.sync.details.none_hint"),
                    x,
                    w,
                    (panelTop + panelBottom) / 2);
            return;
        }

        // The connection's mark in its colour, then its label.
        String mark = "⇄ ";
        ctx.text(font, mark, x, top(), SyncManager.colorOf(c), shadow());
        ctx.text(
                font,
                Component.literal(Text.trimBold(font, c.label(), w - font.width(mark))).withStyle(ChatFormatting.BOLD),
                x + font.width(mark),
                top(),
                cStrong(),
                shadow());

        // Facts: what this shared folder holds, and how it moves. Hidden when the band below it needs the room.
        int y = factsY;
        int bottom = notice != null ? bandY - 4 : panelBottom - pad();
        // The facts row is drawn only when its 18 pixels fit above the band.
        if (y + 18 <= bottom) {
            // The two facts split the width in halves with an 8-pixel gap.
            int half = (w - 8) / 2;
            if (c.statusKey != null) {
                fact(ctx, Icons.WARNING, tr(c.statusKey), x, y, half, cWarn());
            } else {
                fact(ctx, Icons.LAYERS, builds(c), x, y, half, cText());
            }
            if (c.session != null) {
                boolean files = c.session.shareFiles;
                fact(
                        ctx,
                        files ? Icons.DOWNLOAD : Icons.LOCATE,
                        tr(files ? "buildprint.sync.mode_files" : "buildprint.sync.mode_hash"),
                        x + half + 8,
                        y,
                        w - half - 8,
                        cDim());
            }
        }

        drawPeople(ctx, c, x, w);

        // The notice band.
        if (notice != null) {
            KitFrame.groupCard(ctx, look, x, bandY, w, bandH);
            int step = Text.lineStep(font);
            // Stacked text starts at the band's top, leaving the bottom for the button; otherwise
            // it is centred.
            int ty = bandStacked ? bandY + 5 : bandY + (bandH - noticeLines.size() * step) / 2 + 1;
            for (String line : noticeLines) {
                ctx.text(font, line, x + 6, ty, noticeColour, shadow());
                ty += step;
            }
        }
    }

    /** Draws the caption, the members and the invite offer in the people scroller. */
    private void drawPeople(Gfx ctx, SyncManager.Connection c, int x, int w) {
        // Nothing is drawn when the caption would sit below the list.
        if (peopleY - 14 >= peopleView.contentY() + peopleView.viewHeight()) return;
        caption(ctx, Component.translatable("buildprint.sync.people", people.size()), x, peopleY - 14, w);

        // People sit on a well like the list beside them, so the list reads as a list.
        ScrollList.Skin skin = KitFrame.listSkin(look);
        int vy = peopleView.contentY() - 2;
        int vh = peopleView.viewHeight() + 2;
        peopleView.drawWell(ctx, skin);

        if (people.isEmpty()) {
            String none = tr(c.connected() ? "buildprint.sync.people.none" : "buildprint.sync.status.connecting");
            ctx.text(font, trim(none, w - 8), x + 4, vy + 6, skin.secondary(), skin.shadow());
            return;
        }

        int right = peopleView.contentX() + peopleView.contentWidth();
        // The name is trimmed to the room left of the role or the toggle, so it never runs into them.
        peopleView.clip(ctx);
        for (int i = 0; i < people.size(); i++) {
            int ry = peopleView.top(i * PERSON_H);
            if (ry + PERSON_H < vy || ry > vy + vh) continue; // scrolled out of the band
            SyncApi.Member m = people.get(i);
            // A row with a toggle shows no role text; the rest fall back to member.
            boolean toggle = i < personButtons.size() && personButtons.get(i) != null;
            String role = toggle ? "" : role(m);
            if (!toggle && role.isEmpty()) role = tr("buildprint.sync.role.member");
            // Role text ends 4 left of the toggle, or 2 from the edge when there is no toggle.
            int roleRight = right - (toggle ? adminToggleWidth() + 4 : 2);
            int roleW = font.width(role);
            if (!role.isEmpty()) {
                ctx.text(
                        font,
                        role,
                        roleRight - roleW,
                        ry + (PERSON_H - 8) / 2,
                        skin.secondary(),
                        skin.shadow());
            }
            String name = isSelf(c, m) ? tr("buildprint.sync.you", m.name) : m.name;
            ctx.text(
                    font,
                    trim(name, roleRight - roleW - 8 - (peopleView.contentX() + 2)),
                    peopleView.contentX() + 2,
                    ry + (PERSON_H - 8) / 2,
                    skin.text(false, false, false),
                    skin.shadow());
        }

        // The invite offer follows the members, under a heading.
        if (!offer.isEmpty()) {
            // The heading takes row people.size(), the slot given a null in personButtons.
            int hy = peopleView.top(people.size() * PERSON_H);
            if (hy + PERSON_H >= vy && hy <= vy + vh) {
                ctx.text(
                        font,
                        trim(tr("buildprint.sync.on_server"), right - peopleView.contentX() - 4),
                        peopleView.contentX() + 2,
                        hy + 8,
                        skin.secondary(),
                        skin.shadow());
            }
            for (int j = 0; j < offer.size(); j++) {
                // Offer row j is drawn at people.size() + 1 + j, the same order its button was
                // added in.
                int ry = peopleView.top((people.size() + 1 + j) * PERSON_H);
                if (ry + PERSON_H < vy || ry > vy + vh) continue;
                ctx.text(
                        font,
                        trim(offer.get(j).name(), right - inviteWidth() - 8 - (peopleView.contentX() + 2)),
                        peopleView.contentX() + 2,
                        ry + (PERSON_H - 8) / 2,
                        skin.secondary(),
                        skin.shadow());
            }
        }
        peopleView.unclip(ctx);
        peopleView.renderBar(ctx, 0, 0);
    }
}
