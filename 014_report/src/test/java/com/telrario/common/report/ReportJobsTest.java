package com.telrario.common.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrario.common.report.neoforge.ReportNeoForge;
import com.telrario.common.ui.Screens;

import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.junit.jupiter.api.Test;

class ReportJobsTest {
    /** TR-F2: the report start ticks the report client, so a queued report command opens its screen. */
    @Test
    void TR_J78_reportCommandOpensTheReportScreen() {
        Reports.register(ReportProvider.builder("reporttest", "Report Test").packages("com.example.reporttest").build());
        new ReportNeoForge();
        assertEquals(1, Reports.command("reporttest", ""));
        for (int i = 0; i < 3; i++) NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        assertTrue(Screens.current() instanceof ReportScreen, String.valueOf(Screens.current()));
    }
}
