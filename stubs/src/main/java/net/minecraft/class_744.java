// Stand-in for the game class net.minecraft.class_744 under intermediary names: the members 017_velratro calls, holding state, neutral return values.
package net.minecraft;

public class class_744 {
    public java.lang.Object field_54155;
    public java.lang.Object field_55868;
}
