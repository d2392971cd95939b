package com.telrario.common.account;

import com.telrario.common.ui.Screens;

import java.net.URI;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ConfirmLinkScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Keeps one player signed in to their TelraRio account from their Minecraft client.
 *
 * <p>One instance per mod, but the signed-in account is shared: signing in through any
 * instance signs in all of them, and every instance is notified of each change. The sign-in
 * runs in the background and reports back on the client thread.
 */
public final class TelraRioAccount {

    public enum State {
        /** No valid credential; offer sign-in. */
        SIGNED_OUT,
        /** A device link is in flight and a user code should be on screen. */
        LINKING,
        /** A valid credential is present. */
        SIGNED_IN
    }

    /**
     * State shared by every instance in the JVM, so a change made by one is seen by all of
     * them at once.
     */
    private static final class Shared {
        static volatile State state = State.SIGNED_OUT;
        static volatile AccountStore.Account account;
        static volatile DeviceLinkFlow flow;
        static volatile String userCode;
        static volatile String verificationUrl;
        static volatile String errorKey;
        /** The client whose sign-in set the error; its name goes into the message. */
        static volatile TelraRioClient errorFrom;
        /**
         * Refreshing the credential in the background. The result is saved only when the
         * account is still the one the refresh started from.
         */
        static volatile boolean rotating;
        static volatile boolean loaded;

        static final List<TelraRioAccount> ALL = new CopyOnWriteArrayList<>();
    }

    private Runnable onChanged = () -> {
    };

    private final TelraRioClient client;

    TelraRioAccount(TelraRioClient client) {
        this.client = client;
        Shared.ALL.add(this);
    }

    /** Read the signed-in account from disk and adopt it as the shared state. Idempotent. */
    public synchronized void init() {
        // A later instance finds the account already loaded and only calls adopt() on its own
        // store. While no account is held, every call reads the disk again.
        if (Shared.loaded && Shared.account != null) {
            client.store().adopt();
            return;
        }
        AccountStore.Account account = client.store().load();
        // Set even when the file held no account, so the next init() knows a load was attempted.
        Shared.loaded = true;
        if (account == null) {
            return;
        }
        Shared.account = account;
        Shared.state = State.SIGNED_IN;
        client.log().info("{}: signed in to TelraRio as {}", client.info().name(),
                account.displayName());

        // Rotation runs in the background. The listeners below fire now with the loaded account,
        // and fire again if the rotation succeeds.
        if (account.dueForRotation()) {
            tryRotate();
        }
        changed();
    }

    /**
     * Swap the stored credential for a fresh one in the background. When that fails, the
     * current credential is kept until it expires.
     */
    private void tryRotate() {
        // Kept so the result can be checked by identity against whatever account is current when
        // it arrives.
        AccountStore.Account current = Shared.account;
        // The flag is shared, so only one refresh runs at a time across every instance.
        if (current == null || current.accessToken == null || Shared.rotating) {
            return;
        }
        Shared.rotating = true;
        client.refreshSession(current.accessToken).whenComplete((fresh, error) -> {
            if (error != null || fresh == null || fresh.accessToken == null
                    || fresh.accessToken.isBlank()) {
                client.log().debug("{}: could not rotate the TelraRio token; keeping the "
                        + "current one until it expires", client.info().name());
                // Cleared on the thread that completed the future. The success path clears it on
                // the client thread instead.
                Shared.rotating = false;
                return;
            }
            onClient(() -> {
                Shared.rotating = false;

                // The account changed while this was in flight (sign-out or a new sign-in):
                // the refreshed token belongs to the old one and must not replace it.
                if (Shared.account != current) {
                    return;
                }

                AccountStore.Account rotated = new AccountStore.Account();
                rotated.accessToken = fresh.accessToken;
                // The fresh credential starts its own clock.
                long now = System.currentTimeMillis() / 1_000L;
                rotated.issuedAt = now;
                // Lifetime from `expires_in`; when it is absent or not positive, no expiry is
                // recorded.
                rotated.expiresAt = fresh.expiresIn != null && fresh.expiresIn > 0
                        ? now + fresh.expiresIn
                        : 0L;
                // Only the token, its times and these identity fields are set on the new account.
                rotated.userId = current.userId;
                rotated.username = current.username;
                rotated.email = current.email;
                // Saved before it is published, so listeners never see an account that is not yet
                // on disk.
                client.store().save(rotated);
                Shared.account = rotated;

                client.log().info("{}: rotated the TelraRio token", client.info().name());
                changed();
            });
        });
    }

