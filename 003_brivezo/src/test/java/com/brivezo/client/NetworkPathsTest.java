package com.brivezo.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brivezo.BuildprintPaths;
import com.brivezo.client.net.ServerLag;
import com.brivezo.config.ConfigManager;
import com.brivezo.schematic.LoadedSchematic;
import com.brivezo.schematic.Placement;
import com.brivezo.schematic.model.BlockEntityData;
import com.brivezo.schematic.model.Schematic;
import com.brivezo.schematic.compare.SignTextDiff;
import com.brivezo.schematic.persistence.PlacementStore;
import com.telrario.common.hooks.ClientHooks;
import com.telrario.common.rules.Arrivals;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Host;
import net.minecraft.client.main.Main;
import net.minecraft.client.main.MojangGame;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundOpenScreenPacket;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.network.protocol.game.ServerboundContainerSlotStateChangedPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.entity.CrafterBlockEntity;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The game's receive and send paths as the start runs them (the game and the mods from the mixin-applying loader, in a
 * JVM of its own): packets reach the client listener, whose applied mixins hand them to BuildPrint and TelraRio.
 */
class NetworkPathsTest {
    static String out;

    @BeforeAll
    static void run() throws Exception {
        out = WindowInputTest.child(Child.class);
    }

    static void saw(String line) {
        assertTrue(out.contains("\nBB " + line + "\n"), out);
    }

    /** TR-J55/TR-J96: the login packet at join reaches handleLogin, and TelraRio's arrival (a login, not a respawn) is there. */
    @Test
    void TR_J55_loginAtJoinIsAnArrival() {
        saw("arrival login true");
    }

    /** TR-J55: a death and the respawn after it reach handlePlayerCombatKill and handleRespawn, and the hooks hear them. */
    @Test
    void TR_J55_deathAndRespawnReachTheHooks() {
        saw("died 1 respawned true new player true");
    }

    /** BB-F4: a packet the client receives tells ServerLag the server is alive; silence after it reads as frozen. */
    @Test
    void BB_F4_receivedPacketsFeedServerLag() {
        saw("lag false true false");
    }

    /** BA-J41 (BA-F4): the printer's reach is widened on the integrated server only while the printer is on. */
    @Test
    void BA_J41_printerReachWidenedOnTheIntegratedServer() {
        saw("reach hooked true off 0 on 1");
    }

    /** BA-J37 (BA-F1): a placed crafter's menu opening is taken over and its disabled slots are locked. */
    @Test
    void BA_J37_crafterMenuTakenOverAndSlotsLocked() {
        saw("crafter [1, 4] menu taken true");
    }

    /** BA-J34 (BA-F2): the sign editor opening for a placed sign writes the schematic's text into the server's sign. */
    @Test
    void BA_J34_signEditorOpeningWritesTheSchematicText() {
        saw("sign Hello");
    }

    /** BA-J40: a place the client predicted and the server refused (its player holds nothing) is undone at the server's answer. */
    @Test
    void BA_J40_refusedPredictionUndone() {
        saw("refused air on client true on server true");
    }

    /** BA-J35, BA-J37: /setblock's block-entity data reaches the block entity: a banner's look as the saved data says, a crafter's slots. */
    @Test
    void BA_J35_J37_setblockDataReachesTheBlockEntity() {
        saw("setblock banner same true other differs true crafter true false true");
    }

    /** TR-J79: an ERROR BuildPrint logs through slf4j reaches the report's error watcher (log4j), and the prompt shows in chat. */
    @Test
    void TR_J79_slf4jErrorShowsTheReportPrompt() {
        assertTrue(out.contains("[chat] [BuildPrint] "), out);
        assertTrue(out.substring(out.indexOf("BB error logged")).contains("[chat] [BuildPrint] "), out);
    }

