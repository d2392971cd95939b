/*
 * Drives MarketplaceApi against the test backend's marketplace: browsing that hides listings
 * needing absent mods, facets, downloads, a guest's refused vote, and duplicate detection by
 * BlockContentHash. Each test seeds listings through the backend first, then joins the futures the
 * API calls return.
 */
package com.brivezo.marketplace;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import backend.Marketplace;
import com.brivezo.BuildprintTestAccess;
import com.brivezo.schematic.model.BlockStateRef;
import com.brivezo.schematic.model.Schematic;
import com.brivezo.sync.SyncErrors;
import java.util.List;
import java.util.concurrent.CompletionException;
import org.junit.jupiter.api.Test;

class MarketplaceApiTest {

    /**
     * The file bytes are the title's bytes, so a download can be compared with the item's own
     * file.
     */
    private static Marketplace.Item item(String title, String category, List<String> mods) {
        Marketplace.Item i = new Marketplace.Item();
        i.title = title;
        i.category = category;
        i.author = "someone";
        i.mods = mods;
        i.file = title.getBytes();
        i.format = "litematic";
        return i;
    }

    /** BC-J46, BC-J47 and BC-F2: browse hides listings needing mods this install lacks, then listing, facets, download. */
    @Test
    void BC_J46_J47_browseListingFacetsDownload() {
        Marketplace market = BuildprintTestAccess.backend().marketplace;
        Marketplace.Item hut = market.add(item("Stone Hut", "house", List.of()));
        market.add(item("Gear Mill", "machine", List.of("millworks")));   // a mod no test registers blocks of

        // The search for "hut" returns only the slug "stone-hut", made from the title "Stone Hut",
        // and the Gear Mill listing is counted in modsHidden because its mod is not installed.
        ListingPage page = MarketplaceApi.browse("hut", null, "new", 0, 24, false, false).join();
        assertEquals(List.of("stone-hut"), page.items.stream().map(l -> l.slug).toList());
        assertTrue(page.modsAuto);
        assertEquals(1, page.modsHidden);
        // With the sixth argument true, the machine category counts Gear Mill, which the first
        // browse hid.
        assertEquals(1, MarketplaceApi.browse("", "machine", "new", 0, 24, true, false).join().total);
        Facets facets = MarketplaceApi.facets(false).join();
        List<String> categories = facets.categories.stream().map(f -> f.value).toList();
        // Facets built with false leave out the category that only the hidden listing has.
        assertTrue(categories.contains("house") && !categories.contains("machine"));

        // The download returns the listing's bytes and raises its download count to 1.
        assertArrayEquals(hut.file, MarketplaceApi.download("stone-hut").join());
        assertEquals(1, MarketplaceApi.listing("stone-hut").join().downloads);
    }

    /** BC-J47: a guest's vote is refused with the server's status, which the sync error line reports. */
    @Test
    void BC_J47_guestVoteIsRefused() {
        BuildprintTestAccess.backend().marketplace.add(item("Tower", "house", List.of()));
        // No account is signed in here, so the server answers 401 and the joined future throws a
        // CompletionException wrapping an HttpException.
        CompletionException e = org.junit.jupiter.api.Assertions.assertThrows(CompletionException.class,
            () -> MarketplaceApi.vote("tower", "like").join());
        assertEquals(401, ((MarketplaceApi.HttpException) e.getCause()).status);
        // combine appends the HTTP status in parentheses to the given prefix.
        assertEquals("Vote failed (HTTP 401)", SyncErrors.combine("Vote failed", e));
    }

    /** BC-J48: the block content hash ignores build order, and the server finds a listing already published with it. */
    @Test
    void BC_J48_duplicateCheckByContentHash() {
        // Both 20x2x2 schematics get the same two blocks at opposite corners, set in opposite
        // order.
        Schematic a = new Schematic(20, 2, 2), b = new Schematic(20, 2, 2);
        a.blocks().set(0, 0, 0, BlockStateRef.parse("minecraft:stone"));
        a.blocks().set(19, 1, 1, BlockStateRef.parse("minecraft:oak_stairs[facing=east]"));
        b.blocks().set(19, 1, 1, BlockStateRef.parse("minecraft:oak_stairs[facing=east]"));
        b.blocks().set(0, 0, 0, BlockStateRef.parse("minecraft:stone"));
        String hash = BlockContentHash.of(a);
        // The hash is "v1:" followed by 16 hex digits.
        assertTrue(hash.matches("v1:[0-9a-f]{16}"));
        assertEquals(hash, BlockContentHash.of(b));
        b.blocks().set(0, 0, 0, BlockStateRef.parse("minecraft:dirt"));
        // Changing one block from stone to dirt changes the hash.
        assertTrue(!hash.equals(BlockContentHash.of(b)));

        Marketplace.Item bridge = item("Old Bridge", "bridge", List.of());
        // The listing carries the hash, so findDuplicate can match it on the server.
        bridge.contentHash = hash;
        BuildprintTestAccess.backend().marketplace.add(bridge);
        MarketplaceApi.Dup dup = MarketplaceApi.findDuplicate(hash).join();
        assertTrue(dup.duplicate);
        assertEquals("Old Bridge", dup.title);
        // The changed schematic's hash matches no listing.
        assertTrue(!MarketplaceApi.findDuplicate(BlockContentHash.of(b)).join().duplicate);
    }
}
