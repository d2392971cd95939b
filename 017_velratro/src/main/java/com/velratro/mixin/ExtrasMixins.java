/*
 * Groups several independent mixins as static nested classes, each hooking one game class and
 * handing off to module code. The HUD, chat, input and camera hooks report events to
 * Extras.Animations and read offsets back from it, so that class holds the state they share. The
 * chat hooks push a matrix at HEAD and pop it at RETURN so the pose stack stays balanced. Item
 * physics works in two steps: render-state extraction stores a ground flag in the state through
 * Extras.Grounded, and the draw hook later reads it to choose a tumbling, flat or upright pose.
 * The TabCustomizer, ItemPhysic and MotionBlur hooks check INSTANCE for null and isActive() and
 * otherwise leave the game's behaviour alone.
 */
package com.velratro.mixin;

import com.velratro.gui.LivePreview;
import com.velratro.module.Extras;
import com.velratro.module.ImpactCamera;
import com.velratro.module.TabCustomizer;
import com.mojang.blaze3d.pipeline.RenderPipeline;

import java.util.List;

import net.minecraft.class_10039;
import net.minecraft.class_11659;
import net.minecraft.class_12075;
import net.minecraft.class_1542;
import net.minecraft.class_2561;
import net.minecraft.class_266;
import net.minecraft.class_269;
import net.minecraft.class_279;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_329;
import net.minecraft.class_332;
import net.minecraft.class_338;
import net.minecraft.class_355;
import net.minecraft.class_408;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_4608;
import net.minecraft.class_640;
import net.minecraft.class_757;
import net.minecraft.class_7833;
import net.minecraft.class_916;
import net.minecraft.class_9779;
import net.minecraft.class_9920;
import net.minecraft.class_9960;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** The small mixins behind the HUD animations, the {@link TabCustomizer}, item
 *  physics and motion blur, grouped in one holder class. */
public final class ExtrasMixins {
    /**
     * Private, so the holder itself cannot be constructed from outside; only the nested mixin
     * classes are applied.
     */
    private ExtrasMixins() {}

    /** Draws the "message sent" flash on top of the HUD. */
    @Mixin(class_329.class)
    public abstract static class Hud {
        /**
         * Runs at TAIL, after the rest of method_1753 has drawn, so the flash is painted over what
         * came before it.
         */
        @Inject(method = "method_1753", at = @At("TAIL"))
        private void velratro$sent(class_332 graphics, class_9779 delta, CallbackInfo info) {
            graphics.method_71048();
            Extras.Animations.drawSent(graphics);
        }

        /** Shifts the tab list by the animation offset. */
        @Redirect(method = "method_55804", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/class_355;method_1919(Lnet/minecraft/class_332;ILnet/minecraft/class_269;Lnet/minecraft/class_266;)V"))
        private void velratro$tab(class_355 tab, class_332 graphics, int width,
                                class_269 scoreboard, class_266 objective) {
            // The push and pop around the one redirected call keep the tabShift translation
            // confined to the tab list. Without the pop, the offset would carry into everything
            // drawn afterwards with the same pose.
            graphics.method_51448().pushMatrix();
            // Only the vertical component is shifted; x stays 0.
            graphics.method_51448().translate(0.0F, Extras.Animations.tabShift());
            tab.method_1919(graphics, width, scoreboard, objective);
            graphics.method_51448().popMatrix();
        }

        /** The hotbar selection slides between the slots instead of jumping. */
        @Redirect(method = "method_1759", at = @At(value = "INVOKE", ordinal = 1,
            target = "Lnet/minecraft/class_332;method_52706(Lcom/mojang/blaze3d/pipeline/RenderPipeline;Lnet/minecraft/class_2960;IIII)V"))
        private void velratro$selection(class_332 graphics, RenderPipeline pipeline,
                                      class_2960 texture, int x, int y, int width, int height) {
            // ordinal = 1 picks the second method_52706 call in method_1759, counted in order.
            // Only x is remapped through selectionX; y and the size pass through unchanged.
            graphics.method_52706(pipeline, texture, Extras.Animations.selectionX(x), y, width, height);
        }
    }

