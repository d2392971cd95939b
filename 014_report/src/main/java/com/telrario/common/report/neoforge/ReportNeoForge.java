package com.telrario.common.report.neoforge;

import com.telrario.common.report.Reports;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

/** NeoForge entry: ticks the report client, which opens queued report requests and shows error and crash prompts. */
@Mod(value = "telrario_report", dist = Dist.CLIENT)
public final class ReportNeoForge {
    public ReportNeoForge() {
        NeoForge.EVENT_BUS.addListener(ClientTickEvent.Post.class, e -> Reports.tick(Minecraft.getInstance()));
    }
}
