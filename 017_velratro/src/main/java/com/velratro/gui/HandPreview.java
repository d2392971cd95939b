/*
 * Lets a GUI screen show a live preview of the first-person hands using the draft hand settings.
 * draw turns a rectangle from Gfx coordinates into GUI pixels and submits it as a State recipe.
 * Renderer later draws it under a temporary perspective projection and an identity model-view.
 * While it draws, it raises CustomHand.previewing and sets previewPhase, then runs the drawing
 * inside Draft.preview. The finally block restores the flag and both matrices even if drawing
 * throws.
 */
package com.velratro.gui;

import com.velratro.config.Draft;
import com.velratro.mixin.GuiGraphicsAccessor;
import com.velratro.mixin.ItemInHandRendererInvoker;
import com.velratro.module.CustomHand;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.class_10366;
import net.minecraft.class_11239;
import net.minecraft.class_11256;
import net.minecraft.class_11286;
import net.minecraft.class_11661;
import net.minecraft.class_11684;
import net.minecraft.class_1268;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_308;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_8030;

import org.joml.Matrix4f;

/** Renders the player's first-person hands into a GUI rectangle as a
 *  preview of the custom hand settings. */
public final class HandPreview {
    /** A draw recipe honoured by the renderer below. */
    record State(int x0, int y0, int x1, int y1,
                 float phase, class_8030 scissorArea,
                 class_8030 bounds) implements class_11256 {
        @Override
        public float comp_4133() {
            return 1f;
        }

        @Override
        public int comp_4122() {
            return x0;
        }

        @Override
        public int comp_4123() {
            return y0;
        }

        @Override
        public int comp_4124() {
            return x1;
        }

        @Override
        public int comp_4125() {
            return y1;
        }

        @Override
        public class_8030 comp_4128() {
            return scissorArea;
        }

        @Override
        public class_8030 comp_4274() {
            return bounds;
        }
    }

    /**
     * phase travels unchanged in the recipe and later becomes both CustomHand.previewPhase and the
     * main arm's tick progress.
     */
    static void draw(class_332 ctx, float x, float y, float w, float h, float phase) {
        // Each edge is converted and rounded on its own, so the recipe holds whole GUI pixel
        // corners rather than a rounded width and height.
        int x0 = Math.round(Gfx.guiX(x)), y0 = Math.round(Gfx.guiY(y));
        int x1 = Math.round(Gfx.guiX(x + w)), y1 = Math.round(Gfx.guiY(y + h));
        ((GuiGraphicsAccessor) ctx).velratro$state().method_70922(
                new State(x0, y0, x1, y1, phase, null,
                        class_11256.method_71535(x0, y0, x1, y1, null)));
    }

    private HandPreview() {
    }

    /** Draws both hands with their held items (or placeholder items) under a
     *  temporary perspective projection, with the preview flag set on
     *  {@link CustomHand} while the draft settings are applied. */
    public static final class Renderer extends class_11239<State> {
        /**
         * Created lazily on the first draw and released in close.
         */
        private class_11286 projection; // projection buffer for the hands
        public Renderer(class_4597.class_4598 buffers) {
            super(buffers);
        }

        @Override
        public Class<State> method_70903() {
            return State.class;
        }

        @Override
        protected String method_70906() {
            return "velratro hand preview";
        }

        @Override
        protected void method_70905(State recipe, class_4587 pose) {
            class_310 mc = class_310.method_1551();
            CustomHand hand = CustomHand.INSTANCE;
            // Skips the preview entirely when there is no player or no CustomHand module.
            if (mc.field_1724 == null || hand == null) return;
            if (projection == null)
                projection = new class_11286("velratro hand preview");

            // Using max(1, …) avoids dividing by zero for a zero-height rectangle; a 160×90
            // rectangle gives an aspect of about 1.78.
            float aspect = (float) (recipe.comp_4124() - recipe.comp_4122())
                    / Math.max(1, recipe.comp_4125() - recipe.comp_4123());
            // temporary 70° perspective matching the preview's aspect ratio
            RenderSystem.backupProjectionMatrix();
            // 70° vertical field of view with near plane 0.05 and far plane 100, built fresh from
            // the recipe's aspect on every draw.
            RenderSystem.setProjectionMatrix(projection.method_71123(
                    new Matrix4f().perspective((float) Math.toRadians(70.0), aspect, 0.05f, 100f)),
                    class_10366.field_54953);
            // identity model-view for centred framing
            RenderSystem.getModelViewStack().pushMatrix().identity();
            mc.field_1773.method_71114().method_71034(class_308.class_11274.field_60025);
            // Set before Draft.preview runs, so CustomHand code called during render sees preview
            // mode and the current phase.
            CustomHand.previewing = true;
            CustomHand.previewPhase = recipe.phase();
            try {
                Draft.preview(hand.settings, () -> render(mc, recipe.phase()));
            } finally {
                CustomHand.previewing = false;
                RenderSystem.getModelViewStack().popMatrix();
                RenderSystem.restoreProjectionMatrix();
            }
        }

        private static void render(class_310 mc, float tickProgress) {
            ItemInHandRendererInvoker hands =
                    (ItemInHandRendererInvoker) mc.field_1773.field_4012;
            class_11684 bag = mc.field_1773.method_72911();
            class_11661 subs = bag.method_73003();
            // An empty main hand is replaced by a placeholder stack so the preview always shows a
            // held item; the off hand is handled the same way just below.
            class_1799 main = mc.field_1724.method_6047().method_7960()
                    ? new class_1799(class_1802.field_8802)
                    : mc.field_1724.method_6047();
            class_1799 off = mc.field_1724.method_6079().method_7960()
                    ? new class_1799(class_1802.field_8288)
                    : mc.field_1724.method_6079();

            // Main arm uses the recipe phase as tick progress, while the off arm uses 0; both get
            // a fresh pose stack and the same packed light value 0xF000F0.
            hands.velratro$renderArm(mc.field_1724, 1f, 0f, class_1268.field_5808,
                    tickProgress, main, 0f, new class_4587(), subs, 0xF000F0);
            hands.velratro$renderArm(mc.field_1724, 1f, 0f, class_1268.field_5810,
                    0f, off, 0f, new class_4587(), subs, 0xF000F0);
            // Runs only after both arms are queued into the same collector, so both hands are
            // processed together.
            bag.method_73002();
            mc.method_22940().method_23000().method_22993();
        }

        @Override
        public void close() {
            // The projection buffer exists only if a draw happened, hence the null check.
            super.close();
            if (projection != null)
                projection.close();
        }
    }
}
