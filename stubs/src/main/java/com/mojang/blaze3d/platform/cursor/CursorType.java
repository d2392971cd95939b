// Stand-in for blaze3d's mouse cursor shape (by name; no window shows it).
package com.mojang.blaze3d.platform.cursor;

public record CursorType(String name) {
    public static final CursorType DEFAULT = new CursorType("default");
}
