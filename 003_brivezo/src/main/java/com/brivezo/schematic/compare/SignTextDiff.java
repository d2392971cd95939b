package com.brivezo.schematic.compare;

import com.brivezo.compat.SignCompat;
import com.brivezo.schematic.model.BlockEntityData;
import com.brivezo.schematic.model.Schematic;
import com.telrario.common.compat.Nbt;

import java.util.Objects;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.RegistryOps;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.entity.SignText;

/**
 * Compares the sign text a schematic wants with the sign text a sign in the
 * world has.
 * <p>
 * A sign has two faces, front and back, each with four lines, one dye colour
 * and a glow flag. The saved faces are read with the sign text codec from
 * {@link SignCompat}, so saved NBT and live signs end up in the same
 * {@link Face} shape.
 * <p>
 * The wax flag is not part of {@link #wrongParts}; {@link #waxWanted} and
 * {@link #waxed} read it separately.
 */
public final class SignTextDiff {

    private SignTextDiff() {}

    /** One face of a sign: its four lines, dye colour name and glow flag. */
    public record Face(String[] lines, String color, boolean glowing) {}

    // -------------------------------------------------------------------------
    // Reading: saved NBT on one side, the live block entity on the other.
    // -------------------------------------------------------------------------

    /**
     * The two faces a schematic wants at a position, front and back, or
     * {@code null} when there is no block entity there or neither face has
     * any content.
     */
    public static Face[] desired(Schematic schem, int x, int y, int z, RegistryAccess registries) {
        Optional<BlockEntityData> be = schem.blockEntities().stream()
                .filter(b -> b.x() == x && b.y() == y && b.z() == z).findFirst();
        if (be.isEmpty()) return null;
        RegistryOps<Tag> ops = RegistryOps.create(NbtOps.INSTANCE, registries);
        Face front = readFace(be.get().nbt(), "front_text", ops);
        Face back = readFace(be.get().nbt(), "back_text", ops);
        return hasContent(front) || hasContent(back) ? new Face[]{front, back} : null;
    }

    /** The two faces of the sign block entity at a position, or {@code null} when there is no sign there. */
    public static Face[] world(Level level, BlockPos pos) {
        if (!(level.getBlockEntity(pos) instanceof SignBlockEntity sign)) return null;
        return new Face[]{toFace(SignCompat.getText(sign, true)), toFace(SignCompat.getText(sign, false))};
    }

    /** True when nothing differs: every line, both colours and both glow flags. */
    public static boolean equal(Face[] want, Face[] have) {
        if (have == null) return want == null;
        return wrongParts(want, have) == 0;
    }

    // -------------------------------------------------------------------------
    // Diagnosis
    // -------------------------------------------------------------------------

    /** The bit for one text line of one face: bits 0 to 7. */
    public static int lineBit(int face, int line) { return 1 << (face * 4 + line); }

    /** The bit for one face's dye colour: bits 8 and 9. */
    public static int colourBit(int face) { return 1 << (8 + face); }

    /** The bit for one face's glow flag: bits 10 and 11. */
    public static int glowBit(int face) { return 1 << (10 + face); }

    /**
     * A bit mask of the parts of the sign that differ from what the save
     * wants, built from {@link #lineBit}, {@link #colourBit} and
     * {@link #glowBit}. Lines compare with surrounding whitespace trimmed.
     * A face the save does not describe is not checked; a missing actual
     * face counts as empty lines, black and not glowing.
     */
    public static int wrongParts(Face[] want, Face[] have) {
        int wrong = 0;
        for (int f = 0; f < 2; f++) {
            Face wantedFace = want == null ? null : want[f];
            if (wantedFace == null) continue; // nothing wanted for this face
            Face actualFace = have == null ? null : have[f];
            for (int i = 0; i < 4; i++) {
                String wanted = trimmed(wantedFace.lines()[i]);
                String actual = actualFace == null ? "" : trimmed(actualFace.lines()[i]);
                if (!wanted.equals(actual)) wrong |= lineBit(f, i);
            }
            if (!Objects.equals(wantedFace.color(), actualFace == null ? "black" : actualFace.color()))
                wrong |= colourBit(f);
            if (wantedFace.glowing() != (actualFace != null && actualFace.glowing()))
                wrong |= glowBit(f);
        }
        return wrong;
    }

    /** {@code null} becomes empty, leading and trailing whitespace is removed. */
    public static String trimmed(String line) { return line == null ? "" : line.trim(); }

    /** Whether a face has no non-blank line. */
    public static boolean blank(Face f) {
        if (f == null) return true;
        for (String line : f.lines()) {
            if (line != null && !line.isBlank()) return false;
        }
        return true;
    }

    /** Whether the save wants this sign waxed. */
    public static boolean waxWanted(Schematic schem, int x, int y, int z) {
        BlockEntityData be = schem.blockEntityAt(x, y, z);
        return be != null && Nbt.getBooleanOr(be.nbt(), "is_waxed", false);
    }

    /** Whether the sign block entity at a position is waxed; {@code false} when there is no sign there. */
    public static boolean waxed(Level level, BlockPos pos) {
        return level.getBlockEntity(pos) instanceof SignBlockEntity sign && sign.isWaxed();
    }

    /** Whether a face has a non-blank line, glows, or has a colour other than black. */
    public static boolean hasContent(Face f) {
        if (f == null) return false;
        for (String s : f.lines()) if (s != null && !s.isBlank()) return true;
        return f.glowing() || (f.color() != null && !f.color().equals("black"));
    }

    // -------------------------------------------------------------------------
    // Codec mechanics
    // -------------------------------------------------------------------------

    private static Face toFace(SignText text) {
        String[] lines = new String[4];
        for (int i = 0; i < 4; i++) lines[i] = SignCompat.line(text, i);
        return new Face(lines, text.getColor().getSerializedName(), text.hasGlowingText());
    }

    /** Parse a saved face; {@code null} when it is absent or does not parse. */
    private static Face readFace(CompoundTag nbt, String faceKey, RegistryOps<Tag> ops) {
        Optional<CompoundTag> side = Nbt.getCompound(nbt, faceKey);
        if (side.isEmpty()) return null;
        SignText text = SignCompat.codec().parse(ops, side.get()).result().orElse(null);
        return text == null ? null : toFace(text);
    }

}
