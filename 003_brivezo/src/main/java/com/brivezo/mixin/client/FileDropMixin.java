package com.brivezo.mixin.client;

import com.brivezo.client.FileDropHandler;
import com.telrario.common.compat.McVersion;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.MouseHandler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** From 26.3 on the game's window hands dropped files here; below that {@link FileDropHandler#install} catches them. */
@Mixin(MouseHandler.class)
public class FileDropMixin {

    @Inject(method = "onDrop", at = @At("HEAD"))
    private void buildprint$dropped(long window, List<Path> paths, int failed, CallbackInfo ci) {
        if (!McVersion.IS_26_3_PLUS) return;
        for (Path p : paths) FileDropHandler.handleDropped(p.toString());
    }
}
