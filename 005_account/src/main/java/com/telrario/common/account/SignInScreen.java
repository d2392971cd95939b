/*
 * Dialog that mirrors the sign-in held by TelraRioAccount while it runs. body(), contentHeight()
 * and drawContent() read the account's state, error and user code on each layout, so the text
 * moves from "starting" to the code and steps, or to an error. buttons() always offers cancel,
 * plus either the verification page (while LINKING) or a fresh attempt. A listener in
 * TelraRioAccount.WINDOWS calls changed(), which returns to the parent once signed in or rebuilds
 * this dialog while it is showing.
 */
package com.telrario.common.account;

import com.telrario.common.ui.Gfx;
import com.telrario.common.ui.Screens;
import com.telrario.common.ui.settings.KitButton;
import com.telrario.common.ui.settings.KitDialog;
import com.telrario.common.ui.settings.KitStyle;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Shown while a sign-in is in flight: the code to enter, an "open this page"
 * button, and a cancel.  Registers for account changes because the flow
 * completes with this screen open.
 */
public final class SignInScreen extends KitDialog {

    private static final int CODE_H = 30;

    private final TelraRioAccount account;
    private final Runnable then;
    /**
     * Kept as one instance so each remove() finds the same object that init() added.
     */
    private final Runnable listener = this::changed;
    /**
     * Set once the dialog has handed back to the parent; later account notifications are then
     * ignored.
     */
    private boolean done;

    /** @param then what to run after a successful sign-in, once the parent
     *         screen has been reopened; may be null. */
    SignInScreen(TelraRioAccount account, Screen parent, Runnable then) {
        super(Component.translatable("telrario_account.sign_in.title"), parent);
        this.account = account;
        this.then = then;
    }

    @Override
    protected void init() {
        // init() can run more than once for the same screen; removing before adding keeps a single
        // registration.
        TelraRioAccount.WINDOWS.remove(this.listener);
        TelraRioAccount.WINDOWS.add(this.listener);
        super.init();
    }

    private void changed() {
        if (this.done) return;
        if (this.account.isSignedIn()) {
            this.done = true;
            TelraRioAccount.WINDOWS.remove(this.listener);
            // Back to the parent directly; onClose() is not needed here.
            Screens.open(this.parent);
            // Runs only after the parent is open again, as the constructor's contract states.
            if (this.then != null) this.then.run();
        } else if (Screens.current() == this) {
            rebuildWidgets();
        }
    }

    protected int dialogWidth() {
        return 280;
    }

    protected List<Component> body() {
        List<Component> out = new ArrayList<>();
        String name = this.account.client().info().name();
        out.add(Component.translatable("telrario_account.sign_in.why", name));
        Component err = this.account.errorMessage();
        // Outside LINKING an error replaces the steps; during a fresh link a message left from an
        // earlier attempt is not shown.
        if (err != null && this.account.state() != TelraRioAccount.State.LINKING) {
            out.add(err);
            return out;
        }
        // No user code yet means the start reply has not arrived, so only the "starting" line
        // shows.
        if (this.account.userCode() == null) {
            out.add(Component.translatable("telrario_account.sign_in.starting"));
            return out;
        }
        out.add(Component.translatable("telrario_account.sign_in.step1"));
        out.add(Component.translatable("telrario_account.sign_in.step2"));
        return out;
    }

    protected int contentHeight(int w) {
        // Space for the big code plus the waiting line: 30 + 12 = 42 once a code exists, else 0.
        return this.account.userCode() == null ? 0 : CODE_H + 12;
    }

    protected void drawContent(Gfx ctx, int x, int y, int w, int mouseX, int mouseY) {
        String code = this.account.userCode();
        if (code == null) return;
        int cy = KitStyle.bigValue(ctx, font, Component.translatable("telrario_account.sign_in.code").getString(),
                code, x, y, w);
        ctx.text(font, Component.translatable("telrario_account.sign_in.waiting"),
                x, cy + 2, cDim(), shadow());
    }

    protected List<KitButton> buttons() {
        List<KitButton> out = new ArrayList<>();
        out.add(button(Component.translatable("telrario_account.sign_in.cancel"),
            () -> {
                this.account.cancelSignIn();
                onClose();
            }));
        if (this.account.state() == TelraRioAccount.State.LINKING) {
            KitButton open = button(Component.translatable("telrario_account.sign_in.open"),
                () -> this.account.openVerificationPage(this));
            // Stays disabled until the flow has supplied a verification URL.
            open.active = this.account.verificationUrl() != null;
            out.add(open);
        } else {
            // Not linking: offer a fresh attempt.
            out.add(button(Component.translatable("telrario_account.sign_in.again"),
                () -> {
                    this.account.signIn();
                    // Rebuilt at once so the buttons and text follow the new attempt's state.
                    rebuildWidgets();
                }));
        }
        return out;
    }

    public void onClose() {
        // Setting done first stops a later changed() call from navigating again.
        this.done = true;
        TelraRioAccount.WINDOWS.remove(this.listener);
        Screens.open(this.parent);
    }
}
