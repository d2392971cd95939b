// Stand-in for the game's world (World) under intermediary names: plain.
package net.minecraft;

public class class_1937 {
    public static java.lang.Object field_25179;
    public static java.lang.Object field_25180;

}
