// Stand-in for the game's mirror transform.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.util.StringRepresentable;

public enum Mirror implements StringRepresentable {
    NONE("none"), LEFT_RIGHT("left_right"), FRONT_BACK("front_back");

    private final String id;

    Mirror(String id) { this.id = id; }

    public int mirror(int value, int steps) {
        int half = steps / 2;
        int v = value > half ? value - steps : value;
        return switch (this) {
            case LEFT_RIGHT -> (half - v + steps) % steps;
            case FRONT_BACK -> (steps - v) % steps;
            default -> value;
        };
    }

    public Rotation getRotation(Direction d) {
        Direction.Axis axis = d.getAxis();
        return this == LEFT_RIGHT && axis == Direction.Axis.Z || this == FRONT_BACK && axis == Direction.Axis.X
                ? Rotation.CLOCKWISE_180 : Rotation.NONE;
    }

    public Direction mirror(Direction d) {
        if (this == FRONT_BACK && d.getAxis() == Direction.Axis.X) return d.getOpposite();
        if (this == LEFT_RIGHT && d.getAxis() == Direction.Axis.Z) return d.getOpposite();
        return d;
    }

    @Override
    public String getSerializedName() { return id; }
}
