/*
 * Tests LayerClimb's pure parts without a game. of rates one level from five counts as EMPTY,
 * WORK_LEFT, UNSURE or DONE. next returns a later level that is UNSURE or WORK_LEFT, skipping DONE
 * and EMPTY ones, or -1 when there is none; its second argument changes the level reached, as 1
 * from 0 gives 3 and 2 gives 4.
 */
package com.brivezo.client.render;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.brivezo.client.render.LayerClimb.Status;

import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Test;

class LayerClimbTest {

    @Test
    @DisplayName("BA-J67: the slice climbs past done and empty levels to the next one with work or unread blocks")
    void nextLevel() {
        assertEquals(Status.EMPTY, LayerClimb.of(0, 3, 0, 0, 0));
        assertEquals(Status.WORK_LEFT, LayerClimb.of(5, 0, 0, 1, 0));
        assertEquals(Status.UNSURE, LayerClimb.of(5, 0, 0, 0, 2));
        assertEquals(Status.DONE, LayerClimb.of(5, 0, 0, 0, 0));
        Status[] levels = {Status.DONE, Status.DONE, Status.EMPTY, Status.UNSURE, Status.WORK_LEFT};
        assertEquals(3, LayerClimb.next(0, 1, levels.length, lv -> levels[lv]));
        assertEquals(4, LayerClimb.next(0, 2, levels.length, lv -> levels[lv]));
        assertEquals(-1, LayerClimb.next(4, 1, levels.length, lv -> levels[lv]));
    }
}
