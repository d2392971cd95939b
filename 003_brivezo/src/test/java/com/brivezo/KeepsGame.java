package com.brivezo;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.MojangGame;
import org.junit.jupiter.api.extension.AfterAllCallback;
import org.junit.jupiter.api.extension.BeforeAllCallback;
import org.junit.jupiter.api.extension.ExtensionContext;

/** Starts the game (once) and gives it its level, player, server entry and integrated server back after a test class that replaces them. */
public final class KeepsGame implements BeforeAllCallback, AfterAllCallback {
    private Object[] kept;

    @Override
    public void beforeAll(ExtensionContext context) throws Exception {
        BuildprintStartTest.started();
        Minecraft mc = Minecraft.getInstance();
        kept = new Object[] {mc.level, mc.player, mc.currentServer, MojangGame.server};
    }

    @Override
    public void afterAll(ExtensionContext context) {
        Minecraft mc = Minecraft.getInstance();
        mc.level = (net.minecraft.client.multiplayer.ClientLevel) kept[0];
        mc.player = (net.minecraft.client.player.LocalPlayer) kept[1];
        mc.currentServer = (net.minecraft.client.multiplayer.ServerData) kept[2];
        MojangGame.server = (net.minecraft.server.MinecraftServer) kept[3];
        net.minecraft.client.main.Main.tick(1);   // the client takes its world back, and the builds placed in it
    }
}
