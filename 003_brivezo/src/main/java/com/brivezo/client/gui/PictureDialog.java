package com.brivezo.client.gui;

import com.brivezo.Buildprint;
import com.brivezo.client.render.PreviewCapture;
import com.brivezo.client.render.SchematicGhostRenderer;
import com.brivezo.client.render.SchematicPipState;
import com.brivezo.schematic.model.Schematic;
import com.telrario.common.compat.Keys;
import com.telrario.common.ui.Click;
import com.telrario.common.ui.Draw;
import com.telrario.common.ui.Gfx;
import com.telrario.common.ui.KeyPress;
import com.telrario.common.ui.PictureInPicture;
import com.telrario.common.ui.Screens;
import com.telrario.common.ui.Text;
import com.telrario.common.ui.settings.KitButton;
import com.telrario.common.ui.settings.KitDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Takes pictures of a build, one for each {@link Shot}.
 *
 * <p>The window shows a framed preview above a progress bar and a skip button while the build loads. Once the
 * build is up, the screen draws each shot in a centred 16:9 rectangle and captures it, then returns to the
 * parent screen and hands the pictures to the caller.
 */
public class PictureDialog extends KitDialog {

    /** How long the build gets to load before the pictures are given up on. */
    static final long STALL_NANOS = 20_000_000_000L;

    /** How long the window stays up at least before the pictures are taken. */
    static final long MIN_SHOWN_NANOS = 700_000_000L;

    /** Frames the build draws before each picture is taken, so it has reached the screen buffer. */
    private static final int SETTLE_FRAMES = 3;

    /** One take the picture makes: the camera that frames it. */
    public record Shot(float yaw, float pitch, float zoom) {}

    /** How the picture taking ended. */
    public enum Outcome { TAKEN, SKIPPED, TOO_SLOW, FAILED }

    /**
     * The pictures taken, handed back to the caller.
     *
     * @param pictures each entry belongs to the {@link Shot} at the same index
     */
    public record Result(Outcome outcome, List<byte[]> pictures) {
        /** The first picture, or {@code null} when none was taken. */
        public byte[] first() {
            return pictures.isEmpty() ? null : pictures.get(0);
        }
    }

    /** Where the window is in the picture it is making. */
    private enum Stage { LOADING, SETTLING, GRABBING, FINISHED }

    private final Component body;
    private final Component skipLabel;

    private final Schematic schematic;
    private final List<Shot> shots;
    private final Consumer<Result> done;

    private Stage stage = Stage.LOADING;
    private BakeWait wait;
    private long opened;
    private boolean loaded;

    /** Counts down after a frame is laid out, to the frame that actually reaches the screen buffer. */
    private int settle;

    private final List<byte[]> taken = new ArrayList<>();

    /** While set, the loading stage does not move on. */
    private boolean hold;

    /** The gallery's own progress, or {@link Float#NaN} when there is none. */
    private float galleryProgress = Float.NaN;

    /** The frame's place in the window. */
    private int frameX;
    private int frameY;
    private int frameW;
    private int frameH;

    public PictureDialog(
            Screen parent,
            Component title,
            Component body,
            Component skipLabel,
            Schematic schematic,
            List<Shot> shots,
            Consumer<Result> done
    ) {
        super(title, parent);
        this.body = body;
        this.skipLabel = skipLabel;
        this.schematic = schematic;
        // This is a copy, so later changes to the caller's list do not change which shots are
        // taken.
        this.shots = List.copyOf(shots);
        this.done = done;
    }

    @Override
    protected void init() {
        // init runs again whenever the window is resized, so the clock and the wait are only made
        // the first time. Otherwise a resize would restart both the stall limit and the minimum
        // showing time.
        if (wait == null) {
            opened = System.nanoTime();
            wait = new BakeWait(opened, STALL_NANOS);
        }
        super.init();
    }

    @Override
    protected int dialogWidth() {
        return 320;
    }

    @Override
    protected List<Component> body() {
        return List.of(body);
    }

