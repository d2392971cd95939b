// Stand-in for the chest renderer (ChestBlockEntityRenderer) under intermediary names: counts the chests it draws.
package net.minecraft;

public class class_826<T extends class_2586> implements class_827<T> {
    public int rendered;

    public void method_3569(class_2586 entity, float tickDelta, class_4587 matrices, class_4597 vertexConsumers, int light, int overlay) {
        this.rendered++;
    }
}
