package com.brivezo.client.gui;

import com.brivezo.Buildprint;
import com.brivezo.client.render.SchematicPreview;
import com.brivezo.marketplace.BlockContentHash;
import com.brivezo.marketplace.MarketplaceApi;
import com.brivezo.schematic.SchematicLibrary;
import com.brivezo.schematic.model.Schematic;
import com.brivezo.schematic.model.SchematicBlocks;
import com.brivezo.schematic.model.VanillaStandIns;
import com.telrario.common.compat.Keys;
import com.telrario.common.ui.Click;
import com.telrario.common.ui.Gfx;
import com.telrario.common.ui.Screens;
import com.telrario.common.ui.Text;
import com.telrario.common.ui.settings.KitButton;
import com.telrario.common.ui.settings.KitRows;
import com.telrario.common.ui.settings.KitScreen;
import com.telrario.common.ui.vanilla.PopupList;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

/**
 * Marketplace publishing: title, category, description and tags in a settings column, next to a
 * live 3D preview of the build that can be rotated and zoomed.
 *
 * <p>Pictures for the listing are taken as a sweep of shots around the build, starting from the
 * preview's current angle.
 */
public class PublishScreen extends KitScreen {

    /** The categories offered in the dropdown. */
    private static final List<String> CATEGORIES = List.of(
            "House", "Castle", "Tower", "Farm", "Redstone", "Slimestone", "Buildstone", "Statue",
            "Pixel Art", "Landscape", "Garden", "Interior", "Bridge", "Storage", "Transport",
            "Village", "Ship", "Base", "Other");

    /** Backdrop colour behind the preview. */
    static final int SHOT_BACKDROP = 0xFF101014;

    /** Number of pictures taken for a listing. */
    private static final int SHOTS = 4;

    /** Total yaw covered by the sweep of pictures. */
    private static final float SWEEP_DEGREES = 270f;

    private final BuildprintScreen menu;
    private final Path file;
    private final Schematic schematic;

    private EditBox titleBox, descBox, tagsBox;

    // Values kept across a layout rebuild (the boxes are recreated).
    private String titleText;
    private String descText = "";
    private String tagsText = "";

    private int categoryIndex = -1; // -1 = not yet picked

    private KitButton categoryButton;
    private KitButton shotButton;
    private KitButton publishButton;

    // 3D preview state
    private float yaw = -35f;
    private float pitch = 25f;
    private float zoom = 1f;
    private boolean dragging;
    private double lastDragX, lastDragY;
    // Preview rect — stored so mouse input knows where it is. Height is computed in drawUnder()
    // from the text below it.
    private int previewX, previewY, previewW, previewH;
    /** What Capture took; empty until pictures have been taken. */
    private final List<byte[]> shots = new ArrayList<>();
    private boolean publishing;
    private boolean published;
    private boolean duplicate; // this build is already on the marketplace

    private String status; // null, or the status line shown under the preview
    private boolean statusIsError;

    // Note about vanilla stand-in blocks in this build, or null when there are none.
    private final String vanillaLine;

    public PublishScreen(BuildprintScreen parent, Path file, Schematic schematic) {
        super(Component.translatable("buildprint.publish.title"), parent);
        this.menu = parent;
        this.file = file;
        this.schematic = schematic;
        this.vanillaLine = vanillaLine(schematic);
    }

    /** The vanilla stand-in line, or null when the build has none. */
    private static String vanillaLine(Schematic schematic) {
        if (schematic == null) return null;
        Map<String, Long> ids = new TreeMap<>(schematic.standInsBuilt);
        schematic.blocks().forEachSection((sx, sy, sz, section) ->
                section.forEachState((ref, n) -> {
                    // Only block ids that VanillaStandIns.of recognises are counted. Counts for
                    // the same id in different sections are summed.
                    if (VanillaStandIns.of(ref.id()) != null) ids.merge(ref.id(), (long) n, Long::sum);
                }));
        if (ids.isEmpty()) return null;
        long lootr = 0, all = 0;
        for (Map.Entry<String, Long> e : ids.entrySet()) {
            all += e.getValue();
            if (VanillaStandIns.always(e.getKey())) lootr += e.getValue();
        }
        return lootr == all
                ? Component.translatable("buildprint.publish.vanilla_lootr", lootr).getString()
                : Component.translatable("buildprint.publish.vanilla", all).getString();
    }

