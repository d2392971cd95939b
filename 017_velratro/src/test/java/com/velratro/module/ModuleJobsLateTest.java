package com.velratro.module;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.minecraft.*;
import net.minecraft.client.main.Host;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The later jobs of the list (VR-J76 to VR-J122), started the way ModuleJobsTest starts the client entrypoint. */
class ModuleJobsLateTest {
    /**
     * The one client object every test reads and changes; it is copied from ModuleJobsTest after
     * that class has started the client, so both test classes share its state.
     */
    static class_310 mc;

    @BeforeAll
    static void start() throws Exception {
        // Reuses the other class's start so the client is set up once; the copy below must follow
        // it, or `mc` would still be null.
        ModuleJobsTest.start();
        mc = ModuleJobsTest.mc;
    }

    /**
     * Runs the first declared method with this name and argument count; parameter types are not
     * checked, so overloads of equal arity can pick the wrong one. A Class argument means a static
     * call on that class; otherwise only the object's own class is searched, not its superclasses.
     */
    static Object call(Object on, String name, Object... args) throws Exception {
        for (Method m : (on instanceof Class<?> c ? c : on.getClass()).getDeclaredMethods())
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                // Lifts the access check so private methods can be run; an exception thrown inside
                // arrives wrapped in InvocationTargetException, which the Discord frame test
                // relies on.
                m.setAccessible(true);
                return m.invoke(on instanceof Class<?> ? null : on, args);
            }
        // Reached when no declared method matched both the name and the count.
        throw new NoSuchMethodException(name);
    }

    /**
     * Writes a possibly private field, static when given a Class; only the exact class is
     * searched, so inherited fields throw NoSuchFieldException.
     */
    static void set(Object on, String name, Object value) throws Exception {
        Field f = (on instanceof Class<?> c ? c : on.getClass()).getDeclaredField(name);
        f.setAccessible(true);
        f.set(on instanceof Class<?> ? null : on, value);
    }

    static void hold(Integer... keys) {
        // Replaces the whole set of held key codes, so `hold()` with no arguments releases every
        // key.
        class_3675.HELD.clear();
        class_3675.HELD.addAll(List.of(keys));
    }

    /**
     * Shift and Tab (340, 258) open the browser overlay; typed text plus Enter (257) goes to the
     * address, Escape (256) closes, and the address must then be in the saved module config with
     * an https prefix added.
     */
    @Test
    void VR_J122_shiftTabOpensTheBrowserAndRemembersTheAddress() throws Exception {
        BrowserOverlay b = BrowserOverlay.INSTANCE;
        // Starts with no screen open so the key press opens the browser rather than acting on
        // another screen.
        mc.method_1507(null);
        hold(340, 258);
        b.tick();
        var screen = assertInstanceOf(BrowserOverlayScreen.class, mc.field_1755);
        // Releases the keys before typing so the next tick cannot see Shift+Tab held again.
        hold();
        for (char c : "example.org".toCharArray()) screen.method_25400(new class_11905(c, 0));
        screen.method_25404(new class_11908(257, 0, 0));
        screen.method_25404(new class_11908(256, 0, 0));   // Escape closes
        assertNull(mc.field_1755);
        var saved = JsonParser.parseString(Files.readString(Host.gameDir().resolve("config/velratro.json")))
                .getAsJsonObject().getAsJsonObject("modules").getAsJsonObject("browseroverlay");
        // The regex keeps only the lastAddress value from the serialised object, so other saved
        // fields do not matter.
        assertEquals("https://example.org", saved.toString().replaceAll(".*\"lastAddress\":\"([^\"]*)\".*", "$1"));
        // Clears the tabs and address so later browser tests start empty.
        b.resetData();
    }

    /**
     * Builds the activity frame with showServer on while a server is set, then checks the 8-byte
     * little-endian header (opcode 1 and payload length) and that the details line names the
     * server.
     */
    @Test
    void VR_J121_discordPresenceFrameTellsWhereYouPlay() throws Exception {
        DiscordRpc d = DiscordRpc.INSTANCE;
        set(d, "running", true);   // the IPC thread (socket and icon look-up) is not started here
        // Enabled after `running` is set so no real IPC thread is started.
        d.setEnabled(true);
        d.showServer.value = true;
        mc.currentServer = new class_642("S", "play.example.net", null);
        // The tick reads `currentServer`, which is cleared right after so other tests see no
        // server.
        d.tick();
        mc.currentServer = null;
        var out = new ByteArrayOutputStream();
        // Writes one frame with opcode 1 into the byte stream through the private static `send`,
        // using the JSON that `activity(true)` builds.
        call(DiscordRpc.class, "send", out, 1, call(d, "activity", true).toString());
        d.setEnabled(false);
        ByteBuffer head = ByteBuffer.wrap(out.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(1, head.getInt());
        // The second header int is the payload length, that is the whole frame less its 8 header
        // bytes.
        assertEquals(out.size() - 8, head.getInt());
        // The payload starts right after the header, at character 8.
        var cmd = JsonParser.parseString(out.toString().substring(8)).getAsJsonObject();
        assertEquals("SET_ACTIVITY", cmd.get("cmd").getAsString());
        assertEquals("Сервер: play.example.net", cmd.getAsJsonObject("args").getAsJsonObject("activity").get("details").getAsString());
    }

    /**
     * Collects the local inventory, feeds it back as a peer named Bob, and checks slot 3 arrives
     * with its item and count 16 and that Bob's place reads as single player.
     */
    @Test
    void VR_J120_sharedInventoryReachesThePeer() throws Exception {
        Activity a = Activity.INSTANCE;
        // Index 1 on both share options is the value this test needs for collect to include the
        // inventory.
        a.shareInv.index = 1;
        a.shareServer.index = 1;
        mc.field_1724.method_31548().method_5447(3, new class_1799(class_1802.field_8634, 16));
        mc.runTasks();   // peer updates still queued by an earlier relay sync
        set(PeerShare.class, "builtAt", 0L);
        PeerShare.collect(a);
        // The slot is emptied before receive, so the asserted stack can only have come from the
        // packet.
        mc.field_1724.method_31548().method_5447(3, class_1799.field_8037);
        JsonObject peers = new JsonObject(), msg = new JsonObject();
        // What `outgoing` built is wrapped in the same peers/name shape the relay sends.
        peers.add("Bob", PeerShare.outgoing());
        msg.add("peers", peers);
        PeerShare.receive(msg);
        // Received peers are applied through the client task queue, so they exist only after this
        // run.
        mc.runTasks();
        var bob = PeerShare.withInventory().get(0);
        assertEquals(class_1802.field_8634, bob.inventory().get(3).method_7909());
        assertEquals(16, bob.inventory().get(3).method_7947());
        // Asked in upper case and still found as Bob, so the peer lookup here does not depend on
        // case.
        assertEquals("играет в одиночной игре", PeerShare.place("BOB"));
    }

    /**
     * Feeds three group chat entries to a stubbed chat hud: the repeated id 7 prints once and the
     * entry with age 40000 not at all, so only "[G] Bob: hi" is printed.
     */
    @Test
    void VR_J111_groupChatLinesArePrintedAndOwnLinesKeptFromPublicChat() throws Exception {
        List<String> lines = new ArrayList<>();
        class_329 hud = mc.field_1705;
        // Swaps in a hud whose chat component records each printed line's text; the real hud is
        // put back after the tasks run.
        mc.field_1705 = new class_329() {
            @Override public class_338 method_1743() {
                return new class_338() {
                    @Override public Object method_1812(class_5250 t) { lines.add(t.getString()); return null; }
                };
            }
        };
        GroupChat.receive(JsonParser.parseString("{group:{name:'G'},chat:[{id:7,age:0,from:'Bob',text:'hi'},"
                + "{id:7,age:0,from:'Bob',text:'again'},{id:8,age:40000,from:'Bob',text:'old'}]}").getAsJsonObject());
        // Printing is queued on the client thread, so the lines appear only after this.
        mc.runTasks();
        mc.field_1705 = hud;
        assertEquals(List.of("[G] Bob: hi"), lines);
        // While the group tab is not chosen, intercept returns false and the line goes to public
        // chat.
        assertFalse(GroupChat.intercept("hello"), "public chat until the group tab is chosen");
        set(GroupChat.class, "group", true);
        assertTrue(GroupChat.intercept("hello"), "not sent to the server without the relay");
        // Commands starting with "/" are never taken by group chat, even with the group tab on.
        assertFalse(GroupChat.intercept("/spawn"));
        set(GroupChat.class, "group", false);
    }

    /**
     * Sets the particles option to field_18199 and expects one Locks tick to set it back to
     * field_18197.
     */
    @Test
    void VR_J107_particlesOptionIsForcedBackToAll() {
        var particles = mc.field_1690.method_42475();
        particles.method_41748(class_4066.field_18199);
        Locks.tick(mc);   // the first call of VelratroClient.tick (the whole tick needs the applied mixins)
        assertEquals(class_4066.field_18197, particles.method_41753());
    }

    /**
     * Decorating the own tab entry with ping 42 appends " 42 мс" and colours the text with
     * selfColor.
     */
    @Test
    void VR_J106_tabShowsSelfInItsColourWithPing() {
        TabCustomizer t = TabCustomizer.INSTANCE;
        t.setEnabled(true);
        String me = mc.method_1548().method_1676();
        // A fresh random UUID with the own name: the match must come from the name, since the id
        // is new.
        class_640 entry = new class_640(new com.mojang.authlib.GameProfile(java.util.UUID.randomUUID(), me), 42);
        class_2561 out = t.decorate(entry, class_2561.method_43470(me));
        assertEquals(me + " 42 мс", out.getString());
        assertEquals(t.selfColor.value, out.method_10866().color());
    }
    /**
     * The hit hook plays only for entity hits: a block hit result leaves the sound list unchanged,
     * an entity hit adds sound choice 3 at volume 0.6.
     */
    @Test
    void VR_J105_hitOnAnEntityPlaysTheChosenSound() {
        var h = ScreenExtras.HitSounds.INSTANCE;
        h.setEnabled(true);
        h.sound.index = 3;
        var played = mc.method_1483().played;
        // Sounds from earlier tests stay in the list, so only entries after this size are checked.
        int before = played.size();
        ScreenExtras.HitSounds.attacked(new class_3965(null, null, null, false));
        assertEquals(before, played.size(), "a block hit is silent");
        ScreenExtras.HitSounds.attacked(new class_3966(null));   // what MinecraftAttackMixin passes
        var s = (class_1109) played.get(before);
        assertSame(class_3417.field_14833, s.sound);
        assertEquals(0.6f, s.volume, 1e-6);
    }

    /**
     * Only listed items get a slot fill: field_8102 draws nothing, field_8288 draws the totem
     * colour, and the same item with a talisman name draws the talisman colour.
     */
    @Test
    void VR_J104_importantItemsGetAColouredSlot() {
        var h = ScreenExtras.ItemHighlight.INSTANCE;
        h.setEnabled(true);
        List<int[]> fills = new ArrayList<>();
        // A stub graphics object that records the x, y and colour of each fill instead of drawing.
        class_332 g = new class_332() {
            @Override public void method_25294(int x, int y, int x2, int y2, int c) { fills.add(new int[]{x, y, c}); }
        };
        ScreenExtras.ItemHighlight.draw(g, 10, 20, new class_1799(class_1802.field_8102));
        assertTrue(fills.isEmpty(), "an ordinary item");
        ScreenExtras.ItemHighlight.draw(g, 10, 20, new class_1799(class_1802.field_8288));
        // For a slot at (10, 20) the first fill starts at (10, 35), 15 down, and its colour has
        // full alpha forced on.
        assertArrayEquals(new int[]{10, 35, 0xFF000000 | h.totemColor.value}, fills.get(0));
        class_1799 trap = new class_1799(class_1802.field_8288);
        // The server name decides the colour even though the base item matches the totem rule.
        trap.customName = "Талисман Крушителя";
        fills.clear();
        ScreenExtras.ItemHighlight.draw(g, 0, 0, trap);
        assertEquals(0xFF000000 | h.talismanColor.value, fills.get(0)[2], "a named server item wins over its base item");
    }

    /**
     * Streamer mode hides the own nick only while enabled and never hides another name.
     */
    @Test
    void VR_J102_streamerHidesOnlyTheOwnNick() {
        String me = mc.method_1548().method_1676();
        module("streamer").setEnabled(false);
        assertFalse(GameHelpers.Streamer.hides(me));
        module("streamer").setEnabled(true);
        assertTrue(GameHelpers.Streamer.hides(me));
        assertFalse(GameHelpers.Streamer.hides("Bob"));
        module("streamer").setEnabled(false);
    }

    /**
     * With Volume on, the rocket launch sound gets factor 0.4 from its own slider while a stone
     * step stays at 1; with Volume off every factor is 1.
     */
    @Test
    void VR_J99_loudSoundsFollowTheirOwnSlider() {
        Volume.INSTANCE.setEnabled(true);
        var rocket = class_1109.method_4757(class_3414.method_47908(class_2960.method_60656("entity.firework_rocket.launch")), 1f, 1f);
        var step = class_1109.method_4757(class_3414.method_47908(class_2960.method_60656("block.stone.step")), 1f, 1f);
        assertEquals(0.4f, Volume.factor(rocket), 1e-6);   // what SoundEngineMixin multiplies by
        assertEquals(1f, Volume.factor(step));
        Volume.INSTANCE.setEnabled(false);
        assertEquals(1f, Volume.factor(rocket));
    }

    /**
     * Holding zoom at level 4 turns a 70 degree view into about 19.9; a wheel step raises the
     * level by 0.5 and is used up, and after release the view is 70 again.
     */
    @Test
    void VR_J98_heldZoomNarrowsTheViewAndTheWheelChangesIt() {
        Zoom z = Zoom.INSTANCE;
        z.setEnabled(true);
        // Smoothing is off so apply returns the target view at once instead of easing toward it.
        z.smooth.value = false;
        z.level.value = 4;
        z.onKey(true, true);
        assertEquals(19.9f, z.apply(70f), 0.05f);
        assertTrue(z.handleScroll(1));
        assertEquals(4.5, z.level.value);
        // Releasing the key ends zoom, so apply passes the view through and the wheel is not
        // taken.
        z.onKey(false, false);
        assertEquals(70f, z.apply(70f));
        assertFalse(z.handleScroll(1), "the wheel is the game's again");
    }

    /**
     * While free look is held, mouse movement turns the module's own yaw and pitch while the
     * player's yaw stays as it was.
     */
    @Test
    void VR_J97_freeLookTurnsTheCameraNotThePlayer() {
        FreeLook f = FreeLook.INSTANCE;
        f.setEnabled(true);
        // No screen is open; free look is set up with the game view in front.
        mc.field_1755 = null;
        f.onKey(true, true);
        assertTrue(FreeLook.active());
        float yaw = mc.field_1724.method_36454();
        // In this run 100 units across turned the camera yaw by 15, and 1000 units down hit the 90
        // degree pitch limit.
        FreeLook.turn(100, 1000);
        assertEquals(yaw + 15, f.yaw, 1e-4);
        assertEquals(90, f.pitch, "pitch is clamped");
        assertEquals(yaw, mc.field_1724.method_36454());
        f.onKey(false, false);
        assertFalse(FreeLook.active());
    }

    /**
     * Holding a block named as a region on a server that matches the module's check, while aiming
     * at the top of a block, draws a box of the set size around where it would be placed plus a
     * size label.
     */
    @Test
    void VR_J96_regionBoxShownForTheNamedBlockInHand() {
        var r = Extras.FtRegions.INSTANCE;
        r.setEnabled(true);
        // Slot 0 of the region list: a held name containing this text uses a box 5 blocks on each
        // side.
        r.names[0].value = "Регион";
        r.sides[0].value = 5;
        mc.currentServer = new class_642("FT", "mc.funtime.su", null);
        // Aiming at the up face of (10, 64, 10), so the block would be placed at (10, 65, 10).
        mc.field_1765 = new class_3965(null, null, null, false) {
            @Override public Object method_17783() { return class_239.class_240.field_1332; }
            @Override public class_2338 method_17777() { return new class_2338(10, 64, 10); }
            @Override public class_2350 method_17780() { return class_2350.field_11036; }
        };
        class_1799 block = new class_1799(class_1802.field_8281);
        block.customName = "Приват-регион";
        var inv = mc.field_1724.method_31548();
        inv.method_5447(inv.method_67532(), block);
        // Drains older gizmos so the take below sees only what this emit drew.
        class_12180.take();
        WorldVisuals.emit(null, 0, 64, 0, 0f);
        inv.method_5447(inv.method_67532(), class_1799.field_8037);
        // Server, aim and held block are cleared before the assertions so a failure cannot leave
        // them set.
        mc.currentServer = null;
        mc.field_1765 = null;
        var g = class_12180.take();
        var box = g.stream().filter(x -> x.kind.equals("cuboid")).findFirst().orElseThrow();
        // A 5-wide box around x 10 runs from 10 - 2 to 10 + 3, so 8 to 13; around y 65 it runs
        // from 63 to 68.
        assertEquals("[(8.0, 63.0, 8.0), (13.0, 68.0, 13.0)]", box.points.toString(), "5 blocks round the placed one");
        assertTrue(g.stream().anyMatch(x -> x.kind.equals("text 5 x 5 x 5")));
    }

    /**
     * The command list is sent only after the delay: the first tick sends nothing, then ticks with
     * the delay cleared send " /home " trimmed as a command and "hi" as chat, and skip the empty
     * line between.
     */
    @Test
    void VR_J94_commandsAreSentAfterJoiningAServer() throws Exception {
        List<String> sent = new ArrayList<>();
        // The stub network handler marks commands with a leading "/", so both kinds can be checked
        // in one list.
        mc.field_1724.field_3944 = new class_634() {
            @Override public void method_45730(String c) { sent.add("/" + c); }
            @Override public void method_45729(String m) { sent.add(m); }
        };
        var a = (Extras.AutoCommand) module("autocommand");
        a.setEnabled(true);
        a.lines[0].value = " /home ";
        a.lines[2].value = "hi";
        mc.currentServer = new class_642("S", "play.example.net", null);
        a.tick();
        assertTrue(sent.isEmpty(), "waits the delay first");
        for (int i = 0; i < 4; i++) {
            set(a, "nextAt", 0L);
            a.tick();
        }
        mc.currentServer = null;
        assertEquals(List.of("/home", "hi"), sent);
        a.setEnabled(false);
    }

    /**
     * Remembers the server while in the world, and on the disconnect screen reconnects to its host
     * and port once the delay has passed.
     */
    @Test
    void VR_J93_disconnectScreenReconnectsAfterTheDelay() throws Exception {
        var a = (GameHelpers.AutoReconnect) module("autoreconnect");
        a.setEnabled(true);
        mc.currentServer = new class_642("S", "play.example.net:25570", null);
        // With a world and a server present, the tick records "play.example.net:25570" for later.
        a.tick();   // in the world: the server is remembered
        var world = mc.field_1687;
        mc.field_1687 = null;
        mc.currentServer = null;
        // No world or server and a disconnect screen: the state the module waits in.
        mc.field_1755 = new class_419();
        class_412.target = null;
        a.tick();
        assertNull(class_412.target, "counts down first");
        set(a, "since", System.currentTimeMillis() - 11_000);
        a.tick();
        mc.field_1687 = world;
        mc.field_1755 = null;
        // The remembered address is split into host and port 25570 for the connect target.
        assertEquals(new class_639("play.example.net", 25570), class_412.target);
    }

    /**
     * Animations: the tab list starts about 60 above, opened chat starts lower by up to
     * chatDistance, only a non-blank sent line plays the send sound, and the hotbar frame slides
     * toward a new x instead of jumping.
     */
    @Test
    void VR_J112_chatTabAndSendAnimate() {
        var a = Extras.Animations.INSTANCE;
        a.setEnabled(true);
        a.sendSound.value = true;
        assertEquals(-60, Extras.Animations.tabShift(), 1, "tab list starts above and slides in");
        mc.field_1755 = new class_408();
        float dy = Extras.Animations.chatShift()[1];
        mc.field_1755 = null;
        assertTrue(dy > 0 && dy <= a.chatDistance.value, "opened chat starts lower: " + dy);
        int played = mc.method_1483().played.size();
        // A blank line plays nothing and "gg" plays once, so the list grows by exactly one.
        Extras.Animations.sending(" ");
        Extras.Animations.sending("gg");
        assertEquals(played + 1, mc.method_1483().played.size());
        // The first call takes 100 as its start, so the next call with 140 returns a value between
        // 100 and 140.
        assertEquals(100, Extras.Animations.selectionX(100));
        int x = Extras.Animations.selectionX(140);
        assertTrue(x >= 100 && x < 140, "the hotbar frame slides: " + x);
        a.setEnabled(false);
        // With animations off the new x is returned as is.
        assertEquals(140, Extras.Animations.selectionX(140));
    }

    /**
     * The fake player is added to the world once however many ticks run, with the player's name
     * and that world, and disabling removes entity id -987654.
     */
    @Test
    void VR_J95_fakePlayerCopiesYouIntoTheWorld() {
        List<class_745> added = new ArrayList<>();
        List<Integer> removed = new ArrayList<>();
        class_638 was = mc.field_1687;
        // A stub world that records added entities and removed ids instead of keeping them.
        mc.field_1687 = new class_638() {
            @Override public void method_53875(class_745 e) { added.add(e); }
            @Override public void method_2945(int id, Object why) { removed.add(id); }
        };
        Module f = module("fakeplayer");
        f.setEnabled(true);
        f.tick();
        f.tick();
        assertEquals(1, added.size(), "one copy");
        assertEquals(mc.field_1724.method_5477().getString(), added.get(0).method_5477().getString());
        assertSame(mc.field_1687, added.get(0).method_73183());
        f.setEnabled(false);
        f.tick();
        mc.field_1687 = was;
        // The world is put back before the check so a failure does not leave the stub in place.
        assertEquals(List.of(-987654), removed);
    }

    // relay pages and marks: a local relay stand-in, as in ModuleJobsTest's J114

    static relay.VelratroRelay relay() throws Exception {
        // Starts a relay on a local port and writes its URL to the config file, then the enable
        // and tick below start the Activity module's traffic.
        var r = relay.VelratroRelay.startFor(Host.gameDir());
        Files.writeString(Host.gameDir().resolve("config/velratro-relay.txt"), r.url());
        Activity.INSTANCE.setEnabled(true);
        Activity.INSTANCE.tick();
        return r;
    }

    static void stop(relay.VelratroRelay r) throws Exception {
        Activity.INSTANCE.setEnabled(false);
        // Writes another address over the relay config after disabling Activity, then stops the
        // relay.
        Files.writeString(Host.gameDir().resolve("config/velratro-relay.txt"), "http://127.0.0.1:9");
        r.stop();
    }

    static void until(java.util.function.BooleanSupplier c) throws InterruptedException {
        // Checks every 50 ms, at most 100 times (about 5 s), then asserts once more so a timeout
        // fails the test.
        for (int i = 0; i < 100 && !c.getAsBoolean(); i++) Thread.sleep(50);
        assertTrue(c.getAsBoolean());
    }

    static boolean sent(relay.VelratroRelay r, String json) {
        // Reads the relay's recorded actions while holding the list's lock.
        synchronized (r.actions) {
            // A prefix match, so fields after the given start are not compared.
            return r.actions.stream().anyMatch(a -> a.toString().startsWith(json));
        }
    }

    /**
     * Creating a group, then typing a name and pressing Enter on the group page, must change the
     * group name reported by GroupChat.
     */
    @Test
    void VR_J119_groupPageRenamesTheGroup() throws Exception {
        var r = relay();
        try {
            Activity.INSTANCE.send("gcreate", null, null);   // the page's "Создать группу" button
            // The rename is typed only after the relay has confirmed the group and group chat.
            until(() -> Activity.snapshot().inGroup() && GroupChat.supported());
            var page = new com.velratro.gui.pages.GroupPage();
            page.charTyped("Клан");
            page.key(257);
            until(() -> GroupChat.name().equals("Клан"));
        } finally {
            stop(r);
        }
    }

    /**
     * A nick shorter than four letters is refused; a filtered nick is sent, the relay shows it as
     * an incoming request, and the other side's accept and inventory share reach the client;
     * unfriending clears the list on both sides.
     */
    @Test
    void VR_J118_J120_friendRequestByNickIsAcceptedSharesAndIsRemoved() throws Exception {
        var r = relay();
        try {
            var page = new com.velratro.gui.pages.FriendsPage();
            page.charTyped("Bo");
            // Enter on "Bo" sends nothing and leaves the text in the field.
            page.key(257);
            // "-" and "!" are dropped, so "Bo" plus "bx" gives "Bobx".
            page.charTyped("b-x!");
            assertEquals("Bobx", page.text(), "only letters, digits and _");
            page.key(257);
            until(() -> sent(r, "{\"a\":\"friend\",\"n\":\"Bobx\""));
            assertFalse(sent(r, "{\"a\":\"friend\",\"n\":\"Bo\""), "too short a nick is refused");
            String me = mc.method_1548().method_1676();
            assertEquals("[\"" + me + "\"]", syncAs(r, "Bobx", "{}").get("reqIn").toString(), "the other side sees the request");
            // Bobx accepts (the page's "Принять" sends friend back) and shares its inventory with friends (audience 3).
            syncAs(r, "Bobx", "{\"acts\":[{\"a\":\"friend\",\"n\":\"" + me + "\"}],\"state\":{\"invFor\":3,\"inv\":[[\"diamond\",5,2]]}}");
            until(() -> {
                mc.runTasks();   // the relay's peers are applied on the client thread
                return Activity.snapshot().friends().contains("Bobx") && !PeerShare.withInventory().isEmpty();
            });
            // Slot 2 holds field_8477, from the "diamond" entry in Bobx's shared state.
            assertEquals(class_1802.field_8477, PeerShare.withInventory().get(0).inventory().get(2).method_7909());
            Activity.INSTANCE.send("unfriend", "n", "Bobx");   // the page's "Удалить"
            until(() -> Activity.snapshot().friends().isEmpty());
            // The relay's own view for Bobx has no friends after the unfriend.
            assertEquals("[]", syncAs(r, "Bobx", "{}").get("friends").toString());
        } finally {
            stop(r);
        }
    }

    /** One sync of another player with the relay, as its Activity module sends it. */
    static JsonObject syncAs(relay.VelratroRelay r, String name, String body) throws Exception {
        // The body must be a JSON object; the given name is added, so tests can act as any player.
        JsonObject msg = JsonParser.parseString(body).getAsJsonObject();
        msg.addProperty("name", name);
        var res = java.net.http.HttpClient.newHttpClient().send(java.net.http.HttpRequest.newBuilder(java.net.URI.create(r.url() + "/sync"))
                .POST(java.net.http.HttpRequest.BodyPublishers.ofString(msg.toString())).build(), java.net.http.HttpResponse.BodyHandlers.ofString());
        // The relay's answer is returned parsed so tests can read request and friend lists from
        // it.
        return JsonParser.parseString(res.body()).getAsJsonObject();
    }

    /**
     * In a group, pressing G while the look ray hits a block at (5, 70, -3) sends a mark there; it
     * comes back in the snapshot and is drawn in the world.
     */
    @Test
    void VR_J115_markKeyPutsAGroupMarkWhereYouLook() throws Exception {
        var r = relay();
        class_746 was = mc.field_1724;
        try {
            Activity.INSTANCE.send("gcreate", null, null);
            until(() -> Activity.snapshot().inGroup());
            mc.field_1724 = new class_746() {
                @Override public class_239 method_5745(double d, float t, boolean f) {
                    return new class_239() {
                        @Override public Object method_17783() { return "BLOCK"; }
                        @Override public class_243 method_17784() { return new class_243(5, 70, -3); }
                    };
                }
            };
            mc.field_1755 = null;
            hold(71);   // G
            // One tick with G held is enough to send the mark.
            Activity.INSTANCE.tick();
            hold();
            until(() -> sent(r, "{\"a\":\"mark\",\"x\":5.0,\"y\":70.0,\"z\":-3.0"));
            // The mark must come back with a known age before its coordinates are checked.
            until(() -> Activity.snapshot().marks().size() == 1 && Activity.snapshot().marks().get(0).ageMs() >= 0);
            assertEquals(-3, Activity.snapshot().marks().get(0).z());
            class_12180.take();
            Activity.emit3d(mc);
            assertFalse(class_12180.take().isEmpty(), "drawn in the world");
        } finally {
            mc.field_1724 = was;
            stop(r);
        }
    }

    /**
     * While attack is held on stone the hotbar moves to the iron pickaxe in slot 4 and back to 0
     * on release; a held sword in slot 0 is kept instead.
     */
    @Test
    void VR_J84_miningTakesTheFastestHotbarTool() throws Exception {
        Module t = module("autotool");
        t.setEnabled(true);
        var inv = mc.field_1724.method_31548();
        // Starts on hotbar slot 0 so the switch to 4 and the return to 0 can be seen.
        inv.method_61496(0);
        // the game's tool rules: an iron pickaxe mines stone faster than the empty hand, and gets its drops
        inv.method_5447(4, new class_1799(net.minecraft.class_7923.field_41178.method_63535(net.minecraft.class_2960.method_60654("minecraft:iron_pickaxe"))));
        mc.field_1687.blocks.put(new class_2338(0, 60, 0), class_2680.of(net.minecraft.world.level.block.Blocks.STONE.defaultBlockState()));
        mc.field_1765 = new class_3965(null, null, null, false) {
            @Override public class_2338 method_17777() { return new class_2338(0, 60, 0); }
        };
        mc.field_1755 = null;
        // Holding the attack key is what starts mining for the module.
        mc.field_1690.field_1886.method_23481(true);
        set(t, "since", 1L);
        t.tick();
        assertEquals(4, inv.method_67532());
        mc.field_1690.field_1886.method_23481(false);
        t.tick();
        assertEquals(0, inv.method_67532(), "the slot comes back");
        // a held sword (the game's swords tag) is kept
        inv.method_5447(0, new class_1799(net.minecraft.class_7923.field_41178.method_63535(net.minecraft.class_2960.method_60654("minecraft:diamond_sword"))));
        mc.field_1690.field_1886.method_23481(true);
        set(t, "since", 1L);
        t.tick();
        assertEquals(0, inv.method_67532(), "the sword is kept");
        mc.field_1690.field_1886.method_23481(false);
        // Empties the two slots and removes the stone block so later tests do not see them.
        inv.method_5447(0, class_1799.field_8037);
        inv.method_5447(4, class_1799.field_8037);
        mc.field_1687.blocks.remove(new class_2338(0, 60, 0));
        mc.field_1765 = null;
    }

    /**
     * A press of the lock key locks the selected slot 2, LocalPlayerDropMixin's check then blocks
     * drops, and a second press unlocks.
     */
    @Test
    void VR_J87_lockedHotbarSlotCannotBeDropped() {
        SlotLock s = SlotLock.INSTANCE;
        s.setEnabled(true);
        // Alt+L as key codes 342 and 76, so the test can drive it through held keys.
        s.toggleKey.key = KeyInput.combo(342, 76);   // Alt+L (the default Alt+LMB is a GLFW mouse poll)
        s.where.index = 2;
        mc.field_1755 = null;
        mc.field_1724.method_31548().method_61496(2);
        hold(342, 76);
        s.tick();
        // Two ticks with the keys held, then one after release, so the press is seen whole; the
        // second press below is seen with one tick held and no tick after release.
        s.tick();
        hold();
        s.tick();
        assertTrue(SlotLock.locked(2));
        assertTrue(SlotLock.blocks(), "what LocalPlayerDropMixin asks before a drop");
        hold(342, 76);
        s.tick();
        hold();
        assertFalse(SlotLock.blocks(), "a second press unlocks");
        mc.field_1724.method_31548().method_61496(0);
    }

    /**
     * The swap key moves the talisman and sphere after a delay with one click on slot 12, button
     * 40 and type field_7791, and movement is paused only while it waits.
     */
    @Test
    void VR_J86_swapKeyExchangesTalismanAndSphere() throws Exception {
        List<int[]> clicks = new ArrayList<>();
        mc.field_1761 = new class_636() {
            @Override public void method_2906(int sync, int slot, int button, class_1713 type, net.minecraft.class_1657 p) {
                clicks.add(new int[]{slot, button, type.ordinal()});
            }
        };
        var p = mc.field_1724;
        // The player's container is made the one the click uses.
        p.field_7498 = p.field_7512;
        class_1799 talisman = new class_1799(class_1802.field_8288), sphere = new class_1799(class_1802.field_8575);
        talisman.customName = "Талисман Вихря";
        sphere.customName = "Сфера Ареса";
        // Slot 40 and slot 12 hold the named talisman and sphere the module looks for.
        p.method_31548().method_5447(40, talisman);
        p.method_31548().method_5447(12, sphere);
        ItemSwap w = ItemSwap.INSTANCE;
        w.setEnabled(true);
        mc.field_1755 = null;
        hold(86);
        w.tick();
        hold();
        assertTrue(ItemSwap.pausingMovement(), "waits the delay");
        set(w, "startedAt", 0L);
        w.tick();
        p.method_31548().method_5447(40, class_1799.field_8037);
        p.method_31548().method_5447(12, class_1799.field_8037);
        assertArrayEquals(new int[]{12, 40, class_1713.field_7791.ordinal()}, clicks.get(0));
        assertFalse(ItemSwap.pausingMovement());
    }

    /**
     * Placing the trap records the placed block area and saves it as "[-1,0,-1,1,1,1]", the least
     * and greatest offsets from the player at (0, 64, 0), then draws it while the trap is held.
     */
    @Test
    void VR_J91_trapAreaIsMeasuredAndThenShown() throws Exception {
        class_746 was = mc.field_1724;
        mc.field_1724 = new class_746() {
            @Override public class_2350 method_5735() { return class_2350.field_11043; }
            @Override public class_2338 method_24515() { return new class_2338(0, 64, 0); }
        };
        try {
            ItemHelper h = ItemHelper.INSTANCE;
            h.setEnabled(true);
            class_1799 trap = new class_1799(class_1802.field_8288);
            trap.customName = "Трапка";
            mc.field_1724.method_31548().method_5447(0, trap);
            mc.field_1755 = null;
            // Pressing use with the trap in slot 0 starts recording the blocks that follow.
            mc.field_1690.field_1904.method_23481(true);
            h.tick();
            mc.field_1690.field_1904.method_23481(false);
            // A 3 by 2 by 3 block around the player: x and z from -1 to 1, y 64 and 65, that is
            // offsets 0 and 1.
            for (int x = -1; x <= 1; x++) for (int y = 0; y <= 1; y++) for (int z = -1; z <= 1; z++)
                ItemHelper.blockChanged(new class_2338(x, 64 + y, z), true, false);
            ItemHelper.blockChanged(new class_2338(5, 64, 0), false, true);   // a removal is not the trap's
            set(h, "recordUntil", 0L);
            h.tick();
            assertEquals("[-1,0,-1,1,1,1]", h.saveExtra().entrySet().iterator().next().getValue().toString());
            class_12180.take();
            WorldVisuals.emit(null, 0, 64, 0, 0f);
            assertFalse(class_12180.take().isEmpty(), "the area is drawn while the trap is held");
        } finally {
            mc.field_1724 = was;
        }
    }

    /**
     * The search key sends a search for the held item's plain name; the price key scans the opened
     * listings, and a second press sells at 108.
     */
    @Test
    void VR_J90_auctionSearchesAndPricesTheHeldItem() throws Exception {
        List<String> sent = new ArrayList<>();
        var p = mc.field_1724;
        p.field_3944 = new class_634() {
            @Override public void method_45730(String c) { sent.add("/" + c); }
        };
        AuctionHelper a = AuctionHelper.INSTANCE;
        a.setEnabled(true);
        a.searchKey.key = 75;
        a.priceKey.key = 80;
        class_1799 sword = new class_1799(class_1802.field_8102);
        // Colour codes and "[★]" are stripped, so the search text is "Лук Бога".
        sword.customName = "§6Лук [★] Бога";
        p.method_31548().method_5447(p.method_31548().method_67532(), sword);
        mc.field_1755 = null;
        hold(75);
        a.tick();
        hold(80);
        a.tick();   // price scan: searches, then reads the listings of the opened page
        hold();
        List<class_1735> slots = new ArrayList<>();
        // Per item the prices are 100, 110 (220 for a stack of 2), 120, 1000 and 10.
        for (int price : new int[]{100, 220, 120, 1000, 10}) {
            // Each lot gives its price in a lore line, which the scan reads.
            class_1799 lot = new class_1799(class_1802.field_8102, price == 220 ? 2 : 1) {
                @Override public class_9290 method_58694(Object type) {
                    return new class_9290() {
                        @Override public List<class_2561> comp_2400() { return List.of(class_2561.method_43470("Цена: $" + price)); }
                    };
                }
            };
            lot.customName = "Лук Бога";
            slots.add(new class_1735() { @Override public class_1799 method_7677() { return lot; } });
        }
        while (slots.size() < 41) slots.add(new class_1735() { @Override public class_1799 method_7677() { return class_1799.field_8037; } });
        var page = new class_1703() { @Override public class_1735 method_7611(int i) { return field_7761.get(i); } };
        page.field_7761 = slots;
        var own = p.field_7512;
        p.field_7512 = page;
        set(a, "stepAt", 1L);
        a.tick();
        p.field_7512 = own;
        assertFalse(AuctionHelper.scanning);
        a.tick();
        hold(80);
        // 110 less 2 % is 107.8, which gives the 108 in the sell command.
        a.tick();   // a second press sells at the price found: 110 each (by 4 of 5 lots) less 2 %
        hold();
        assertEquals(List.of("/ah search Лук Бога", "/ah search Лук Бога", "/ah sell 108"), sent);
        // Empties the selected slot so later tests do not hold the item.
        p.method_31548().method_5447(p.method_31548().method_67532(), class_1799.field_8037);
    }

    // world visuals: a body standing at x (the stand-in player keeps no box or lerped position)

    static class_746 body(double x) {
        class_746 b = new class_746() {
            @Override public class_243 method_30950(float t) { return method_73189(); }
            @Override public class_238 method_5829() { return new class_238(this.x - .3, y, z - .3, this.x + .3, y + 1.8, z + .3); }
        };
        b.x = x;
        return b;
    }

    /** Gizmos drawn by the world pass near x. */
    static List<class_12178> drawnNear(double x) {
        // Empties the queue first so the result holds only gizmos from this emit.
        class_12180.take();
        WorldVisuals.emit(null, 0, 64, 0, 0f);
        // Keeps gizmos that have points and whose every point lies within 2 of x, so others in the
        // world are left out.
        return class_12180.take().stream()
                .filter(g -> !g.points.isEmpty() && g.points.stream().allMatch(p -> Math.abs(p.field_1352 - x) < 2)).toList();
    }

    /**
     * With hitboxes on and shown always, a player body at x 30 gets at least 12 gizmos; with
     * players not chosen it gets none.
     */
    @Test
    void VR_J79_hitboxesOfChosenEntitiesAreDrawn() {
        var h = HitboxCustomizer.INSTANCE;
        h.setEnabled(true);
        h.always.value = true;
        class_746 other = body(30);
        mc.field_1687.entities.add(other);
        int shown = drawnNear(30).size();
        h.players.value = false;
        int hidden = drawnNear(30).size();
        h.players.value = true;
        mc.field_1687.entities.remove(other);
        // Counts are asserted after the body is removed so a failure does not leave it in the
        // world.
        assertTrue(shown >= 12, "box edges, eye line and look vector: " + shown);
        assertEquals(0, hidden, "players are not chosen");
        h.setEnabled(false);
    }

    /**
     * The phrase key plays one sound and, after fading in, draws "GG" above the player's body at x
     * 50.
     */
    @Test
    void VR_J78_phraseKeyShowsTextAboveYou() throws Exception {
        class_746 was = mc.field_1724, me = body(50);
        mc.field_1724 = me;
        // Added to the world's players so the world pass finds it.
        mc.field_1687.players.add(me);
        Phrase p = Phrase.INSTANCE;
        p.setEnabled(true);
        p.phrase.index = 0;
        int sounds = mc.method_1483().played.size();
        p.onKey(true, true);
        Thread.sleep(100);   // it fades in
        var g = drawnNear(50);
        p.setEnabled(false);
        mc.field_1687.players.remove(me);
        mc.field_1724 = was;
        assertEquals(sounds + 1, mc.method_1483().played.size());
        var text = g.stream().filter(x -> x.kind.equals("text GG")).findFirst().orElseThrow();
        assertTrue(text.points.get(0).field_1351 > 65.8);
    }

    /**
     * Each press paints the aimed face until the charges are used; one press more than maxCharges
     * leaves maxCharges marks.
     */
    @Test
    void VR_J77_graffitiPaintsTheFaceUntilChargesRunOut() throws Exception {
        Graffiti gr = Graffiti.INSTANCE;
        gr.setEnabled(true);
        // Reads the private list of painted marks so it can be cleared and counted.
        Field marks = FxEffects.class.getDeclaredField("GRAFFITI");
        marks.setAccessible(true);
        List<?> painted = (List<?>) marks.get(null);
        painted.clear();
        mc.field_1765 = new class_3965(null, null, null, false) {
            @Override public class_2338 method_17777() { return new class_2338(2, 63, 2); }
            @Override public class_2350 method_17780() { return class_2350.field_11036; }
        };
        for (int i = 0; i <= gr.maxCharges.value; i++) gr.onKey(true, true);
        mc.field_1765 = null;
        assertEquals((int) gr.maxCharges.value, painted.size(), "one more press waits for the recharge");
        // The up face of (2, 63, 2) is marked at its centre, 0.01 above the face.
        assertTrue(painted.get(0).toString().contains("(2.5, 64.01, 2.5)"), painted.get(0).toString());
        painted.clear();
    }

    /**
     * Playing emote 0 turns the camera to third person; at time 1 the left arm pose is about 2.5;
     * walking ends it and first person comes back.
     */
    @Test
    void VR_J76_emotePosesYourModelAndTurnsTheCamera() {
        Emotes e = Emotes.INSTANCE;
        e.setEnabled(true);
        class_638 was = mc.field_1687;
        // A stub world whose lookup by id always returns the local player.
        mc.field_1687 = new class_638() {
            @Override public class_1297 method_8469(Object id) { return mc.field_1724; }
        };
        mc.field_1690.method_31043(class_5498.FIRST_PERSON);
        e.play(0);
        assertSame(class_5498.field_26666, mc.field_1690.method_31044(), "third person while it plays");
        // Fresh model parts for body, head, both arms and both legs, filled by the pose call.
        class_630 body = new class_630(), head = new class_630(), la = new class_630(), ra = new class_630(), ll = new class_630(), rl = new class_630();
        Emotes.pose(1, body, head, la, ra, ll, rl);   // what PlayerModelMixin calls
        mc.field_1687 = was;
        assertEquals(2.5f, la.field_3674, 0.46f, "the wave");
        mc.field_1690.field_1894.method_23481(true);   // walking stops it
        // Two ticks with forward held: the emote stops and the camera view is set back.
        e.tick();
        e.tick();
        mc.field_1690.field_1894.method_23481(false);
        assertSame(class_5498.FIRST_PERSON, mc.field_1690.method_31044());
    }

    /**
     * After the relay lists the own name, badge puts the glyph and a space in front of it in the
     * icon font; Bob is not listed, and with tabMark off no one has the badge.
     */
    @Test
    void VR_J116_modUsersGetTheBadgeGlyph() throws Exception {
        var r = relay();
        try {
            String me = mc.method_1548().method_1676();
            until(() -> Activity.hasMod(me));
            assertFalse(Activity.hasMod("Bob"), "not on the relay");
            class_2561 b = Activity.badge(class_2561.method_43470(me));   // what the tab and name-tag mixins return
            assertEquals("\uE000 " + me, b.getString());
            assertTrue(String.valueOf(b.method_10855().get(0).method_10866().method_27708()).contains("velratro:icons"));
            Activity.INSTANCE.tabMark.value = false;
            // Turning off tabMark makes hasMod false even for a listed name.
            assertFalse(Activity.hasMod(me));
            Activity.INSTANCE.tabMark.value = true;
        } finally {
            stop(r);
        }
    }

    /** A chest screen; in the game ItemScrollerMixin gives class_465 the ContainerInfo getters. */
    static final class Chest extends class_465<Object> implements ContainerInfo {
        /**
         * Holds the slot list the tests fill; the screen returns it as its handler.
         */
        final class_1707 handler = new class_1707();
        @Override public class_1703 method_17577() { return handler; }
        /**
         * A fixed place and size for the chest screen so button positions from layout can be
         * clicked.
         */
        @Override public int bl$left() { return 100; }
        @Override public int bl$top() { return 40; }
        @Override public int bl$w() { return 176; }
        @Override public int bl$h() { return 166; }
    }

    static class_1735 slot(Object inventory, int index, class_1799 stack) {
        // A slot that serves the given stack and reports having an item only when it is not empty.
        class_1735 s = new class_1735() {
            @Override public class_1799 method_7677() { return stack; }
            @Override public boolean method_7681() { return !stack.method_7960(); }
        };
        // Owner and index decide which slots count as chest slots.
        s.field_7871 = inventory;
        s.field_7874 = index;
        return s;
    }

    /**
     * "Взять всё" quick-moves only the non-empty chest slots: 0 and 2, skipping empty slot 1 and
     * slot 3, which belongs to the player inventory.
     */
    @Test
    void VR_J89_takeAllButtonQuickMovesTheChestSlots() throws Exception {
        List<int[]> clicks = new ArrayList<>();
        mc.field_1761 = new class_636() {
            @Override public void method_2906(int sync, int slot, int button, class_1713 type, net.minecraft.class_1657 p) {
                clicks.add(new int[]{slot, type.ordinal()});
            }
        };
        ChestTools.INSTANCE.setEnabled(true);
        Chest chest = new Chest();
        Object box = new Object();
        chest.handler.field_7761 = new ArrayList<>(List.of(slot(box, 0, new class_1799(class_1802.field_8634, 3)),
                slot(box, 1, class_1799.field_8037), slot(box, 2, new class_1799(class_1802.field_8288)),
                slot(mc.field_1724.method_31548(), 3, new class_1799(class_1802.field_8102))));
        mc.field_1755 = chest;
        @SuppressWarnings("unchecked")
        var rects = (List<float[]>) call(ChestTools.class, "layout", chest);
        float[] take = rects.stream().filter(r -> r[0] == 2).findFirst().orElseThrow();   // "Взять всё"
        // A click just inside the button's corner starts the take.
        assertTrue(ChestTools.click(chest, take[1] + 1, take[2] + 1, 0));
        for (int i = 0; i < 4; i++) {
            set(ChestTools.INSTANCE, "nextClickNs", 0L);
            ChestTools.INSTANCE.tick();
        }
        mc.field_1755 = null;
        int quick = class_1713.field_7794.ordinal();
        assertEquals(List.of("0/" + quick, "2/" + quick), clicks.stream().map(c -> c[0] + "/" + c[1]).toList());
    }

    /**
     * The bio is cut to 80 characters on one line, a 200 by 100 photo becomes a 64 by 64 avatar of
     * its centre square, and both reach the relay profile.
     */
    @Test
    void VR_J117_profileBioAndCroppedAvatarAreSavedOnTheRelay() throws Exception {
        var r = relay();
        try {
            var page = new com.velratro.gui.pages.ProfilePage();
            set(page, "bio", "");   // the first frame loads the draft from the profile
            // Ten copies of an 11-character text with a tab make 110 characters, more than the
            // limit.
            page.charTyped("Привет\tмир ".repeat(10));
            String bio = page.text();
            assertEquals(80, bio.length(), "at most 80 characters");
            assertFalse(bio.contains("\t"), "one line");
            var photo = new java.awt.image.BufferedImage(200, 100, java.awt.image.BufferedImage.TYPE_INT_RGB);
            // Left half red, right half blue; the centre square covers x 50 to 150, half of each.
            for (int x = 0; x < 200; x++) for (int y = 0; y < 100; y++) photo.setRGB(x, y, x < 100 ? 0xFF0000 : 0x0000FF);
            var file = Files.createTempFile("vr-photo", ".png");
            javax.imageio.ImageIO.write(photo, "png", file.toFile());
            byte[] png = (byte[]) call(com.velratro.gui.pages.ProfilePage.class, "toAvatarPng", file);   // "Выбрать фото"
            Files.delete(file);
            var avatar = javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream(png));
            assertEquals(64, avatar.getWidth());
            assertEquals(64, avatar.getHeight());
            // Scaled to 64, x 10 maps to about 66 in the photo, red; x 54 maps to about 134, blue.
            assertEquals(0xFFFF0000, avatar.getRGB(10, 32), "the centre square: red half");
            assertEquals(0xFF0000FF, avatar.getRGB(54, 32), "and blue half");
            Activity.saveProfile(bio, png, false);   // "Сохранить описание" and the photo go the same way
            String me = mc.method_1548().method_1676();
            until(() -> r.profiles.containsKey(me));
            assertEquals(bio, r.profiles.get(me).get("bio").getAsString());
            // The avatar is stored as Base64 of the PNG bytes.
            assertEquals(java.util.Base64.getEncoder().encodeToString(png), r.profiles.get(me).get("avatar").getAsString());
        } finally {
            stop(r);
        }
    }

    // rules the jobs above rest on

    @Test
    void browserTypedTextSearchesAndSavedTabsAreBounded() throws Exception {
        BrowserOverlay b = BrowserOverlay.INSTANCE;
        b.resetData();
        b.open(null);
        var screen = (BrowserOverlayScreen) mc.field_1755;
        for (char c : "кошки и собаки".toCharArray()) screen.method_25400(new class_11905(c, 0));
        screen.method_25404(new class_11908(257, 0, 0));
        assertEquals(List.of("https://html.duckduckgo.com/html/?q=%D0%BA%D0%BE%D1%88%D0%BA%D0%B8+%D0%B8+%D1%81%D0%BE%D0%B1%D0%B0%D0%BA%D0%B8"),
                BrowserOverlayScreen.addresses());
        mc.method_1507(null);
        b.resetData();
        // One non-http tab and six http tabs: the first is dropped and the list stops after five.
        b.loadExtra(JsonParser.parseString("{tabs:['file:///etc/passwd','http://a','http://b','http://c','http://d','http://e','http://f']}").getAsJsonObject());
        assertEquals(List.of("http://a", "http://b", "http://c", "http://d", "http://e"), BrowserOverlayScreen.addresses(), "http only, at most 5");
        b.resetData();
    }

    /**
     * A peer entry that cannot be read is dropped alone, and a count of 500 is clamped to 99.
     */
    @Test
    void peerPacketsAreReadPeerByPeer() throws Exception {
        // Runs leftover tasks first so only this packet's peers are in the list.
        mc.runTasks();
        PeerShare.receive(JsonParser.parseString("{peers:{Bad:{inv:[['ender_pearl']]},Ann:{inv:[['ender_pearl',500,4]]}}}").getAsJsonObject());
        mc.runTasks();
        var peers = PeerShare.withInventory();
        assertEquals(List.of("Ann"), peers.stream().map(PeerShare.Peer::name).toList(), "a broken entry drops only that peer");
        assertEquals(99, peers.get(0).inventory().get(4).method_7947(), "counts are clamped");
    }

    @Test
    void discordFramesAreBoundedAndTheAppIdIsConfigured() throws Exception {
        // A header with opcode 1 and a length of 2 << 20, that is 2 MiB, which readFrame refuses
        // with an IOException.
        byte[] huge = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putInt(1).putInt(2 << 20).array();
        var e = assertThrows(java.lang.reflect.InvocationTargetException.class,
                () -> call(DiscordRpc.class, "readFrame", new java.io.DataInputStream(new java.io.ByteArrayInputStream(huge))));
        assertInstanceOf(java.io.IOException.class, e.getCause());
        var f = Host.gameDir().resolve("config/velratro-discord-id.txt");
        // Spaces and the newline are trimmed from the id in the file.
        Files.writeString(f, " 123456\n");
        assertEquals("123456", call(DiscordRpc.class, "appId"));
        Files.writeString(f, "  ");
        // A file holding only spaces gives the built-in placeholder id.
        assertEquals("YOUR_DISCORD_APPLICATION_ID", call(DiscordRpc.class, "appId"), "a blank file means the built-in id");
        Files.delete(f);
    }

    static Module module(String id) {
        // Looks modules up by id the same way the other test class does.
        return ModuleJobsTest.module(id);
    }
}
