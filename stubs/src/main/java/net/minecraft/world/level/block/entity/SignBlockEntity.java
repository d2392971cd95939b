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
        return true;
    }

    public boolean isWaxed() { return waxed; }

    public boolean setWaxed(boolean waxed) {
        boolean changed = this.waxed != waxed;
        this.waxed = waxed;
        return changed;
    }
}
