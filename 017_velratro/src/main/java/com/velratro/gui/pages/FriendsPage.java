package com.velratro.gui.pages;

import com.velratro.gui.Gfx;
import com.velratro.gui.Page;
import com.velratro.gui.PageCtx;
import com.velratro.gui.Toasts;
import com.velratro.module.Activity;
import com.velratro.module.PeerShare;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_332;
import org.lwjgl.glfw.GLFW;

public final class FriendsPage implements Page {

    private String input = "";
    private boolean focus;
    private float scroll;

    @Override
    public String subtitle() {
        return "Друзья по нику. Дружба появляется, когда добавили друг друга";
    }

    @Override
    public boolean typing() {
        return focus;
    }

    @Override
    public void blur() {
        focus = false;
    }

    @Override
    public String text() {
        return input;
    }

    @Override
    public void clear() {
        input = "";
    }

    @Override
    public void charTyped(String s) {
        for (char c : s.toCharArray()) {
            if (input.length() < 16 && c < 128 && (Character.isLetterOrDigit(c) || c == '_')) {
                input = input + c;
            }
        }
    }

    @Override
    public void key(int keyCode) {
        if (keyCode == GLFW.GLFW_KEY_BACKSPACE && !input.isEmpty()) {
            input = input.substring(0, input.length() - 1);
            return;
        }
        if (keyCode == GLFW.GLFW_KEY_ENTER) {
            add();
            return;
        }
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            focus = false;
        }
    }

    @Override
    public void scroll(double amount) {
        scroll -= (float) amount * 60;
    }

    private static String where(String nick) {
        String place = PeerShare.place(nick);
        return place == null ? "в сети" : place;
    }

    private void add() {
        if (input.length() < 3) {
            Toasts.show("Ник должен быть от 3 до 16 символов", Toasts.Kind.ERROR);
            return;
        }
        Activity.INSTANCE.send("friend", "n", input);
        Toasts.show("Заявка отправлена: " + input, Toasts.Kind.SUCCESS);
        input = "";
    }

    @Override
    public void render(class_332 g, PageCtx p) {
        Activity hub = Activity.INSTANCE;
        Activity.Snapshot now = Activity.snapshot();

        boolean ok = Activity.configured() && Activity.connected() && Activity.error().isEmpty();
        String statusText = !Activity.configured()
                ? "Сервер связи не настроен"
                : !Activity.connected()
                    ? "Нет связи с сервером"
                    : Activity.error().isEmpty()
                        ? "Связь есть, игроков с модом в сети: " + now.online().size()
                        : Activity.error();
        Gfx.text(g, Gfx.Face.REGULAR, statusText, p.x + 4, p.y + 10, ok ? p.th.muted : 0xFFE5736A, 13);

        float rawY = p.y + 28;
        float rawH = 42;
        p.field(g, "fr-in", p.x, rawY, p.w - 160, rawH, input, "Ник друга", focus, () -> focus = true);
        p.button(g, "fr-add", p.x + p.w - 148, rawY, 148, rawH, "Добавить друга", true, this::add);

        List<Row> rows = new ArrayList<>();
        for (String nick : now.reqIn()) {
            rows.add(new Row(nick, "хочет дружить", 1));
        }
        for (String nick : now.friends()) {
            rows.add(new Row(nick, Ui.has(now.online(), nick) ? where(nick) : "не в сети", 0));
        }
        for (String nick : now.reqOut()) {
            rows.add(new Row(nick, "заявка отправлена", 2));
        }

        float cardH = 64;
        float step = 8;
        float listY = rawY + rawH + 14;
        float listBottom = p.y + p.h;
        float totalH = rows.size() * (cardH + step);
        scroll = Math.max(0, Math.min(Math.max(0, totalH - (listBottom - listY)), scroll));

        Gfx.scissor(g, p.x - 4, listY, p.w + 8, listBottom - listY);
        float cy = listY - scroll;
        for (int i = 0; i < rows.size(); i++) {
            Row row = rows.get(i);
            if (cy + cardH < listY || cy > listBottom) {
                cy += cardH + step;
                continue;
            }
            float[] flat = p.begin(g, i, p.x + p.w / 2f, cy + cardH / 2f);
            p.card(g, p.x, cy, p.w, cardH, false);
            Ui.avatar(g, p, row.name, p.x + 12, cy + 10, 44);
            Gfx.text(g, Gfx.Face.BOLD, row.name, p.x + 68, cy + 24, p.th.text, 16);
            boolean lit = row.kind == 0 && Ui.has(now.online(), row.name);
            Ui.dot(g, p, p.x + 68, cy + 41, lit);
            Gfx.text(g, Gfx.Face.REGULAR, row.info, p.x + 84, cy + 46, p.th.muted, 12.5f);

            float right = p.x + p.w - 12;
            String name = row.name;
            // Buttons only for cards that are not clipped at the list edges
            boolean shown = cy > listY - 20 && cy < listBottom - 30;
            if (shown) {
                if (row.kind == 1) {
                    p.button(g, "fa" + i, right - 92, cy + 14, 92, 36, "Принять", true,
                            () -> hub.send("friend", "n", name));
                    p.button(g, "fd" + i, right - 92 - 102, cy + 14, 92, 36, "Отклонить", false,
                            () -> p.confirm.ask(
                                    "Отклонить заявку?",
                                    "Заявка от " + name + " будет отклонена.",
                                    "Отклонить",
                                    () -> hub.send("unfriend", "n", name)));
                } else if (row.kind == 2) {
                    p.button(g, "fc" + i, right - 92, cy + 14, 92, 36, "Отменить", false,
                            () -> p.confirm.ask(
                                    "Отменить заявку?",
                                    "Заявка в друзья игроку " + name + " будет отозвана.",
                                    "Отменить заявку",
                                    () -> hub.send("unfriend", "n", name)));
                } else {
                    p.button(g, "fx" + i, right - 92, cy + 14, 92, 36, "Удалить", false,
                            () -> p.confirm.ask(
                                    "Удалить друга?",
                                    name + " исчезнет из списка друзей и группы.",
                                    "Удалить",
                                    () -> hub.send("unfriend", "n", name)));
                }
            }
            p.end(g, flat);
            cy += cardH + step;
        }
        g.method_44380();

        if (rows.isEmpty()) {
            Gfx.text(g, Gfx.Face.REGULAR, "Пока никого. Введите ник и нажмите «Добавить друга».",
                    p.x + 6, listY + 26, p.th.muted, 14);
        }
    }

    /** kind: 0 = friend, 1 = incoming request, 2 = outgoing request. */
    private record Row(String name, String info, int kind) {}
}
