package com.brivezo.client.gui;

import com.brivezo.client.render.SchematicPreview;
import com.brivezo.marketplace.MarketplaceApi;
import com.brivezo.schematic.LoadedSchematic;
import com.brivezo.schematic.SchematicManager;
import com.brivezo.schematic.model.Schematic;
import com.brivezo.sync.SyncManager;
import com.telrario.common.compat.Keys;
import com.telrario.common.ui.Click;
import com.telrario.common.ui.Gfx;
import com.telrario.common.ui.Icons;
import com.telrario.common.ui.Screens;
import com.telrario.common.ui.ScrollList;
import com.telrario.common.ui.settings.KitButton;
import com.telrario.common.ui.settings.KitCheckbox;
import com.telrario.common.ui.settings.KitFrame;
import com.telrario.common.ui.settings.KitRows;
import com.telrario.common.ui.settings.TextField;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Start a session or add builds to an open one: the mode, the session name or
 * the session to add to on the left, the builds to share listed on the right.
 * A sign-in refusal offers signing in again or continuing as a guest.
 */
public class SyncStartScreen extends SyncPanelScreen {

    /** Camera angles of the session picture. */
    private static final float SHOT_YAW = -35f, SHOT_PITCH = 25f;

    /**
     * FORM takes input, PICTURE covers the open picture dialog, and CREATING covers the pending
     * start request. busy() is true in every stage but FORM.
     */
    private enum Stage { FORM, PICTURE, CREATING }

    private final LoadedSchematic opener;
    /** Ids of the builds that will be shared. */
    private final Set<Integer> checked = new LinkedHashSet<>();
    /** The builds that can be shared. */
    private List<LoadedSchematic> candidates = List.of();

    /** Session to add the checked builds to, or null while starting one. */
    private SyncManager.Connection target;
    /** Add to an open session instead of starting one. */
    private boolean addMode;
    /** The session picker. Geometry and items are set per layout(). */
    private final ScrollList<SyncManager.Connection> sessions;
    private List<SyncManager.Connection> sessionOptions = List.of();

    /** The session name for the start mode; null while adding to one. */
    private TextField nameBox;

    private KitButton allButton;
    private KitButton confirmButton;
    /** The add-to-session card, disabled while there is no session to add to. */
    private ShareChoice addCard;
    /** The start/add form's own widgets — disabled while busy. */
    private final List<AbstractWidget> formWidgets = new ArrayList<>();
    /** Whether the session also shares the builds' files. */
    private boolean shareFiles = true;
    private int sessionsY;
    private int sessionsH;
    private int noteY;
    /** The session-name draft that survives the layout rebuild. */
    private String nameValue;

    private Stage stage = Stage.FORM;
    private String error;
    /** The form is showing a sign-in refusal. */
    private boolean signInRejected;
    /** The last picture, kept to retry after a sign-in refusal. */
    private byte[] lastPng;

    /**
     * @param opener the build whose panel was clicked; opens checked when shareable
     */
    public SyncStartScreen(Screen parent, LoadedSchematic opener) {
        // Opens in add mode on the first session that can take builds, or in start mode when there
        // is none.
        this(parent, opener, SyncManager.sessionsToAddTo().stream().findFirst().orElse(null));
    }

    /**
     * @param target a session to add the opener to, or null to start a new one
     */
    public SyncStartScreen(Screen parent, LoadedSchematic opener, SyncManager.Connection target) {
        super(Component.translatable("buildprint.sync.start.title"), parent);
        this.opener = opener;
        this.target = target;
        this.addMode = target != null;
        // Picker rows: the session label, its build count and a colored mark.
        this.sessions = new ScrollList<>(SyncManager.Connection::label, this::sessionDetail);
        sessions.groupMark(SyncManager::colorOf, "⇄ ");
        // The opener starts checked when it can be shared.
        if (SyncManager.isShareable(opener)) checked.add(opener.id());
    }

    /** The session row's detail line: how many builds it carries. */
    private String sessionDetail(SyncManager.Connection c) {
        return builds(c);
    }

