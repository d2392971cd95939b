/*
 * Dialog for sharing a schematic's material list. It moves through CHOOSE, SENDING and then DONE
 * or FAILED, and each change calls rebuildWidgets so contentHeight, layoutContent and drawContent
 * lay out the new state. The first card uploads through MaterialShare.share. The async result
 * comes back on the client thread, where it either fills in code and url or sets error. The second
 * card opens the sync session that already owns the build, or the start screen for a new one.
 * While open, the dialog draws its parent beneath a scrim.
 */
package com.brivezo.client.gui;

import com.brivezo.client.materials.MaterialShare;
import com.brivezo.marketplace.MarketplaceApi;
import com.brivezo.schematic.LoadedSchematic;
import com.brivezo.schematic.compare.MaterialList;
import com.brivezo.sync.SyncManager;
import com.telrario.common.platform.SiteLinks;
import com.telrario.common.ui.Draw;
import com.telrario.common.ui.Gfx;
import com.telrario.common.ui.Icons;
import com.telrario.common.ui.Screens;
import com.telrario.common.ui.Text;
import com.telrario.common.ui.VanillaCalls;
import com.telrario.common.ui.settings.CodeCard;
import com.telrario.common.ui.settings.KitButton;
import com.telrario.common.ui.settings.KitDialog;
import com.telrario.common.ui.settings.KitStyle;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletionException;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.ConfirmLinkScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

public class MaterialShareScreen extends KitDialog {

    /**
     * FAILED can return to SENDING through the retry button, which calls send again.
     */
    private enum State {CHOOSE, SENDING, DONE, FAILED}

    private static final int GAP = 4;
    /**
     * Height in pixels of one wrapped text line, used both for measuring and for drawing.
     */
    private static final int LINE = 10;

    private final String key;
    private final String name;
    private final MaterialList list;
    /**
     * Only a three-element array is shown, as width × height × depth; other lengths are left out
     * of the body.
     */
    private final int[] size;
    private final boolean withProgress;
    private final LoadedSchematic loaded;

    private State state = State.CHOOSE;
    /**
     * code and url are set only on success, and error only on failure; the DONE and FAILED layouts
     * read them.
     */
    private String code;
    private String url;
    private Component error;

    public MaterialShareScreen(Screen parent, String key, String name,
                               MaterialList list, int[] size, boolean withProgress, LoadedSchematic loaded) {
        super(Component.translatable("buildprint.materials.share.title"), parent);
        this.key = key;
        this.name = name;
        this.list = list;
        this.size = size;
        this.withProgress = withProgress;
        this.loaded = loaded;
    }

    @Override
    protected int dialogWidth() {
        return 320;
    }

    @Override
    protected void init() {
        if (parent != null && (parent.width != width || parent.height != height)) {
            // Keep the parent laid out at this screen's size.
            parent.resize(width, height);
        }
        super.init();
    }

    @Override
    public void extractTransparentBackground(Gfx ctx) {
        if (parent == null) {
            super.extractTransparentBackground(ctx);
            return;
        }
        // Draw the parent screen underneath, then a scrim over it on a higher stratum.
        VanillaCalls.renderScreenBackground(parent, ctx, -1, -1, 0.0F);
        VanillaCalls.renderScreen(parent, ctx, -1, -1, 0.0F);
        ctx.nextStratum();
        Draw.scrim(ctx, width, height);
    }

    @Override
    protected List<Component> body() {
        List<Component> out = new ArrayList<>();
        out.add(Component.literal(name));
        List<String> facts = new ArrayList<>();
        if (size != null && size.length == 3) {
            // For example {16, 9, 24} shows as "16 × 9 × 24".
            facts.add(size[0] + " \u00d7 " + size[1] + " \u00d7 " + size[2]);
        }
        if (list != null) {
            // Uses root-locale grouping, so 12345 shows as "12,345".
            facts.add(tr("buildprint.materials.share.blocks", String.format(Locale.ROOT, "%,d", list.requiredTotal())));
        }
        if (!facts.isEmpty()) {
            out.add(Component.literal(String.join("  ·  ", facts)));
        }
        return out;
    }

