// Stand-in for the debug screen's entry list (DebugScreenEntryList) under intermediary names: which debug entries are on.
package net.minecraft;

public class class_11633 {
    /** The entries switched on (the entity hitboxes' is F3+B's). */
    public final java.util.Set<class_2960> enabled = new java.util.HashSet<>();

    /** Asks for the entries' state to be worked out again (the stand-in keeps it as set). */
    public void method_72777() {}

    /** Whether a debug entry is on now. */
    public boolean method_72772(class_2960 entry) { return enabled.contains(entry); }
}