    /** Shifts the chat by the animation offset and reports arriving messages. */
    @Mixin(class_338.class)
    public abstract static class Chat {
        /**
         * Pushes at HEAD a matrix that velratro$chatOut pops at RETURN. Both handlers must keep the
         * same method descriptor, or the push and pop stop matching.
         */
        @Inject(method = "method_75804(Lnet/minecraft/class_332;Lnet/minecraft/class_327;IIIZZ)V",
            at = @At("HEAD"))
        private void velratro$chatIn(class_332 graphics, class_327 font, int tick, int mouseX,
                                   int mouseY, boolean focused, boolean hideDraft, CallbackInfo info) {
            // The array is read as an x offset at index 0 and a y offset at index 1.
            float[] shift = Extras.Animations.chatShift();
            graphics.method_51448().pushMatrix();
            graphics.method_51448().translate(shift[0], shift[1]);
        }

        /**
         * RETURN hooks every return point of the method, so each push made in velratro$chatIn gets
         * popped.
         */
        @Inject(method = "method_75804(Lnet/minecraft/class_332;Lnet/minecraft/class_327;IIIZZ)V",
            at = @At("RETURN"))
        private void velratro$chatOut(class_332 graphics, class_327 font, int tick, int mouseX,
                                    int mouseY, boolean focused, boolean hideDraft, CallbackInfo info) {
            graphics.method_51448().popMatrix();
        }

        /**
         * Fires at TAIL, once the game's own handling of the message has finished. The handler
         * declares only CallbackInfo because it uses none of the target's arguments.
         */
        @Inject(method = "method_44811(Lnet/minecraft/class_2561;Lnet/minecraft/class_7469;Lnet/minecraft/class_7591;)V",
            at = @At("TAIL"))
        private void velratro$arrived(CallbackInfo info) {
            Extras.Animations.arrived();
        }
    }

    /** Reports a submitted chat line or command to the animations. */
    @Mixin(class_408.class)
    public abstract static class Input {
        /**
         * At HEAD, so sending() gets the raw input string before the method itself runs; the clear
         * flag is not used.
         */
        @Inject(method = "method_44056", at = @At("HEAD"))
        private void velratro$sending(String input, boolean clear, CallbackInfo info) {
            Extras.Animations.sending(input);
        }
    }

    /** Passes the camera's value through the zoom animation. */
    @Mixin(class_4184.class)
    public abstract static class View {
        /**
         * At RETURN, out already holds the game's computed value; zoom() maps it. setReturnValue
         * is only allowed because the injection is cancellable.
         */
        @Inject(method = "method_19318", at = @At("RETURN"), cancellable = true)
        private void velratro$zoom(float partialTick, CallbackInfoReturnable<Float> out) {
            out.setReturnValue(Extras.Animations.zoom(out.getReturnValue()));
        }
    }

    /** Friend priority and the header/footer hide, injected into the tab list. */
    @Mixin(class_355.class)
    public abstract static class Tab {
        /**
         * The shadows give the redirects below direct access to the stored header and footer,
         * which they return whenever hiding is off.
         */
        @Shadow private class_2561 field_2153;   // header
        @Shadow private class_2561 field_2154;   // footer

        /**
         * Replaces the returned list with tab.sorted(...) only when the module exists, is active
         * and friendsFirst is on; otherwise the original list passes through.
         */
        @Inject(method = "method_48213", at = @At("RETURN"), cancellable = true)
        private void velratro$friendsFirst(CallbackInfoReturnable<List<class_640>> out) {
            TabCustomizer tab = TabCustomizer.INSTANCE;
            if (tab != null && tab.isActive() && tab.friendsFirst.value)
                out.setReturnValue(tab.sorted(out.getReturnValue()));
        }