    @Override
    protected void init() {
        super.init();
        // init() runs again on every resize, so checkDuplicate() guards itself to start only one
        // lookup.
        checkDuplicate();
        refreshButtons();
    }

    /** Whether the duplicate lookup has already been started. */
    private boolean duplicateChecked;

    private void checkDuplicate() {
        if (duplicateChecked || schematic == null) return;
        duplicateChecked = true;
        // Hashing runs off the client thread. A null hash completes with null, which counts as
        // "not a duplicate".
        CompletableFuture
                .supplyAsync(() -> BlockContentHash.of(schematic))
                .thenCompose(hash -> hash == null
                        ? CompletableFuture.completedFuture(null)
                        : MarketplaceApi.findDuplicate(hash))
                .whenCompleteAsync((found, err) -> {
                    // Lookup errors are dropped silently. A reply that arrives after a successful
                    // publish is ignored so it can't overwrite that result.
                    if (err != null || found == null || !found.duplicate || published) return;
                    // Setting duplicate disables capture, category and submit for the rest of this
                    // screen's life.
                    duplicate = true;
                    status = found.own && found.title != null
                            ? Component.translatable("buildprint.publish.duplicate_own", found.title).getString()
                            : found.title != null ? Component.translatable("buildprint.publish.duplicate_named", found.title).getString()
                                    : Component.translatable("buildprint.publish.duplicate").getString();
                    statusIsError = true;
                    refreshButtons();
                }, Minecraft.getInstance()::execute);
    }

    // Layout breakpoint and the text room reserved under the preview in wide and narrow mode.
    private static final int WIDE_MIN = 600;
    private static final int TEXT_ROOM = 52;
    private static final int NARROW_TEXT_ROOM = 32;
    /** Lowest y the text under the preview may reach, set in layout(). */
    private int textLimit;
    /** Uncapped preview height — the ideal before the text below shrinks it. */
    private int fullPreviewH;

