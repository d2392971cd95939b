package com.brivezo.config;

/** How cell verdicts are drawn in the world. */
public enum StatusDisplay {
    OFF, TINT, OUTLINE
}