        /**
         * Every GETFIELD read of field_2153 inside method_1919 comes through here. With the module
         * present, active and noHeader on, the method sees null; in every other case it sees the
         * stored field.
         */
        @Redirect(method = "method_1919", at = @At(value = "FIELD",
            opcode = org.objectweb.asm.Opcodes.GETFIELD,
            target = "Lnet/minecraft/class_355;field_2153:Lnet/minecraft/class_2561;"))
        private class_2561 velratro$header(class_355 tab) {
            TabCustomizer mod = TabCustomizer.INSTANCE;
            return mod != null && mod.isActive() && mod.noHeader.value ? null : field_2153;
        }

        /**
         * Same pattern for field_2154, gated on noFooter instead.
         */
        @Redirect(method = "method_1919", at = @At(value = "FIELD",
            opcode = org.objectweb.asm.Opcodes.GETFIELD,
            target = "Lnet/minecraft/class_355;field_2154:Lnet/minecraft/class_2561;"))
        private class_2561 velratro$footer(class_355 tab) {
            TabCustomizer mod = TabCustomizer.INSTANCE;
            return mod != null && mod.isActive() && mod.noFooter.value ? null : field_2154;
        }
    }

    /** Carries the item's ground flag in its render state. */
    @Mixin(class_10039.class)
    public abstract static class ItemState implements Extras.Grounded {
        @Unique private boolean velratro$onGround;

        /**
         * This getter and setter pair lets code outside the mixin read and write the flag by
         * casting the state to Extras.Grounded.
         */
        @Override public boolean velratro$ground() { return velratro$onGround; }
        @Override public void velratro$ground(boolean ground) { velratro$onGround = ground; }
    }

    /** Feeds the ground flag and swaps in the lying draw (block models keep the
     *  vanilla draw while blocks is off). */
    @Mixin(class_916.class)
    public abstract static class Items {
        /**
         * Runs at TAIL, after the game has filled the state from the entity. It stores
         * method_24828() || method_5799() as the flag that velratro$lie later reads back from the
         * same state.
         */
        @Inject(method = "method_62470(Lnet/minecraft/class_1542;Lnet/minecraft/class_10039;F)V",
            at = @At("TAIL"))
        private void velratro$ground(class_1542 entity, class_10039 state,
                                   float delta, CallbackInfo info) {
            ((Extras.Grounded) state).velratro$ground(entity.method_24828() || entity.method_5799());
        }

