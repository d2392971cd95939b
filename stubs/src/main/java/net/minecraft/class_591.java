// Stand-in for the player model (PlayerModel) under intermediary names: posed for a player's render state as the humanoid model is.
package net.minecraft;

public class class_591 extends class_572<class_10055> {
    /** Poses the parts for a player's state: the humanoid pose. */
    public void method_62110(class_10055 state) {
        super.method_17087(state);
    }
}