    @Override
    protected int contentHeight(int w) {
        // Each line of the body is counted as 10 pixels tall.
        int bodyH = font.split(body, w).size() * 10;

        // The frame is 16:9 in width, but no taller than what is left once the margins, the rest of the
        // window and the body are paid for.
        int room = height - 2 * 10 - 110 - bodyH;
        // With a width of 288 the 16:9 height is 162. If only 90 is left it becomes 90, and it
        // never drops below 60, even when that overflows the room.
        frameH = Math.max(60, Math.min(Math.round(w * 9f / 16f), room));
        // The width follows back from the height, so a frame 90 high is 160 wide and is centred in
        // layoutContent. It never exceeds the content width.
        frameW = Math.min(w, Math.round(frameH * 16f / 9f));

        // Frame, gap, the bar and its caption.
        return frameH + 4 + 2 + 6 + 10;
    }

    @Override
    protected void layoutContent(int x, int y, int w) {
        frameX = x + (w - frameW) / 2;
        frameY = y;
    }

    @Override
    protected List<KitButton> buttons() {
        return List.of(button(skipLabel, () -> finish(Outcome.SKIPPED)));
    }

    @Override
    protected void drawContent(Gfx ctx, int x, int y, int w, int mouseX, int mouseY) {
        ctx.fill(frameX, frameY, frameX + frameW, frameY + frameH, 0xFF101014);
        // The preview always shows the first shot's camera, so the list of shots must not be
        // empty.
        Shot first = shots.get(0);
        drawBuild(ctx, schematic, frameX, frameY, frameW, frameH, first.yaw(), first.pitch(), first.zoom());

        float progress = progress();
        int barY = frameY + frameH + 4;

        // A negative progress means the amount is unknown, so a sweeping piece is drawn instead of
        // a filled bar.
        if (loaded || progress >= 0f) {
            Draw.bar(ctx, frameX, barY, frameW, 2, loaded ? 1.0 : progress, 0xFF5B8CC7);
        } else {
            ctx.fill(frameX, barY, frameX + frameW, barY + 2, 0x22FFFFFF);
            int piece = Math.max(12, frameW / 4);
            double t = (System.currentTimeMillis() % 1400) / 1400.0;
            // The piece enters on the left and leaves on the right every 1.4 s. With a 288 wide
            // frame and a 72 wide piece, halfway through it starts 108 in. Its ends are clipped to
            // the frame below.
            int start = frameX - piece + (int) Math.round((frameW + piece) * t);
            int x0 = Math.max(frameX, start);
            int x1 = Math.min(frameX + frameW, start + piece);

            if (x1 > x0) {
                ctx.fill(x0, barY, x1, barY + 2, 0xFF5B8CC7);
            }
        }

        String status = loaded
                ? tr("buildprint.picture.taking")
                : progress >= 0f
                        ? Component.translatable("buildprint.picture.loading_percent", (int) Math.floor(progress * 100f) + "%")
                                .getString()
                        : tr("buildprint.picture.loading");

        ctx.text(font, Text.trim(font, status, frameW), frameX, barY + 2 + 6, cDim(), shadow());
    }

    /** The gallery's progress when there is one, otherwise the preview's own. */
    private float progress() {
        return Float.isNaN(galleryProgress) ? SchematicGhostRenderer.previewProgress(schematic) : galleryProgress;
    }

    @Override
    public void tick() {
        super.tick();

        // Nothing is checked once the pictures are being taken or are finished. While a hold is
        // set, the wait is not stepped at all.
        if (stage != Stage.LOADING || hold) {
            return;
        }

        long now = System.nanoTime();
        boolean complete = SchematicGhostRenderer.previewComplete(schematic);
        float progress = progress();

        // A build with nothing in it will never draw.
        if (BakeWait.nothingToDraw(complete, progress)) {
            Buildprint.LOGGER.info("BuildPrint: no pictures, the build has nothing to draw");
            finish(Outcome.FAILED);
            return;
        }

        switch (wait.step(complete, progress, now)) {
            case READY -> {
                loaded = true;

                // Shown for a moment first, so the bar finishing is seen before the screen moves on.
                if (now - opened < MIN_SHOWN_NANOS) {
                    // loaded stays set, and each later tick steps the wait again until the minimum
                    // showing time has passed.
                    return;
                }

                stage = Stage.SETTLING;
                // The settle count is spent once per drawn frame, not once per tick.
                settle = SETTLE_FRAMES;
            }
            case GIVE_UP -> {
                Buildprint.LOGGER.info("BuildPrint: gave up on pictures, the build stopped loading at {} for {} s",
                        progress, STALL_NANOS / 1_000_000_000L);
                finish(Outcome.TOO_SLOW);
            }
            default -> { /* building */ }
        }
    }

