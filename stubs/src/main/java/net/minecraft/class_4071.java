// Stand-in for an overlay (Overlay, e.g. the resource reload splash) under intermediary names.
package net.minecraft;

public abstract class class_4071 {
}
