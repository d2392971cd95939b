// Stand-in for the game class net.minecraft.class_1934 (game mode) under intermediary names.
package net.minecraft;

public enum class_1934 {
    field_9215("survival"), field_9220("creative"), field_9216("adventure"), SPECTATOR("spectator");

    private final String id;

    class_1934(String id) { this.id = id; }

    public String method_8381() { return id; }
}
