// Stand-in for the game class net.minecraft.class_3283 under intermediary names: the members 017_velratro calls, holding state, neutral return values.
package net.minecraft;

public class class_3283 {
    public void method_14445() {}
    /** The packs found, by id, and the ids of the enabled ones, bottom first. */
    public final java.util.Map<String, net.minecraft.class_3288> packs = new java.util.LinkedHashMap<>();
    public final java.util.List<String> enabled = new java.util.ArrayList<>();

    public java.util.Collection<java.lang.String> method_29210() { return java.util.List.copyOf(enabled); }
    public java.util.Collection<net.minecraft.class_3288> method_14441() { return packs.values(); }
    public net.minecraft.class_3288 method_14449(java.lang.String a0) { return packs.get(a0); }
    public void method_14447(java.util.List<java.lang.String> a0) { enabled.clear(); enabled.addAll(a0); }
}
