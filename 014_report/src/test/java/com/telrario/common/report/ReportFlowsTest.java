/*
 * Drives the report module's flows through Reports.tick and the screen stack. A logged error
 * becomes a chat prompt, and a crash file is offered on the title screen. A failed send can be
 * copied, and a thread loads and answers against a local backend. Other tests cover the screenshot
 * JPEG and the preview screens. All helpers share the client instance MC. provider() registers a
 * provider for packages com.example.<id>, the package that the logged stack trace and the crash
 * file name. until() polls anything that finishes later, and useSender() redirects sends.
 */
package com.telrario.common.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import backend.BackendServer;
import backend.ReportDesk;

import com.mojang.authlib.GameProfile;
import com.telrario.common.platform.Platform;
import com.telrario.common.ui.Screens;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.Test;

/** The report flows the report start's tick drives (TR-F2), and the screens they open. */
class ReportFlowsTest {
    static final Minecraft MC = Minecraft.getInstance();

    /**
     * The display name is the id upper-cased, so "j79" shows as J79, the prefix its chat prompt
     * starts with.
     */
    static ReportProvider provider(String id) {
        ReportProvider p = ReportProvider.builder(id, id.toUpperCase()).packages("com.example." + id).build();
        Reports.register(p);
        return p;
    }

    static void until(BooleanSupplier done) throws InterruptedException {
        // Polls up to 300 rounds of tick, client tasks and a 10 ms sleep, about three seconds plus
        // work. The final assert fails the test on timeout.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Reports.tick(MC);
            MC.runTasks();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Returns null for a missing label instead of failing, so until() can wait for a button to
     * appear.
     */
    static AbstractWidget button(String label) {
        return Screens.current().children().stream().filter(AbstractWidget.class::isInstance).map(AbstractWidget.class::cast)
                .filter(w -> w.getMessage().getString().equals(label)).findFirst().orElse(null);
    }

    static void press(String label) {
        AbstractWidget b = button(label);
        assertTrue(b != null && b.active, label);
        MouseButtonEvent e = new MouseButtonEvent(b.getX() + 2, b.getY() + 2, new MouseButtonInfo(0, 0));
        Screens.current().mouseClicked(e, false);
        Screens.current().mouseReleased(e);
    }

    /**
     * Sets the private static sender by reflection, hence the null target.
     */
    static void useSender(ReportSender sender) throws ReflectiveOperationException {
        var field = Reports.class.getDeclaredField("sender");
        field.setAccessible(true);
        field.set(null, sender);
    }

    static void type(String text) {
        Screens.current().children().stream().filter(EditBox.class::isInstance).map(EditBox.class::cast).findFirst().orElseThrow().setValue(text);
    }

    /** TR-J77, TR-J79: an error logged from a registered mod's package becomes one chat prompt whose Report runs its ticket. */
    @Test
    void TR_J77_J79_loggedErrorOfAModBecomesAChatPrompt() throws Exception {
        provider("j79");
        List<Component> said = new ArrayList<>();
        // The player captures each system message instead of showing it, so the test can count the
        // prompts.
        MC.level = new ClientLevel();
        MC.player = new LocalPlayer(MC.level, new GameProfile(UUID.randomUUID(), "Dev"), new ClientPacketListener(MC.level)) {
            @Override
            public void sendSystemMessage(Component message) { said.add(message); }
        };
        RuntimeException boom = new RuntimeException("boom");
        // A single frame in com.example.j79 ties this exception to the registered provider.
        boom.setStackTrace(new StackTraceElement[] {new StackTraceElement("com.example.j79.Printer", "tick", "Printer.java", 42)});
        // Logged twice, yet only one prompt is expected below, so the repeat must not add one.
        for (int i = 0; i < 2; i++) org.apache.logging.log4j.LogManager.getLogger("j79").error("It broke", boom);
        // This exception keeps the stack trace of this test, which has no com.example.j79 frame,
        // so it makes no prompt.
        org.apache.logging.log4j.LogManager.getLogger("j79").error("Not ours", new RuntimeException("elsewhere"));
        Reports.tick(MC);
        assertEquals(1, said.size());
        assertTrue(said.getFirst().getString().startsWith("[J79] "), said.getFirst().getString());
        ClickEvent click = said.getFirst().getSiblings().get(2).getStyle().getClickEvent();
        assertTrue(click.toString().contains("/j79 report 1"), click.toString());
    }

    /** TR-J80: a crash report naming a mod's package, written since the last look, is offered on the title screen. */
    @Test
    void TR_J80_crashSinceTheLastLookIsOfferedOnTheTitleScreen() throws Exception {
        provider("j80");
        // A last check one minute back makes the crash file written now count as new.
        Reports.store().setLastCrashCheck(System.currentTimeMillis() - 60_000);
        Path crash = Files.createDirectories(Platform.gameDir().resolve("crash-reports")).resolve("crash-j80.txt");
        Files.writeString(crash, "---- Minecraft Crash Report ----\njava.lang.NullPointerException\n\tat com.example.j80.Boom.run(Boom.java:3)\n");
        // Clearing crashChecked lets the title screen trigger the crash scan again.
        var checked = Reports.class.getDeclaredField("crashChecked");
        checked.setAccessible(true);
        checked.set(null, false); // a new game run
        try {
            Screens.open(new TitleScreen());
            until(() -> Screens.current() instanceof CrashPromptScreen);
        } finally {
            // Deleted in finally, so the crash file is not offered again in later runs.
            Files.delete(crash);
        }
    }

    /** TR-J81: a report whose send fails offers Copy, which puts the typed report, with its mod, on the clipboard. */
    @Test
    void TR_J81_failedReportCanBeCopied() throws Exception {
        provider("j81");
        useSender(new ReportSender("http://127.0.0.1:9", "test")); // nothing listens there
        Screens.open(Reports.screenFor("j81", null));
        type("Stairs come out upside down");
        // Send starts inactive; the test waits for ticks to enable it.
        until(() -> button("Send").active);
        press("Send");
        until(() -> button("Copy") != null);
        press("Copy");
        String copied = MC.keyboardHandler.getClipboard();
        assertTrue(copied.contains("Stairs come out upside down") && copied.contains("j81"), copied);
    }

    /** TR-J83: a sent report's id with an unread answer opens its thread, which loads the conversation and sends a message. */
    @Test
    void TR_J83_threadLoadsAndSendsAMessage() throws Exception {
        // Port 0 lets the system pick a free port, and base() gives the address to send to.
        try (BackendServer server = new BackendServer(0)) {
            useSender(new ReportSender(server.base(), "test"));
            ReportDesk.Report r = new ReportDesk.Report();
            r.id = "R-J83ABC";
            r.token = "t83";
            // Gson's parser accepts the unquoted keys and single quotes of this lenient JSON.
            r.thread.add(com.google.gson.JsonParser.parseString("{id:1,fromStaff:true,text:'Which version?',createdAt:1}").getAsJsonObject());
            server.reports.reports.put(r.id, r);
            ReportStore.Sent s = new ReportStore.Sent();
            s.id = r.id;
            s.token = r.token;
            s.mod = "j83";
            s.thread = "open";
            s.threadUnread = 1;
            provider("j83");
            Reports.store().removeSent(r.id); // left by an earlier run in the same game folder
            Reports.store().addSent(s);
            Reports.command("j83", r.id);
            // Opening the thread and loading it clears the unread count the local record started
            // with.
            until(() -> s.threadUnread == 0);
            assertTrue(Screens.current() instanceof ReportThreadScreen);
            type("1.0.3");
            press("Send");
            until(() -> r.thread.size() == 2);
            assertEquals("1.0.3", r.thread.get(1).get("text").getAsString());
        }
    }

    /** TR-J88: the report's screenshot is grabbed from the main target and written as a JPEG. */
    @Test
    void TR_J88_screenshotIsWrittenAsAJpeg(@org.junit.jupiter.api.io.TempDir Path dir) throws Exception {
        // capture returns a future, bounded here by a 10 second wait.
        Path shot = Screenshots.capture(dir.resolve("reports/j88-screenshot.jpg")).get(10, java.util.concurrent.TimeUnit.SECONDS);
        byte[] jpeg = Files.readAllBytes(shot);
        // A JPEG file starts with the bytes FF D8: 0xFF shifted left 8 gives 0xFF00, and or-ing in
        // 0xD8 gives 0xFFD8.
        assertEquals(0xFFD8, (jpeg[0] & 0xFF) << 8 | jpeg[1] & 0xFF);
    }

    /** TR-J90: every preview state of the report screens opens and draws; an unregistered mod has none. */
    @Test
    void TR_J90_previewStatesOpenAndDraw() {
        provider("j90");
        // Each preview state is opened and drawn into a 480 by 270 extractor, so a state that
        // throws while drawing fails the test.
        for (ReportPreview.State state : ReportPreview.State.values()) {
            Screens.open(ReportPreview.screen("j90", state));
            Screens.current().extractRenderState(new GuiGraphicsExtractor(480, 270), 0, 0, 0f);
        }
        assertTrue(Screens.current() instanceof ReportScreen);
        assertTrue(ReportPreview.crashPrompt("j90") instanceof CrashPromptScreen);
        // The preview gives null for a mod that never registered.
        assertNull(ReportPreview.screen("nobody", ReportPreview.State.FILLED));
    }
}
