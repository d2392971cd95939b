// Stand-in for the game class net.minecraft.class_5375 (the resource packs screen) under intermediary names.
package net.minecraft;

public class class_5375 extends class_437 {
    public class_5375(class_3283 packs, java.util.function.Consumer<class_3283> apply, java.nio.file.Path folder, class_2561 title) {
        super(title);
    }
}