    /** TR-J92: the configuration task registered at load runs at each join (here joining again), and the client takes the hosted save's id. */
    @Test
    void TR_J92_hostedSaveReachesTheClientAtEachJoin() {
        saw("hosted save left false again true");
    }

    /** BB-J6: the chunks the client gets at a join and uses on a block and an entity reach BuildPrint's world feeds (NeoForge's events). */
    @Test
    void BB_J6_chunkLoadsAndUsesReachTheWorldFeeds() {
        saw("feeds chunks true used true entity true");
    }

    /** BC-J34: a sign the server holds is read by the sign compare from the client's world, after joining again too. */
    @Test
    void BC_J34_signTextIsReadFromTheClientsWorld() {
        saw("client sign Hi Hi");
    }

    /** TR-J92's voice: a title shown through TelraRio fades after its fade-in, stay and fade-out times (100 ticks). */
    @Test
    void titleFadesAfterItsTimes() {
        saw("title 100 shown true faded true");
    }

    public static final class Child {
        public static void main(String[] args) {
            try {
                System.setProperty("host.gameDir", Files.createTempDirectory("bb-net").toString());
                Host.Game game = (Host.Game) net.fabricmc.loader.impl.launch.knot.KnotClassLoader.game(
                        "net.minecraft.client.main.MojangGame", "buildprint.mixins.json", "telrario_hooks.mixins.json");
                Host.GAMES.add(game);
                game.load();
                game.start();
                game.join();
                Main.tick(5);
                Class.forName(Inside.class.getName(), true, game.getClass().getClassLoader()).getMethod("run").invoke(null);
            } catch (Throwable t) {
                t.printStackTrace(System.out);
            } finally {
                System.out.flush();
                Runtime.getRuntime().halt(0);
            }
        }
    }

