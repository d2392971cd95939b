package com.brivezo.marketplace;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MarketDownloadsTest {
    @TempDir
    Path dir;

    /** BC-J47: a download is reused while current, across runs; a newer listing, a changed size or a lost file refetch. */
    @Test
    void BC_J47_localCopyStaysCurrentUntilTheListingChanges() throws Exception {
        Path market = dir.resolve("Marketplace");
        Files.createDirectories(market);
        Files.writeString(market.resolve("Hut.litematic"), "other");
        MarketDownloads downloads = new MarketDownloads(market);
        Path target = downloads.target("hut", "Hut", "litematic");
        assertEquals(market.resolve("Hut (2).litematic"), target);
        Files.write(target, new byte[] {1, 2, 3});
        downloads.record("hut", target, 1000);

        MarketDownloads later = new MarketDownloads(market);
        assertEquals(target, later.current("hut", "Hut", "litematic", 1000, 3).orElseThrow());
        assertTrue(later.current("hut", "Hut", "litematic", 2000, 3).isEmpty());
        assertTrue(later.current("hut", "Hut", "litematic", 1000, 4).isEmpty());
        assertEquals(target, later.target("hut", "Hut", "litematic"));
        Files.delete(target);
        assertTrue(later.current("hut", "Hut", "litematic", 1000, 3).isEmpty());
    }

    /** BC-J50: server text loses control and formatting characters before it is drawn. */
    @Test
    void BC_J50_sanitize() {
        assertEquals("Red Hut by Bob", MarketplaceText.sanitize("\u00a7cRed\tHut\u202e by\u0000 Bob"));
        assertEquals("", MarketplaceText.sanitize(null));
    }
}
