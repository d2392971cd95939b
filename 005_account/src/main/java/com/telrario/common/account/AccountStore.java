package com.telrario.common.account;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Set;
import java.util.function.Supplier;

import org.slf4j.Logger;

/**
 * The signed-in account, as a small JSON file on disk.
 *
 * The file is kept owner-only (POSIX 0600) where the file system supports it.
 * One file is shared by every TelraRio mod; files written by older per-mod
 * builds are moved over once (see {@link #adopt()}).
 */
public final class AccountStore {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Set<PosixFilePermission> OWNER_ONLY =
        Set.of(PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE);

    /** The shared path every TelraRio mod reads and writes. */
    private final Supplier<Path> file;

    /** Where this mod's account lived before it was shared; read once to
     *  migrate.  {@code null} when there is nothing to migrate. */
    private final Supplier<Path> legacy;
    private final Logger log;
    private final String name;

    AccountStore(Supplier<Path> file, Supplier<Path> legacy, Logger log, String name) {
        this.file = file;
        this.legacy = legacy;
        this.log = log;
        this.name = name;
    }

    /**
     * Move an account saved by an older per-mod build to the shared file.
     * The old file is deleted afterwards in either case.
     */
    void adopt() {
        // No legacy path was given, so there is nothing to migrate.
        if (legacy == null) return;
        try {
            Path own = legacy.get();
            Path shared = file.get();
            // When both suppliers resolve to the same file, going on would delete the shared
            // account itself. A missing old file means the move already happened.
            if (own == null || own.equals(shared) || !Files.exists(own)) return;
            // An account already in the shared file is kept; nothing is copied over it.
            if (!Files.exists(shared)) {
                Files.createDirectories(shared.getParent());
                // Creates an empty owner-only file first. The copy therefore needs
                // REPLACE_EXISTING to succeed.
                restrictPermissions(shared);
                Files.copy(own, shared, StandardCopyOption.REPLACE_EXISTING);
                // Applied again because the copy replaced the file created above.
                restrictPermissions(shared);
                log.info("{}: its TelraRio sign-in is now shared with the other TelraRio mods", name);
            }
            // Runs even when the shared file already existed, so in that case the old per-mod
            // account is dropped rather than merged.
            Files.deleteIfExists(own);
        } catch (Exception e) {
            log.warn("{}: could not move the saved TelraRio account to the shared file", name, e);
        }
    }

    /** Creates the file if needed and makes it owner-only; best-effort where POSIX
     *  modes don't apply. */
    private static void restrictPermissions(Path target) {
        try {
            if (!Files.exists(target)) Files.createFile(target);
            if (Files.getFileStore(target).supportsFileAttributeView(PosixFileAttributeView.class)) {
                // Skipped on file systems without POSIX modes. Any failure here is swallowed so
                // that saving still goes ahead.
                Files.setPosixFilePermissions(target, OWNER_ONLY);
            }
        } catch (Exception ignored) { }
    }

    /** The account built from a successful device-link approval. */
    public static final class Account {
        @SerializedName("access_token") public String accessToken;
        @SerializedName("issued_at") public long issuedAt;
        @SerializedName("expires_at") public long expiresAt;
        @SerializedName("user_id") public String userId;
        public String username;
        public String email;

        /**
         * True once this token is past the halfway point between
         * {@code issued_at} and {@code expires_at}.  Missing or inconsistent
         * bounds read as not due.
         */
        public boolean dueForRotation() {
            if (accessToken == null || issuedAt <= 0L || expiresAt <= issuedAt) return false;
            // Halving the span before adding keeps the sum within range. For example, issued 1000
            // and expires 4600 gives a halfway point of 2800.
            long halfway = issuedAt + (expiresAt - issuedAt) / 2;
            // Stored times are epoch seconds, not milliseconds.
            return System.currentTimeMillis() / 1000L >= halfway;
        }

        /** A handle worth showing: username, then the local part of the email, then a fixed fallback. */
        public String displayName() {
            if (username != null && !username.isBlank()) return username;
            if (email != null && !email.isBlank()) {
                int at = email.indexOf('@');
                // An email starting with '@' would leave an empty name, so the whole address is
                // shown instead.
                return at > 0 ? email.substring(0, at) : email;
            }
            return "Account";
        }

        /** True when the stored token is past its advertised expiry. */
        public boolean expired() {
            // An expiresAt of 0 means no known expiry, and such a token never reads as expired.
            return expiresAt > 0L && expiresAt <= System.currentTimeMillis() / 1000L;
        }

        /** True when there is a non-expired token worth sending. */
        public boolean usable() {
            return accessToken != null && !accessToken.isBlank() && !expired();
        }
    }

    /** The stored account, or {@code null} if none / unreadable / expired. */
    public Account load() {
        // Runs on every load, so a leftover per-mod file is picked up whenever it appears.
        adopt();
        Path path = file.get();
        if (!Files.exists(path)) return null;
        try (Reader in = Files.newBufferedReader(path)) {
            Account saved = GSON.fromJson(in, Account.class);
            if (saved == null || saved.accessToken == null || saved.accessToken.isBlank()) return null;
            if (saved.expired()) {
                // An expired token is removed from disk, not just ignored.
                clear();
                return null;
            }
            return saved;
        } catch (Exception e) {
            log.warn("{}: could not read the saved TelraRio account", name, e);
            return null;
        }
    }

    /** Persist the account with owner-only access. */
    public void save(Account account) {
        Path path = file.get();
        try {
            Files.createDirectories(path.getParent());
            // The file is made owner-only before the token is written into it.
            restrictPermissions(path);
            try (Writer out = Files.newBufferedWriter(path)) {
                GSON.toJson(account, out);
            }
            restrictPermissions(path);
        } catch (Exception e) {
            log.error("{}: could not save the TelraRio account", name, e);
        }
    }

    /** Delete the account file; also used when the stored token expired. */
    public void clear() {
        try { Files.deleteIfExists(file.get()); }
        catch (Exception e) { log.warn("{}: could not delete the saved TelraRio account", name, e); }
    }
}
