// Stand-in for a block (Block) under intermediary names: the state-id registry (each state gets the next raw id).
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_2248 {
    private static final List<class_2680> STATE_IDS = new ArrayList<>();

    /** Registers a state and returns it with its raw id. */
    public static synchronized class_2680 register(class_2680 state) {
        if (state.rawId < 0) {
            state.rawId = STATE_IDS.size();
            STATE_IDS.add(state);
        }
        return state;
    }

    /** The raw id of a state; 0 for one never registered. */
    public static int method_9507(class_2680 state) {
        return state == null || state.rawId < 0 ? 0 : state.rawId;
    }
}