    /** Called whenever the account or link state changes. */
    public void setChangeListener(Runnable listener) {
        // A null listener becomes a no-op, so changed() never has to check.
        this.onChanged = listener != null ? listener : () -> {
        };
    }

    public State state() {
        return Shared.state;
    }

    /** True while the credential is being refreshed in the background. */
    public boolean isRotating() {
        return Shared.rotating;
    }

    public boolean isSignedIn() {
        AccountStore.Account account = Shared.account;
        // The state alone is not enough: an account marked SIGNED_IN can have stopped being
        // usable.
        return Shared.state == State.SIGNED_IN && account != null && account.usable();
    }

    public AccountStore.Account account() {
        return Shared.account;
    }

    /** The name of the signed-in account, or an empty string when there is none. */
    public String displayName() {
        AccountStore.Account account = Shared.account;
        return account != null ? account.displayName() : "";
    }

    /** The user code to show the player while {@link State#LINKING}. */
    public String userCode() {
        return Shared.userCode;
    }

    public String verificationUrl() {
        return Shared.verificationUrl;
    }

    /**
     * The last sign-in error as a message naming the mod whose sign-in failed, or
     * {@code null} when there is none.
     */
    public Component errorMessage() {
        String key = Shared.errorKey;
        TelraRioClient from = Shared.errorFrom;
        // Falls back to this client's name when the failing client is not recorded.
        return key != null
                ? Component.translatable(key, (from != null ? from : client).info().name())
                : null;
    }

    /**
     * The bearer token to attach to a request bound for TelraRio, or {@code null} when
     * there is none to give. An account that is no longer usable is signed out instead.
     */
    public String bearerToken() {
        AccountStore.Account account = Shared.account;
        if (account == null) {
            return null;
        }
        // The sign-out is queued on the client thread, so state() can still read SIGNED_IN for a
        // moment after this returns null.
        if (!account.usable()) {
            onClient(this::signOutLocally);
            return null;
        }
        return account.accessToken;
    }

    /**
     * Runs {@code then} when signed in; otherwise starts the sign-in if needed and opens the
     * sign-in screen.
     */
    public void requireSignedIn(Screen parent, Runnable then) {
        if (isSignedIn()) {
            if (then != null) {
                then.run();
            }
            return;
        }
        // A sign-in already in progress is reused rather than started again.
        if (state() != State.LINKING) {
            signIn();
        }
        Screens.open(new SignInScreen(this, parent, then));
    }

    /** Start the device-code sign-in. Does nothing while one is in progress or when signed in. */
    public void signIn() {
        if (Shared.state == State.LINKING) {
            return;
        }
        if (isSignedIn()) {
            return;
        }

        Shared.errorKey = null;
        // Recorded at the start, so a later failure names the mod that began this sign-in, even if
        // the callbacks run through another instance.
        Shared.errorFrom = client;
        Shared.userCode = null;
        Shared.verificationUrl = null;
        // Set before the flow is built, so a second signIn() made during setup returns early.
        Shared.state = State.LINKING;
        changed();

        Shared.flow = new DeviceLinkFlow(new DeviceLinkFlow.Listener() {
            @Override
            public void onStarted(String userCode, String verificationUrl) {
                onClient(() -> {
                    Shared.userCode = userCode;
                    Shared.verificationUrl = verificationUrl;
                    changed();
                });
            }

            @Override
            public void onApproved(AccountStore.Account account) {
                onClient(() -> {
                    Shared.account = account;
                    Shared.state = State.SIGNED_IN;
                    Shared.flow = null;
                    Shared.userCode = null;
                    Shared.verificationUrl = null;
                    Shared.errorKey = null;
                    client.log().info("{}: signed in to TelraRio as {}", client.info().name(),
                            account.displayName());
                    changed();
                });
            }

            @Override
            public void onFailed(String messageKey, String detail) {
                onClient(() -> {
                    // A cancel or a successful sign-in may already have left LINKING. A late
                    // failure must not overwrite that state.
                    if (Shared.state == State.LINKING) {
                        Shared.state = signedOutOrIn();
                    }
                    Shared.flow = null;
                    Shared.userCode = null;
                    Shared.verificationUrl = null;
                    Shared.errorKey = messageKey;
                    // The key alone drives the message on screen. The detail is only logged, and
                    // only when it says something.
                    if (detail != null && !detail.isBlank()) {
                        client.log().warn("{}: sign-in failed ({}): {}", client.info().name(),
                                messageKey, detail);
                    }
                    changed();
                });
            }
        }, client);
        // Started after Shared.flow is assigned, so cancelSignIn() can reach a flow whose
        // callbacks have not yet fired.
        Shared.flow.start();
    }

