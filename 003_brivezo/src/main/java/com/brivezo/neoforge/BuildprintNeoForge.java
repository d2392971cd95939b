/*
 * NeoForge client-only entry point: constructing the mod runs common Buildprint setup first, then
 * client setup.
 */
package com.brivezo.neoforge;

import com.brivezo.Buildprint;
import com.brivezo.client.BuildprintClient;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.common.Mod;

@Mod(value = "buildprint", dist = Dist.CLIENT)
public final class BuildprintNeoForge {
    public BuildprintNeoForge() {
        Buildprint.init();
        BuildprintClient.init();
    }
}
