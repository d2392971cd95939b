/*
 * Draws a vertically scrolling list of cards, one per event returned by EventMarks.activeEvents(),
 * each showing the event's name, its time text, rounded coordinates and a right-aligned distance
 * label. The scroll offset builds up from wheel input in scroll() and is clamped to the list
 * height on every render call. When the list is empty, two centred lines of text are drawn
 * instead.
 */
package com.velratro.gui.pages;

import com.velratro.gui.Gfx;
import com.velratro.gui.Page;
import com.velratro.gui.PageCtx;
import com.velratro.module.EventMarks;

import java.util.List;

import net.minecraft.class_332;

public final class ActiveEventsPage implements Page {
    private float scroll;

    @Override public String subtitle() { return "Ивенты, которые сервер объявил в чате"; }
    /**
     * Each wheel unit moves the list by 60 px; the value is left unclamped here and brought back
     * into range at the start of the next render.
     */
    @Override public void scroll(double d) { scroll -= (float) d * 60f; }

    @Override public void render(class_332 g, PageCtx c) {
        List<EventMarks.ActiveEvent> events = EventMarks.activeEvents();
        float cardH = 82f, gap = 10f;
        float top = c.y + 4f, bottom = c.y + c.h;
        // A list taller than the viewport can scroll by the overflow. For example, 5 events take 5
        // × 92 = 460 px; with a 300 px viewport, maxScroll is 160. If the cards fit, maxScroll is
        // 0.
        float maxScroll = Math.max(0f, events.size() * (cardH + gap) - (bottom - top));
        scroll = Math.max(0f, Math.min(maxScroll, scroll));
        Gfx.scissor(g, c.x - 4f, top, c.w + 8f, bottom - top);
        float y = top - scroll;
        for (int i = 0; i < events.size(); i++) {
            EventMarks.ActiveEvent event = events.get(i);
            // Cards wholly above or below the viewport are not drawn, but y still advances, so the
            // cards after them keep their positions.
            if (y + cardH < top || y > bottom) { y += cardH + gap; continue; }
            float[] a = c.begin(g, i, c.x + c.w / 2f, y + cardH / 2f);
            c.card(g, c.x, y, c.w, cardH, false);
            // The accent colour depends on whether the activation time is still in the future. The
            // same colour is used for the side bar and the time text.
            int accent = event.activatesAt() > System.currentTimeMillis() ? 0xFFFFB74D : 0xFF4ADE80;
            Gfx.rrect(g, c.x, y + 8f, 4f, cardH - 16f, 2f, accent);
            Gfx.text(g, Gfx.Face.BOLD, event.name(), c.x + 18f, y + 25f, c.th.text, 17f);
            Gfx.text(g, Gfx.Face.REGULAR, EventMarks.timeText(event.activatesAt()), c.x + 18f,
                y + 49f, accent, 13f);
            String coords = "X " + Math.round(event.x()) + "  Y " + Math.round(event.y())
                + "  Z " + Math.round(event.z());
            Gfx.text(g, Gfx.Face.REGULAR, coords, c.x + 18f, y + 68f, c.th.muted, 12f);
            // A different dimension takes priority over the distance. Within the current
            // dimension, a negative distance is treated as unknown.
            String distance = !event.currentDimension() ? "Другое измерение"
                : event.distance() < 0 ? "Расстояние неизвестно" : Math.round(event.distance()) + " м";
            // The distance text is right-aligned by subtracting its measured width from the card's
            // right edge minus an 18 px padding.
            Gfx.text(g, Gfx.Face.BOLD, distance, c.x + c.w - 18f
                - Gfx.width(Gfx.Face.BOLD, distance, 14f), y + 31f, c.th.text, 14f);
            c.end(g, a);
            y += cardH + gap;
        }
        g.method_44380();
        if (events.isEmpty()) {
            String none = "Сейчас активных ивентов нет";
            Gfx.text(g, Gfx.Face.BOLD, none, c.x + (c.w - Gfx.width(Gfx.Face.BOLD, none, 18f)) / 2f,
                c.y + c.h / 2f - 8f, c.th.text, 18f);
            String hint = "Они появятся здесь сразу после объявления сервера с координатами";
            Gfx.text(g, Gfx.Face.REGULAR, hint, c.x + (c.w - Gfx.width(Gfx.Face.REGULAR, hint, 12.5f))
                / 2f, c.y + c.h / 2f + 20f, c.th.muted, 12.5f);
        }
    }
}
