// Stand-in for the game class net.minecraft.class_1076 (the language manager) under intermediary names: languages by code and the chosen one.
package net.minecraft;

public class class_1076 {
    private final java.util.Map<String, class_1077> languages = new java.util.TreeMap<>();
    private String current = "en_us";

    public class_1076() {
        languages.put("en_us", new class_1077("English", "US"));
        languages.put("ru_ru", new class_1077("Русский", "Россия"));
    }

    public java.util.Map<String, class_1077> method_4665() { return languages; }
    public String method_4669() { return current; }
    public void method_4667(String code) { current = code; }
    /** The language of this code, or null. */
    public class_1077 method_4668(String code) { return languages.get(code); }
}
