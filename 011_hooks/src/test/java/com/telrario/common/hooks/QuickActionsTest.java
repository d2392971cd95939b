/*
 * Registers keys, actions and a moment for two owners in QuickActions, then checks that the
 * revision changes, that some entries are filtered, and that release removes only one owner's
 * entries.
 */
package com.telrario.common.hooks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class QuickActionsTest {

    /** TR-J60: a mod's keys, actions and moments are listed with a new revision, and release drops only that mod's. */
    @Test
    void TR_J60_quickActionRegistry() {
        int before = QuickActions.revision();
        // This key is registered with a blank last argument, and its lookup later gives a null
        // action.
        QuickActions.key("qa", "key.qa.print", "printer", "qa.print", () -> true, " ");
        QuickActions.action("qa", "qa.undo", "qa.undo", null, () -> { }, () -> true);
        // An action whose second text is empty is not listed among the actions.
        QuickActions.action("qa", "qa.none", "", null, () -> { }, () -> true);
        QuickActions.moment("other", "other.busy", "other.busy", () -> false);
        assertTrue(QuickActions.revision() != before);
        assertNull(QuickActions.key("key.qa.print").action());
        assertTrue(QuickActions.actions().stream().noneMatch(a -> a.id().equals("qa.none")));

        QuickActions.release("qa");
        assertNull(QuickActions.key("key.qa.print"));
        assertTrue(QuickActions.actions().stream().noneMatch(a -> a.owner().equals("qa")));
        // Releasing "qa" leaves the other owner's moment, and the final release removes that one
        // as well.
        assertEquals(1, QuickActions.moments().stream().filter(m -> m.owner().equals("other")).count());
        QuickActions.release("other");
    }
}