    /** Runs in the mixin-applying loader's world. */
    public static final class Inside {
        public static void run() throws Exception {
            Minecraft mc = Minecraft.getInstance();
            var arrival = Arrivals.current("minecraft:overworld");
            System.out.println("\nBB arrival login " + (arrival != null && !arrival.respawn()));

            ServerLag.reset();
            boolean before = ServerLag.frozen();
            MojangGame.serverPlayer.connection.send(new ClientboundSystemChatPacket(Component.literal("ping"), false));
            Thread.sleep(1_700);
            boolean quiet = ServerLag.frozen();
            MojangGame.serverPlayer.connection.send(new ClientboundSystemChatPacket(Component.literal("ping"), false));
            System.out.println("\nBB lag " + before + " " + quiet + " " + ServerLag.frozen());

            int[] died = {0};
            boolean[] afterDeath = {false};
            ClientHooks.onDeath(player -> died[0]++);
            ClientHooks.onRespawn((old, now, death) -> afterDeath[0] = death);
            LocalPlayer alive = mc.player;
            MojangGame.killPlayer(Component.literal("Dev fell out of the world"));
            System.out.println("\nBB died " + died[0] + " respawned " + afterDeath[0] + " new player " + (mc.player != alive && mc.player.isAlive()));

            ServerLevel level = MojangGame.serverPlayer.level();
            BlockPos at = MojangGame.serverPlayer.blockPosition();
            BlockPos far = at.offset(0, 1, 6);
            crafter(level, far);
            var sent = MojangGame.serverPlayer.connection.sent;
            ConfigManager.get().printerMode = false;
            use(mc, far);
            long off = sent.stream().filter(p -> p instanceof ClientboundOpenScreenPacket).count();
            ConfigManager.get().printerMode = true;
            use(mc, far);
            long on = sent.stream().filter(p -> p instanceof ClientboundOpenScreenPacket).count() - off;
            ConfigManager.get().printerMode = false;
            boolean hooked = com.brivezo.client.assist.PrintReach.SinglePlayerHook.class.isAssignableFrom(
                    net.minecraft.server.network.ServerGamePacketListenerImpl.class);
            System.out.println("\nBB reach hooked " + hooked + " off " + off + " on " + on);

            BlockPos crafterAt = at.offset(0, 1, 2);
            crafter(level, crafterAt);
            CompoundTag nbt = new CompoundTag();
            nbt.put("disabled_slots", new IntArrayTag(new int[] {4, 1, 4, 12}));
            var menuBefore = mc.player.containerMenu;
            placed("CrafterSupport", crafterAt, Blocks.CRAFTER.defaultBlockState(), nbt);
            Main.tick(1);
            List<Integer> locked = mc.getConnection().sent.stream().filter(p -> p instanceof ServerboundContainerSlotStateChangedPacket)
                    .map(p -> ((ServerboundContainerSlotStateChangedPacket) p).slotId()).toList();
            System.out.println("\nBB crafter " + locked + " menu taken " + (mc.player.containerMenu == menuBefore));

            BlockPos signAt = at.offset(1, 1, 1);
            level.setBlock(signAt, Blocks.OAK_SIGN.defaultBlockState(), 3);
            SignBlockEntity sign = new SignBlockEntity(new BlockEntityType<>(), signAt, Blocks.OAK_SIGN.defaultBlockState());
            level.setBlockEntity(sign);
            CompoundTag front = new CompoundTag();
            ListTag lines = new ListTag();
            for (String s : new String[] {"Hello", "", "", ""}) lines.add(StringTag.valueOf(s));
            front.put("messages", lines);
            CompoundTag signNbt = new CompoundTag();
            signNbt.put("front_text", front);
            placed("SignSupport", signAt, Blocks.OAK_SIGN.defaultBlockState(), signNbt);
            use(mc, signAt);
            Main.tick(1);
            System.out.println("\nBB sign " + sign.getText(true).getMessage(0, false).getString());

            BlockPos bannerAt = at.offset(-2, 0, 3), crafterAt2 = at.offset(-3, 0, 3);
            String look = "{patterns:[{pattern:\"minecraft:stripe_top\",color:\"red\"}]}";
            MojangGame.execute("setblock " + bannerAt.getX() + " " + bannerAt.getY() + " " + bannerAt.getZ() + " white_banner" + look);
            MojangGame.execute("setblock " + crafterAt2.getX() + " " + crafterAt2.getY() + " " + crafterAt2.getZ() + " crafter{disabled_slots:[I;1,3]}");
            var banner = Blocks.WHITE_BANNER.defaultBlockState();
            var crafted = (CrafterBlockEntity) level.getBlockEntity(crafterAt2);
            System.out.println("\nBB setblock banner same " + !com.brivezo.client.assist.DataBlocks.differs(mc.level, bannerAt, banner, net.minecraft.nbt.TagParser.parseCompoundFully(look))
                    + " other differs " + com.brivezo.client.assist.DataBlocks.differs(mc.level, bannerAt, banner, net.minecraft.nbt.TagParser.parseCompoundFully(look.replace("red", "blue")))
                    + " crafter " + crafted.isSlotDisabled(1) + " " + crafted.isSlotDisabled(2) + " " + crafted.isSlotDisabled(3));

            BlockPos ground = at.offset(-1, -1, 1);
            mc.player.getInventory().setItem(mc.player.getInventory().getSelectedSlot(), new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.STONE));
            mc.gameMode.useItemOn(mc.player, InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.atCenterOf(ground).add(0, 0.5, 0), Direction.UP, ground, false));
            Main.tick(1);   // the server answers at its tick's end
            System.out.println("\nBB refused air on client " + mc.level.getBlockState(ground.above()).isAir() + " on server "
                    + level.getBlockState(ground.above()).isAir());

