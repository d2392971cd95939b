package com.velratro.mixin;

import com.velratro.module.EnchantGlint;
import com.velratro.module.GlintLayer;
import com.velratro.module.GlintQuads;
import com.velratro.module.MaceHelper;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_10430;
import net.minecraft.class_10442;
import net.minecraft.class_10444;
import net.minecraft.class_11566;
import net.minecraft.class_12249;
import net.minecraft.class_1799;
import net.minecraft.class_1921;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_638;
import net.minecraft.class_757;
import net.minecraft.class_777;
import net.minecraft.class_811;
import net.minecraft.class_918;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** The custom enchant glint and mace tint: item layers are marked where their
 *  glint is chosen, the glint render types are swapped while a marked layer
 *  draws, and the glint texture is refreshed every frame. */
public final class GlintMixins {
    /**
     * Holder for the nested mixins only; it is never instantiated.
     */
    private GlintMixins() {}

    /** Switches a layer's quad list to a {@link GlintQuads} marker when it needs
     *  the custom glint, and back to a plain list otherwise. */
    @Mixin(class_10444.class_10446.class)
    public abstract static class Layer implements GlintLayer {
        @Shadow @Final @Mutable private List<class_777> field_56964;

        @Shadow public abstract void method_65615(class_10444.class_10445 type);

        @Override
        public void velratro$glint(boolean visible, boolean mace) {
            // The list is swapped only when its kind disagrees with visible, so a matching list is
            // kept. A swap always starts from an empty list.
            if (visible != field_56964 instanceof GlintQuads)
                field_56964 = visible ? new GlintQuads() : new ArrayList<>();
            // The mace flag is rewritten on every call while the list is a marker.
            if (field_56964 instanceof GlintQuads quads) quads.mace = mace;
        }
    }

    /** Marks custom and hidden glints on each layer, and gives a tinted mace
     *  its own marked layer with a charge-stage model key. */
    @Mixin(class_10430.class)
    public abstract static class Model {
        /**
         * The handler gets the redirected call's receiver and arguments, then method_65584's own
         * parameters. Tinted maces skip method_65615 here entirely. When hidden, field_55341
         * replaces the requested type.
         */
        @Redirect(method = "method_65584", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/class_10444$class_10446;method_65615(Lnet/minecraft/class_10444$class_10445;)V"))
        private void velratro$mark(class_10444.class_10446 layer, class_10444.class_10445 type,
                                 class_10444 layers, class_1799 stack, class_10442 state,
                                 class_811 context, class_638 level, class_11566 owner, int light) {
            if (MaceHelper.tints(stack)) return;   // tinted maces are set up in velratro$mace
            boolean custom = EnchantGlint.custom(stack);
            ((GlintLayer) layer).velratro$glint(custom, false);
            // Appends "velratro-glint" through method_70946 only for custom glints.
            if (custom) layers.method_70946("velratro-glint");
            layer.method_65615(EnchantGlint.hidden(stack)
                ? class_10444.class_10445.field_55341 : type);
        }

        /**
         * Non-mace stacks get the layer back untouched. For a tinted mace, the layer is marked
         * with the mace flag and set to field_55342. Then method_70947 runs before method_70946
         * appends "velratro-mace" plus the stage, e.g. stage 2 gives "velratro-mace2".
         */
        @Redirect(method = "method_65584", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/class_10444;method_65601()Lnet/minecraft/class_10444$class_10446;"))
        private class_10444.class_10446 velratro$mace(class_10444 lowest, class_10444 layers,
                                                    class_1799 stack, class_10442 state, class_811 context,
                                                    class_638 level, class_11566 owner, int light) {
            class_10444.class_10446 layer = lowest.method_65601();
            if (MaceHelper.tints(stack)) {
                ((GlintLayer) layer).velratro$glint(true, true);
                layer.method_65615(class_10444.class_10445.field_55342);
                lowest.method_70947();
                lowest.method_70946("velratro-mace" + MaceHelper.stage(MaceHelper.charge()));
            }
            return layer;
        }
    }

    /** Flags the draw of a marked quad list for the {@link Types} hooks. */
    @Mixin(class_918.class)
    public abstract static class Items {
        @Inject(method = "method_62476", at = @At("HEAD"))
        private static void velratro$begin(class_811 context, class_4587 pose, class_4597 buffers,
                                         int light, int overlay, int[] tints, List<class_777> quads,
                                         class_1921 base, class_10444.class_10445 typeGroup,
                                         CallbackInfo info) {
            // Static flags hold for the length of this call. drawingMace is true only for a marker
            // with its mace flag set.
            GlintQuads.drawing = quads instanceof GlintQuads;
            GlintQuads.drawingMace = quads instanceof GlintQuads mq && mq.mace;
        }

        /**
         * Both flags are cleared on return, so draws outside a marked list get the vanilla types.
         */
        @Inject(method = "method_62476", at = @At("RETURN"))
        private static void velratro$end(CallbackInfo info) {
            GlintQuads.drawingMace = false;
            GlintQuads.drawing = false;
        }
    }

    /** The glint render-type getters yield the custom type while a marked quad
     *  list draws. */
    @Mixin(class_12249.class)
    public abstract static class Types {
        /**
         * One handler serves all three getters. It replaces the result only while a marked list
         * draws, choosing the mace type when drawingMace is set.
         */
        @Inject(method = {"method_75995", "method_75993", "method_75997"}, at = @At("HEAD"), cancellable = true)
        private static void velratro$glint(CallbackInfoReturnable<class_1921> out) {
            if (GlintQuads.drawing)
                out.setReturnValue(GlintQuads.drawingMace ? EnchantGlint.maceType() : EnchantGlint.itemType());
        }
    }

    /** Updates the glint texture at the start of each render. */
    @Mixin(class_757.class)
    public abstract static class Frame {
        /**
         * Updates once per call, at HEAD, before anything in the method draws.
         */
        @Inject(method = "method_3192", at = @At("HEAD"))
        private void velratro$glintTexture(CallbackInfo info) {
            EnchantGlint.update();
        }
    }
}
