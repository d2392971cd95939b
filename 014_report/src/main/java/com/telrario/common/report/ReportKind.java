package com.telrario.common.report;

/** The kind of a report. Crash and Error come from an error; the wire names are what the
 *  server receives. */
public enum ReportKind {
    /**
     * The wire names are sent to the server and also build the lang keys, so renaming one changes
     * both.
     */
    BUG("bug"),
    FEATURE("feature"),
    CRASH("crash"),
    ERROR("error");

    public final String wire;

    ReportKind(String wire) {
        this.wire = wire;
    }

    public boolean fromError() {
        return this == CRASH || this == ERROR;
    }

    public String langKey() {
        return "telrario.report.kind." + wire;
    }

    /**
     * Unknown or null wire names map to BUG.
     */
    public static ReportKind byWire(String wire) {
        for (ReportKind k : values()) {
            if (k.wire.equals(wire)) {
                return k;
            }
        }
        return BUG;
    }
}
