// Part of the backend stand-in: the account API (device-code sign-in over WebSocket /auth/device/ws, approval
// through the verification page, POST /auth/refresh, POST /auth/logout), sealing the sign-in envelope (v1) to the
// device key as the client opens it: X25519, HKDF-SHA256 (salt, info = device id), AES-256-GCM.
package backend;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.XECPublicKey;
import java.security.spec.NamedParameterSpec;
import java.security.spec.XECPublicKeySpec;
import java.util.Base64;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class AccountAuth {
    /** A device waiting for its code to be approved. */
    private record Pending(String deviceId, String publicKey, WebSocketLink link) { }

    private final SecureRandom random = new SecureRandom();
    private final Map<String, Pending> byCode = new ConcurrentHashMap<>();
    /** Live access tokens and the user each belongs to. */
    public final Map<String, String> tokens = new ConcurrentHashMap<>();
    public final Set<String> revoked = ConcurrentHashMap.newKeySet();
    /** Lifetime of an issued token in seconds. */
    public long lifetime = 3600;
    private String base = "";

    void base(String base) { this.base = base; }

    BackendServer.Response handle(BackendServer.Request req) {
        String path = req.path();
        if (path.equals("/auth/device/verify")) {
            String code = req.query().getOrDefault("code", "");
            return req.query().containsKey("deny") ? deny(code) : approve(code, req.query().getOrDefault("user", "builder"));
        }
        if (!req.method().equals("POST")) return BackendServer.Response.error(405, "method_not_allowed");
        String token = req.user();
        if (path.equals("/auth/refresh")) {
            String user = token == null ? null : tokens.remove(token);
            if (user == null) return BackendServer.Response.error(401, "unauthorized");
            String fresh = issue(user);
            return BackendServer.Response.json(200, Map.of("access_token", fresh, "expires_in", lifetime));
        }
        if (path.equals("/auth/logout")) {
            if (token == null || tokens.remove(token) == null) return BackendServer.Response.error(401, "unauthorized");
            revoked.add(token);
            return BackendServer.Response.json(200, Map.of("ok", true));
        }
        return BackendServer.Response.error(404, "not_found");
    }

    /** One device's sign-in socket: {@code start} opens a code, then the socket waits for the approval. */
    void socket(WebSocketLink link) {
        try {
            for (String text; (text = link.receive()) != null; ) {
                JsonObject msg = JsonParser.parseString(text).getAsJsonObject();
                if (!"start".equals(msg.has("op") ? msg.get("op").getAsString() : "")) continue;
                String deviceId = UUID.randomUUID().toString();
                String code = String.format("%04X-%04X", random.nextInt(0x10000), random.nextInt(0x10000));
                byCode.put(code, new Pending(deviceId, msg.get("client_public_key").getAsString(), link));
                JsonObject started = new JsonObject();
                started.addProperty("op", "started");
                started.addProperty("device_id", deviceId);
                started.addProperty("user_code", code);
                started.addProperty("verification_url_complete", base + "/auth/device/verify?code=" + code);
                link.send(started.toString());
            }
        } catch (Exception e) {
            link.close();
        }
    }

    /** The verification page's approval: seals a fresh token to the waiting device. */
    public BackendServer.Response approve(String code, String user) {
        Pending p = byCode.remove(code);
        if (p == null) return BackendServer.Response.error(404, "no_such_code");
        JsonObject payload = new JsonObject();
        payload.addProperty("access_token", issue(user));
        payload.addProperty("expires_in", lifetime);
        JsonObject u = new JsonObject();
        u.addProperty("id", "u-" + user);
        u.addProperty("username", user);
        payload.add("user", u);
        JsonObject approved = new JsonObject();
        approved.addProperty("op", "approved");
        try {
            approved.add("envelope", seal(p.publicKey(), p.deviceId(), payload.toString()));
        } catch (GeneralSecurityException e) {
            return BackendServer.Response.error(400, "bad_device_key");
        }
        p.link().send(approved.toString());
        return BackendServer.Response.json(200, Map.of("approved", true));
    }

    public BackendServer.Response deny(String code) {
        Pending p = byCode.remove(code);
        if (p == null) return BackendServer.Response.error(404, "no_such_code");
        p.link().send("{\"op\":\"denied\"}");
        return BackendServer.Response.json(200, Map.of("denied", true));
    }

    private String issue(String user) {
        byte[] b = new byte[24];
        random.nextBytes(b);
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(b);
        tokens.put(token, user);
        return token;
    }

    private JsonObject seal(String devicePublicB64, String deviceId, String plaintext) throws GeneralSecurityException {
        KeyPair eph = KeyPairGenerator.getInstance("X25519").generateKeyPair();
        KeyAgreement agree = KeyAgreement.getInstance("X25519");
        agree.init(eph.getPrivate());
        agree.doPhase(publicKey(Base64.getDecoder().decode(devicePublicB64)), true);
        byte[] salt = new byte[16], nonce = new byte[12];
        random.nextBytes(salt);
        random.nextBytes(nonce);
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(salt, "HmacSHA256"));
        byte[] prk = mac.doFinal(agree.generateSecret());
        mac.init(new SecretKeySpec(prk, "HmacSHA256"));
        mac.update(deviceId.getBytes(StandardCharsets.UTF_8));
        mac.update((byte) 1);
        byte[] key = mac.doFinal();
        Cipher aes = Cipher.getInstance("AES/GCM/NoPadding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce));
        Base64.Encoder b64 = Base64.getEncoder();
        JsonObject env = new JsonObject();
        env.addProperty("v", 1);
        env.addProperty("server_public_key", b64.encodeToString(raw(eph.getPublic())));
        env.addProperty("salt", b64.encodeToString(salt));
        env.addProperty("nonce", b64.encodeToString(nonce));
        env.addProperty("ciphertext", b64.encodeToString(aes.doFinal(plaintext.getBytes(StandardCharsets.UTF_8))));
        return env;
    }

    private static byte[] raw(PublicKey key) {
        byte[] be = ((XECPublicKey) key).getU().toByteArray();
        byte[] le = new byte[32];
        for (int i = 0; i < 32 && i < be.length; i++) le[i] = be[be.length - 1 - i];
        return le;
    }

    private static PublicKey publicKey(byte[] raw) throws GeneralSecurityException {
        if (raw.length != 32) throw new GeneralSecurityException("bad key length");
        byte[] be = new byte[32];
        for (int i = 0; i < 32; i++) be[i] = raw[31 - i];
        return KeyFactory.getInstance("X25519").generatePublic(new XECPublicKeySpec(NamedParameterSpec.X25519, new BigInteger(1, be)));
    }
}
