package com.telrario.common.hooks.mixin;

import com.mojang.serialization.JsonOps;
import com.telrario.common.hooks.LangFiles;
import com.telrario.common.platform.Platform;

import java.io.InputStream;

import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * Passes every language file through {@link LangFiles} before vanilla reads it: translations written as
 * text components are flattened to their plain text, values that aren't text are dropped, and a file that
 * isn't valid JSON is skipped. Each of these is logged.
 *
 * <p>{@code loadFromJson} has an {@code (InputStream, BiConsumer)} shape and, on NeoForge, a second one with
 * an extra {@code BiConsumer}; both are covered, the second best-effort.
 */
@Mixin(Language.class)
abstract class LanguageMixin {
    @Unique
    private static final Logger telrario_hooks$LOG = LoggerFactory.getLogger("telrario");

    /**
     * Replacing the stream argument at HEAD means vanilla parses the sanitized stream, not the
     * original.
     */
    @ModifyVariable(
            method = "loadFromJson(Ljava/io/InputStream;Ljava/util/function/BiConsumer;)V",
            at = @At("HEAD"), argsOnly = true)
    private static InputStream telrario_hooks$tolerant(
            InputStream json) {
        return telrario_hooks$sanitize(json);
    }

    /** The two-{@code BiConsumer} shape, which not every loader has, so an absent method is tolerated. */
    @ModifyVariable(
            method = "loadFromJson(Ljava/io/InputStream;Ljava/util/function/BiConsumer;Ljava/util/function/BiConsumer;)V",
            at = @At("HEAD"), argsOnly = true, require = 0)
    private static InputStream telrario_hooks$tolerantNeoForge(
            InputStream json) {
        // Shares the sanitizer with the single-BiConsumer shape, so both loaders see the same
        // filtering.
        return telrario_hooks$sanitize(json);
    }

    @Unique
    private static InputStream telrario_hooks$sanitize(InputStream json) {
        // The parser returns a component translation's plain text, or null when the value doesn't
        // parse as a component. The last argument tells LangFiles whether the loader is NeoForge.
        LangFiles.Result r = LangFiles.tolerant(
                json,
                src -> ComponentSerialization.CODEC.parse(JsonOps.INSTANCE, src)
                        .result()
                        .map(Component::getString)
                        .orElse(null),
                Platform.isNeoForge()
        );
        // Each kind of problem is logged on its own. Empty results log nothing.
        if (r.unreadable() != null) telrario_hooks$LOG.warn("Skipped a language file that isn't valid JSON: {}", r.unreadable());
        if (!r.converted().isEmpty()) telrario_hooks$LOG.info("Read {} translation(s) written as text components: {}", r.converted().size(), r.converted());
        if (!r.dropped().isEmpty()) telrario_hooks$LOG.warn("Skipped {} translation(s) that aren't text: {}", r.dropped().size(), r.dropped());
        // Vanilla always reads this returned stream, whatever was logged above.
        return r.stream();
    }
}
