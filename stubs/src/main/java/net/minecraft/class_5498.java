// Stand-in for the game class net.minecraft.class_5498 (camera perspective) under intermediary names.
package net.minecraft;

public enum class_5498 {
    FIRST_PERSON(true), THIRD_PERSON_BACK(false), field_26666(false);

    private final boolean firstPerson;

    class_5498(boolean firstPerson) {
        this.firstPerson = firstPerson;
    }

    public boolean method_31034() { return firstPerson; }
    ;
}
