package com.brivezo.marketplace;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import backend.Marketplace;
import com.brivezo.BuildprintTestAccess;
import com.telrario.common.account.TelraRioAccount;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.TreeSet;
import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import org.junit.jupiter.api.Test;

class AccountJobsTest {

    /** BC-J51: the installed-content header names minecraft first, then every other block and entity namespace. */
    @Test
    void BC_J51_installedContentHeader() throws Exception {
        java.lang.reflect.Field once = InstalledContent.class.getDeclaredField("header");
        once.setAccessible(true);
        once.set(null, null);   // read once a run, maybe before earlier tests registered their blocks
        TreeSet<String> spaces = new TreeSet<>();
        BuiltInRegistries.BLOCK.keySet().forEach(id -> spaces.add(id.getNamespace()));
        BuiltInRegistries.ENTITY_TYPE.keySet().forEach(id -> spaces.add(id.getNamespace()));
        spaces.remove("minecraft");
        assertEquals(String.join(",", java.util.stream.Stream.concat(java.util.stream.Stream.of("minecraft"), spaces.stream()).toList()),
            InstalledContent.header());
    }

    /** BC-J52: a saved account signs the marketplace calls in; a rejected token signs it out and drops the file. */
    @Test
    void BC_J52_accountSignsCallsIn() throws Exception {
        Marketplace.Item tent = new Marketplace.Item();
        tent.title = "Tent";
        tent.category = "house";
        tent.mods = List.of();
        tent.file = new byte[] {1};
        tent.format = "litematic";
        BuildprintTestAccess.backend().marketplace.add(tent);
        Path file = Path.of(System.getProperty("telrario.account.file"));
        Files.writeString(file, "{\"access_token\": \"tok-ann\", \"username\": \"Ann\"}");
        TelraRioAccount account = MarketplaceApi.account();
        account.init();
        try {
            assertTrue(account.isSignedIn());
            assertEquals("tok-ann", account.bearerToken());
            assertEquals("like", MarketplaceApi.vote("tent", "like").join().myVote);
            // BC-J48: a published listing's author is the signed-in account's name, not its token
            BuildprintTestAccess.backend().auth.tokens.put("tok-ann", "Ann");
            MarketplaceApi.PublishFields f = new MarketplaceApi.PublishFields();
            f.title = "Ann's Tent";
            f.category = "house";
            assertEquals("Ann", MarketplaceApi.publish("tent.litematic", new byte[] {1}, List.of(), f).join().author);
        } finally {
            account.onUnauthorized();
            Minecraft.getInstance().runTasks();
        }
        assertFalse(account.isSignedIn());
        assertTrue(Files.notExists(file));
    }
}
