/*
 * Intercepts class_310.method_1507, which takes a class_437, in three ways. A cancellable HEAD
 * hook drops class_465 instances while AuctionHelper.scanning is set. A HEAD argument rewrite
 * swaps many class_437 types for the mod's own menu screens when MenuState.useCustom() is true. A
 * TAIL hook then records a Transition against field_1755. Separately, method_24287's string result
 * is replaced with "velratro".
 */
package com.velratro.mixin;

import com.velratro.menu.BlErrorScreen;
import com.velratro.menu.BlLoadingScreen;
import com.velratro.menu.BlMainMenu;
import com.velratro.menu.BlOptionsScreen;
import com.velratro.menu.BlVanillaMenu;
import com.velratro.menu.KeybindScreen;
import com.velratro.menu.LanguageScreen;
import com.velratro.menu.MenuBase;
import com.velratro.menu.MenuState;
import com.velratro.menu.MultiplayerScreen;
import com.velratro.menu.PacksScreen;
import com.velratro.menu.SinglePlayerScreen;
import com.velratro.menu.Transition;
import com.velratro.menu.UpdateScreen;
import com.velratro.module.AuctionHelper;
import com.velratro.module.VersionCheck;

import net.minecraft.class_2588;
import net.minecraft.class_310;
import net.minecraft.class_418;
import net.minecraft.class_419;
import net.minecraft.class_424;
import net.minecraft.class_426;
import net.minecraft.class_429;
import net.minecraft.class_433;
import net.minecraft.class_437;
import net.minecraft.class_442;
import net.minecraft.class_465;
import net.minecraft.class_4667;
import net.minecraft.class_500;
import net.minecraft.class_526;
import net.minecraft.class_5375;
import net.minecraft.class_6599;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_310.class)
public abstract class MinecraftMixin {

    @Inject(method = "method_1507", at = @At("HEAD"), cancellable = true)
    private void velratro$hiddenAuction(class_437 screen, CallbackInfo ci) {
        // Cancelling at HEAD means none of the original method_1507 body runs for that screen.
        if (AuctionHelper.scanning && screen instanceof class_465) ci.cancel();
    }

    @Inject(method = "method_1507", at = @At("TAIL"))
    private void velratro$transition(class_437 screen, CallbackInfo ci) {
        class_310 mc = (class_310) (Object) this;
        if (!MenuState.useCustom()) return;
        // At TAIL, field_1755 is read after the original body has finished; in vanilla mode the
        // hook does nothing.
        Transition.mark(null, mc.field_1755);
    }

    /**
     * Whatever this returns replaces the class_437 argument that the original body receives. The
     * checks run top to bottom and the first match wins.
     */
    @ModifyVariable(method = "method_1507", at = @At("HEAD"), argsOnly = true)
    private class_437 velratro$title(class_437 incoming) {
        // In vanilla mode a MenuBase is swapped for its vanillaTwin. A null twin leaves the
        // MenuBase in place, and the checks below then see it.
        if (!MenuState.useCustom() && incoming instanceof MenuBase base) {
            class_437 twin = base.vanillaTwin();
            if (twin != null) {
                incoming = twin;
            }
        }
        // The update check comes before the custom-menu check, so a required update shows
        // UpdateScreen even in vanilla mode.
        if (incoming instanceof class_442 && VersionCheck.updateRequired()) {
            return new UpdateScreen();
        }
        if (incoming instanceof class_442 && MenuState.useCustom()) {
            return new BlMainMenu();
        }
        // A match returns that exact instance and skips every check below. Clearing the field
        // means a later call with the same instance is handled normally.
        if (incoming != null && incoming == BlVanillaMenu.passthrough) {
            BlVanillaMenu.passthrough = null;
            return incoming;
        }
        // `getClass() ==` is an exact class match, so subclasses of class_429 fall through to
        // later checks. The current field_1755 is handed to the new screen.
        if (MenuState.useCustom() && incoming != null && incoming.getClass() == class_429.class) {
            return new BlOptionsScreen(class_310.method_1551().field_1755);
        }
        if (MenuState.useCustom() && incoming instanceof class_426) {
            return new LanguageScreen(class_310.method_1551().field_1755);
        }
        if (MenuState.useCustom() && incoming instanceof class_6599) {
            KeybindScreen screen = new KeybindScreen(class_310.method_1551().field_1755, true);
            screen.quiet = true;
            return screen;
        }
        // class_4667 is matched with instanceof, while class_433 and class_418 below need an exact
        // class. All three are wrapped in a BlVanillaMenu built from the original screen.
        if (MenuState.useCustom() && incoming instanceof class_4667) {
            return new BlVanillaMenu(incoming);
        }
        if (incoming != null && (incoming.getClass() == class_433.class
                || incoming.getClass() == class_418.class)
                && MenuState.useCustom()) {
            return new BlVanillaMenu(incoming);
        }
        if (MenuState.useCustom() && incoming != null) {
            // Both replacements get a fresh BlMainMenu rather than the current field_1755.
            if (incoming.getClass() == class_500.class) {
                return new MultiplayerScreen(new BlMainMenu());
            }
            if (incoming.getClass() == class_526.class) {
                return new SinglePlayerScreen(new BlMainMenu());
            }
        }
        // Only class_5375 instances whose title content is a class_2588 keyed "resourcePack.title"
        // become a PacksScreen. Any other class_5375 reaches the final return unchanged.
        if (MenuState.useCustom() && incoming != null && incoming.getClass() == class_5375.class
                && incoming.method_25440().method_10851() instanceof class_2588 text
                && text.method_11022().equals("resourcePack.title")) {
            class_310 mc = class_310.method_1551();
            return new PacksScreen(mc.field_1755, mc.method_1520());
        }
        if (MenuState.useCustom() && incoming != null && incoming.getClass() == class_419.class) {
            return new BlErrorScreen((class_419) incoming);
        }
        if (incoming != null && incoming.getClass() == class_424.class && MenuState.useCustom()) {
            return new BlLoadingScreen(incoming.method_25440());
        }
        // Anything unmatched, null included, is passed on as received. The one exception is a
        // MenuBase that was already replaced by its twin above.
        return incoming;
    }

    @Inject(method = "method_24287", at = @At("RETURN"), cancellable = true)
    private void velratro$windowTitle(CallbackInfoReturnable<String> cir) {
        // At RETURN the original string has already been built; it is discarded on every call.
        cir.setReturnValue("velratro");
    }
}