    @Override
    protected int contentHeight(int w) {
        return switch (state) {
            // Each choice card is 34 pixels tall, so two cards plus GAP give 72. SENDING adds 6 +
            // LINE for the status line that drawContent places at y + 72 + 6.
            case CHOOSE -> 2 * 34 + GAP;
            case SENDING -> 2 * 34 + GAP + 6 + LINE;
            // 42 for the code card, 6 gap, 20 for the link buttons, 8 gap, then the wrapped
            // message. layoutContent and drawContent use the same offsets.
            case DONE -> 42 + 6 + 20 + 8 + Text.wrap(font, tr("buildprint.materials.share.done"), w).size() * LINE;
            // Wrapped error text, a 6-pixel gap, then the 20-pixel retry button placed at the same
            // offset in layoutContent.
            case FAILED -> Text.wrap(font, error.getString(), w).size() * LINE + 6 + 20;
        };
    }

    @Override
    protected void layoutContent(int x, int y, int w) {
        switch (state) {
            // SENDING keeps the cards on screen but marked as sent, so both states share one
            // layout.
            case CHOOSE, SENDING -> layoutChoices(x, y, w);
            case DONE -> {
                addRenderableWidget(new CodeCard(x, y, w,
                        Component.translatable("buildprint.materials.share.code_label"), () -> code,
                        Component.translatable("buildprint.share.copy_code.tip")));
                layoutLinkButtons(x, y + 42 + 6, w);
            }
            case FAILED -> {
                int lines = Text.wrap(font, error.getString(), w).size() * LINE;
                KitButton retry = new KitButton(look, x, y + lines + 6, Math.min(w, 120), 20,
                        Component.translatable("buildprint.materials.share.retry"), this::send);
                retry.icon(Icons.UNDO_BUTTON);
                addRenderableWidget(retry);
            }
        }
    }

    private void layoutChoices(int x, int y, int w) {
        // Only CHOOSE and SENDING reach here, so sent means an upload is in flight.
        boolean sent = state != State.CHOOSE;
        ShareChoice listCard = addRenderableWidget(new ShareChoice(x, y, w, Icons.LINK,
                Component.translatable("buildprint.materials.share.list_only"),
                Component.translatable("buildprint.materials.share.list_only.sub"),
                () -> sent,
                () -> {
                    // Ignores clicks while an upload is already running, so only one request goes
                    // out at a time.
                    if (state == State.SENDING) {
                        return;
                    }
                    send();
                }));
        listCard.setTooltip(Tooltip.create(Component.translatable("buildprint.materials.share.list_only.tip")));

        // A non-null connection means a session already owns this build, so the card opens that
        // session instead of starting one.
        SyncManager.Connection c = SyncManager.sessionOwning(loaded);
        boolean shareable = SyncManager.isShareable(loaded);
        ShareChoice buildCard = addRenderableWidget(new ShareChoice(x, y + 34 + GAP, w, Icons.PEOPLE,
                Component.translatable(c != null
                        ? "buildprint.materials.share.open_session"
                        : "buildprint.materials.share.with_build"),
                c != null
                        ? Component.literal(c.label())
                        : Component.translatable(shareable
                        ? "buildprint.materials.share.with_build.sub"
                        : "buildprint.materials.share.with_build.sub_none"),
                () -> false,
                () -> {
                    if (c != null) {
                        // The new screen gets this dialog's parent, so leaving it does not come
                        // back here.
                        Screens.open(new SyncScreen(parent, c));
                    } else {
                        Screens.open(new SyncStartScreen(parent, loaded));
                    }
                }));
        buildCard.setTooltip(Tooltip.create(Component.translatable(c != null
                ? "buildprint.materials.share.choose_in_session"
                : shareable
                ? "buildprint.materials.share.with_build.tip"
                : "buildprint.materials.share.choose_list_only")));
        // Enabled only while nothing is being sent and either a session exists or the build is
        // shareable.
        buildCard.active = !sent && (c != null || shareable);
    }