    @Override protected String titleBeside() {
        return tr("buildprint.sync.start.builds", checked.size(), candidates.size());
    }

    @Override protected void layout() {
        // Rebuilt on every layout. Checks on builds that are no longer shareable are dropped, so
        // checked stays a subset of candidates.
        candidates = new ArrayList<>(SchematicManager.all().stream().filter(SyncManager::isShareable).toList());
        checked.removeIf(id -> candidates.stream().noneMatch(b -> b.id() == id));

        sessionOptions = SyncManager.sessionsToAddTo();
        // A target no longer offered is dropped. With no session left, add mode falls back to
        // start mode. A single option is picked automatically.
        if (target != null && !sessionOptions.contains(target)) target = null;
        if (addMode && sessionOptions.isEmpty()) addMode = false;
        if (addMode && target == null && sessionOptions.size() == 1) target = sessionOptions.get(0);
        // The rebuild creates fresh widgets, so the old ones must not stay in the busy list.
        formWidgets.clear();

        int left = navX + pad();
        int w = navW - 2 * pad();
        int y = top() + 14;
        // The mode cards: start a new session, or add to an open one.
        var newCard = form(new ShareChoice(left, y, w, Icons.SHARE,
                Component.translatable("buildprint.sync.start.mode.new"),
                Component.translatable("buildprint.sync.start.mode.new.sub"),
                () -> !addMode, () -> setMode(false)));
        newCard.setTooltip(Tooltip.create(Component.translatable("buildprint.sync.start.mode.new.tip")));
        // These steps put y at top()+96 after both cards; drawUnder places its caption there and
        // must move with them.
        y += 38;
        addCard = form(new ShareChoice(left, y, w, Icons.PEOPLE,
                Component.translatable("buildprint.sync.start.mode.add"),
                Component.translatable(sessionOptions.isEmpty()
                        ? "buildprint.sync.start.mode.add.sub_none" : "buildprint.sync.start.mode.add.sub"),
                () -> addMode, () -> setMode(true)));
        addCard.setTooltip(Tooltip.create(Component.translatable(sessionOptions.isEmpty()
                ? "buildprint.sync.start.mode.add.none" : "buildprint.sync.start.mode.add.tip")));
        y += 44;

        // Under the mode cards: the session picker in add mode, else the name box.
        if (addMode) {
            // The picker's height fits its rows, capped to the room above the footer.
            sessionsY = y + 14;
            // Rows plus 6, at least 40, capped to the room above the footer. With rows of 20,
            // three sessions give 66 and one gives 40.
            sessionsH = Math.max(40, Math.min(sessionOptions.size() * SESSION_ROW_H + 6,
                    panelBottom - pad() - 24 - sessionsY));
            sessions.skin(KitFrame.listSkin(look));
            sessions.setGeometry(left, sessionsY, w, sessionsH, SESSION_ROW_H);
            sessions.setItems(sessionOptions);
            // With no target, -1 leaves every row unselected.
            sessions.setSelectedIndex(target == null ? -1 : sessionOptions.indexOf(target));
            noteY = sessionsY + sessionsH + 6;
            nameBox = null;
        } else {
            // The name box, then the whole-session file switch, then the note.
            nameBox = textField(left, y + 14, w, 18, Component.translatable("buildprint.sync.start.name"));
            nameBox.setMaxLength(64);
            nameBox.setHint(Component.translatable("buildprint.sync.start.name"));
            // The draft survives rebuilds; without one, the name comes from the first checked
            // build.
            nameBox.setValue(nameValue != null ? nameValue : defaultName());
            nameBox.setResponder(s -> nameValue = s);
            form(nameBox);
            y += 40;
            KitCheckbox files = form(new KitCheckbox(left, y, w,
                    Component.translatable("buildprint.sync.start.files"), () -> shareFiles, v -> shareFiles = v));
            files.setTooltip(Tooltip.create(Component.translatable("buildprint.sync.start.files.tip")));
            // Checkbox height 16 plus a 6 gap.
            noteY = y + 16 + 6;
        }

        // The builds column: the status (progress or errors), then the
        // builds checklist.
        KitRows rows = rows(panelX, panelTop + 4, panelW, panelBottom - panelTop - 8);
        String status = statusText();
        if (status != null) {
            // Precedence is sign-in refusal, then error, then progress.
            rows.caption(Component.translatable(signInRejected ? "buildprint.sync.start.sign_in"
                    : (error != null ? "buildprint.sync.start.failed" : "buildprint.sync.start.title")));
            if (error != null || signInRejected) rows.note(Component.literal(status));
            else rows.text(Component.literal(status));
        }
        rows.caption(Component.translatable("buildprint.sync.start.builds_caption"));
        if (candidates.isEmpty()) rows.text(Component.translatable("buildprint.sync.start.none"));
        for (LoadedSchematic b : candidates) {
            int id = b.id();
            KitCheckbox box = new KitCheckbox(0, 0, rows.width() - 12, Component.literal(b.displayName()),
                    () -> checked.contains(id), on -> toggle(id, on));
            rows.wide(List.of(box), 22);
            formWidgets.add(box);
        }
        rows.end();
        refreshButtons();
    }

