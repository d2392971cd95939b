package de.ixvano.wimtab;

import com.mojang.logging.LogUtils;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;

/**
 * Vanilla+ TAB display: a gradient header/footer plus each player's stats (deaths, kills, playtime)
 * in the player list — via a score column for plain clients and data objectives for the WimTab
 * client mod.
 */
@Mod(WimTab.MODID)
public final class WimTab {

    public static final String MODID = "wimtab";
    public static final Logger LOGGER = LogUtils.getLogger();

    private final TabManager manager = new TabManager();

    public WimTab(IEventBus modBus, ModContainer container) {
        // SPEC is registered under the file name wimtab.toml.
        container.registerConfig(ModConfig.Type.LOCAL, TabConfig.SPEC, "wimtab.toml");
        // Both the first load and later reloads rebuild the header and footer.
        modBus.addListener(ModConfigEvent.Loading.class, e -> onConfig(e.getConfig()));
        modBus.addListener(ModConfigEvent.Reloading.class, e -> onConfig(e.getConfig()));

        IEventBus bus = NeoForge.EVENT_BUS;
        // Resetting on both start and stop keeps state from carrying over between server runs in
        // the same process.
        bus.addListener(ServerStartedEvent.class, e -> manager.reset());
        bus.addListener(ServerStoppedEvent.class, e -> manager.reset());
        bus.addListener(ServerTickEvent.Post.class, e -> manager.tick(e.getServer()));
        bus.addListener(PlayerEvent.PlayerLoggedInEvent.class, e -> {
            // Only server-side players are tracked.
            if (e.getEntity() instanceof ServerPlayer p) manager.onJoin(p);
        });
        bus.addListener(PlayerEvent.PlayerLoggedOutEvent.class, e -> {
            if (e.getEntity() instanceof ServerPlayer p) manager.onLeave(p);
        });
    }

    /** May be called on the config-reload thread — only the manager's plain fields change. */
    private void onConfig(ModConfig config) {
        // The listener receives events for every config of this mod, so only this spec is handled.
        if (config.getSpec() == TabConfig.SPEC) manager.onConfigChanged();
    }
}
