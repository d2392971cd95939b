// Stand-in for the game class net.minecraft.class_419 under intermediary names: the members 017_velratro calls, holding state, neutral return values.
package net.minecraft;

public class class_419 extends net.minecraft.class_437 {
    /** Why the connection ended. */
    private net.minecraft.class_9812 field_52131 = new net.minecraft.class_9812(net.minecraft.class_2561.method_43470("Disconnected"));

    public class_419() {}
    public class_419(net.minecraft.class_2561 reason) { this.field_52131 = new net.minecraft.class_9812(reason); }
}
