/*
 * Groups four independent client modules that each register their settings in the constructor and
 * publish themselves through a static INSTANCE field, which their static hooks (render, draw,
 * attacked) read so callers need no reference. The shulker preview takes the hovered slot, reads
 * the stack's container contents and draws them as a scaled nine-by-three grid placed around the
 * open container. The low-HP module draws pulsing red edges and a heart each frame, and tick plays
 * a heartbeat on a health-dependent timer. The item highlighter picks a tint per stack by item
 * type or display-name substring, and the hit-sound module plays one of eight sounds on a
 * qualifying hit. Every static hook returns early while its INSTANCE is null or inactive.
 */
package com.velratro.module;

import com.velratro.config.Draft;
import com.velratro.gui.Gfx;

import java.util.List;
import java.util.Locale;

import net.minecraft.class_10799;
import net.minecraft.class_1109;
import net.minecraft.class_1735;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_239;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3414;
import net.minecraft.class_3417;
import net.minecraft.class_3966;
import net.minecraft.class_465;
import net.minecraft.class_9288;
import net.minecraft.class_9334;

/** Extra screen modules: low-HP warning, shulker preview, item highlighting and hit sounds. */
public final class ScreenExtras {
    /**
     * Only holds nested module classes, so it is never instantiated.
     */
    private ScreenExtras() {}

    /** Peeks inside a shulker box from the inventory. */
    public static final class ShulkerPreview extends Module {
        /**
         * Set by the constructor, so the most recently built instance is the one the static render
         * hook uses.
         */
        public static ShulkerPreview INSTANCE;

        public final Setting.Bool pvpOff    = new Setting.Bool("pvpOff", "Не работать в PvP-режиме", false);
        public final Setting.Bool auctionOff = new Setting.Bool("auctionOff", "Не работать на аукционе", false);
        public final Setting.Bool shiftOnly = new Setting.Bool("shiftOnly", "Показывать только с Shift", false);
        /**
         * Read as a percentage in render, so the default 100 draws the window at its natural
         * 170-pixel width and 160 at 272 pixels.
         */
        public final Setting.Slider size    = new Setting.Slider("size", "Размер окна, %", 60.0, 160.0, 10.0, 100.0);
        public final Setting.Bool counts    = new Setting.Bool("counts", "Количество и прочность", true);
        public final Setting.Bool name      = new Setting.Bool("name", "Название шалкера сверху", true);
        public final Setting.Mode back      = new Setting.Mode("back", "Цвет фона", 0, HudStyle.BACK_NAMES);
        public final Setting.Mode border    = new Setting.Mode("border", "Цвет рамки", 0, Palette.NAMES);

        public ShulkerPreview() {
            super("shulkerpreview", "Shulker Preview", "Что лежит в шалкере, при наведении в инвентаре", "cube");
            INSTANCE = this;
            keybind.key = -1;
            for (Setting setting : new Setting[]{pvpOff, auctionOff, shiftOnly, size, counts, name, back, border}) {
                settings.add(setting);
            }
            finishSettings();
        }

