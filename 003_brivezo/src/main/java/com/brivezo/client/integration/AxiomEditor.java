package com.brivezo.client.integration;

import com.telrario.common.api.SoftApi;

import java.lang.reflect.Method;

/**
 * Recognises that the player has opened Axiom's build editor.
 *
 * <p>Axiom is reached reflectively ({@link SoftApi}): it is optional, so there is no
 * jar to compile against.
 */
public final class AxiomEditor {
    private AxiomEditor() {}

    private static final SoftApi EDITOR_UI = SoftApi.of("axiom", "com.moulberry.axiom.editor.EditorUI");
    private static final Method IS_ACTIVE = EDITOR_UI.method("isActive");

    /** True while Axiom's editor is on screen; false when Axiom is absent or cannot be asked. */
    public static boolean active() {
        // Boolean.TRUE.equals turns a null or non-Boolean answer into false instead of failing on
        // unboxing, so this never throws for a missing or odd Axiom.
        return IS_ACTIVE != null
                && Boolean.TRUE.equals(EDITOR_UI.call(IS_ACTIVE, false));
    }
}