    private void layoutLinkButtons(int x, int y, int w) {
        int colW = (w - GAP) / 2;
        // A one-element array lets the click handler refer to the button that is still being
        // constructed.
        KitButton[] copy = new KitButton[1];
        copy[0] = new KitButton(look, x, y, colW, 20, Component.translatable("buildprint.materials.share.copy"), () -> {
            if (url == null) {
                return;
            }
            Minecraft.getInstance().keyboardHandler.setClipboard(url);
            // The label and icon switch to "copied" and stay that way until the widgets are
            // rebuilt.
            copy[0].setMessage(Component.translatable("buildprint.share.copied"));
            copy[0].icon(Icons.CHECK_BUTTON);
        });
        copy[0].icon(Icons.COPY_BUTTON);
        KitButton open = new KitButton(look, x + colW + GAP, y, w - colW - GAP, 20,
                Component.translatable("buildprint.materials.share.open"), () -> {
            if (url != null) {
                // The url goes through SiteLinks.tag, and the vanilla confirm screen asks before
                // opening it.
                ConfirmLinkScreen.confirmLinkNow(this, URI.create(SiteLinks.tag(url, "in-game", "buildprint")));
            }
        });
        open.icon(Icons.OPEN_BUTTON);

        // Both buttons are disabled when no url came back.
        copy[0].active = open.active = url != null;
        if (url != null) {
            copy[0].setTooltip(Tooltip.create(Component.literal(url)));
            open.setTooltip(Tooltip.create(Component.literal(url)));
        }

        addRenderableWidget(copy[0]);
        addRenderableWidget(open);
    }

    @Override
    protected void drawContent(Gfx ctx, int x, int y, int w, int mouseX, int mouseY) {
        switch (state) {
            case SENDING -> ctx.text(font, Text.trim(font, tr("buildprint.materials.share.sending"), w),
                    x, y + 2 * 34 + GAP + 6, cDim(), Text.shadow(cDim()));
            case DONE -> {
                // Starts below the code card, the gap and the link buttons, matching the DONE
                // height in contentHeight.
                int y0 = y + 42 + 6 + 20 + 8;
                for (String line : Text.wrap(font, tr("buildprint.materials.share.done"), w)) {
                    ctx.text(font, line, x, y0, cDim(), Text.shadow(cDim()));
                    y0 += LINE;
                }
            }
            case FAILED -> {
                int y0 = y;
                for (String line : Text.wrap(font, error.getString(), w)) {
                    ctx.text(font, line, x, y0, cBad(), Text.shadow(cBad()));
                    y0 += LINE;
                }
            }
            default -> {
            }
        }
    }

    @Override
    protected List<KitButton> buttons() {
        // Shows Done once a result is in and Cancel before that; both only close.
        boolean finished = state == State.DONE || state == State.FAILED;
        return List.of(button(finished ? CommonComponents.GUI_DONE : CommonComponents.GUI_CANCEL, this::onClose));
    }

    private void send() {
        // The state changes and the widgets rebuild before the request starts, so the cards
        // disable and the status line shows at once.
        state = State.SENDING;
        rebuildWidgets();
        MaterialShare.share(key, name, list, size, withProgress).whenComplete((result, err) ->
                Minecraft.getInstance().execute(() -> {
                    if (err == null) {
                        code = result.code();
                        url = result.url();
                        state = State.DONE;
                        // Passes the name, code and url to ShareLines.list.
                        ShareLines.list(name, code, url);
                    } else {
                        error = errorText(err);
                        state = State.FAILED;
                    }
                    // If the dialog was closed or replaced, the state is still recorded but no
                    // widgets are rebuilt.
                    if (Screens.current() == this) {
                        rebuildWidgets();
                    }
                }));
    }

    private static Component errorText(Throwable err) {
        // Unwraps a CompletionException so the HTTP status of the real cause can be checked.
        Throwable c = err instanceof CompletionException && err.getCause() != null ? err.getCause() : err;
        if (c instanceof MarketplaceApi.HttpException h) {
            return switch (h.status) {
                case 401 -> Component.translatable("buildprint.materials.share.signed_out");
                case 429 -> Component.translatable("buildprint.materials.share.too_many");
                case 413 -> Component.translatable("buildprint.materials.share.too_big");
                // Any other status is shown with its number in the message.
                default -> Component.translatable("buildprint.materials.share.failed", h.status);
            };
        }
        // Any failure without an HTTP status is reported with the offline message.
        return Component.translatable("buildprint.materials.share.offline");
    }

    private int cBad() {
        return KitStyle.bad();
    }

    /**
     * Resolves a translation to a plain string so it can be measured, wrapped and trimmed against
     * the width.
     */
    private static String tr(String key, Object... args) {
        return Component.translatable(key, args).getString();
    }
}