        /**
         * Runs the cheap slot and component checks first, then the user's suppression options,
         * then computes a screen position and hands off to window.
         */
        public static void render(class_332 graphics, class_465<?> screen) {
            if (INSTANCE == null || !INSTANCE.isActive()) return;
            class_1735 slot = ItemScroller.hovered(screen);
            if (slot == null || !slot.method_7681()) return;
            class_9288 contents = (class_9288) slot.method_7677().method_58694(class_9334.field_49622);
            // Both tests must pass: a stack carrying a contents component whose item's string form
            // lacks "shulker_box" is not previewed.
            if (contents == null || !slot.method_7677().method_7909().toString().contains("shulker_box")) return;

            ShulkerPreview self = INSTANCE;
            class_310 mc = class_310.method_1551();
            if (self.pvpOff.value && FastExp.fighting()) return;
            if (self.auctionOff.value && AuctionHelper.isAuction(screen)) return;
            // Either of the two key codes satisfies the shift-only option, so both keys count.
            if (self.shiftOnly.value && !KeyInput.isDown(mc.method_22683(), 340)
                    && !KeyInput.isDown(mc.method_22683(), 344)) return;

            List<class_1799> stacks = contents.method_57489().toList();
            // The cast assumes every screen passed in implements ContainerInfo; any other screen
            // would throw ClassCastException here.
            ContainerInfo info = (ContainerInfo) screen;
            float scale = (float) self.size.value / 100.0F;
            int width = 170;
            int height = 62 + (self.name.value ? 14 : 0);
            // Centres the scaled window over the container and clamps it 4 pixels inside the
            // screen; at scale 1.0 with a container left of 100 and width 176, x is 100 + (176 -
            // 170) / 2 = 103.
            int x = Math.max(4, Math.min(graphics.method_51421() - (int) (width * scale) - 4,
                    info.bl$left() + (info.bl$w() - (int) (width * scale)) / 2));
            // place the preview above the container when there is room for it,
            // otherwise just below the container
            int y = info.bl$top() >= height * scale + 4.0F
                    ? (int) (info.bl$top() - height * scale - 4.0F)
                    : info.bl$top() + info.bl$h() + 4;
            // Keeps the window at least 2 pixels inside the top and bottom edges, which matters
            // when the below-container fallback would run off a short screen.
            y = Math.max(2, Math.min(graphics.method_51443() - (int) (height * scale) - 2, y));
            graphics.method_71048(); // let the preview draw on top of the container panel
            // The title is the hovered stack's display name, drawn only when the name option is
            // on.
            self.window(graphics, x, y, scale, slot.method_7677().method_7964().getString(), stacks);
        }

        /** Draws the preview window at a position, scaled. */
        public void window(class_332 graphics, float x, float y, float scale, String title,
                           List<class_1799> stacks) {
            // Layout uses unscaled units (170 wide, 62 or 76 tall), matching the size render
            // assumed when it clamped the position.
            class_310 mc = class_310.method_1551();
            int title_h = name.value ? 14 : 0;
            int width = 170;
            int height = 62 + title_h;

            graphics.method_51448().pushMatrix();
            // Translate comes before scale so x and y stay in screen pixels while everything drawn
            // afterwards is scaled about the window's top-left corner.
            graphics.method_51448().translate(x, y);
            graphics.method_51448().scale(scale, scale);
            Gfx.beginGui();
            Gfx.setAlpha(1f);
            // The border colour receives a value that grows by one every three seconds, letting
            // the palette vary over time.
            Gfx.box(graphics, 0, 0, width, height, 7, HudStyle.back(back.index, 245),
                    Palette.color(border.index, System.nanoTime() / 3.0e9, 170));
            // Background index 6 gets near-black title text, every other background white.
            if (name.value) Gfx.text(graphics, Gfx.Face.BOLD, title, 6, 9, back.index == 6 ? 0xFF111111 : 0xFFFFFFFF, 8);
            // All 27 cells are always drawn, even when the box holds fewer stacks; stacks beyond
            // the 27th are ignored. For i = 10, the cell sits at x = 5 + 1 * 18 = 23 and one row
            // down.
            for (int i = 0; i < 27; i++) {
                int cell_x = 5 + (i % 9) * 18;
                int cell_y = 5 + title_h + (i / 9) * 18;
                graphics.method_25294(cell_x, cell_y, cell_x + 16, cell_y + 16, 0x28FFFFFF);
                // The index check is needed because the contents list can be shorter than 27.
                if (i < stacks.size() && !stacks.get(i).method_7960()) {
                    graphics.method_51427(stacks.get(i), cell_x, cell_y);
                    if (counts.value) graphics.method_51431(mc.field_1772, stacks.get(i), cell_x, cell_y);
                }
            }
            graphics.method_51448().popMatrix();
            // Calls beginGui again after popping the matrix so later GUI drawing starts from the
            // same state this window began with.
            Gfx.beginGui();
        }
    }

    /** Red screen edges, a beating heart and a heartbeat sound when HP is low. */
    public static final class LowHp extends Module {
        public static LowHp INSTANCE;
        public final Setting.Slider hearts = new Setting.Slider("hearts", "Когда сердец меньше", 1.0, 9.0, 1.0, 4.0);
        public final Setting.Slider strength = new Setting.Slider("strength", "Сила красной рамки, %", 20.0, 100.0, 5.0, 60.0);
        public final Setting.Bool pulse   = new Setting.Bool("pulse", "Пульсация", true);
        public final Setting.Bool edges   = new Setting.Bool("edges", "Красные края экрана", true);
        public final Setting.Bool heart   = new Setting.Bool("heart", "Бьющееся сердце над хотбаром", true);
        public final Setting.Bool beat    = new Setting.Bool("beat", "Звук сердцебиения", false);

