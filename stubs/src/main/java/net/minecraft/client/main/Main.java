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
        Host.nativeWindow = System.getenv("DISPLAY") != null;
        // The game launcher's --username names the offline player (Dev without it).
        for (int i = 0; i + 1 < args.length; i++) if (args[i].equals("--username")) System.setProperty("host.username", args[i + 1]);
        Host.GAMES.add(new MojangGame());
        Host.GAMES.add(new IntermediaryGame());
        for (Host.Game g : Host.GAMES) g.load();
        printSummary();
        for (Host.Game g : Host.GAMES) g.start();
        for (Host.Game g : Host.GAMES) g.title();
        for (Host.Game g : Host.GAMES) g.join();
        System.out.println("[host] single-player game running; reading input");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while (!Host.stopping && (line = in.readLine()) != null) {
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

    /** Physical keys held down by the last key line, released before the next line that is no frame or mouse line. */
    private static final List<Integer> HELD = new java.util.ArrayList<>();
    /** The cursor's GUI position. */
    private static double mouseX, mouseY;

    static void handle(String line) {
        // held keys stay down over frames and mouse lines (Ctrl+scroll, Shift+click)
        if (!line.matches("frame|(click|drag|scroll|press|release) .*")) releaseKeys();
        if (line.startsWith("/")) {
            for (Host.Game g : Host.GAMES) if (g.command(line)) return;
            Host.chat("Unknown or incomplete command: " + line);
        } else if (line.startsWith("key ")) {
            // key NAME[+NAME…] [TICKS]: the keys go down in order through the keyboard handlers and stay held for the
            // ticks; a mapping's name stands for its bound key, but with a screen open the mapping alone is pressed, as ever
            String[] p = line.substring(4).strip().split("\\s+");
            for (String name : p[0].split("\\+")) {
                int code = Host.keyCode(name);
                for (Host.Game g : Host.GAMES) if (code < 0 && inputSides() == Host.GAMES) code = g.boundKey(name);
                if (code >= 0) {
                    HELD.add(code);
                    // the window of each side gets the key; the keyboard handler, only the side whose screen takes input
                    List<Host.Game> sides = inputSides();
                    for (Host.Game g : Host.GAMES) if (sides.contains(g)) g.key(code, 1, modifiers()); else g.windowKey(code, 1);
                    continue;
                }
                Runnable press = Host.KEYS.get(name);
                if (press == null) {
                    System.out.println("[host] no key mapping " + name + "; known: " + Host.KEYS.keySet());
                    return;
                }
                press.run();
            }
            tick(p.length > 1 ? Integer.parseInt(p[1]) : 1);
        } else if (line.matches("(click|drag|scroll|move|press|release) .*")) {
            mouse(line.split(" ", 2)[0], line.substring(line.indexOf(' ') + 1).strip());
        } else if (line.startsWith("type ")) {
            line.substring(5).codePoints().forEach(c -> { for (Host.Game g : inputSides()) g.typed(c, modifiers()); });
        } else if (line.equals("gg video")) {
            for (Host.Game g : Host.GAMES) g.videoSettings();
        } else if (line.startsWith("wait ")) {
            // wait MS: real time passes (menus that animate on the clock finish their transitions)
            try {
                Thread.sleep(Long.parseLong(line.substring(5).strip()));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        } else if (line.startsWith("tick")) {
            String n = line.substring(4).strip();
            tick(n.isEmpty() ? 1 : Integer.parseInt(n));
        } else if (line.equals("frame")) {
            for (Host.Game g : Host.GAMES) g.frame();
            Host.drawing = null;
            for (Runnable r : Host.FRAME) r.run();
            for (String s : Host.takeDrawn()) System.out.println("[frame] " + s);
        } else if (line.startsWith("chat ")) {
            String text = line.substring(5);
            for (Host.Game g : Host.GAMES) g.chatReceived(text);
            for (var l : Host.CHAT_LISTENERS) l.accept(text);
        } else {
            System.out.println("[host] input lines: /command, key NAME[+NAME] [TICKS], click|drag BUTTON AT [AT], press|release BUTTON [AT], scroll AMOUNT [AT], move AT, "
                + "type TEXT, gg video, tick N, wait MS, frame, chat TEXT (AT: X Y or \"drawn text\")");
        }
    }

    /** The side whose screen drew the text a mouse line points at: that line's input goes to it alone. */
    private static Host.Game target;

    /** click BUTTON AT, drag BUTTON AT AT, press|release BUTTON [AT], scroll AMOUNT [AT]; AT is a GUI position X Y or "a text drawn in the last frame". */
    private static void mouse(String what, String args) {
        try {
            pointer(what, args);
        } finally {
            target = null;
        }
    }

    private static void pointer(String what, String args) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\"([^\"]*)\"|(\\S+)").matcher(args);
        List<String> words = new java.util.ArrayList<>();
        while (m.find()) words.add(m.group(1) != null ? "\"" + m.group(1) : m.group(2));
        String first = words.isEmpty() || what.equals("move") ? "" : words.remove(0);
        List<double[]> at = new java.util.ArrayList<>();
        while (!words.isEmpty()) {
            String w = words.remove(0);
            if (w.startsWith("\"")) {
                int[] p = Host.placeOf(w.substring(1));
                if (p == null) {
                    System.out.println("[host] no text " + w + "\" drawn in the last frame");
                    return;
                }
                Host.Game side = Host.sideOf(w.substring(1));
                if (target == null && side != null && side.screenOpen()) target = side;
                at.add(new double[] {p[0], p[1]});
            } else {
                at.add(new double[] {Double.parseDouble(w), words.isEmpty() ? 0 : Double.parseDouble(words.remove(0))});
            }
        }
        if (what.equals("move")) {
            // move AT: the pointer moves there (hover); the next frame is drawn with it
            if (!at.isEmpty()) move(at.get(0));
            return;
        }
        if (what.equals("scroll")) {
            if (!at.isEmpty()) move(at.get(at.size() - 1));
            for (Host.Game g : inputSides()) g.scroll(0, Double.parseDouble(first));
            return;
        }
        int button = List.of("left", "right", "middle").indexOf(first);
        if (button >= 0 && what.matches("press|release") && at.size() <= 1) {
            // press BUTTON [AT]: the button goes down (at AT) and stays held over ticks, frames and moves; release BUTTON [AT] lets it up
            if (!at.isEmpty()) move(at.get(0));
            for (Host.Game g : inputSides()) g.mouseButton(button, what.equals("press") ? 1 : 0, modifiers());
            return;
        }
        if (button < 0 || at.size() != (what.equals("drag") ? 2 : 1)) {
            System.out.println("[host] " + what + " needs a button (left, right, middle) and " + (what.equals("drag") ? "two places" : "a place"));
            return;
        }
        move(at.get(0));
        for (Host.Game g : inputSides()) g.mouseButton(button, 1, modifiers());
        if (what.equals("drag")) {
            double[] from = at.get(0), to = at.get(1);
            for (int i = 1; i <= 4; i++) move(new double[] {from[0] + (to[0] - from[0]) * i / 4, from[1] + (to[1] - from[1]) * i / 4});
        }
        for (Host.Game g : inputSides()) g.mouseButton(button, 0, modifiers());
        tick(1);
    }

    private static void move(double[] to) {
        mouseX = to[0];
        mouseY = to[1];
        for (Host.Game g : inputSides()) g.mouseMove(mouseX, mouseY);
    }

    /** The sides the window's input goes to: those with a screen open, else both (one window, one open screen). */
    private static List<Host.Game> inputSides() {
        if (target != null) return List.of(target);
        List<Host.Game> open = Host.GAMES.stream().filter(Host.Game::screenOpen).toList();
        return open.isEmpty() ? Host.GAMES : open;
    }

    /** The GLFW modifier bits of the held keys: shift 1, control 2, alt 4. */
    private static int modifiers() {
        int mods = 0;
        for (int k : HELD) mods |= k == 340 || k == 344 ? 1 : k == 341 || k == 345 ? 2 : k == 342 || k == 346 ? 4 : 0;
        return mods;
    }

    private static void releaseKeys() {
        while (!HELD.isEmpty()) {
            int code = HELD.remove(HELD.size() - 1);
            for (Host.Game g : Host.GAMES) g.key(code, 0, modifiers());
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