    @Override
    protected void layout() {
        final int pad = 10, gap = 12;

        // Wide windows put the form beside the preview with the actions under the form;
        // narrow ones stack the actions under the preview.
        boolean wide = panelW >= WIDE_MIN;
        // Wide example: panelW 800 leaves a form column of max(240, min(270, 240)) = 240, so the
        // preview is 800-20-12-240 = 528. Narrow example: panelW 500 gives (500-32)*9/20 = 210.
        int previewCap = wide ? panelW - 2 * pad - gap - Math.max(240, Math.min(270, panelW * 30 / 100)) : (panelW - 2 * pad - gap) * 9 / 20;
        int colBottom = panelBottom - pad;
        final int buttonH = 20;
        final int buttonsH = buttonH * 2 + 4;

        // Narrow: room for capture + submit under the preview.
        int buttonsReserve = wide ? 0 : buttonsH + 6;
        // In narrow mode the two stacked buttons (44 px plus a 6 px gap) sit under the text, so
        // the text must stop above them.
        textLimit = wide ? colBottom : colBottom - buttonsReserve;

        previewX = panelX + pad;
        previewY = panelTop + pad;
        previewW = previewCap;
        // The preview is never shorter than 60 px, even if that pushes the text past textLimit.
        fullPreviewH = Math.max(60, textLimit - previewY - (wide ? TEXT_ROOM : NARROW_TEXT_ROOM));
        // Full height at first; drawUnder() corrects it to the text below.
        previewH = fullPreviewH;

        // Capture the values before the boxes are recreated (a resize re-runs layout()).
        if (titleBox != null) {
            // The first layout has no boxes yet, so titleText stays null and the title falls back
            // to the file's display name.
            titleText = titleBox.getValue();
            descText = descBox.getValue();
            tagsText = tagsBox.getValue();
        }

        int formX = previewX + previewCap + gap;
        // The column extends by pad because the rows are placed at formX - pad.
        int formW = panelX + panelW - formX + pad;
        // Wide: the settings column takes what the actions at the bottom edge don't.
        int actionsH = 82;
        int actionsTop = panelBottom - 6 - actionsH;
        int settingsBottom = wide ? actionsTop - 4 : panelBottom;
        KitRows col = rows(formX - pad, panelTop + pad - 2, formW, settingsBottom - panelTop - (wide ? pad - 2 : pad + 4), pad);

        titleBox = field(0, 0, col.controlW(), Component.translatable("buildprint.publish.title_field"), false);
        titleBox.setMaxLength(80);
        titleBox.setValue(titleText != null ? titleText : SchematicLibrary.displayName(file.getFileName().toString()));
        titleBox.setHint(Component.translatable("buildprint.publish.title_field"));
        titleBox.setResponder(v -> refreshButtons());
        col.row(Component.translatable("buildprint.publish.title_field"), titleBox);

        // The category as a dropdown button.
        categoryButton = button(categoryLabel(), this::openCategories);
        categoryButton.setWidth(col.controlW());
        // The row label reuses the category translation with an empty value and drops its colon.
        String catLabel = Component.translatable("buildprint.publish.category", "").getString()
                .replace(":", "").strip();
        col.row(Component.literal(catLabel), categoryButton);

        descBox = field(0, 0, col.controlW(), Component.translatable("buildprint.publish.description"), false);
        descBox.setMaxLength(300);
        descBox.setValue(descText);
        descBox.setHint(Component.translatable("buildprint.publish.description"));
        col.row(Component.translatable("buildprint.publish.description"), descBox);

        tagsBox = field(0, 0, col.controlW(), Component.translatable("buildprint.publish.tags"), false);
        tagsBox.setMaxLength(120);
        tagsBox.setValue(tagsText);
        tagsBox.setHint(Component.translatable("buildprint.publish.tags"));
        col.row(Component.translatable("buildprint.publish.tags"), tagsBox);
        col.end();

        shotButton = button(Component.translatable("buildprint.publish.capture"), this::startCapture);
        publishButton = button(Component.translatable("buildprint.publish.submit"), this::submit);
        if (wide) {
            KitRows actions = rows(formX - pad, actionsTop, formW, actionsH, pad);
            actions.caption(Component.translatable("buildprint.publish.submit"));
            actions.wide(List.of(shotButton), 26);
            actions.wide(List.of(publishButton), 26);
            actions.end();
        } else {
            // Narrow: capture + submit stacked directly under the preview.
            int actionsW = previewCap;
            shotButton.setX(previewX);
            shotButton.setY(colBottom - buttonsH);
            shotButton.setWidth(actionsW);
            publishButton.setX(previewX);
            publishButton.setY(colBottom - buttonH);
            publishButton.setWidth(actionsW);
            addRenderableWidget(shotButton);
            addRenderableWidget(publishButton);
        }
    }

    private void openCategories() {
        if (popup.isOpen()) {
            popup.close();
            return;
        }
        List<PopupList.Item> items = new ArrayList<>();
        for (String c : CATEGORIES) items.add(new PopupList.Item(Component.literal(c)));
        // The popup is anchored over the button and preselects the current category. Choosing an
        // item stores its index into CATEGORIES.
        popup.open(categoryButton.getX(), categoryButton.getY(), categoryButton.getWidth(), categoryButton.getHeight(),
                items, categoryIndex, i -> {
                    categoryIndex = i;
                    refreshButtons();
                });
    }

    private Component categoryLabel() {
        return categoryIndex < 0
                ? Component.translatable("buildprint.publish.category_pick")
                : Component.translatable("buildprint.publish.category", CATEGORIES.get(categoryIndex));
    }