            BlockPos hiAt = at.offset(3, 1, 1);
            MojangGame.execute("setblock " + hiAt.getX() + " " + hiAt.getY() + " " + hiAt.getZ()
                    + " oak_sign{front_text:{messages:[\"Hi\",\"\",\"\",\"\"]}}");
            String first = SignTextDiff.world(mc.level, hiAt)[0].lines()[0];
            int[] chunks = {0}, used = {0}, usedEntity = {0};
            ClientHooks.onChunkLoad((lvl, chunk) -> chunks[0]++);
            ClientHooks.onUseBlock((p, lvl, hand, hit) -> used[0]++);
            ClientHooks.onUseEntity((p, lvl, hand, e) -> usedEntity[0]++);
            MojangGame.leave();
            boolean left = com.telrario.common.world.CurrentWorld.hostedSave() != null;
            MojangGame.play();
            System.out.println("\nBB hosted save left " + left + " again " + (com.telrario.common.world.CurrentWorld.hostedSave() != null));
            use(mc, hiAt.below());
            net.minecraft.world.entity.Entity pig = new net.minecraft.world.entity.Entity() {};
            level.entities.add(pig);
            mc.gameMode.interact(mc.player, pig, new net.minecraft.world.phys.EntityHitResult(pig), InteractionHand.MAIN_HAND);
            System.out.println("\nBB feeds chunks " + (chunks[0] > 0) + " used " + (used[0] == 1) + " entity " + (usedEntity[0] == 1));
            System.out.println("\nBB client sign " + first + " " + SignTextDiff.world(mc.level, hiAt)[0].lines()[0]);

            com.telrario.common.feedback.Voice.of("buildprint", "BuildPrint", net.minecraft.ChatFormatting.AQUA).title(Component.literal("Build complete!"), Component.literal("tower"));
            int shown = mc.gui.titleTime;
            Main.tick(99);
            boolean still = mc.gui.titleTime > 0;
            Main.tick(1);
            System.out.println("\nBB title " + shown + " shown " + still + " faded " + (mc.gui.titleTime == 0));

            // The placements folder is a file: saving them fails and BuildPrint logs an ERROR through slf4j.
            Path placements = BuildprintPaths.placements();
            Files.createDirectories(placements.getParent());
            if (Files.isDirectory(placements)) try (var files = Files.list(placements)) {
                for (Path f : files.toList()) Files.delete(f);
            }
            Files.deleteIfExists(placements);
            Files.writeString(placements, "");
            PlacementStore.save("sp:test", new ArrayList<>());
            System.out.println("\nBB error logged");
            Main.tick(2);
        }

        static void crafter(ServerLevel level, BlockPos pos) {
            level.setBlock(pos, Blocks.CRAFTER.defaultBlockState(), 3);
            level.setBlockEntity(new CrafterBlockEntity(new BlockEntityType<>(), pos, Blocks.CRAFTER.defaultBlockState()));
        }

        /** A right click on the block's top, as the game mode sends it. */
        static void use(Minecraft mc, BlockPos pos) {
            mc.gameMode.useItemOn(mc.player, InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
        }

        /** The assist placed this block of a one-cell build whose block entity holds the nbt. */
        static void placed(String support, BlockPos pos, BlockState state, CompoundTag nbt) throws Exception {
            Schematic schematic = new Schematic(1, 1, 1);
            schematic.blockEntities().add(new BlockEntityData(0, 0, 0, nbt));
            LoadedSchematic loaded = new LoadedSchematic(90, "net", schematic, new Placement(pos.getX(), pos.getY(), pos.getZ()));
            Class<?> target = Class.forName("com.brivezo.client.assist.PlaceTargeter$Target");
            Constructor<?> make = target.getDeclaredConstructors()[0];
            make.setAccessible(true);
            Object t = make.newInstance(loaded, pos, state, 0, 0, 0);
            Method onPlaced = Class.forName("com.brivezo.client.assist." + support).getDeclaredMethod("onPlaced", Minecraft.class, target);
            onPlaced.setAccessible(true);
            onPlaced.invoke(null, Minecraft.getInstance(), t);
        }
    }
}
