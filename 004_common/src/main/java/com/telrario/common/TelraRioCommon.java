package com.telrario.common;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** What every TelraRio library shares: its log. */
public final class TelraRioCommon {
    private TelraRioCommon() {}

    public static final Logger LOGGER = LoggerFactory.getLogger("TelraRio");
}
