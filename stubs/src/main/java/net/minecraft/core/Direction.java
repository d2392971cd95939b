// Stand-in for the game's six block faces with their axes, steps and turns.
package net.minecraft.core;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;
import java.util.function.Predicate;
import java.util.stream.Stream;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.phys.Vec3;

public enum Direction implements StringRepresentable {
    DOWN(0, 1, -1, "down", AxisDirection.NEGATIVE, Axis.Y, 0, -1, 0),
    UP(1, 0, -1, "up", AxisDirection.POSITIVE, Axis.Y, 0, 1, 0),
    NORTH(2, 3, 2, "north", AxisDirection.NEGATIVE, Axis.Z, 0, 0, -1),
    SOUTH(3, 2, 0, "south", AxisDirection.POSITIVE, Axis.Z, 0, 0, 1),
    WEST(4, 5, 1, "west", AxisDirection.NEGATIVE, Axis.X, -1, 0, 0),
    EAST(5, 4, 3, "east", AxisDirection.POSITIVE, Axis.X, 1, 0, 0);

    private final int data3d, oppositeIndex, data2d;
    private final String name;
    private final AxisDirection axisDirection;
    private final Axis axis;
    private final Vec3i normal;

    Direction(int data3d, int oppositeIndex, int data2d, String name, AxisDirection axisDirection, Axis axis, int sx, int sy, int sz) {
        this.data3d = data3d;
        this.oppositeIndex = oppositeIndex;
        this.data2d = data2d;
        this.name = name;
        this.axisDirection = axisDirection;
        this.axis = axis;
        this.normal = new Vec3i(sx, sy, sz);
    }

    private static final Direction[] BY_2D = {SOUTH, WEST, NORTH, EAST};

    public int get3DDataValue() { return data3d; }

    public int get2DDataValue() { return data2d; }

    /**
     * A negative value wraps from the end here, so -1 gives EAST; the game takes the absolute
     * remainder, so -1 gives UP.
     */
    public static Direction from3DDataValue(int i) { return values()[Math.floorMod(i, 6)]; }

    /**
     * Likewise -1 gives EAST here but WEST in the game, which takes abs(-1 % 4) = 1.
     */
    public static Direction from2DDataValue(int i) { return BY_2D[Math.floorMod(i, 4)]; }

    public static Direction fromYRot(double yRot) { return from2DDataValue((int) Math.floor(yRot / 90.0 + 0.5) & 3); }

    public float toYRot() { return (data2d & 3) * 90f; }

    public Direction getOpposite() { return values()[oppositeIndex]; }

    public Axis getAxis() { return axis; }

    public AxisDirection getAxisDirection() { return axisDirection; }

    public String getName() { return name; }

    @Override
    public String getSerializedName() { return name; }

    public int getStepX() { return normal.getX(); }

    public int getStepY() { return normal.getY(); }

    public int getStepZ() { return normal.getZ(); }

    public Vec3i getUnitVec3i() { return normal; }

    public org.joml.Vector3fc getUnitVec3f() { return new org.joml.Vector3f(normal.getX(), normal.getY(), normal.getZ()); }

    public Vec3 getUnitVec3() { return new Vec3(normal.getX(), normal.getY(), normal.getZ()); }

    public Direction getClockWise() {
        return switch (this) {
            case NORTH -> EAST;
            case EAST -> SOUTH;
            case SOUTH -> WEST;
            case WEST -> NORTH;
            default -> throw new IllegalStateException("Unable to get Y-rotated facing of " + this);
        };
    }

    public Direction getCounterClockWise() {
        return switch (this) {
            case NORTH -> WEST;
            case WEST -> SOUTH;
            case SOUTH -> EAST;
            case EAST -> NORTH;
            default -> throw new IllegalStateException("Unable to get CCW facing of " + this);
        };
    }

    public static Direction byName(String name) {
        if (name == null) return null;
        for (Direction d : values()) if (d.name.equals(name.toLowerCase(Locale.ROOT))) return d;
        return null;
    }

    public static Direction fromAxisAndDirection(Axis axis, AxisDirection dir) {
        for (Direction d : values()) if (d.axis == axis && d.axisDirection == dir) return d;
        throw new IllegalArgumentException("No such direction: " + axis + " " + dir);
    }

    public static Direction get(AxisDirection dir, Axis axis) { return fromAxisAndDirection(axis, dir); }

    /** The face whose normal points most along (x, y, z). */
    public static Direction getApproximateNearest(double x, double y, double z) {
        Direction best = NORTH;
        // Starting below every dot product lets the zero vector give DOWN here; the game starts at
        // Float.MIN_VALUE, which is above zero, so it keeps NORTH.
        double bestDot = -Double.MAX_VALUE;
        for (Direction d : values()) {
            double dot = x * d.getStepX() + y * d.getStepY() + z * d.getStepZ();
            if (dot > bestDot) {
                bestDot = dot;
                best = d;
            }
        }
        return best;
    }

    public static Direction getNearest(double x, double y, double z) { return getApproximateNearest(x, y, z); }

    public static Stream<Direction> stream() { return Arrays.stream(values()); }

    @Override
    public String toString() { return name; }

    public enum Axis implements StringRepresentable, Predicate<Direction> {
        X("x"), Y("y"), Z("z");

        private final String name;

        Axis(String name) { this.name = name; }

        public int choose(int x, int y, int z) { return this == X ? x : this == Y ? y : z; }

        public double choose(double x, double y, double z) { return this == X ? x : this == Y ? y : z; }

        public boolean isHorizontal() { return this != Y; }

        public boolean isVertical() { return this == Y; }

        public String getName() { return name; }

        @Override
        public String getSerializedName() { return name; }

        public static Axis byName(String name) {
            for (Axis a : values()) if (a.name.equals(name)) return a;
            return null;
        }

        @Override
        public boolean test(Direction d) { return d != null && d.getAxis() == this; }

        @Override
        public String toString() { return name; }
    }

    public enum AxisDirection {
        POSITIVE(1), NEGATIVE(-1);

        private final int step;

        AxisDirection(int step) { this.step = step; }

        public int getStep() { return step; }

        public AxisDirection opposite() { return this == POSITIVE ? NEGATIVE : POSITIVE; }
    }

    public enum Plane implements Iterable<Direction>, Predicate<Direction> {
        HORIZONTAL(NORTH, EAST, SOUTH, WEST), VERTICAL(UP, DOWN);

        private final Direction[] faces;

        Plane(Direction... faces) { this.faces = faces; }

        @Override
        public Iterator<Direction> iterator() { return Arrays.asList(faces).iterator(); }

        public Stream<Direction> stream() { return Arrays.stream(faces); }

        @Override
        public boolean test(Direction d) { return d != null && Arrays.asList(faces).contains(d); }
    }
}