    /** The account we still hold, if it is still good. A dead one must not decide the state. */
    private static State signedOutOrIn() {
        AccountStore.Account account = Shared.account;
        return account != null && account.usable() ? State.SIGNED_IN : State.SIGNED_OUT;
    }

    /** Abandon an in-progress sign-in. */
    public void cancelSignIn() {
        DeviceLinkFlow flow = Shared.flow;
        // Detached first, so callbacks arriving after this see no flow to clear.
        Shared.flow = null;
        Shared.userCode = null;
        Shared.verificationUrl = null;
        if (Shared.state == State.LINKING) {
            Shared.state = signedOutOrIn();
        }
        if (flow != null) {
            flow.cancel();
        }
        changed();
    }

    /** Open the verification page so the player can enter (or confirm) their code. */
    public void openVerificationPage(Screen parent) {
        String url = Shared.verificationUrl;
        // No link is in flight or none has started yet. There is nothing to open.
        if (url == null || url.isBlank()) {
            return;
        }
        // URI.create rejects a malformed URL with an exception, which ends up in the log rather
        // than reaching the screen.
        try {
            ConfirmLinkScreen.confirmLinkNow(parent, URI.create(url));
        } catch (Exception e) {
            client.log().warn("{}: could not open the sign-in page", client.info().name(), e);
        }
    }

    /** Revoke the credential and drop it. The account is forgotten locally whatever the server answers. */
    public void signOut() {
        // Read before signOutLocally() clears the account. Without it the token to revoke would be
        // lost.
        AccountStore.Account account = Shared.account;
        String token = account != null ? account.accessToken : null;
        signOutLocally();
        if (token != null) {
            // Fire-and-forget: the local sign-out has already happened, and a failure is only
            // logged.
            client.revokeToken(token).whenComplete((v, err) -> {
                if (err != null) {
                    client.log().warn("{}: could not revoke the TelraRio token server-side; it "
                            + "stays valid until it expires or is revoked from the website",
                            client.info().name());
                }
            });
        }
    }

    /** Drop the credential from this instance, its screens, and every one like it. */
    public void signOutLocally() {
        Shared.account = null;
        // A device link in flight stays in progress and on screen, so it is not started twice.
        if (Shared.state != State.LINKING) {
            Shared.state = State.SIGNED_OUT;
            Shared.userCode = null;
            Shared.verificationUrl = null;
        }
        client.store().clear();
        changed();
    }

    /**
     * The server rejected this account's token (e.g. revoked from the website, or
     * expired). Drop it so we re-link rather than sending a dead token on every request.
     */
    public void onUnauthorized() {
        // Nothing is held, so a repeated 401 neither logs nor signs out again.
        if (Shared.account == null) {
            return;
        }
        client.log().info("{}: TelraRio token was rejected; signing out", client.info().name());
        onClient(this::signOutLocally);
    }

    /** The client this account belongs to. */
    TelraRioClient client() {
        return this.client;
    }

    /** Update callbacks of open sign-in windows, run on every account change. */
    static final List<Runnable> WINDOWS = new CopyOnWriteArrayList<>();

    private void changed() {
        // Each listener is isolated, so one that throws does not stop the others from being
        // notified.
        for (TelraRioAccount each : Shared.ALL) {
            try {
                each.onChanged.run();
            } catch (Exception e) {
                each.client.log().warn("{}: account change listener failed",
                        each.client.info().name(), e);
            }
        }
        // Windows are notified once per change, not once per instance.
        for (Runnable window : WINDOWS) {
            try {
                window.run();
            } catch (Exception e) {
                client.log().warn("{}: the sign-in window failed to update",
                        client.info().name(), e);
            }
        }
    }

    private static void onClient(Runnable task) {
        Minecraft mc = Minecraft.getInstance();
        // With no Minecraft client instance, the task runs on the calling thread.
        if (mc != null) {
            mc.execute(task);
        } else {
            task.run();
        }
    }
}
