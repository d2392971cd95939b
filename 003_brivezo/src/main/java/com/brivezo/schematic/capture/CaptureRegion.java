package com.brivezo.schematic.capture;

import com.brivezo.schematic.model.Schematic;

/** One named captured box; the offsets are measured from the selection's global minimum corner. */
public record CaptureRegion(String name, int offX, int offY, int offZ, Schematic box) {}
