package com.telrario.common.report;

/** Entry point for the report client; installing more than once does nothing. */
public final class ReportClient {
    private static boolean installed;

    private ReportClient() {}

    public static synchronized void install() {
        // Checked under the class lock, so concurrent calls install ErrorWatcher only once.
        if (installed) return;
        installed = true;
        ErrorWatcher.install();
    }
}