    /** Enables the buttons that can act right now; submit names what is still missing. */
    private void refreshButtons() {
        // While publishing, after publishing, or once a duplicate is known, nothing can be changed
        // or submitted.
        boolean busy = publishing || published || duplicate;
        if (shotButton != null) shotButton.active = !busy;
        if (categoryButton != null) {
            categoryButton.active = !busy;
            categoryButton.setMessage(categoryLabel());
        }
        // Submit shows the next missing step instead of just greying out.
        if (publishButton != null) {
            // The button text is a translation key: either the next missing step or the plain
            // submit label.
            String missing = busy ? null : missingStep();
            publishButton.active = !busy && missing == null;
            publishButton.setMessage(Component.translatable(missing != null ? missing : "buildprint.publish.submit"));
        }
    }

    /** The next missing step — pictures, then category, then title — or null when ready. */
    private String missingStep() {
        // The order of these checks decides which missing step the button names first.
        if (shots.isEmpty()) return "buildprint.publish.submit_needs_pictures";
        if (categoryIndex < 0) return "buildprint.publish.submit_needs_category";
        if (titleBox == null || titleBox.getValue().isBlank()) return "buildprint.publish.submit_needs_title";
        return null;
    }

    /** The line about taken pictures, or null when there is nothing to say. */
    private String shotsLine() {
        return !shots.isEmpty()
                ? Component.translatable("buildprint.publish.shots", shots.size()).getString()
                : (duplicate || published ? null
                        : Component.translatable("buildprint.publish.no_shots").getString());
    }

    // ── Capture: shots spread over a sweep from the current orbit angle ────────────────────────────

    private void startCapture() {
        if (schematic == null) {
            setStatus("buildprint.publish.no_schematic", true);
            return;
        }
        // The preview is shown and activated before the dialog opens so that the dialog has a
        // build to photograph.
        SchematicPreview.show(schematic);
        SchematicPreview.setActive(true);
        popup.close();
        List<PictureDialog.Shot> angles = new ArrayList<>();
        // Every shot shares the current pitch and zoom. Only the yaw changes.
        for (int i = 0; i < SHOTS; i++) angles.add(new PictureDialog.Shot(shotYaw(i), pitch, zoom));
        Screens.open(new PictureDialog(this,
                Component.translatable("buildprint.picture.listing.title"),
                Component.translatable("buildprint.picture.listing.body", SHOTS),
                Component.translatable("buildprint.picture.listing.skip"),
                schematic, angles, this::pictures));
    }

    private void pictures(PictureDialog.Result result) {
        switch (result.outcome()) {
            case TAKEN -> {
                // Pictures from a successful capture replace any earlier set. The other outcomes
                // keep the earlier pictures.
                shots.clear();
                shots.addAll(result.pictures());
                setStatus("buildprint.publish.captured", false);
            }
            case TOO_SLOW -> setStatus("buildprint.publish.capture_slow", true);
            case FAILED -> setStatus("buildprint.publish.capture_failed", true);
            // Any other outcome leaves the status line as it was.
            default -> {
            }
        }
        refreshButtons();
    }

    /** The yaw for shot {@code i} of the sweep. */
    private float shotYaw(int i) {
        // With yaw -35 the four shots are at -35, 32.5, 100 and 167.5. The offsets are 0, 67.5,
        // 135 and 202.5, so the last shot stops short of the full 270.
        return yaw + SWEEP_DEGREES * i / SHOTS;
    }

    // ── Publish ────────────────────────────────────────────────────────────────────────────────────

