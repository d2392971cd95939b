// Stand-in for the game class net.minecraft.class_10039 under intermediary names: the members 017_velratro calls, holding state, neutral return values.
package net.minecraft;

public class class_10039 {
    public double field_53328;
    public double field_53435;
    public net.minecraft.class_10444 field_55310;
    public int field_55312;
    public java.lang.Object field_61820;
    public java.lang.Object field_61821;
}
