/*
 * Unit checks for the schematic layer: sniffing a file format from its bytes, upgrading pot
 * sherds, saving a selection, saved-world summary lines, the build registry and change counter,
 * the slice state of a loaded build, world-sign comparison, the thumbnail cache, ground-plane
 * detection, and block counts in a selection. Tests that need a world go through world(), which
 * installs a fresh client level and a local player on the Minecraft singleton. Asynchronous work
 * is awaited by polling a callback result while ticking the game.
 */
package com.brivezo.schematic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brivezo.BuildprintTestAccess;
import com.brivezo.schematic.capture.SelectionBlocks;
import com.brivezo.schematic.format.SchematicFormatRegistry;
import com.brivezo.schematic.format.SchematicSniffer;
import com.brivezo.schematic.model.BlockStateRef;
import com.brivezo.schematic.model.Schematic;
import com.brivezo.schematic.persistence.SavedWorlds;
import com.brivezo.schematic.selection.GroundPlane;
import com.brivezo.schematic.selection.RegionSelection;
import com.brivezo.schematic.selection.SelectionSet;
import com.brivezo.schematic.thumb.FileWorkCache;
import com.brivezo.schematic.thumb.IsoThumbnail;
import com.brivezo.schematic.world.WorldSigns;
import com.mojang.authlib.GameProfile;
import com.telrario.common.world.WorldFingerprint;
import com.telrario.common.world.WorldSign;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.StringTag;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

@org.junit.jupiter.api.extension.ExtendWith(com.brivezo.KeepsGame.class)
class SchematicJobsTest {
    @TempDir
    Path dir;

    /**
     * Replaces whatever level and player Minecraft held with a new empty level and a player whose
     * UUID is random on each call.
     */
    private static ClientLevel world() {
        BuildprintTestAccess.init();
        Minecraft mc = Minecraft.getInstance();
        mc.level = new ClientLevel();
        mc.player = new LocalPlayer(mc.level, new GameProfile(UUID.randomUUID(), "Dev"), new ClientPacketListener(mc.level));
        return mc.level;
    }

