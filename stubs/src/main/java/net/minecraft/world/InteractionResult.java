// Stand-in for the game's interaction outcome.
package net.minecraft.world;

public sealed interface InteractionResult permits InteractionResult.Success, InteractionResult.Fail, InteractionResult.Pass, InteractionResult.TryEmptyHandInteraction {
    Success SUCCESS = new Success(SwingSource.CLIENT);
    Success SUCCESS_SERVER = new Success(SwingSource.SERVER);
    Success CONSUME = new Success(SwingSource.NONE);
    Fail FAIL = new Fail();
    Pass PASS = new Pass();
    TryEmptyHandInteraction TRY_WITH_EMPTY_HAND = new TryEmptyHandInteraction();

    default boolean consumesAction() { return false; }

    enum SwingSource { NONE, CLIENT, SERVER }

    /**
     * Success carries only the swing source here; the game's record also carries an item context.
     */
    record Success(SwingSource swingSource) implements InteractionResult {
        @Override
        public boolean consumesAction() { return true; }
    }

    record Fail() implements InteractionResult {}

    record Pass() implements InteractionResult {}

    record TryEmptyHandInteraction() implements InteractionResult {}
}