    private void submit() {
        if (publishing || published) return;
        if (shots.isEmpty()) return; // the button already names the missing pictures

        if (!MarketplaceApi.account().isSignedIn()) {
            // Sign in first, then retry this same action.
            MarketplaceApi.account().requireSignedIn(this, this::submit);
            return;
        }

        // The title is trimmed, so a title of only spaces counts as empty.
        String title = titleBox.getValue().trim();
        if (title.isEmpty()) {
            setStatus("buildprint.publish.needs_title", true);
            return;
        }
        if (categoryIndex < 0) {
            setStatus("buildprint.publish.needs_category", true);
            return;
        }

        byte[] bytes;
        try {
            // The file is read synchronously before anything else changes. If the read fails, the
            // screen stays editable.
            bytes = Files.readAllBytes(file);
        } catch (Exception e) {
            Buildprint.LOGGER.warn("BuildPrint: could not read {} to publish it", file, e);
            setStatus("buildprint.publish.unreadable", true);
            return;
        }

        // publishing is set before the async upload so that repeated clicks return early at the
        // top of submit.
        publishing = true;
        setStatus("buildprint.publish.uploading", false);
        refreshButtons();

        MarketplaceApi.PublishFields fields = new MarketplaceApi.PublishFields();
        fields.title = title;
        fields.category = CATEGORIES.get(categoryIndex);
        fields.description = descBox.getValue().trim();
        fields.tags = tagsBox.getValue().trim();
        // Block count and size are sent as strings. They stay unset when there is no schematic.
        if (schematic != null) {
            SchematicBlocks b = schematic.blocks();
            fields.blockCount = Long.toString(schematic.blockCount());
            fields.sizeX = Integer.toString(b.width);
            fields.sizeY = Integer.toString(b.height);
            fields.sizeZ = Integer.toString(b.length);
        }

        MarketplaceApi.publish(file.getFileName().toString(), bytes, shots, fields)
                .whenCompleteAsync((listing, err) -> {
                    // This runs on the client thread through Minecraft.execute, so screen state
                    // can be touched directly.
                    publishing = false;
                    if (err == null && listing != null) {
                        // published is set before leaving the screen so a late duplicate-lookup
                        // reply is ignored.
                        published = true;
                        // The build is live: the preview goes away with this screen.
                        SchematicPreview.hide();
                        menu.showPublishedListing(listing);
                        Screens.open(menu);
                    } else {
                        // The full cause goes to the log; the status line gets a short form.
                        String detail = err == null ? null : rootMessage(err);
                        Buildprint.LOGGER.warn("BuildPrint: publish failed: {}", detail);
                        if (isDuplicate(err)) {
                            duplicate = true; // refreshButtons() greys the button
                            setStatus("buildprint.publish.duplicate", true);
                        } else {
                            // The raw root message (at most 160 characters) is appended to the
                            // translated failure text.
                            status = Component.translatable("buildprint.publish.failed").getString()
                                    + (detail == null ? "" : " " + detail);
                            statusIsError = true;
                        }
                        refreshButtons();
                    }
                }, Minecraft.getInstance()::execute)
                // A failure while showing the result would otherwise go unnoticed.
                .exceptionally(t -> {
                    Buildprint.LOGGER.error("BuildPrint: published, but couldn't show the listing", t);
                    return null;
                });
    }

    /** Whether the upload was refused as a duplicate (HTTP 409 somewhere in the cause chain). */
    private static boolean isDuplicate(Throwable t) {
        // The walk stops on a self-referencing cause. The first HttpException found decides the
        // answer, so deeper causes are not examined.
        for (Throwable c = t; c != null; c = c.getCause() == c ? null : c.getCause()) {
            if (c instanceof MarketplaceApi.HttpException h) return h.status == 409;
        }
        return false;
    }

    /** The innermost cause's message, cut to 160 characters. */
    private static String rootMessage(Throwable t) {
        Throwable cause = t;
        while (cause.getCause() != null && cause != cause.getCause()) cause = cause.getCause();
        String m = cause.getMessage();
        if (m == null) return null;
        // Example: a 200-character message becomes its first 160 characters followed by "…".
        return m.length() > 160 ? m.substring(0, 160) + "…"  : m;
    }

    private void setStatus(String key, boolean error) {
        status = Component.translatable(key).getString();
        statusIsError = error;
    }

    // ── 3D preview interaction ─────────────────────────────────────────────────────────────────────

    @Override
    public boolean mouseClicked(Click click, boolean doubled) {
        // While the category popup is open, clicks belong to it, not to the preview.
        if (!popup.isOpen() && click.button() == Keys.MOUSE_BUTTON_LEFT && inPreview(click.x(), click.y())) {
            // A drag starts only with a left click inside the preview. Other clicks go to the
            // form.
            dragging = true;
            lastDragX = click.x();
            lastDragY = click.y();
            return true;
        }
        return super.mouseClicked(click, doubled);
    }

