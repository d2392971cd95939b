package com.brivezo.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brivezo.BuildprintTestAccess;
import com.brivezo.mixin.client.FlywheelGhostMixin;
import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.platform.NativeImage;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundOpenSignEditorPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.entity.SignText;
import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

class CompatJobsTest {

    /** BC-J75: without Bobby no chunk is fake and loading stored chunks answers none at once. */
    @Test
    void BC_J75_bobbyAbsent() {
        BuildprintTestAccess.init();
        ClientLevel level = new ClientLevel();
        assertFalse(BobbyChunks.available());
        assertFalse(BobbyChunks.isFake(level.getChunk(0, 0)));
        assertTrue(BobbyChunks.load(level, Set.of(0L, 1L)).join().isEmpty());
    }

    /** BC-J76: sign text is set and read per face, line by line, and the update packet and editor position go through this version's shape. */
    @Test
    void BC_J76_signShapes() {
        SignBlockEntity sign = new SignBlockEntity(new BlockEntityType<>(Blocks.OAK_SIGN), BlockPos.ZERO, Blocks.OAK_SIGN.defaultBlockState());
        Component[] lines = {Component.literal("Inn"), Component.literal(""), Component.literal(""), Component.literal("open")};
        SignCompat.setText(sign, new SignText(lines, DyeColor.RED, true), false);
        assertEquals("open", SignCompat.line(SignCompat.getText(sign, false), 3));
        assertEquals("", SignCompat.line(SignCompat.getText(sign, true), 0));
        assertEquals("", SignCompat.line(SignCompat.getText(sign, false), 9));
        assertEquals("b", SignCompat.updatePacket(new BlockPos(1, 2, 3), true, List.of("a", "b", "c", "d")).getLines()[1]);
        assertEquals(new BlockPos(4, 5, 6), SignCompat.editorPos(new ClientboundOpenSignEditorPacket(new BlockPos(4, 5, 6), true)));
        assertNotNull(SignCompat.codec());
    }

    /** BC-J77: the arm swings for a click the client answers, not for one the server swings itself. */
    @Test
    void BC_J77_swing() {
        ClientLevel level = new ClientLevel();
        LocalPlayer player = new LocalPlayer(level, new GameProfile(UUID.randomUUID(), "Dev"), new ClientPacketListener(level));
        SwingCompat.afterClick(player, InteractionHand.OFF_HAND, InteractionResult.SUCCESS_SERVER);
        assertNull(player.swingingArm);
        SwingCompat.afterClick(player, InteractionHand.OFF_HAND, InteractionResult.SUCCESS);
        assertEquals(InteractionHand.OFF_HAND, player.swingingArm);
    }

    /** BC-J78: an image made in code is registered as a texture. */
    @Test
    void BC_J78_codeBuiltTexture() {
        Identifier id = Identifier.fromNamespaceAndPath("buildprint", "test/thumb");
        TextureCompat.register(id, "thumb", new NativeImage(2, 2, true));
        assertNotNull(Minecraft.getInstance().getTextureManager().getTexture(id));
    }

    /** BC-J79: a button is down from press to release, and only while the mouse is grabbed. */
    @Test
    void BC_J79_rawMouse() {
        var mouse = Minecraft.getInstance().mouseHandler;
        boolean was = mouse.mouseGrabbed;
        mouse.mouseGrabbed = true;
        RawMouse.onButton(1, 1);
        assertTrue(RawMouse.isDown(1));
        RawMouse.onButton(1, 0);
        assertFalse(RawMouse.isDown(1));
        RawMouse.onButton(2, 1);
        mouse.mouseGrabbed = false;
        assertFalse(RawMouse.isDown(2));
        mouse.mouseGrabbed = was;
    }

    /** BC-J80: off macOS there is no system setting to read, and scrolling away keeps its plain sign. */
    @Test
    void BC_J80_scrollSense() {
        assertFalse(com.telrario.common.compat.InputCompat.MAC);
        assertEquals(1, ScrollSense.away());
    }

    /** A Copycats block entity, as the mod's interface names it. */
    static final class Copycat extends BlockEntity implements com.copycatsplus.copycats.foundation.copycat.ICopycatBlockEntity {
        Copycat() {
            super(new BlockEntityType<>(Blocks.STONE), BlockPos.ZERO, Blocks.STONE.defaultBlockState());
        }
    }

    /** BC-J81: while a copycat ghost is drawn, Flywheel is told it cannot take the block over; other blocks draw as usual. */
    @Test
    void BC_J81_flywheelGhosts() throws Exception {
        var hook = FlywheelGhostMixin.class.getDeclaredMethod("buildprint$ghost", CallbackInfoReturnable.class);
        hook.setAccessible(true);
        CallbackInfoReturnable<Boolean> during = new CallbackInfoReturnable<>("supportsVisualization", true);
        FlywheelGhosts.draw(new Copycat(), () -> {
            try {
                hook.invoke(null, during);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        });
        assertEquals(false, during.getReturnValue());
        CallbackInfoReturnable<Boolean> after = new CallbackInfoReturnable<>("supportsVisualization", true);
        hook.invoke(null, after);
        assertFalse(after.isCancelled());
        assertFalse(FlywheelGhosts.needsRenderer(new SignBlockEntity(new BlockEntityType<>(Blocks.OAK_SIGN), BlockPos.ZERO, Blocks.OAK_SIGN.defaultBlockState())));
    }
}
