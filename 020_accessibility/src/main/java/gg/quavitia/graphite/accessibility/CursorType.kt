/*
 * Each constant holds the handle of an SDL system cursor, created once when the enum first
 * initializes, which Cursor.endFrame passes to SDL_SetCursor.
 */
package gg.quavitia.graphite.accessibility

import org.lwjgl.sdl.SDLMouse

enum class CursorType(val cursorId: Long) {

    HAND(SDLMouse.SDL_CreateSystemCursor(SDLMouse.SDL_SYSTEM_CURSOR_POINTER)),
    IBEAM(SDLMouse.SDL_CreateSystemCursor(SDLMouse.SDL_SYSTEM_CURSOR_TEXT)),
    RESIZEY(SDLMouse.SDL_CreateSystemCursor(SDLMouse.SDL_SYSTEM_CURSOR_NS_RESIZE)),
    RESIZEX(SDLMouse.SDL_CreateSystemCursor(SDLMouse.SDL_SYSTEM_CURSOR_EW_RESIZE)),
    ARROW(SDLMouse.SDL_CreateSystemCursor(SDLMouse.SDL_SYSTEM_CURSOR_DEFAULT))

}