    //#region Layout pieces

    /** Adds a form widget, kept so it can be disabled while busy. */
    private <T extends AbstractWidget> T form(T widget) {
        formWidgets.add(widget);
        return addRenderableWidget(widget);
    }

    @Override protected List<KitButton> footerLeft() {
        allButton = button(allLabel(), this::toggleAll);
        return List.of(allButton);
    }

    @Override protected List<KitButton> footerRight() {
        if (signInRejected) {
            // Nulled so refreshButtons skips a confirm button that is not on screen while the
            // sign-in choice shows.
            confirmButton = null;
            KitButton again = button(Component.translatable("buildprint.sync.start.sign_in_again"), this::signInAgain);
            KitButton guest = button(Component.translatable("buildprint.sync.start.as_guest"), this::startAsGuest);
            guest.setTooltip(Tooltip.create(Component.translatable("buildprint.sync.start.as_guest.tip")));
            return List.of(again, guest);
        }
        confirmButton = button(confirmLabel(), this::confirm).icon(addMode ? Icons.PEOPLE_BUTTON : Icons.SHARE_BUTTON);
        return List.of(confirmButton);
    }

    /** The name a new session starts with: the first checked build's name, else empty. */
    private String defaultName() {
        LoadedSchematic first = firstChecked();
        return first != null ? first.displayName() : "";
    }

    private LoadedSchematic firstChecked() {
        for (int id : checked) { LoadedSchematic b = SchematicManager.get(id); if (b != null) return b; }
        return null;
    }

    private List<LoadedSchematic> checkedBuilds() {
        List<LoadedSchematic> out = new ArrayList<>();
        for (int id : checked) { LoadedSchematic b = SchematicManager.get(id); if (b != null) out.add(b); }
        return out;
    }

    private void toggle(int id, boolean on) {
        if (busy()) return;
        if (on) checked.add(id); else checked.remove(id);
        // The name follows the first checked build only while the user has left the draft blank.
        if (!addMode && nameBox != null && (nameValue == null || nameValue.isBlank())) {
            nameBox.setValue(defaultName());
            nameValue = null;
        }
        refreshButtons();
    }

    /** Switch between starting a session and adding to one (rebuilding the form). */
    private void setMode(boolean add) {
        // Add mode is refused while no session can take builds.
        if (add && sessionOptions.isEmpty()) return;
        addMode = add;
        if (!add) target = null;
        error = null;
        rebuildWidgets();
    }

    private void toggleAll() {
        // The size test works because layout keeps checked a subset of candidates. Everything
        // checked clears; anything less checks all.
        if (checked.size() == candidates.size()) checked.clear();
        else for (LoadedSchematic b : candidates) checked.add(b.id());
        refreshButtons();
    }

