// Stand-in for a button (ButtonWidget) under intermediary names: label, bounds and its press action.
package net.minecraft;

public class class_4185 extends class_4264 {
    private final class_2561 message;
    private final class_4241 onPress;
    public int x, y, width, height;

    class_4185(class_2561 message, class_4241 onPress) {
        this.message = message;
        this.onPress = onPress;
        this.field_22763 = this.field_22764 = true;
    }

    public static class_7840 method_46430(class_2561 message, class_4241 onPress) {
        return new class_7840(message, onPress);
    }

    public class_2561 method_25369() {
        return this.message;
    }

    /** Presses the button. */
    public void method_25306() {
        this.onPress.onPress(this);
    }

    /** What a press does. */
    public interface class_4241 {
        void onPress(class_4185 button);
    }

    /** Builds a button. */
    public static class class_7840 {
        private final class_4185 button;

        class_7840(class_2561 message, class_4241 onPress) {
            this.button = new class_4185(message, onPress);
        }

        public class_7840 method_46433(int x, int y) {
            this.button.x = x;
            this.button.y = y;
            return this;
        }

        public class_7840 method_46437(int width, int height) {
            this.button.width = width;
            this.button.height = height;
            return this;
        }

        public class_4185 method_46431() {
            return this.button;
        }

        /** Position and size at once. */
        public class_7840 method_46434(int x, int y, int width, int height) {
            return method_46433(x, y).method_46437(width, height);
        }
    }
    @Override public int method_46426() { return x; }
    @Override public int method_46427() { return y; }
    @Override public int method_25368() { return width; }
    @Override public int method_25364() { return height; }

    /** A left click inside an active button presses it. */
    @Override
    public Object method_25402(class_11909 click, boolean doubled) {
        boolean in = field_22763 && click.method_74245() == 0 && click.comp_4798() >= x && click.comp_4798() < x + width
            && click.comp_4799() >= y && click.comp_4799() < y + height;
        if (in) method_25306();
        return in;
    }
    /**
     * These setters ignore their argument in this stub, so position and size keep the builder's
     * values, unlike the game's widget, which moves or resizes.
     */
    public void method_46421(int a0) {}
    public void method_46419(int a0) {}
    public void method_25358(int a0) {}
    public void method_53533(int a0) {}
    public void method_25350(float a0) {}


}
