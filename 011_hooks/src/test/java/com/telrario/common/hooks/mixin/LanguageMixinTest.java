package com.telrario.common.hooks.mixin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class LanguageMixinTest {
    /** TR-J61: a language file is repaired before the game reads it: values that aren't text are dropped. */
    @Test
    void TR_J61_languageFilesAreReadTolerantly() throws Exception {
        String file = "{\"a.plain\":\"Plain\",\"a.comp\":{\"text\":\"Comp\",\"extra\":[{\"translate\":\"x.y\",\"fallback\":\"!\"}]},\"a.bad\":{\"color\":\"red\"}}";
        Method m = LanguageMixin.class.getDeclaredMethod("telrario_hooks$tolerant", InputStream.class);
        m.setAccessible(true);
        InputStream fixed = (InputStream) m.invoke(null, new ByteArrayInputStream(file.getBytes(StandardCharsets.UTF_8)));
        // On NeoForge the loader reads component values itself, so they stay; what isn't text is dropped.
        var read = com.google.gson.JsonParser.parseString(new String(fixed.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        assertEquals(java.util.Set.of("a.plain", "a.comp"), read.keySet());
        assertEquals("Comp!", net.minecraft.network.chat.ComponentSerialization.CODEC
                .parse(com.mojang.serialization.JsonOps.INSTANCE, read.get("a.comp")).result().orElseThrow().getString());
    }
}
