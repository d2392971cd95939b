/*
 * Shares material lists through MaterialShare with the backend of the started game. It checks the
 * result in the backend's map of shared lists and in material_shares.json, and separately checks
 * the JSON body built for an upload.
 */
package com.brivezo.client.materials;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brivezo.BuildprintPaths;
import com.brivezo.BuildprintStartTest;
import com.brivezo.BuildprintTestAccess;
import com.brivezo.schematic.compare.MaterialList;
import com.brivezo.schematic.model.BlockStateRef;
import com.brivezo.schematic.model.Schematic;

import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Material lists of the started game shared with the site (the backend stand-in on 127.0.0.1). */
class MaterialsLateJobsTest {
    @BeforeAll
    static void start() throws Exception {
        // Makes sure the game and the backend are up before any test runs.
        BuildprintStartTest.started();
    }

    @Test
    void BB_J77_aSharedListKeepsItsCodeWhenSharedAgain() throws Exception {
        Schematic s = new Schematic(3, 1, 1);
        for (int x = 0; x < 3; x++) s.blocks().set(x, 0, 0, BlockStateRef.parse("minecraft:stone"));
        MaterialList list = MaterialList.fromSchematic(s);
        // The backend's own map is passed in, so the helper can inspect the shared list and also
        // clear it.
        shares(list, BuildprintTestAccess.backend().materials.lists);
    }

    private static void shares(MaterialList list, java.util.Map<String, backend.MaterialDesk.Shared> lists) throws Exception {
        var first = MaterialShare.share("bb:share", "Wall", list, new int[] {3, 1, 1}, false).get(10, TimeUnit.SECONDS);
        assertTrue(lists.get(first.code()).json().contains("\"minecraft:stone\""), lists.toString());
        // The code is also written to material_shares.json locally, which the next share of the
        // same list reads to keep its code.
        assertTrue(Files.readString(BuildprintPaths.root().resolve("material_shares.json")).contains(first.code()));
        var again = MaterialShare.share("bb:share", "Wall", list, new int[] {3, 1, 1}, false).get(10, TimeUnit.SECONDS);
        assertEquals(first.code(), again.code(), "the edit token updates the same list");
        // Clearing the backend's map makes the list gone from the site, so the next share must get
        // a fresh code.
        lists.clear();
        var anew = MaterialShare.share("bb:share", "Wall", list, new int[] {3, 1, 1}, false).get(10, TimeUnit.SECONDS);
        assertTrue(!anew.code().equals(first.code()) && lists.containsKey(anew.code()), "a list gone from the site is made anew");
    }

    /** The upload keeps junk ids and extras off the site, caps what is placed at what is wanted, and sends container items unexpanded. */
    @Test
    void BB_J77_theSharedBodyCarriesOnlyCleanRows() {
        Schematic s = new Schematic(3, 1, 1);
        for (int x = 0; x < 3; x++) s.blocks().set(x, 0, 0, BlockStateRef.parse("minecraft:stone"));
        MaterialList list = MaterialList.fromSchematic(s).withExtras(java.util.Map.of("minecraft:dirt", 2))
                .withContainerItems(java.util.Map.of("minecraft:bread", new int[] {4, 9}, "Bad Id", new int[] {1, 0}));
        // The size {3,-1,1} comes out as [3,0,1]. The three stone blocks give "blocks":3.
        var body = MaterialShare.payload("Wall", list, new int[] {3, -1, 1}, true, id -> null, null).toString();
        assertTrue(body.contains("\"size\":[3,0,1]") && body.contains("\"blocks\":3"), body);
        assertTrue(!body.contains("dirt") && !body.contains("Bad Id"), body);
        // split with limit -1 keeps trailing empty parts, so N matches give N+1 parts. Here 2
        // means two bread rows, each with placed capped from 9 down to the required 4.
        assertEquals(2, body.split("\\{\"id\":\"minecraft:bread\",\"required\":4,\"placed\":4\\}", -1).length - 1, body);
    }
}
