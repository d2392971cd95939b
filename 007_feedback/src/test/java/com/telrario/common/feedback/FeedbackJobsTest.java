/*
 * Checks the feedback library's chat pieces against a client with a player: fitting a line to the
 * action bar, one-shot chat buttons dispatched through the click command, paged help topics, and
 * page clamping. chat() captures printed game output so tests can assert on what was shown.
 */
package com.telrario.common.feedback;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.telrario.common.feedback.neoforge.FeedbackNeoForge;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class FeedbackJobsTest {
    static final Voice VOICE = Voice.of("test", "Test", ChatFormatting.AQUA);

    @BeforeAll
    static void player() {
        ClientLevel level = new ClientLevel();
        Minecraft.getInstance().player = new LocalPlayer(level, new GameProfile(UUID.randomUUID(), "Dev"), new ClientPacketListener(level));
    }

    /** What the game showed in chat while {@code r} ran. */
    static String chat(Runnable r) {
        // Swaps System.out for a buffer while r runs and restores it in finally, even if r throws;
        // the asserts read chat and action-bar lines from this output.
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            r.run();
        } finally {
            System.setOut(old);
        }
        return out.toString();
    }

    /**
     * Walks the component's styled parts and keeps the last RunCommand click; returning empty lets
     * visit go on over every part.
     */
    static String clickOf(Component c) {
        String[] found = {null};
        c.visit((style, text) -> {
            if (style.getClickEvent() instanceof ClickEvent.RunCommand run) found[0] = run.command();
            return java.util.Optional.empty();
        }, Style.EMPTY);
        return found[0];
    }

    @Test
    void TR_J34_barFitsTheScreenWidth() {
        // At 6 px a character, 42 px holds 7 characters, and the asserted result is "hello…".
        Component fitted = BarFit.fit(Component.literal("hello wonderful world"), 42, t -> t.getString().length() * 6);
        assertEquals("hello…", fitted.getString());
        String shown = chat(() -> VOICE.bar(Tone.WARNING, "test.key"));
        assertTrue(shown.contains("[action bar] test.key"), shown);
    }

    /** TR-F3: a chat button runs /telrario-click, which the feedback start registers as a client command. */
    @Test
    void TR_J35_buttonClickRunsItsActionOnce() throws Exception {
        // Building the mod and then posting the event registers the click command on
        // RegisterClientCommandsEvent.DISPATCHER.
        new FeedbackNeoForge();
        NeoForge.EVENT_BUS.post(new RegisterClientCommandsEvent());
        AtomicInteger runs = new AtomicInteger();
        // clickOf pulls the RunCommand that the built line's button carries.
        String command = clickOf(VOICE.info("test.ask").button("test.yes", runs::incrementAndGet).build());
        var dispatcher = RegisterClientCommandsEvent.DISPATCHER;
        // substring(1) drops the leading slash. The first run returns 1 and fires the action; the
        // second returns 0, so the counter stays 1.
        assertEquals(1, dispatcher.execute(command.substring(1), new CommandSourceStack()));
        assertEquals(0, dispatcher.execute(command.substring(1), new CommandSourceStack()));
        assertEquals(1, runs.get());
    }

    @Test
    void TR_J36_helpPagesTopics() {
        // At one entry a page, topic paste has two pages: the cmd entry, then the run entry.
        Help help = Help.builder(VOICE, "tt").perPage(1)
                .topic("paste").cmd("paste", "<name>").run("undo")
                .topic("view").toggle("ghost", () -> true).build();
        String page2 = chat(() -> help.show("paste", 2));
        assertTrue(page2.contains("undo") && !page2.contains("paste <name>") && page2.contains("2/2"), page2);
        String unknown = chat(() -> assertEquals(0, help.show("nope", 1)));
        assertTrue(unknown.contains("No help topic nope. Topics: paste, view"), unknown);
        // A numeric first argument too large for an int still shows a page, 2/2, and show returns
        // 1.
        String past = chat(() -> assertEquals(1, help.show("99999999999", 1)));
        assertTrue(past.contains("2/2"), past);
    }

    @Test
    void pagingClampsToThePagesThereAre() {
        // 17 entries at 8 a page make 3 pages. Page 9 clamps to 3, from = min(17, 16) = 16 and to
        // = min(17, 24) = 17.
        Paging p = Paging.of(17, 8, 9);
        assertEquals(3, p.page());
        assertEquals(16, p.from());
        assertEquals(17, p.to());
        // Zero entries still give one page.
        assertTrue(Paging.of(0, 8, 1).single());
    }
}