    /**
     * Produces gzip-compressed NBT, as the sniffer would find it in a file on disk.
     */
    private static byte[] gz(CompoundTag root) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        NbtIo.writeCompressed(root, out);
        return out.toByteArray();
    }

    /** BC-J12: the format is told by content: classic, structure, Axiom magic; anything else is null. */
    @Test
    void BC_J12_sniffByContent() throws Exception {
        // Width, Height and Length shorts plus Blocks and Data arrays make the classic layout,
        // sniffed as schematic.
        CompoundTag classic = new CompoundTag();
        classic.putShort("Width", (short) 1);
        classic.putShort("Height", (short) 1);
        classic.putShort("Length", (short) 1);
        classic.putByteArray("Blocks", new byte[] {1});
        classic.putByteArray("Data", new byte[] {0});
        assertEquals("schematic", SchematicSniffer.extensionOf(gz(classic)));
        CompoundTag structure = new CompoundTag();
        structure.put("size", new ListTag());
        assertEquals("nbt", SchematicSniffer.extensionOf(gz(structure)));
        // Uncompressed bytes that the sniffer takes as the Axiom header give bp.
        assertEquals("bp", SchematicSniffer.extensionOf(new byte[] {0x0A, (byte) 0xE5, (byte) 0xBB, 0x36, 0}));
        // An empty compound, five arbitrary bytes, and a two-byte input too short for any header
        // all give null.
        assertNull(SchematicSniffer.extensionOf(gz(new CompoundTag())));
        assertNull(SchematicSniffer.extensionOf(new byte[] {1, 2, 3, 4, 5}));
        assertNull(SchematicSniffer.extensionOf(new byte[] {1, 2}));
    }

    /** BC-J15: on this game version (26.2) a pot keeps its sherds list; the 26.3 shape names the sides and drops bricks. */
    @Test
    void BC_J15_potSherds() {
        ListTag sherds = new ListTag();
        for (String s : new String[] {"minecraft:brick", "minecraft:arms_up_pottery_sherd", "minecraft:brick", "minecraft:skull_pottery_sherd"})
            sherds.add(StringTag.valueOf(s));
        CompoundTag pot = new CompoundTag();
        pot.put("sherds", sherds);
        // On this version upgrade returns the very same tag, not a copy.
        assertSame(pot, PotSherds.upgrade(pot));
        // Of the four entries, the two bricks are dropped. The second entry maps to left and the
        // fourth to front, which leaves two sides.
        CompoundTag sides = PotSherds.bySide(sherds);
        assertEquals(2, sides.size());
        assertEquals("minecraft:arms_up_pottery_sherd", sides.getStringOr("left", ""));
        assertEquals("minecraft:skull_pottery_sherd", sides.getStringOr("front", ""));
    }

    /** BC-J20: in single player a selection is captured from the world and saved as a .litematic; an empty one saves nothing. */
    @Test
    void BC_J20_saveSelection() throws Exception {
        com.brivezo.BuildprintStartTest.started();
        // Puts the same two blocks in both the client level and the server overworld.
        for (var level : List.of(Minecraft.getInstance().level, net.minecraft.client.main.MojangGame.server.overworld())) {
            level.setBlock(new BlockPos(5, 64, 905), Blocks.STONE.defaultBlockState(), 3);
            level.setBlock(new BlockPos(6, 65, 905), Blocks.GLASS.defaultBlockState(), 3);
        }
        SelectionSet set = new SelectionSet();
        // The region spans x 5 to 6, y 64 to 65 and one z, which is 2 by 2 by 1. Stone lands at 0,
        // 0, 0 and glass at 1, 1, 0, giving two blocks.
        set.add(new RegionSelection(new BlockPos(5, 64, 905), new BlockPos(6, 65, 905)));
        AtomicReference<Optional<Path>> saved = new AtomicReference<>();
        SchematicLoader.saveSelection(set, dir.resolve("cut.litematic"), "", saved::set);
        // Ticks the game up to 300 times, 10 ms apart, until the callback has delivered a result.
        for (int i = 0; i < 300 && saved.get() == null; i++) {
            net.minecraft.client.main.Main.tick(1);
            Thread.sleep(10);
        }
        Schematic back = SchematicFormatRegistry.read(saved.get().orElseThrow());
        assertEquals("minecraft:glass", back.blocks().get(1, 1, 0).id());
        assertEquals(2, back.blockCount());

        // Resets the holder so the empty case's result can be seen. No ticking follows, so an
        // empty selection must call back at once with an empty Optional.
        saved.set(null);
        SchematicLoader.saveSelection(new SelectionSet(), dir.resolve("none.litematic"), "", saved::set);
        assertTrue(saved.get().isEmpty());
    }

    /** BC-J22: the saved-worlds lines name this world's file, its other dimensions and the newest other worlds. */
    @Test
    void BC_J22_savedWorldsLines() {
        // The first saved name matches the current key with its separators turned into
        // underscores. 86,400,000 ms is one day past the epoch, and the first line shows that day.
        List<String> lines = SavedWorlds.lines("mp:play.example.net|minecraft:overworld", List.of(), List.of(
            new SavedWorlds.Saved("mp_play.example.net_minecraft_overworld", 2, 86_400_000L),
            new SavedWorlds.Saved("mp_play.example.net_minecraft_the_nether", 1, 1L),
            new SavedWorlds.Saved("sp_old", 0, 5L),
            new SavedWorlds.Saved("sp_castle", 3, 9L)));
        assertTrue(lines.get(0).endsWith("2 builds, saved 1970-01-02"), lines.get(0));
        assertEquals("saved for its other dimensions: minecraft_the_nether 1", lines.get(1));
        // sp_old has no builds, so only sp_castle counts as one world with builds.
        assertTrue(lines.get(2).startsWith("saved for other worlds: 1 with builds \u00b7 newest: sp\u00b7"), lines.get(2));
        List<SavedWorlds.Saved> many = new java.util.ArrayList<>();
        // Seven other worlds with one build each: the line names some and ends with (+2 more) for
        // the rest.
        for (int i = 0; i < 7; i++) many.add(new SavedWorlds.Saved("sp_w" + i, 1, i + 1));
        assertTrue(SavedWorlds.lines(null, List.of(), many).get(1).endsWith("(+2 more)"));
    }

    /** BC-J24: builds get rising ids, every change bumps the counter, a removed build is gone. */
    @Test
    void BC_J24_registry() {
        // Two adds and two removes must raise the change counter by exactly four.
        long before = Changes.count();
        LoadedSchematic a = SchematicManager.add("A", new Schematic(1, 1, 1), new Placement());
        LoadedSchematic b = SchematicManager.add("B", new Schematic(1, 1, 1), new Placement());
        assertTrue(b.id() > a.id() && a.id() >= 1);
        assertSame(a, SchematicManager.get(a.id()));
        List<LoadedSchematic> snap = SchematicManager.snapshot();
        SchematicManager.remove(a.id());
        SchematicManager.remove(b.id());
        assertNull(SchematicManager.get(a.id()));
        // A snapshot taken before the removals must still list b.
        assertTrue(snap.contains(b));
        assertEquals(before + 4, Changes.count());
    }

    /** BC-J25: the slice follows the turned footprint, cycles X, Y, Z and shows only its layers. */
    @Test
    void BC_J25_sliceState() {
        // A 4 by 3 by 2 build turned 90 degrees has its X and Z sizes swapped, so the X slice has
        // 2 layers.
        Placement p = new Placement(10, 64, 20);
        p.setRotation(Placement.Rotation.CW_90);
        LoadedSchematic loaded = new LoadedSchematic(99, "S", new Schematic(4, 3, 2), p);
        int view = loaded.viewVersion();
        loaded.setSliceAxis(SliceAxis.X);
        assertEquals(2, loaded.sliceExtent());
        // After one step the slice is on, and the shown layer is world x 11, one past the origin
        // 10.
        loaded.moveSliceLevel(1);
        assertTrue(loaded.sliceEnabled());
        assertTrue(loaded.layerShown(11, 0, 0));
        assertFalse(loaded.layerShown(10, 0, 0));
        // Moving further stops at level 1, the last of the two layers.
        loaded.moveSliceLevel(5);
        assertEquals(1, loaded.sliceLevel());
        loaded.cycleSliceAxis();
        assertEquals(SliceAxis.Y, loaded.sliceAxis());
        assertTrue(loaded.viewVersion() > view);
        // next wraps from Z back to X.
        assertEquals(SliceAxis.X, SliceAxis.Z.next());
    }

    /** BC-J39: a confirmed other seed is another world, an unconfirmed one is not; bedrock MATCH outranks the sign. */
    @Test
    void BC_J39_worldSigns() {
        WorldSign build = new WorldSign(1L, false, 63), here = new WorldSign(2L, false, 63);
        // Seeds 1 and 2 differ; they count as another world only when the middle argument confirms
        // it.
        assertTrue(WorldSigns.otherWorld(build, true, here));
        assertFalse(WorldSigns.otherWorld(build, false, here));
        // With a bedrock MATCH the shared state stays MATCH, and the differing seed is reported as
        // made up.
        assertEquals(WorldFingerprint.State.MATCH, WorldSigns.shared(build, WorldFingerprint.State.MATCH, here));
        assertTrue(WorldSigns.seedMadeUp(WorldFingerprint.State.MATCH, build, here));
        assertEquals(WorldFingerprint.State.OTHER_WORLD, WorldSigns.shared(new WorldSign(2L, true, 63), WorldFingerprint.State.UNKNOWN, here));
        assertTrue(WorldSigns.newsSince(null, here));
        // There is news when there was no earlier sign, and none when an equal sign comes again.
        assertFalse(WorldSigns.newsSince(here, new WorldSign(2L, false, 63)));
    }

    /** BC-J40: a file's thumbnail is made once per file version; a failure is kept; forgetting makes it again. */
    @Test
    void BC_J40_thumbnails() throws Exception {
        Path file = Files.writeString(dir.resolve("a.litematic"), "x");
        AtomicInteger runs = new AtomicInteger();
        // Runnable::run does the work inline, so get returns a finished entry at once. The file's
        // content is never read by this worker.
        FileWorkCache<int[]> cache = new FileWorkCache<>(f -> {
            runs.incrementAndGet();
            return IsoThumbnail.render(1, 1, 1, (x, y, z) -> 0xFF00FF00, 8, 8);
        }, Runnable::run);
        int[] pixels = cache.get(file).value();
        // One green block drawn into 8 by 8 leaves the corner pixel at 0 but colours some others.
        assertEquals(0, pixels[0]);
        assertTrue(java.util.Arrays.stream(pixels).anyMatch(c -> c != 0));
        assertSame(cache.get(file), cache.get(file));
        cache.forget(file);
        cache.get(file);
        // Two identical gets ran the worker once; forget forces one more run.
        assertEquals(2, runs.get());
        FileWorkCache<int[]> broken = new FileWorkCache<>(f -> { throw new java.io.IOException("bad"); }, Runnable::run);
        // A worker that throws yields an entry marked failed instead of passing the exception on.
        assertTrue(broken.get(file).failed());
    }

    /** BC-J43: a flat ground layer under a small build is found; a build without one, or too small, finds none. */
    @Test
    void BC_J43_groundPlane() {
        Schematic s = new Schematic(5, 3, 5);
        // Fills the bottom layer of a 5 by 3 by 5 build with grass and puts one plank on top,
        // giving one ground layer of grass_block.
        for (int x = 0; x < 5; x++) for (int z = 0; z < 5; z++) s.blocks().set(x, 0, z, BlockStateRef.parse("minecraft:grass_block"));
        s.blocks().set(2, 1, 2, BlockStateRef.parse("minecraft:oak_planks"));
        GroundPlane.Result r = GroundPlane.detect(s);
        assertEquals(1, r.layers());
        assertEquals("grass_block", r.block());
        s.blocks().set(2, 1, 2, BlockStateRef.AIR);
        // With nothing standing on the grass, no plane is found; an empty 4-wide build finds none
        // either.
        assertFalse(GroundPlane.detect(s).found());
        assertFalse(GroundPlane.detect(new Schematic(4, 3, 5)).found());
    }

    /** BC-J44: blocks of a selection are counted, biggest first, over a whole section and a part of one. */
    @Test
    void BC_J44_countBlocks() {
        ClientLevel level = world();
        for (int x = 0; x < 3; x++) level.setBlock(new BlockPos(x, 64, 0), Blocks.STONE.defaultBlockState(), 3);
        level.setBlock(new BlockPos(20, 64, 0), Blocks.GLASS.defaultBlockState(), 3);
        SelectionSet set = new SelectionSet();
        // The first box is a whole 16-block section from y 64 to 79, and the second covers only
        // part of one.
        set.add(new RegionSelection(new BlockPos(0, 64, 0), new BlockPos(15, 79, 15)));
        set.add(new RegionSelection(new BlockPos(20, 64, 0), new BlockPos(21, 64, 0)));
        List<SelectionBlocks.Count> counts = SelectionBlocks.scan(level, set);
        // Stone at x 0 to 2 counts 3 and comes first, glass counts 1; only these two come back, so
        // air is not counted.
        assertEquals(2, counts.size());
        assertEquals(Blocks.STONE, counts.get(0).block());
        assertEquals(3, counts.get(0).count());
        assertEquals(1, counts.get(1).count());
    }
}
