package com.brivezo.client.paste;

/**
 * Picks the translation key for the paste result line from the number of
 * entities placed and whether anything was skipped.
 */
public final class PasteResultKey {

    private PasteResultKey() {
    }

    /**
     * For example, 2 entities placed with 1 skipped gives
     * "buildprint.paste.result.done_entities_skipped".
     */
    public static String done(int entitiesPlaced, int skipped) {
        String key = entitiesPlaced == 0
                ? "buildprint.paste.result.done"
                : entitiesPlaced == 1
                        ? "buildprint.paste.result.done_entity"
                        : "buildprint.paste.result.done_entities";
        // Any positive skip count adds the suffix. Zero or negative adds nothing.
        return skipped > 0 ? key + "_skipped" : key;
    }
}