        /**
         * Millisecond timestamp before which tick plays no beat; it starts at zero, so the first
         * low-health tick plays at once.
         */
        private long nextBeat;

        public LowHp() {
            super("lowhp", "Low HP", "Красные края, сердце и сердцебиение, когда здоровья мало", "shield");
            INSTANCE = this;
            keybind.key = -1;
            for (Setting setting : new Setting[]{hearts, new Setting.Section("ОТОБРАЖЕНИЕ"), edges,
                    strength, pulse, heart, new Setting.Section("ЗВУК"), beat}) {
                settings.add(setting);
            }
            // The strength slider only appears while the draft value of edges is on.
            strength.showIf(() -> Draft.bool(edges));
            finishSettings();
        }

        /**
         * Health is compared with hearts * 2 because each heart is two health points; with hearts
         * at 4, health below 8 counts as low, provided a player exists and passes the three state
         * checks.
         */
        private static boolean low(class_310 mc, LowHp self) {
            return mc.field_1724 != null && !mc.field_1724.method_29504() && !mc.field_1724.method_68878()
                    && !mc.field_1724.method_7325() && mc.field_1724.method_6032() < self.hearts.value * 2.0;
        }

        @Override
        public void tick() {
            class_310 mc = class_310.method_1551();
            if (!isActive() || !beat.value || !low(mc, this)) return;
            long now = System.currentTimeMillis();
            if (now < nextBeat) return;
            // Lower health shortens the gap: with a threshold of 8 and health 4 the next beat is
            // 500 + 700 * 4 / 8 = 850 ms away, falling toward 500 ms as health nears zero.
            nextBeat = now + (long) (500.0 + 700.0F * mc.field_1724.method_6032() / (hearts.value * 2.0));
            mc.method_1483().method_4873(class_1109.method_4757(class_3417.field_38068, 1.0F, 0.8F));
        }

        public static void render(class_332 graphics) {
            LowHp self = INSTANCE;
            class_310 mc = class_310.method_1551();
            if (self == null || !self.isActive() || !low(mc, self)) return;
            // Oscillates between 0.3 and 1.0 with a period of about one second; with pulse off the
            // edges stay at full strength.
            double pulse = self.pulse.value ? 0.65 + 0.35 * Math.sin(System.nanoTime() / 1.6e8) : 1.0;
            int w = graphics.method_51421(), h = graphics.method_51443();

            if (self.heart.value) {
                // a beating heart that pulses in time with the low-HP pulse
                float beat = (float) (1.0 + 0.18 * Math.pow(Math.max(0.0, Math.sin(System.nanoTime() / 1.6e8)), 8.0));
                graphics.method_51448().pushMatrix();
                graphics.method_51448().translate(w / 2f, h - 62);
                graphics.method_51448().scale(2.2f * beat, 2.2f * beat);
                // The 9-pixel sprite is drawn from -4 so it is roughly centred on the translated
                // point and grows around it.
                graphics.method_52706(class_10799.field_56883, class_2960.method_60656("hud/heart/full"), -4, -4, 9, 9);
                graphics.method_51448().popMatrix();
            }

            if (!self.edges.value) return;
            for (int i = 0; i < 24; i++) {
                // Alpha falls off quadratically inward; at strength 60 and full pulse, i = 0 gives
                // 96 and i = 12 gives 24, and the maximum 100 * 1.6 = 160 still fits in the alpha
                // byte.
                int alpha = (int) (self.strength.value * 1.6 * pulse * Math.pow(1.0 - i / 24.0, 2.0));
                int color = (alpha << 24) | 0xE01010;
                graphics.method_25294(0, i * 2, w, i * 2 + 2, color);
                graphics.method_25294(0, h - i * 2 - 2, w, h - i * 2, color);
                // Side strips start and end 48 pixels in because the 24 two-pixel top and bottom
                // bands already cover those rows, so corners are not tinted twice.
                graphics.method_25294(i * 2, 48, i * 2 + 2, h - 48, color);
                graphics.method_25294(w - i * 2 - 2, 48, w - i * 2, h - 48, color);
            }
        }
    }

