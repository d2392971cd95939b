package com.moulberry.axiom.editor;

/** Test stand-in for the optional Axiom mod's editor state. */
public final class EditorUI {
    public static boolean active;

    public static boolean isActive() { return active; }
}