    /** Re-evaluate the labels and gates after a checklist change. */
    private void refreshButtons() {
        if (allButton != null) {
            allButton.setMessage(allLabel());
            allButton.active = !busy() && !candidates.isEmpty();
        }
        if (confirmButton != null) {
            confirmButton.setMessage(confirmLabel());
            // Needs idle, at least one check and, in add mode, a chosen session.
            confirmButton.active = !busy() && !checked.isEmpty() && (!addMode || target != null);
        }
        for (AbstractWidget w : formWidgets) w.active = !busy();
        // Runs after the loop above, which would otherwise re-enable the add card when there are
        // no sessions.
        if (addCard != null && sessionOptions.isEmpty()) addCard.active = false;
        if (nameBox != null) nameBox.setEditable(!busy());
    }

    private Component allLabel() {
        boolean all = !candidates.isEmpty() && checked.size() == candidates.size();
        return Component.translatable(all ? "buildprint.sync.start.select_none" : "buildprint.sync.start.select_all");
    }

    private Component confirmLabel() {
        int n = checked.size();
        return addMode
                ? Component.translatable(n == 1 ? "buildprint.sync.start.add_one" : "buildprint.sync.start.add", n)
                : (n <= 1 ? Component.translatable("buildprint.sync.start.confirm")
                        : Component.translatable("buildprint.sync.start.confirm_many", n));
    }

    private String statusText() {
        if (signInRejected) {
            Component why = MarketplaceApi.account().errorMessage();
            // The account's reason is appended only when it gives one.
            return tr("buildprint.sync.start.sign_in_rejected") + (why != null ? " " + why.getString() : "");
        }
        if (error != null) return error;
        if (stage == Stage.CREATING) return tr("buildprint.sync.start.creating");
        return null;
    }

    //#endregion

    //#region Actions

    /** Sign in again, then retry with the same picture. */
    private void signInAgain() {
        MarketplaceApi.account()
                .requireSignedIn(this, () -> { signInRejected = false; start(lastPng, false); });
    }

    /** The explicit opt-out: start as a guest with the same picture. */
    private void startAsGuest() {
        signInRejected = false;
        start(lastPng, true);
    }

    private void confirm() {
        // Ignores presses while a picture or start is pending, and presses with nothing checked.
        if (stage != Stage.FORM || checked.isEmpty()) return;
        this.error = null;
        if (addMode) {
            if (target == null) return;
            // Adding asks for no picture and goes straight to the session's panel.
            SyncManager.addToSession(target, checkedBuilds());
            ShareLines.session(target);
            Screens.open(new SyncScreen(parent, target));
            return;
        }
        LoadedSchematic shot = firstChecked();
        // With no checked build left, or without file sharing, the session starts with no picture.
        Schematic schematic = shot == null ? null : shot.schematic();
        // The picture is only asked for when the files are shared.
        if (schematic != null && shareFiles) {
            // Marks the form busy while the picture dialog is open; its result goes to start().
            stage = Stage.PICTURE;
            Screens.open(new PictureDialog(this, Component.translatable("buildprint.picture.session.title"),
                    Component.translatable("buildprint.picture.session.body"),
                    Component.translatable("buildprint.picture.session.skip"),
                    schematic, List.of(new PictureDialog.Shot(SHOT_YAW, SHOT_PITCH, 1f)),
                    result -> start(result.first(), false)));
            return;
        }
        start(null, false);
    }

    /** Height of one row in the session picker. */
    private static final int SESSION_ROW_H = 20;