    @Override
    public boolean mouseDragged(Click click, double dragX, double dragY) {
        if (dragging) {
            // One pixel of horizontal drag turns the view one degree. Yaw is unbounded; pitch is
            // held within ±89.
            yaw += (float) (click.x() - lastDragX);
            pitch = Math.max(-89f, Math.min(89f, pitch + (float) (click.y() - lastDragY)));
            lastDragX = click.x();
            lastDragY = click.y();
            return true;
        }
        return super.mouseDragged(click, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(Click click) {
        // Releasing anywhere ends a drag, even outside the preview.
        dragging = false;
        return super.mouseReleased(click);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double hAmt, double vAmt) {
        if (!popup.isOpen() && inPreview(mouseX, mouseY)) {
            // Each scroll step multiplies or divides the zoom by 1.15, so 1 becomes 1.15, then
            // 1.3225. The zoom stays within 0.2..16.
            if (vAmt != 0) zoom = (float) Math.max(0.2, Math.min(16.0, zoom * (vAmt > 0 ? 1.15 : 1.0 / 1.15)));
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, hAmt, vAmt);
    }

    private boolean inPreview(double mx, double my) {
        // The rectangle is half-open. It uses the height set by the last drawUnder, which can lag
        // one frame behind a change in the text.
        return mx >= previewX && mx < previewX + previewW && my >= previewY && my < previewY + previewH;
    }

    // ── Render ─────────────────────────────────────────────────────────────────────────────────────

    @Override
    public void extractRenderState(Gfx g, int mouseX, int mouseY, float partial) {
        FieldStart.show(titleBox, descBox, tagsBox);
        super.extractRenderState(g, mouseX, mouseY, partial);
    }

    @Override
    protected void drawUnder(Gfx g, int mouseX, int mouseY, float partial) {
        // The text below the preview decides its height.
        int budget = textLimit - textHeight() - 6 - previewY;
        // Example: textLimit 400, text 40 and previewY 30 give a budget of 324, capped by
        // fullPreviewH and floored at 60.
        previewH = Math.max(60, Math.min(fullPreviewH, budget));
        g.fill(previewX, previewY, previewX + previewW, previewY + previewH, SHOT_BACKDROP);
        drawPreview(g, previewX, previewY, previewW, previewH, yaw);

        // Status lines stacked under the preview.
        int y = previewY + previewH + 6;
        y = drawParagraph(g, Component.translatable("buildprint.publish.drag_hint").getString(), y, cDim());
        String shots = shotsLine();
        if (shots != null) y = drawParagraph(g, shots, y + 2, this.shots.isEmpty() ? cText() : cValue());
        if (vanillaLine != null) y = drawParagraph(g, vanillaLine, y + 2, cDim());
        if (status != null) drawParagraph(g, status, y + 6, statusIsError ? cWarn() : cText());
    }

    /** How many px the status lines need below the preview at the preview's width. */
    private int textHeight() {
        // This must match drawUnder exactly: 10 px per wrapped line and gaps of 2, 2 and 6 before
        // the optional lines. Otherwise the text overruns textLimit.
        int h = 10 * Text.wrap(font, Component.translatable("buildprint.publish.drag_hint").getString(), previewW).size();
        String shots = shotsLine();
        if (shots != null) h += 2 + 10 * Text.wrap(font, shots, previewW).size();
        if (vanillaLine != null) h += 2 + 10 * Text.wrap(font, vanillaLine, previewW).size();
        if (status != null) h += 6 + 10 * Text.wrap(font, status, previewW).size();
        return h;
    }

    /** Draws text wrapped to the preview width and returns the next Y. */
    private int drawParagraph(Gfx g, String text, int y, int color) {
        for (String line : Text.wrap(font, text, previewW)) {
            g.text(font, line, previewX, y, color, shadow());
            y += 10;
        }
        return y;
    }

    private void drawPreview(Gfx g, int x, int y, int w, int h, float shotYaw) {
        PictureDialog.drawBuild(g, schematic, x, y, w, h, shotYaw, pitch, zoom);
    }

    @Override
    public void onClose() {
        // The preview is hidden on every close so that it doesn't outlive this screen.
        SchematicPreview.hide();
        Screens.open(menu);
    }
}
