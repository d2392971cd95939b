// Stand-in for NeoForge's HUD-layer registration event (mod bus). The layers, the game's own first, are what `frame` draws.
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.Event;
import net.neoforged.neoforge.client.gui.GuiLayer;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

public class RegisterGuiLayersEvent extends Event {
    /** The HUD, in drawing order. */
    public static final Map<Identifier, GuiLayer> LAYERS = new LinkedHashMap<>();

    static {
        // Each game layer except the tab list draws nothing in this stub.
        for (Identifier id : VanillaGuiLayers.ORDER) LAYERS.put(id, (g, d) -> { });
        LAYERS.put(VanillaGuiLayers.TAB_LIST, (g, d) -> vanillaTabList(g));
    }

    /** The game's own player list: header, names and footer while the player-list key is held. */
    private static void vanillaTabList(GuiGraphicsExtractor g) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || !mc.options.keyPlayerList.isDown()) return;
        int y = 10;
        // The game's list also draws heads, pings and objective scores, while this one draws only
        // header lines, profile names and footer lines, each 9 pixels below the last, starting at
        // y = 19.
        for (String line : mc.player.connection.tabHeader.getString().split("\n")) g.text(mc.font, line, 0, y += 9, -1);
        for (PlayerInfo p : mc.player.connection.getListedOnlinePlayers()) g.text(mc.font, p.getProfile().name(), 0, y += 9, -1);
        for (String line : mc.player.connection.tabFooter.getString().split("\n")) g.text(mc.font, line, 0, y += 9, -1);
    }

    private void put(Identifier anchor, boolean above, Identifier id, GuiLayer layer) {
        List<Map.Entry<Identifier, GuiLayer>> entries = new ArrayList<>(LAYERS.entrySet());
        LAYERS.clear();
        boolean placed = false;
        for (Map.Entry<Identifier, GuiLayer> e : entries) {
            if (!above && e.getKey().equals(anchor)) {
                LAYERS.put(id, layer);
                placed = true;
            }
            LAYERS.put(e.getKey(), e.getValue());
            if (above && e.getKey().equals(anchor)) {
                LAYERS.put(id, layer);
                placed = true;
            }
        }
        if (!placed) throw new IllegalArgumentException("No layer " + anchor);
        net.minecraft.client.main.Host.registered("HUD layer " + id);
    }

    public void registerAboveAll(Identifier id, GuiLayer layer) {
        LAYERS.put(id, layer);
        net.minecraft.client.main.Host.registered("HUD layer " + id);
    }

    public void registerBelowAll(Identifier id, GuiLayer layer) {
        Identifier first = LAYERS.keySet().iterator().next();
        put(first, false, id, layer);
    }

    public void registerAbove(Identifier other, Identifier id, GuiLayer layer) { put(other, true, id, layer); }

    public void registerBelow(Identifier other, Identifier id, GuiLayer layer) { put(other, false, id, layer); }

    public void wrapLayer(Identifier id, UnaryOperator<GuiLayer> wrapper) {
        GuiLayer old = LAYERS.get(id);
        if (old == null) throw new IllegalArgumentException("No layer " + id);
        LAYERS.put(id, wrapper.apply(old));
        net.minecraft.client.main.Host.registered("HUD layer " + id + " wrapped");
    }

    public void replaceLayer(Identifier id, GuiLayer layer) { wrapLayer(id, old -> layer); }
}
