package com.telrario.common.account;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.interfaces.XECPublicKey;
import java.security.spec.NamedParameterSpec;
import java.security.spec.XECPublicKeySpec;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The device's side of the sign-in envelope: an X25519 key pair whose public half goes to the server, and the
 * opening of what the server sealed to it (X25519 agreement, HKDF-SHA256 with the envelope's salt and the device
 * id as info, AES-256-GCM). Keys travel as base64 of their raw 32 little-endian bytes.
 */
final class DeviceCrypto {

    /** Any failure of the key or cipher machinery. */
    static final class GeneralSecurityFailure extends Exception {
        GeneralSecurityFailure(String message, Throwable cause) {
            super(message, cause);
        }
    }

    private static final int KEY_BYTES = 32;
    private static final int TAG_BITS = 128;

    private KeyPair keys;

    private DeviceCrypto(KeyPair keys) {
        this.keys = keys;
    }

    static DeviceCrypto generate() throws GeneralSecurityFailure {
        try {
            return new DeviceCrypto(KeyPairGenerator.getInstance("X25519").generateKeyPair());
        } catch (GeneralSecurityException e) {
            throw new GeneralSecurityFailure("no X25519 key pair", e);
        }
    }

    String publicKeyBase64() throws GeneralSecurityFailure {
        if (keys == null) throw new GeneralSecurityFailure("keys destroyed", null);
        return Base64.getEncoder().encodeToString(raw(keys.getPublic()));
    }

    /** Opens a sealed envelope addressed to this device; the plaintext as UTF-8 text. */
    String open(String serverPublicKeyB64, String saltB64, String nonceB64, String ciphertextB64, String deviceId)
            throws GeneralSecurityFailure {
        if (keys == null) throw new GeneralSecurityFailure("keys destroyed", null);
        Base64.Decoder b64 = Base64.getDecoder();
        try {
            KeyAgreement agree = KeyAgreement.getInstance("X25519");
            agree.init(keys.getPrivate());
            agree.doPhase(publicKey(b64.decode(serverPublicKeyB64)), true);
            byte[] shared = agree.generateSecret();
            byte[] key = hkdf(shared, b64.decode(saltB64), deviceId.getBytes(StandardCharsets.UTF_8), KEY_BYTES);
            Arrays.fill(shared, (byte) 0);
            Cipher aes = Cipher.getInstance("AES/GCM/NoPadding");
            aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(TAG_BITS, b64.decode(nonceB64)));
            Arrays.fill(key, (byte) 0);
            return new String(aes.doFinal(b64.decode(ciphertextB64)), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new GeneralSecurityFailure("envelope does not open", e);
        }
    }

    /** Drops the key pair; the device can open nothing afterwards. */
    void destroy() {
        keys = null;
    }

    /** The raw little-endian u-coordinate of an X25519 public key. */
    static byte[] raw(PublicKey key) {
        byte[] be = ((XECPublicKey) key).getU().toByteArray();
        byte[] le = new byte[KEY_BYTES];
        for (int i = 0; i < Math.min(be.length, KEY_BYTES + 1); i++) {
            int at = be.length - 1 - i;
            if (i < KEY_BYTES) le[i] = be[at];
        }
        return le;
    }

    /** An X25519 public key from its raw little-endian bytes. */
    static PublicKey publicKey(byte[] raw) throws GeneralSecurityException {
        if (raw.length != KEY_BYTES) throw new GeneralSecurityException("bad key length " + raw.length);
        byte[] be = new byte[KEY_BYTES];
        for (int i = 0; i < KEY_BYTES; i++) be[i] = raw[KEY_BYTES - 1 - i];
        return KeyFactory.getInstance("X25519").generatePublic(new XECPublicKeySpec(NamedParameterSpec.X25519, new BigInteger(1, be)));
    }

    /** HKDF-SHA256 (RFC 5869): extract with the salt, expand with the info to {@code length} bytes. */
    static byte[] hkdf(byte[] secret, byte[] salt, byte[] info, int length) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(salt.length == 0 ? new byte[32] : salt, "HmacSHA256"));
        byte[] prk = mac.doFinal(secret);
        mac.init(new SecretKeySpec(prk, "HmacSHA256"));
        byte[] out = new byte[length];
        byte[] block = new byte[0];
        for (int i = 1, done = 0; done < length; i++) {
            mac.update(block);
            mac.update(info);
            mac.update((byte) i);
            block = mac.doFinal();
            int n = Math.min(block.length, length - done);
            System.arraycopy(block, 0, out, done, n);
            done += n;
        }
        return out;
    }
}
