// Stand-in for the game's sign block entity (26.2 shape): front and back text, picked by a boolean, and the wax flag.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class SignBlockEntity extends BlockEntity {
    private SignText frontText = new SignText();
    private SignText backText = new SignText();
    private boolean waxed;

    public SignBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public SignText getText(boolean front) { return front ? frontText : backText; }

    public boolean setText(SignText text, boolean front) {
        if (front) frontText = text;
        else backText = text;
        // This always returns true here and marks nothing for update; the game's sign returns
        // false when given its current text object and marks the block for update when the text
        // changes.
        return true;
    }

    /** Both faces' text and the wax flag in saved data (front_text, back_text, is_waxed). */
    @Override
    protected void saveAdditional(net.minecraft.nbt.CompoundTag tag) {
        tag.put("front_text", SignText.CODEC.encodeStart(net.minecraft.nbt.NbtOps.INSTANCE, frontText).getOrThrow());
        tag.put("back_text", SignText.CODEC.encodeStart(net.minecraft.nbt.NbtOps.INSTANCE, backText).getOrThrow());
        tag.putBoolean("is_waxed", waxed);
    }

    @Override
    protected void loadAdditional(net.minecraft.nbt.CompoundTag tag) {
        if (tag.get("front_text") != null) frontText = SignText.CODEC.parse(net.minecraft.nbt.NbtOps.INSTANCE, tag.get("front_text")).getOrThrow();
        if (tag.get("back_text") != null) backText = SignText.CODEC.parse(net.minecraft.nbt.NbtOps.INSTANCE, tag.get("back_text")).getOrThrow();
        waxed = tag.getBooleanOr("is_waxed", waxed);
    }

    public boolean isWaxed() { return waxed; }

    public boolean setWaxed(boolean waxed) {
        boolean changed = this.waxed != waxed;
        this.waxed = waxed;
        return changed;
    }
}