    @Override
    public void extractRenderState(Gfx ctx, int mouseX, int mouseY, float delta) {
        if (stage != Stage.SETTLING && stage != Stage.GRABBING) {
            super.extractRenderState(ctx, mouseX, mouseY, delta);
            return;
        }

        int[] rect = captureRect();
        ctx.fill(0, 0, width, height, 0xFF101014);

        // Each take draws with the camera of its own shot.
        Shot shot = shots.get(taken.size());
        // The number of pictures taken so far is the index of the shot being drawn. The dialog
        // finishes as soon as that number reaches the number of shots, which keeps the index in
        // range.
        drawBuild(ctx, schematic, rect[0], rect[1], rect[2], rect[3], shot.yaw(), shot.pitch(), shot.zoom());

        if (stage == Stage.SETTLING && --settle <= 0) {
            stage = Stage.GRABBING;
            // The capture answers through grabbed, possibly frames later. Meanwhile the stage is
            // GRABBING, so the same shot keeps being drawn without asking for it again.
            PreviewCapture.capture(rect[0], rect[1], rect[2], rect[3], this::grabbed);
        }
    }

    private void grabbed(byte[] png) {
        // A picture that arrives after the dialog has finished, such as after a skip, is dropped.
        if (stage != Stage.GRABBING) {
            return;
        }

        if (png == null) {
            Buildprint.LOGGER.warn("BuildPrint: a picture came back empty");

            // A failed take ends the gallery; with at least one picture it still counts as taken.
            finish(taken.isEmpty() ? Outcome.FAILED : Outcome.TAKEN);
            return;
        }

        taken.add(png);

        if (taken.size() >= shots.size()) {
            finish(Outcome.TAKEN);
            return;
        }

        // More shots to take: settle on the next one.
        stage = Stage.SETTLING;
        settle = SETTLE_FRAMES;
    }

    private void finish(Outcome outcome) {
        // Skip, escape, close and the capture can each end the dialog. Only the first of them
        // counts, so the caller hears the result exactly once.
        if (stage == Stage.FINISHED) {
            return;
        }

        stage = Stage.FINISHED;
        // The parent is opened before the caller receives the result.
        Screens.open(parent);
        done.accept(new Result(outcome, List.copyOf(taken)));
    }

    /**
     * The picture's place on the screen: the largest 16:9 rectangle that fits, centred.
     */
    private int[] captureRect() {
        int w = width;
        // On 854 by 480 the height is 480 and the whole screen is used. On 1000 by 500 the height
        // would be 563, so it is capped at 500 with a width of 889, starting 55 in.
        int h = Math.round(width * 9f / 16f);

        if (h > height) {
            h = height;
            w = Math.round(height * 16f / 9f);
        }

        return new int[]{(width - w) / 2, (height - h) / 2, w, h};
    }

    @Override
    public boolean keyPressed(KeyPress event) {
        // Once the pictures are being taken, every key is swallowed.
        if (stage != Stage.LOADING) {
            return true;
        }

        if (event.key() == Keys.KEY_ESCAPE) {
            finish(Outcome.SKIPPED);
            return true;
        }

        return super.keyPressed(event);
    }

    @Override
    public boolean mouseClicked(Click click, boolean doubled) {
        // Once the pictures are being taken, every click is swallowed.
        return stage != Stage.LOADING || super.mouseClicked(click, doubled);
    }

    @Override
    public void onClose() {
        // Closing the window counts as a skip and goes back to the parent through finish.
        finish(Outcome.SKIPPED);
    }

    private static String tr(String key) {
        return Component.translatable(key).getString();
    }

    /**
     * Draws the build at a rectangle. A failure to draw is logged rather than thrown, so one broken preview
     * does not take the window down.
     */
    static void drawBuild(Gfx ctx, Schematic schematic, int x, int y, int w, int h, float yaw, float pitch, float zoom) {
        if (schematic == null) {
            return;
        }

        try {
            PictureInPicture.submit(ctx, new SchematicPipState(
                    x, y, x + w, y + h,
                    x, y, x + w, y + h,
                    schematic, yaw, pitch, zoom, 0f, 0f));
        } catch (Throwable t) {
            Buildprint.LOGGER.warn("BuildPrint: could not draw the build for its picture", t);
        }
    }
}
