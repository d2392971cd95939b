// Stand-in for the game's client options.
package net.minecraft.client;

/**
 * Holds the key mappings and a few options with the game's default values, but keyMappings starts
 * with only the chat and player-list keys, where the game lists every mapping.
 */
public class Options {
    public final KeyMapping keyPlayerList = new KeyMapping("key.playerlist", 258, KeyMapping.Category.MULTIPLAYER);
    private double textBackgroundOpacity = 0.5;
    public final KeyMapping keyChat = new KeyMapping("key.chat", 84, KeyMapping.Category.MULTIPLAYER);
    public final KeyMapping keyCommand = new KeyMapping("key.command", 47, KeyMapping.Category.MULTIPLAYER);
    public final KeyMapping keyUse = new KeyMapping("key.use", -1, KeyMapping.Category.GAMEPLAY);
    public final KeyMapping keyAttack = new KeyMapping("key.attack", -1, KeyMapping.Category.GAMEPLAY);
    public final KeyMapping keyShift = new KeyMapping("key.sneak", 340, KeyMapping.Category.MOVEMENT);
    public final KeyMapping keyDrop = new KeyMapping("key.drop", 81, KeyMapping.Category.INVENTORY);
    public final KeyMapping keyInventory = new KeyMapping("key.inventory", 69, KeyMapping.Category.INVENTORY);
    public final KeyMapping[] keyHotbarSlots = {
        new KeyMapping("key.hotbar.1", 49, KeyMapping.Category.INVENTORY), new KeyMapping("key.hotbar.2", 50, KeyMapping.Category.INVENTORY),
        new KeyMapping("key.hotbar.3", 51, KeyMapping.Category.INVENTORY), new KeyMapping("key.hotbar.4", 52, KeyMapping.Category.INVENTORY),
        new KeyMapping("key.hotbar.5", 53, KeyMapping.Category.INVENTORY), new KeyMapping("key.hotbar.6", 54, KeyMapping.Category.INVENTORY),
        new KeyMapping("key.hotbar.7", 55, KeyMapping.Category.INVENTORY), new KeyMapping("key.hotbar.8", 56, KeyMapping.Category.INVENTORY),
        new KeyMapping("key.hotbar.9", 57, KeyMapping.Category.INVENTORY)};
    /** Every key mapping: the game's own and those mods registered. */
    public KeyMapping[] keyMappings = {keyChat, keyPlayerList};
    public String languageCode = "en_us";
    /** F1: the HUD is hidden. */
    public boolean hideGui;
    public int renderDistance = 12;

    /**
     * Builds a fresh instance from the int field on each call, so a set on it is lost; the game
     * returns one kept instance.
     */
    public OptionInstance<Integer> renderDistance() { return new OptionInstance<>(renderDistance); }

    /** Leaves drawn with cut-out (fancy) textures. */
    private final OptionInstance<Boolean> cutoutLeaves = new OptionInstance<>(true);

    public OptionInstance<Boolean> cutoutLeaves() { return cutoutLeaves; }

    /**
     * Returns the option as is; the game caps it by the server's view distance when one is sent.
     */
    public int getEffectiveRenderDistance() { return renderDistance; }
    private final OptionInstance<Double> chatScale = new OptionInstance<>(1.0);
    private final OptionInstance<Double> chatWidth = new OptionInstance<>(1.0);
    private final OptionInstance<net.minecraft.world.entity.player.ChatVisiblity> chatVisibility = new OptionInstance<>(net.minecraft.world.entity.player.ChatVisiblity.FULL);
    private final OptionInstance<net.minecraft.world.entity.HumanoidArm> mainHand = new OptionInstance<>(net.minecraft.world.entity.HumanoidArm.RIGHT);
    private final OptionInstance<Integer> menuBackgroundBlurriness = new OptionInstance<>(5);

    public OptionInstance<Double> chatScale() { return chatScale; }

    public OptionInstance<Double> chatWidth() { return chatWidth; }

    public OptionInstance<net.minecraft.world.entity.player.ChatVisiblity> chatVisibility() { return chatVisibility; }

    public OptionInstance<net.minecraft.world.entity.HumanoidArm> mainHand() { return mainHand; }

    public int getMenuBackgroundBlurriness() { return menuBackgroundBlurriness.get(); }

    /** The chat/tab background colour: the game's text-background opacity in the alpha byte over the given default. */
    public int getBackgroundColor(int defaultColor) {
        return textBackgroundOpacity < 0 ? defaultColor : ((int) (textBackgroundOpacity * 255.0) << 24) & 0xFF000000;
    }

    public final KeyMapping keyUp = new KeyMapping("key.forward", 87, KeyMapping.Category.MOVEMENT);
    public final KeyMapping keyLeft = new KeyMapping("key.left", 65, KeyMapping.Category.MOVEMENT);
    public final KeyMapping keyDown = new KeyMapping("key.back", 83, KeyMapping.Category.MOVEMENT);
    public final KeyMapping keyRight = new KeyMapping("key.right", 68, KeyMapping.Category.MOVEMENT);
    public final KeyMapping keyJump = new KeyMapping("key.jump", 32, KeyMapping.Category.MOVEMENT);
    public final KeyMapping keySprint = new KeyMapping("key.sprint", 341, KeyMapping.Category.MOVEMENT);

    public final KeyMapping keyQuickActions = new KeyMapping("key.quickActions", 71, KeyMapping.Category.INTERFACE);

    private final OptionInstance<Integer> fov = new OptionInstance<>(70);

    public OptionInstance<Integer> fov() { return fov; }

    private final OptionInstance<Integer> framerateLimit = new OptionInstance<>(120);

    public OptionInstance<Integer> framerateLimit() { return framerateLimit; }

    /** Writes options.txt under the game folder: each key mapping's saved key. */
    public void save() {
        StringBuilder sb = new StringBuilder();
        for (KeyMapping k : keyMappings) sb.append(k.getName()).append(':').append(k.saveString()).append('\n');
        try {
            java.nio.file.Files.writeString(net.minecraft.client.main.Host.gameDir().resolve("options.txt"), sb);
        } catch (java.io.IOException e) {
            // The game logs a failed save; this stub throws instead.
            throw new java.io.UncheckedIOException(e);
        }
    }
}
