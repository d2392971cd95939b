/*
 * Tests the account client against a local backend: device-code sign-in, sign-out with revocation,
 * a new link once a token expires, sealed-envelope checks, API base override rules, keeping the
 * bearer token to the API, and adopting and rotating a legacy account file. The server and the
 * shared client live for the whole class, and they are set up once and closed once.
 */
package com.telrario.common.account;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import backend.BackendServer;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class AccountJobsTest {
    static BackendServer server;
    static TelraRioClient client;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the system pick a free port; base() reports the address in use.
        server = new BackendServer(0);
        // Set before the client is built. Its name shares the client's "accounttest" prefix.
        System.setProperty("accounttest.api", server.base());
        Path file = Files.createTempDirectory("account").resolve("account.json");
        client = new TelraRioClient("Account Test", "accounttest", () -> file);
    }

    @AfterAll
    static void stop() throws Exception {
        server.close();
    }

    static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Polls up to 200 times at 25 ms, about five seconds, running the game's queued tasks each
        // time so that work handed to the main thread can finish. It returns quietly on timeout,
        // so callers assert afterwards.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            net.minecraft.client.Minecraft.getInstance().runTasks();
        }
    }

    @Test
    void TR_J19_deviceCodeSignInStoresTheAccount() throws Exception {
        TelraRioAccount account = client.account();
        account.signIn();
        waitFor(() -> account.verificationUrl() != null);
        String url = account.verificationUrl();
        assertTrue(url.startsWith(server.base() + "/auth/device/verify?code="), url);
        // Requesting the verification URL completes the link on the test server, after which the
        // account must become signed in.
        HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString());
        waitFor(account::isSignedIn);
        assertTrue(account.isSignedIn());
        assertEquals("builder", account.displayName());
        // The token in use must match the one the store saved.
        assertEquals(account.bearerToken(), client.store().load().accessToken);

        // TR-J22: signing out revokes the token on the server and clears the stored account.
        String token = account.bearerToken();
        account.signOut();
        // The revocation is sent in the background, so the test waits until the server has
        // recorded it.
        waitFor(() -> server.auth.revoked.contains(token));
        assertTrue(server.auth.revoked.contains(token));
        assertFalse(account.isSignedIn());
    }

    /** TR-J19: once the held token has expired, asking to be signed in starts a new device link. */
    @Test
    void expiredAccountStartsANewLinkWhenSignInIsRequired() throws Exception {
        Path file = Files.createTempDirectory("expiring").resolve("account.json");
        TelraRioAccount account = new TelraRioClient("Expiring", "accounttest", () -> file).account();
        long now = System.currentTimeMillis() / 1000;
        // The token expires two seconds after being issued, well inside the wait window, so init
        // first finds it valid and it then lapses.
        Files.writeString(file, "{\"access_token\":\"brief\",\"issued_at\":" + now + ",\"expires_at\":" + (now + 2) + "}");
        account.init();
        waitFor(() -> !account.isSignedIn());
        // A new user code shows that a device link began. It is then cancelled and the account
        // cleared so no sign-in stays pending.
        account.requireSignedIn(null, null);
        waitFor(() -> account.userCode() != null);
        assertTrue(account.userCode() != null, "no device link was started");
        account.cancelSignIn();
        account.signOutLocally();
    }

    @Test
    void envelopeOpensOnlyForItsDevice() throws Exception {
        DeviceCrypto mine = DeviceCrypto.generate();
        DeviceCrypto other = DeviceCrypto.generate();
        assertNotEquals(mine.publicKeyBase64(), other.publicKeyBase64());
        // Another device's key with placeholder base64 cannot open the envelope. After destroy,
        // even reading the public key fails, because the key pair is gone.
        assertThrows(DeviceCrypto.GeneralSecurityFailure.class, () -> mine.open(other.publicKeyBase64(), "AAAA", "AAAAAAAAAAAAAAAA", "AAAA", "d"));
        mine.destroy();
        assertThrows(DeviceCrypto.GeneralSecurityFailure.class, mine::publicKeyBase64);
    }

    @Test
    void TR_J24_apiOverrideTakesHttpsOrLoopbackOnly() {
        // A trailing slash is trimmed. A loopback http address is allowed, and https is accepted
        // for any host.
        assertEquals(server.base(), ApiBase.choose(server.base() + "/").base());
        assertEquals("https://api.example.org", ApiBase.choose("https://api.example.org").base());
        // Plain http to a non-loopback host is refused, and the host is reported as rejected. A
        // URL with user credentials is refused too.
        ApiBase.Choice refused = ApiBase.choose("http://api.example.org");
        assertFalse(refused.override());
        assertEquals("api.example.org", refused.rejected());
        assertFalse(ApiBase.choose("https://user:pw@api.example.org").override());
    }

    @Test
    void TR_J23_bearerGoesOnlyToTheOwnApi() {
        assertTrue(client.isOwnApi(server.base() + "/marketplace/x"));
        assertFalse(client.isOwnApi("https://elsewhere.example/x"));
        // A request to a foreign host gets neither the Authorization header nor the User-Agent
        // header.
        var other = client.authorized(java.net.http.HttpRequest.newBuilder(URI.create("https://elsewhere.example/x")), "https://elsewhere.example/x").build();
        assertTrue(other.headers().firstValue("Authorization").isEmpty());
        assertTrue(other.headers().firstValue("User-Agent").isEmpty());
    }

    /** TR-J20, TR-J21: an old per-mod account file is moved to the shared one, and a token past half life is swapped and saved. */
    @Test
    void TR_J20_J21_legacyAccountIsAdoptedAndRotated() throws Exception {
        // Starts with no account held by the shared client.
        client.account().signOutLocally();
        Path legacy = Files.createTempDirectory("legacy").resolve("old.json");
        long now = System.currentTimeMillis() / 1000;
        // Issued 3000 s ago and expiring in 600 s, it has a lifetime of 3600 s. 3000 s is past the
        // 1800 s half life, so rotation is due at once. The server is seeded so it accepts the old
        // token.
        Files.writeString(legacy, "{\"access_token\":\"old\",\"issued_at\":" + (now - 3000) + ",\"expires_at\":" + (now + 600) + ",\"username\":\"builder\"}");
        server.auth.tokens.put("old", "builder");
        TelraRioClient other = new TelraRioClient("Other", "accounttest", () -> legacy);
        TelraRioAccount account = other.account();
        account.init();
        // Waits until rotation has ended and the token differs from the old one. The legacy file
        // must then be gone, and the new token must be both known to the server and saved in the
        // store.
        waitFor(() -> !account.isRotating() && !"old".equals(account.bearerToken()));
        assertTrue(Files.notExists(legacy));
        String fresh = account.bearerToken();
        assertTrue(server.auth.tokens.containsKey(fresh), fresh);
        assertEquals(fresh, other.store().load().accessToken);
        assertEquals("builder", account.displayName());
        account.signOutLocally();
    }
}
