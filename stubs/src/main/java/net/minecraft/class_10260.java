// Stand-in for a container screen with a recipe book (AbstractRecipeBookScreen) under intermediary names: on init the panel makes room for the open book, and the book's button is added.
package net.minecraft;

public abstract class class_10260<T> extends class_465<T> {
    /** The recipe book, and whether its button was added. */
    protected final class_507 recipeBook = new class_507();
    public boolean bookButton;

    protected class_10260() {}

    protected class_10260(class_1703 handler, class_1661 inventory, class_2561 title) {
        super(handler, inventory, title);
    }

    /** Lays the panel out beside the book while it shows, and adds the book's button. */
    @Override
    protected void method_25426() {
        super.method_25426();
        field_2776 = recipeBook.method_2605() ? 177 + (field_22789 - field_2792 - 200) / 2 : (field_22789 - field_2792) / 2;
        field_2800 = (field_22790 - field_2779) / 2;
        method_64512();
    }

    /** Adds the recipe book's button beside the panel. */
    protected void method_64512() {
        bookButton = true;
    }
}
