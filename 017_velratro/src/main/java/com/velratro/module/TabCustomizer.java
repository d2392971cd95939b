/*
 * Restyles the player tab list: sorted moves entries whose names appear in the Activity snapshot's
 * members or friends lists ahead of everyone else, and decorate recolours each entry's name and
 * can append its latency. Each call takes a fresh Activity.snapshot() and reads the public
 * settings registered in the constructor. Each colour picker is shown only while its matching
 * toggle is on.
 */
package com.velratro.module;

import com.velratro.config.Draft;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_5250;
import net.minecraft.class_640;

/** Tab list: self, friends and group in their own colours, ping shown as a number. */
public final class TabCustomizer extends Module {
    /**
     * Assigned in the constructor, so it refers to the most recently constructed instance.
     */
    public static TabCustomizer INSTANCE;

    public final Setting.Bool self = new Setting.Bool("self", "Подсветка себя", true);
    public final Setting.Color selfColor = new Setting.Color("selfColor", "Цвет себя", 0xFFE14B);
    public final Setting.Bool friends = new Setting.Bool("friends", "Подсветка друзей", true);
    public final Setting.Color friendColor = new Setting.Color("friendColor", "Цвет друзей", 0x4BE07A);
    public final Setting.Bool group = new Setting.Bool("group", "Подсветка группы", true);
    public final Setting.Color groupColor = new Setting.Color("groupColor", "Цвет группы", 0x40C8FF);
    public final Setting.Bool ping = new Setting.Bool("ping", "Пинг цифрами", true);
    public final Setting.Bool friendsFirst = new Setting.Bool("friendsFirst", "Друзья наверху", true);
    public final Setting.Bool noHeader = new Setting.Bool("noHeader", "Скрыть шапку списка", false);
    public final Setting.Bool noFooter = new Setting.Bool("noFooter", "Скрыть подвал списка", false);

    public TabCustomizer() {
        super("tabcustomizer", "Tab Customizer",
                "Список игроков: вы, друзья и группа своим цветом, пинг цифрами", "users");
        INSTANCE = this;
        keybind.key = -1;
        for (Setting s : new Setting[]{self, selfColor, friends, friendColor, group, groupColor, ping,
                friendsFirst, noHeader, noFooter}) settings.add(s);
        selfColor.showIf(() -> Draft.bool(self));
        friendColor.showIf(() -> Draft.bool(friends));
        groupColor.showIf(() -> Draft.bool(group));
        finishSettings();
    }

    /** Friends/group float to the top of the tab list. */
    public List<class_640> sorted(List<class_640> in) {
        Activity.Snapshot snap = Activity.snapshot();
        // Sorts a copy, so the caller's list is left unchanged.
        List<class_640> out = new ArrayList<>(in);
        // Key 0 for anyone in members or friends, otherwise 1; List.sort is stable, so each group
        // keeps its incoming order. Members count here even when snap.inGroup() is false.
        out.sort(Comparator.comparingInt(e -> in(snap.members(), e.method_2966().name())
                || in(snap.friends(), e.method_2966().name()) ? 0 : 1));
        return out;
    }

    private static boolean in(List<String> list, String name) {
        // Case-insensitive linear scan; an empty list never matches.
        for (String s : list) if (s.equalsIgnoreCase(name)) return true;
        return false;
    }

    /** Restyled nickname for the tab list entry, with the ping appended when enabled. */
    public class_2561 decorate(class_640 entry, class_2561 base) {
        String name = entry.method_2966().name();
        Activity.Snapshot snap = Activity.snapshot();
        Integer color = null;
        // The first matching branch wins, so a friend who is also a group member gets the group
        // colour. Only this own-name check is case-sensitive; the others use in().
        if (self.value && name.equals(class_310.method_1551().method_1548().method_1676())) {
            color = selfColor.value;
        } else if (group.value && snap.inGroup() && in(snap.members(), name)) {
            color = groupColor.value;
        } else if (friends.value && in(snap.friends(), name)) {
            color = friendColor.value;
        }
        // When coloured, a new literal is built from base's string with the chosen colour;
        // otherwise the result comes from base.method_27661().
        class_5250 out = color != null
                ? class_2561.method_43470(base.getString()).method_54663(color.intValue())
                : base.method_27661();
        if (ping.value) {
            // For example, a latency of 85 appends " 85 мс" in grey 0xA0A0A0 after the name.
            out.method_10852(class_2561.method_43470(" " + entry.method_2959() + " мс")
                    .method_54663(0xA0A0A0));
        }
        return out;
    }
}