    /**
     * Hand the checked builds to the manager to start a session and follow
     * through on the result.
     */
    private void start(byte[] png, boolean asGuest) {
        SchematicPreview.hide();
        // Kept so both sign-in-refusal buttons resend the same picture.
        lastPng = png;
        stage = Stage.CREATING;
        refreshButtons(); // the busy state greys the form
        rebuildWidgets();

        // Null when no name box is on screen.
        String name = nameBox == null ? null : nameBox.getValue();
        SyncManager.startSessionFor(checkedBuilds(), name, shareFiles, png, asGuest, message -> {
            // A null message means the session started.
            if (message == null) {
                // Open the new session's panel, or go back.
                SyncManager.Connection started = SyncManager.justStarted();
                Screens.open(started != null ? new SyncScreen(parent, started) : parent);
                return;
            }
            // Only this exact key is treated as a sign-in refusal; any other message becomes the
            // shown error.
            if ("buildprint.sync.error.sign_in_rejected".equals(message)) {
                // Start nothing; the user chooses between signing in again
                // and continuing as a guest.
                signInRejected = true;
                error = null;
                stage = Stage.FORM;
                rebuildWidgets();
                return;
            }
            // The message is shown as given, as the status note, and the form becomes usable
            // again.
            error = message;
            stage = Stage.FORM;
            rebuildWidgets();
        });
    }

    private boolean busy() {
        return stage != Stage.FORM;
    }

    //#endregion

    //#region Render

    // Drawn under the widgets so the inputs draw on top: the left column's
    // captions, the session picker and the note.
    @Override protected void drawUnder(Gfx ctx, int mouseX, int mouseY, float delta) {
        columnPanel(ctx);
        int left = navX + pad();
        int w = navW - 2 * pad();
        caption(ctx, Component.translatable("buildprint.sync.start.where"), left, top(), w);
        // The caption below the two mode cards.
        int below = top() + 14 + 2 * 34 + 4 + 10;
        if (addMode) {
            caption(ctx, Component.translatable("buildprint.sync.start.which_session"), left, below, w);
            sessions.render(ctx, font, mouseX, mouseY);
        } else {
            caption(ctx, Component.translatable("buildprint.sync.start.name"), left, below, w);
        }

        String note = addMode
                ? (target != null ? tr("buildprint.sync.start.add_note", target.label())
                        : tr("buildprint.sync.start.pick_session"))
                : tr(shareFiles ? "buildprint.sync.start.files.on_note" : "buildprint.sync.start.files.off_note");
        // The note wraps and stops at 4 above the panel bottom.
        wrapFit(ctx, note, left, noteY, w, panelBottom - 4, cDim());
    }

    /** A left click on a picker row picks the target session; clicks are
     *  swallowed while busy. */
    @Override public boolean mouseClicked(Click click, boolean doubled) {
        // Swallowing clicks while busy stops checks and mode changes during picture or start.
        if (busy()) return true;
        if (click.button() == Keys.MOUSE_BUTTON_LEFT && addMode && sessions.isInside(click.x(), click.y())) {
            // A click inside the picker but off any row is still consumed.
            if (sessions.mouseClicked(click.x(), click.y()) == ScrollList.Hit.ROW) {
                // The picker's items are sessionOptions, so its index maps straight back.
                target = sessionOptions.get(sessions.selectedIndex());
                error = null;
                refreshButtons();
            }
            return true;
        }
        return super.mouseClicked(click, doubled);
    }

    @Override public boolean mouseDragged(Click click, double dx, double dy) {
        // The picker gets drags and releases first, in add mode only, so its scroll drag is not
        // lost to other widgets.
        if (addMode && sessions.mouseDragged(click.y())) return true;
        return super.mouseDragged(click, dx, dy);
    }

    @Override public boolean mouseReleased(Click event) {
        if (addMode && sessions.mouseReleased()) return true;
        return super.mouseReleased(event);
    }

    @Override public boolean mouseScrolled(double mouseX, double mouseY, double hAmt, double vAmt) {
        // The picker takes the wheel when it handles it; otherwise the screen does.
        if (addMode && sessions.mouseScrolled(mouseX, mouseY, vAmt)) return true;
        return super.mouseScrolled(mouseX, mouseY, hAmt, vAmt);
    }

    @Override public void onClose() {
        // The preview is also hidden when the screen closes without starting.
        SchematicPreview.hide();
        super.onClose();
    }

    //#endregion
}
