// Stand-in host: the start. Does the loaders' part (finds each mod by its descriptor, constructs its start classes,
// posts the setup and registration events), prints what was registered, runs a single-player game and reads input lines.
package net.minecraft.client.main;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

public final class Main {
    private Main() {}

    public static void main(String[] args) throws Exception {
        Host.GAMES.add(new MojangGame());
        Host.GAMES.add(new IntermediaryGame());
        for (Host.Game g : Host.GAMES) g.load();
        printSummary();
        for (Host.Game g : Host.GAMES) g.start();
        for (Host.Game g : Host.GAMES) g.join();
        System.out.println("[host] single-player game running; reading input");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.strip();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            try {
                handle(line);
            } catch (RuntimeException | LinkageError e) {
                System.out.println("[host] " + line + " failed: " + e);
                e.printStackTrace(System.out);
            }
        }
        for (Host.Game g : Host.GAMES) g.stop();
        for (Runnable r : Host.SHUTDOWN) r.run();
        System.out.println("[host] game closed");
    }

    static void handle(String line) {
        if (line.startsWith("/")) {
            for (Host.Game g : Host.GAMES) if (g.command(line)) return;
            Host.chat("Unknown or incomplete command: " + line);
        } else if (line.startsWith("key ")) {
            String name = line.substring(4).strip();
            Runnable press = Host.KEYS.get(name);
            if (press == null) {
                System.out.println("[host] no key mapping " + name + "; known: " + Host.KEYS.keySet());
                return;
            }
            press.run();
            tick(1);
        } else if (line.startsWith("tick")) {
            String n = line.substring(4).strip();
            tick(n.isEmpty() ? 1 : Integer.parseInt(n));
        } else if (line.equals("frame")) {
            for (Host.Game g : Host.GAMES) g.frame();
            for (Runnable r : Host.FRAME) r.run();
            for (String s : Host.takeDrawn()) System.out.println("[frame] " + s);
        } else if (line.startsWith("chat ")) {
            String text = line.substring(5);
            for (Host.Game g : Host.GAMES) g.chatReceived(text);
            for (var l : Host.CHAT_LISTENERS) l.accept(text);
        } else {
            System.out.println("[host] input lines: /command, key NAME, tick N, frame, chat TEXT");
        }
    }

    public static void tick(int n) {
        for (int i = 0; i < n; i++) {
            for (Host.Game g : Host.GAMES) g.clientTick();
            for (Runnable r : Host.CLIENT_TICK) r.run();
            for (Host.Game g : Host.GAMES) g.serverTick();
            for (Runnable r : Host.SERVER_TICK) r.run();
            for (Runnable r : Host.AFTER_TICK) r.run();
        }
    }

    static void printSummary() {
        for (Map.Entry<String, List<String>> e : Host.REGISTERED.entrySet()) {
            System.out.println("[host] mod " + e.getKey() + ":");
            for (String s : e.getValue()) System.out.println("[host]   " + s);
        }
        for (Map.Entry<String, List<String>> e : Host.MIXINS.entrySet()) {
            System.out.println("[host] mixins " + e.getKey() + ": " + e.getValue().size());
            for (String s : e.getValue()) System.out.println("[host]   " + s);
        }
    }
}