    /** Highlights important items in slots, each kind with its own colour. */
    public static final class ItemHighlight extends Module {
        public static ItemHighlight INSTANCE;

        public final Setting.Bool totem = new Setting.Bool("totem", "Тотемы", true);
        public final Setting.Color totemColor = new Setting.Color("totemColor", "Цвет тотемов", 0xFFC430);
        public final Setting.Bool apple = new Setting.Bool("apple", "Золотые яблоки", true);
        public final Setting.Color appleColor = new Setting.Color("appleColor", "Цвет яблок", 0xFF8A30);
        public final Setting.Bool pearl = new Setting.Bool("pearl", "Эндер-жемчуг", false);
        public final Setting.Color pearlColor = new Setting.Color("pearlColor", "Цвет жемчуга", 0x30D0A0);
        public final Setting.Bool potion = new Setting.Bool("potion", "Зелья", false);
        public final Setting.Color potionColor = new Setting.Color("potionColor", "Цвет зелий", 0xB060E0);
        public final Setting.Bool elytra = new Setting.Bool("elytra", "Элитры", false);
        public final Setting.Color elytraColor = new Setting.Color("elytraColor", "Цвет элитр", 0x6D8DFF);

        /**
         * One switch governs all four name-matched groups below it.
         */
        public final Setting.Bool server = new Setting.Bool("server", "Серверные: трапки, пласты, сферы, талисманы", true);
        public final Setting.Color trapColor = new Setting.Color("trapColor", "Цвет трапок", 0xE5383B);
        public final Setting.Color plateColor = new Setting.Color("plateColor", "Цвет пластов", 0x45E07A);
        public final Setting.Color sphereColor = new Setting.Color("sphereColor", "Цвет сфер", 0x40E0FF);
        public final Setting.Color talismanColor = new Setting.Color("talismanColor", "Цвет талисманов", 0xFF70C0);

        public ItemHighlight() {
            super("itemhighlight", "Item Highlighter", "Подсвечивает важные предметы в хотбаре и инвентаре, у каждого свой цвет", "sparkles");
            INSTANCE = this;
            keybind.key = -1;
            for (Setting setting : new Setting[]{totem, totemColor, apple, appleColor, pearl, pearlColor, potion,
                    potionColor, elytra, elytraColor, server, trapColor, plateColor, sphereColor, talismanColor}) {
                this.settings.add(setting);
            }
            totemColor.showIf(() -> Draft.bool(totem));
            appleColor.showIf(() -> Draft.bool(apple));
            pearlColor.showIf(() -> Draft.bool(pearl));
            potionColor.showIf(() -> Draft.bool(potion));
            elytraColor.showIf(() -> Draft.bool(elytra));
            trapColor.showIf(() -> Draft.bool(server));
            plateColor.showIf(() -> Draft.bool(server));
            sphereColor.showIf(() -> Draft.bool(server));
            talismanColor.showIf(() -> Draft.bool(server));
            totem.icon(class_1802.field_8288);
            apple.icon(class_1802.field_8463);
            pearl.icon(class_1802.field_8634);
            potion.icon(class_1802.field_8574);
            elytra.icon(class_1802.field_8833);
            finishSettings();
        }

        /**
         * The first matching rule wins, item-type rules before name rules; null means no
         * highlight. A totem whose name contains the talisman word skips the totem colour and,
         * when server is on, takes the talisman colour instead.
         */
        private Setting.Color colorOf(class_1799 stack) {
            if (totem.value && stack.method_31574(class_1802.field_8288)
                    && !named(stack, "талисман")) return totemColor;
            if (apple.value && (stack.method_31574(class_1802.field_8463)
                    || stack.method_31574(class_1802.field_8367))) return appleColor;
            if (pearl.value && stack.method_31574(class_1802.field_8634)) return pearlColor;
            if (potion.value && (stack.method_31574(class_1802.field_8574)
                    || stack.method_31574(class_1802.field_8436)
                    || stack.method_31574(class_1802.field_8150))) return potionColor;
            if (elytra.value && stack.method_31574(class_1802.field_8833)) return elytraColor;
            if (!server.value) return null;
            if (named(stack, "трапк")) return trapColor;
            // The trailing space means the word must be followed by a space; a name ending in it
            // or continuing into a longer word does not match.
            if (named(stack, "пласт ")) return plateColor;
            if (named(stack, "сфера")) return sphereColor;
            if (named(stack, "талисман")) return talismanColor;
            return null;
        }

