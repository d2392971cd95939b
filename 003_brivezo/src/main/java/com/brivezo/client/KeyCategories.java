package com.brivezo.client;

import net.minecraft.client.KeyMapping;
import net.minecraft.resources.Identifier;

/** The key binding category all BuildPrint keys sit in. */
public final class KeyCategories {
    public static final KeyMapping.Category MAIN =
            KeyMapping.Category.register(Identifier.fromNamespaceAndPath("buildprint", "main"));

    private KeyCategories() {}
}
