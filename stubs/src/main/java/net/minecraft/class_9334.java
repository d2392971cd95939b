// Stand-in for the game class net.minecraft.class_9334 under intermediary names: the members 017_velratro calls, holding state, neutral return values.
package net.minecraft;

public class class_9334 {
    /** The container contents component (a shulker box's items). */
    public static java.lang.Object field_49622 = new java.lang.Object();
    public static java.lang.Object field_49631;
    public static java.lang.Object field_49632;
    public static java.lang.Object field_49637;
    public static java.lang.Object field_50075;
    public static java.lang.Object field_54199;
}
