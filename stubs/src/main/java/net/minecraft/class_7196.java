// Stand-in for the game class net.minecraft.class_7196 (starts single-player worlds) under intermediary names: records what was asked.
package net.minecraft;

public class class_7196 {
    /** The world last asked to start or create. */
    public String started;

    /** Starts the saved world of this folder name. */
    public void method_57784(String name, Runnable onCancel) {
        started = name;
        // the progress screen while the world opens: its server starts at the next tick, the player joins at the one after
        class_310 client = class_310.method_1551();
        class_435 progress = new class_435(false);
        client.method_1507(progress);
        progress.method_15412(class_2561.method_43471("menu.loadingLevel"));
        client.queue(() -> {
            progress.method_15414(class_2561.method_43471("menu.loadingLevel.joining"));
            client.queue(net.minecraft.client.main.IntermediaryGame::play);
        });
    }

    /** Creates and starts a new world. */
    public void method_41895(String name, Object levelInfo, Object generatorOptions, java.util.function.Function<Object, Object> dimensions, class_437 parent) {
        started = name;
    }
}