        private static boolean named(class_1799 stack, String word) {
            // Lowercasing with Locale.ROOT makes the substring test case-insensitive regardless of
            // the default locale.
            return stack.method_7964().getString().toLowerCase(Locale.ROOT).contains(word);
        }

        /** Draws a coloured underline and a light tint over an inventory slot. */
        public static void draw(class_332 graphics, int x, int y, class_1799 stack) {
            if (INSTANCE == null || !INSTANCE.isActive() || stack.method_7960()) return;
            Setting.Color tint = INSTANCE.colorOf(stack);
            if (tint == null) return;
            // The stored colour has no alpha, so it is forced opaque; 0xFFC430 becomes 0xFFFFC430
            // for the underline and 0x30FFC430 for the overlay.
            int color = 0xFF000000 | tint.value;
            // A one-pixel line on the slot's bottom row, drawn before the translucent tint that
            // covers the whole 16 by 16 slot.
            graphics.method_25294(x, y + 15, x + 16, y + 16, color);
            graphics.method_25294(x, y, x + 16, y + 16, (color & 0xFFFFFF) | 0x30000000);
        }
    }

    /** Plays a chosen sound every time the player hits an entity. */
    public static final class HitSounds extends Module {
        public static HitSounds INSTANCE;
        /**
         * Positions match the cases in play, so a mode index selects both the label and the sound.
         */
        public static final String[] NAMES = {
                "Опыт", "Колокольчик", "Щелчок", "Наковальня", "Пузырь", "Нота", "Аметист", "Кость"
        };

        public final Setting.Mode sound = new Setting.Mode("sound", "Звук", 0, NAMES);
        public final Setting.Slider volume = new Setting.Slider("volume", "Громкость, %", 10.0, 100.0, 5.0, 60.0);
        /**
         * Divided by 100 in play, so the range 50 to 200 gives 0.5 to 2.0.
         */
        public final Setting.Slider pitch = new Setting.Slider("pitch", "Высота, %", 50.0, 200.0, 5.0, 100.0);
        public final Setting.Action test = new Setting.Action("test", "Проверить звук", "Играть");

        public HitSounds() {
            super("hitsounds", "Hit Sounds", "Свой звук, когда вы бьёте по существу", "bolt");
            INSTANCE = this;
            keybind.key = -1;
            for (Setting setting : new Setting[]{sound, volume, pitch, test}) {
                settings.add(setting);
            }
            // The test button plays the sound chosen in Draft rather than the stored sound index.
            test.run = () -> play(Draft.mode(sound));
            finishSettings();
        }

        public void playSelected() { play(sound.index); }

        private void play(int index) {
            // Index 0 and any out-of-range index fall to the default sound; some fields are
            // unwrapped with comp_349 to yield a class_3414 while others already are one.
            class_3414 event = switch (index) {
                case 1 -> class_3417.field_14793.comp_349();
                case 2 -> class_3417.field_15015.comp_349();
                case 3 -> class_3417.field_14833;
                case 4 -> class_3417.field_15065;
                case 5 -> class_3417.field_14622.comp_349();
                case 6 -> class_3417.field_26980;
                case 7 -> class_3417.field_15069;
                default -> class_3417.field_14627;
            };
            // The pitch value is passed before the volume value.
            class_310.method_1551().method_1483().method_4873(class_1109.method_4757(event,
                    (float) (pitch.value / 100.0), (float) (volume.value / 100.0)));
        }

        public static void attacked(class_239 hit) {
            // Only a class_3966 result plays a sound; any other class_239 subtype is ignored.
            if (INSTANCE != null && INSTANCE.isActive() && hit instanceof class_3966) INSTANCE.play(INSTANCE.sound.index);
        }
    }
}