        /**
         * Returning early lets the game's own draw run. That happens when the module is missing or
         * inactive, when method_65606 is true, or for a block model (method_65608) while blocks is
         * off. Otherwise this method draws with its own pose and cancels the original.
         */
        @Inject(method = "method_3996(Lnet/minecraft/class_10039;Lnet/minecraft/class_4587;Lnet/minecraft/class_11659;Lnet/minecraft/class_12075;)V",
            at = @At("HEAD"), cancellable = true)
        private void velratro$lie(class_10039 state, class_4587 pose,
                                class_11659 buffers, class_12075 outline, CallbackInfo info) {
            Extras.ItemPhysic physics = Extras.ItemPhysic.INSTANCE;
            if (physics == null || !physics.isActive() || state.field_55310.method_65606())
                return;
            boolean block = state.field_55310.method_65608();
            if (block && !physics.blocks.value)
                return;

            // size is a percentage: 100 keeps full size, 50 halves it.
            float scale = (float) physics.size.value / 100.0F;
            // Every transform below sits between this push and the pop before cancel, so the pose
            // stack comes back balanced.
            pose.method_22903();
            // Lifts the model by height, plus 0.03 for non-block items. For example, height 0
            // leaves a block at 0 and raises a flat item to 0.03.
            pose.method_46416(0.0F, (float) physics.height.value + (block ? 0.0F : 0.03F), 0.0F);
            // With randomTurn, the angle is field_55312 * 31 plus field_53435 * 1000, truncated to
            // int. floorMod reduces it into 0..359, so a negative sum still gives a valid angle.
            // For example, 5 and 0.25 give 155 + 250 = 405, which becomes 45 degrees. Otherwise
            // the fixed turn value is used.
            pose.method_22907(class_7833.field_40716.rotationDegrees(
                physics.randomTurn.value
                    ? (float) Math.floorMod(state.field_55312 * 31 + (int) (state.field_53435 * 1000.0F), 360)
                    : (float) physics.turn.value));
            // Scaling comes after the lift and first rotation, so the lift is not scaled. The
            // model and the later 0.15 offsets are scaled.
            pose.method_22905(scale, scale, scale);

            // Tumbling applies only while the stored ground flag is false. A grounded item falls
            // through to the flat branch, or keeps the upright pose.
            if (physics.tumble.value && !((Extras.Grounded) state).velratro$ground()) {
                // Rolling in the air: spin about the X axis through the centre,
                // so it tumbles end over end.
                pose.method_46416(0.0F, 0.15F, 0.0F);
                // At tumbleSpeed 100 the angle grows 18 degrees per unit of field_53328, wrapped
                // by % 360. For example, field_53328 = 30 with tumbleSpeed 50 gives 30 * 18 * 50 /
                // 100 = 270.
                pose.method_22907(class_7833.field_40714.rotationDegrees(
                    (float) (state.field_53328 * 18.0F * physics.tumbleSpeed.value / 100.0 % 360.0)));
                pose.method_46416(0.0F, -0.15F, 0.0F);
            } else if (!block && physics.flat.value) {
                // Flat lying applies only to non-block items. It rotates by tilt about the same
                // axis as the tumble, then shifts 0.15 down in the rotated, scaled frame.
                pose.method_22907(class_7833.field_40714.rotationDegrees((float) physics.tilt.value));
                pose.method_46416(0.0F, -0.15F, 0.0F);
            }

            // With single, just the one model is drawn through method_65604. Otherwise the game's
            // method_67984 draws using the shared random.
            if (physics.single.value) {
                state.field_55310.method_65604(pose, buffers, state.field_61820,
                    class_4608.field_21444, state.field_61821);
            } else {
                // Seeding the shared RANDOM with field_55312 before each call gives method_67984
                // the same random sequence for the same state every frame.
                Extras.ItemPhysic.RANDOM.method_43052(state.field_55312);
                class_916.method_67984(pose, buffers, state.field_61820, state, Extras.ItemPhysic.RANDOM);
            }
            // Must pop before cancelling; skipping it would leave these transforms on the stack
            // for whatever draws next.
            pose.method_22909();
            // Cancelling stops the game's own draw from running too, which would render the item a
            // second time.
            info.cancel();
        }
    }

    /** Applies the motion-blur post-process effect when the module is active. */
    @Mixin(class_757.class)
    public abstract static class Blur {
        @Shadow @Final private class_9920 field_53066;

        /**
         * At TAIL of method_3188. Skipped while LivePreview or ImpactCamera report capturing, so
         * the blur is not applied during a capture.
         */
        @Inject(method = "method_3188", at = @At("TAIL"))
        private void velratro$motion(class_9779 delta, CallbackInfo info) {
            Extras.MotionBlur blur = Extras.MotionBlur.INSTANCE;
            if (blur == null || !blur.isActive() || LivePreview.capturing()
                    || ImpactCamera.capturing()) return;
            class_310 minecraft = class_310.method_1551();
            class_2960 effect = blur.effect();
            // A null effect id means there is nothing to apply.
            if (effect == null) return;
            // Looks up the processor for the effect id with class_9960.field_53902. A null result
            // is skipped; otherwise it runs on minecraft.method_1522() with the shadowed
            // field_53066.
            class_279 processor = minecraft.method_62887()
                .method_62941(effect, class_9960.field_53902);
            if (processor != null)
                processor.method_1258(minecraft.method_1522(), field_53066);
        }
    }
}
