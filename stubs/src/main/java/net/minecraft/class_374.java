// Stand-in for the toast manager (ToastManager) under intermediary names: the toasts shown, newest last (nothing is drawn).
package net.minecraft;

public class class_374 {
    /** The toasts added. */
    public final java.util.List<class_368> toasts = new java.util.ArrayList<>();

    /** Shows a toast. */
    public void method_1999(class_368 toast) {
        toasts.add(toast);
    }

    /** Draws the toasts over the frame (nothing is drawn). */
    public void method_1996(class_332 context) {}
}
