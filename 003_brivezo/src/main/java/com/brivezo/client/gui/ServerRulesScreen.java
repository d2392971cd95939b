/*
 * Shows, read-only, what the connected server's policy allows. Each layout pass rebuilds its rows
 * from PolicyRules.current(). An intro line picked from three cases comes first. Only when a
 * policy is active does it go on to add one allowed/off row per feature, rows for any positive
 * printer speed, range or paste caps, the server's own note, and a footer. The player's matching
 * settings are set beside the caps.
 */
package com.brivezo.client.gui;

import com.brivezo.client.assist.PrintPace;
import com.brivezo.client.policy.PolicyFeature;
import com.brivezo.client.policy.PolicyRules;
import com.brivezo.client.policy.ServerPolicy;
import com.brivezo.config.BuildprintConfig;
import com.brivezo.config.ConfigManager;
import com.telrario.common.ui.settings.KitRows;
import com.telrario.common.ui.settings.KitScreen;
import com.telrario.common.ui.settings.KitStyle;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.network.chat.Component;

/**
 * What the connected server allows, shown read-only.
 */
public class ServerRulesScreen extends KitScreen {

    private KitRows rows;

    public ServerRulesScreen(Screen parent) {
        super(Component.translatable("buildprint.policy.screen.title"), parent);
    }

    @Override
    protected int maxContentWidth() {
        return 520;
    }

    // The connected server's name, shown beside the title.
    @Override
    protected String titleBeside() {
        ServerData server = Minecraft.getInstance().getCurrentServer();
        // Falls back to an empty string when there is no current server or the server entry has no
        // name.
        return server != null && server.name != null ? server.name : "";
    }

    @Override
    protected void layout() {
        // A fresh row list on every layout pass, so the rows always match the policy as it stands
        // now.
        rows = panelRows();
        ServerPolicy p = PolicyRules.current();

        // Checked in order: no active policy gives the "none" text; an active policy that
        // restricts nothing gives "all allowed"; otherwise the intro for the list below.
        String intro = !PolicyRules.active() ? "buildprint.policy.screen.none"
                : !p.restrictsAnything() ? "buildprint.policy.screen.all_allowed"
                : "buildprint.policy.screen.intro";
        rows.text(Component.translatable(intro));

        if (PolicyRules.active()) {
            int good = KitStyle.good();
            // One row per feature in enum order, coloured with the kit's good colour when allowed
            // and the warning colour when off, with the feature's description as the row's extra
            // text.
            for (PolicyFeature f : PolicyFeature.values()) {
                boolean ok = p.allows(f);
                rows.info(f.displayName(),
                        Component.translatable(ok ? "buildprint.policy.screen.allowed"
                                : "buildprint.policy.screen.off"),
                        ok ? good : cWarn(),
                        f.description());
            }

            BuildprintConfig cfg = ConfigManager.get();
            // A cap of zero or less means no cap, so the row is left out; the same rule holds for
            // range and paste size below.
            if (p.printerMaxBlocksPerTick() > 0) {
                // The "yours" text turns the player's blocks-per-tick and ticks-per-block into the
                // same speed wording the settings screen uses, so the two can be compared.
                rows.info(Component.translatable("buildprint.policy.screen.speed"),
                        Component.translatable("buildprint.policy.screen.cap", p.printerMaxBlocksPerTick()),
                        cWarn(),
                        Component.translatable("buildprint.policy.screen.yours",
                                SettingsScreen.printerSpeed(PrintPace.slider(
                                        cfg.printerBlocksPerTick, cfg.printerTicksPerBlock))));
            }
            if (p.printerMaxRange() > 0) {
                rows.info(Component.translatable("buildprint.policy.screen.range"),
                        Component.translatable("buildprint.policy.screen.cap", p.printerMaxRange()), cWarn(),
                        Component.translatable("buildprint.policy.screen.yours", cfg.printerRange));
            }
            if (p.pasteMaxBlocks() > 0) {
                rows.info(Component.translatable("buildprint.policy.screen.paste_cap"),
                        Component.translatable("buildprint.policy.screen.cap", p.pasteMaxBlocks()), cWarn(),
                        Component.translatable("buildprint.policy.screen.paste_cap.desc"));
            }

            if (p.hasMessage()) {
                rows.caption(Component.translatable("buildprint.policy.screen.note"));
                // The server's note is shown as a literal, not looked up as a translation key.
                rows.text(Component.literal(p.message()));
            }

            // The pointer to the settings screen only appears when something is actually
            // restricted.
            if (p.restrictsAnything()) {
                rows.caption(Component.translatable("buildprint.menu.settings"));
                rows.text(Component.translatable("buildprint.policy.screen.footer"));
            }
        }

        // Closes the row list; it must come after every row has been added.
        rows.end();
    }

}
