/*
 * Per frame, beginFrame resets to ARROW, request overwrites it, and endFrame applies the last
 * request through SDL.
 */
package gg.quavitia.graphite.accessibility

import org.lwjgl.sdl.SDLMouse

object Cursor {

    private var cursorType = CursorType.ARROW

    fun beginFrame() {
        cursorType = CursorType.ARROW
    }

    fun endFrame() {
        SDLMouse.SDL_SetCursor(cursorType.cursorId)
    }

    fun request(type: CursorType) {
        this.cursorType = type
    }

}
