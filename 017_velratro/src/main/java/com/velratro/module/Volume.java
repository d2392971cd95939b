/*
 * Volume gives loud game sounds their own volume sliders. The constructor registers one slider per
 * group of sound-id prefixes. The static factor method then checks each sound's id against those
 * groups in registration order and returns the first matching slider's value as a multiplier. The
 * constructor stores the module in the shared static INSTANCE, so factor returns 1 until a Volume
 * has been constructed.
 */
package com.velratro.module;

import net.minecraft.class_1113;
import net.minecraft.class_1792;
import net.minecraft.class_1802;

/**
 * Separate volume sliders for loud sounds; each slider covers one or more sound id prefixes.
 */
public final class Volume extends Module {

    public Volume() {
        super("volume", "Volume",
                "Отдельная громкость для громких звуков: фейерверки, взрывы, гром, драконы, боссы и другие. Список будет расти",
                "sprint");
        // factor reads the sliders through this static, so it must be set before any lookup can
        // use them.
        INSTANCE = this;

        // No key by default.
        keybind.key = -1;

        // Sound name prefixes map one slider to one or more game sounds.
        sound("firework", "Фейерверки", class_1802.field_8639, 40, "entity.firework_rocket");
        sound("xpBottle", "Бутылки опыта", class_1802.field_8287, 40, "entity.experience_bottle");
        sound("explosions", "Взрывы", class_1802.field_8626, 100, "entity.generic.explode", "entity.tnt", "entity.creeper.primed");
        sound("thunder", "Гром и молнии", class_1802.field_27051, 100, "entity.lightning_bolt");
        sound("bottleFill", "Набирание воды в бутылочку", class_1802.field_8574, 100, "item.bottle.fill");
        // dragonDeath must stay above dragon: "entity.ender_dragon.death" also starts with
        // "entity.ender_dragon", and factor stops at the first match, so swapping them would send
        // the death sound to the general dragon slider.
        sound("dragonDeath", "Убийство дракона Края", class_1802.field_8840, 100, "entity.ender_dragon.death");
        sound("dragon", "Дракон Края", class_1802.field_8712, 100, "entity.ender_dragon");
        sound("wither", "Иссушитель", class_1802.field_8791, 100, "entity.wither");
        sound("warden", "Хранитель", class_1802.field_38746, 100, "entity.warden");
        sound("ghast", "Гасты", class_1802.field_8070, 100, "entity.ghast");
        sound("totem", "Тотем бессмертия", class_1802.field_8288, 100, "item.totem");
        sound("mace", "Булава", class_1802.field_49814, 100, "item.mace");
        sound("windcharge", "Заряд ветра", class_1802.field_49098, 100, "entity.wind_charge", "entity.breeze");
        sound("anvil", "Наковальня", class_1802.field_8782, 100, "block.anvil");
        sound("bell", "Колокол", class_1802.field_16315, 100, "block.bell");
        sound("horn", "Рога и набеги", class_1802.field_39057, 100, "item.goat_horn", "event.raid");
        sound("portal", "Порталы", class_1802.field_8281, 100, "block.portal", "block.end_portal");
        sound("crystal", "Кристаллы Края", class_1802.field_8301, 100, "entity.end_crystal");
        sound("shriek", "Скалк-крикуны", class_1802.field_37538, 100, "block.sculk_shrieker", "entity.elder_guardian");

        finishSettings();
    }

    /**
     * Although declared after the constructor, this initializer runs before the constructor body,
     * so the list exists when sound() is called.
     */
    private final java.util.List<Snd> sounds = new java.util.ArrayList<>();

    private void sound(String key, String name, class_1792 icon, int def, String... prefixes) {
        // Range 0 to 100 in steps of 5; factor divides by 100, so a default of 40 plays the sound
        // at 0.4 of its normal volume.
        var s = new com.velratro.module.Setting.Slider(key, name, 0, 100, 5, def);
        s.icon(icon);
        s.iconSize(26);
        settings.add(s);
        // Registration order here is the order factor searches.
        sounds.add(new Snd(s, prefixes));
    }

    private record Snd(com.velratro.module.Setting.Slider slider, String[] prefixes) {}

    public static Volume INSTANCE;

    /** volume multiplier for a sound: the first slider with a matching prefix, otherwise 1. */
    public static float factor(class_1113 sound) {
        // An absent instance, an inactive module or a null sound leaves the volume unchanged.
        if (INSTANCE == null || !INSTANCE.isActive() || sound == null) return 1f;
        String id = sound.method_4775().method_12832();
        // Example: an id starting with "entity.tnt" matches no firework or xpBottle prefix, then
        // matches explosions, whose slider at 100 gives 1.0 and at 50 gives 0.5.
        for (Snd s : INSTANCE.sounds)
            for (String p : s.prefixes())
                if (id.startsWith(p)) return (float) (s.slider().value / 100.0);
        // Sounds with no matching prefix keep full volume.
        return 1f;
    }

}
