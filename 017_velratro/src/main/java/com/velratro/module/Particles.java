/*
 * Builds a settings panel with one on/off toggle for each entry of a registry of particle types,
 * plus a master switch and percentage sliders for particle amount and size, and answers
 * per-particle questions through two static methods. The constructor reads the registry, sorts the
 * entries by path, and labels each one with a Russian name from RU or with a name built from the
 * path. It adds an item icon from ICONS when that icon resolves, and stores each toggle in perType
 * keyed by particle type. hide and resize reach the settings through the static INSTANCE, so they
 * do nothing until a Particles has been constructed, and they act only while the module is active.
 */
package com.velratro.module;

import com.velratro.config.Draft;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_1792;
import net.minecraft.class_1802;
import net.minecraft.class_2394;
import net.minecraft.class_2396;
import net.minecraft.class_2960;
import net.minecraft.class_5321;
import net.minecraft.class_703;
import net.minecraft.class_7923;

/** Управляет каждой частицей Minecraft отдельно: включение, количество и размер. */
public final class Particles extends Module {
    /**
     * Set by the constructor to the most recently built instance; hide and resize read it and
     * treat null as no module, so building a second Particles points both static methods at the
     * new one.
     */
    public static Particles INSTANCE;

    /**
     * Percent of particles that hide lets through by chance; at 100 the random draw is skipped and
     * nothing is dropped for this reason.
     */
    public final Setting.Slider amount = new Setting.Slider("amount", "Количество частиц, %", 0, 100, 5, 100);
    /**
     * Particle size in percent; resize divides it by 100 to get the scale factor, so 50 gives 0.5,
     * and 100 leaves particles untouched.
     */
    public final Setting.Slider size = new Setting.Slider("size", "Размер частиц, %", 25, 200, 5, 100);
    /**
     * When its value is false, hide suppresses every particle whatever the per-type toggles say;
     * its draft value also controls whether the sliders and toggles are shown.
     */
    public final Setting.Bool master = new Setting.Bool("master", "Показывать частицы", true);

    /** Русские названия частиц по их имени в реестре. */
    private static final Map<String, String> RU = Map.ofEntries(
            Map.entry("angry_villager", "Злой житель"),
            Map.entry("block", "Осколки блока"),
            Map.entry("block_marker", "Метка блока"),
            Map.entry("bubble", "Пузырьки"),
            Map.entry("cloud", "Облачко"),
            Map.entry("copper_fire_flame", "Медное пламя"),
            Map.entry("crit", "Крит"),
            Map.entry("damage_indicator", "Индикатор урона"),
            Map.entry("dragon_breath", "Дыхание дракона"),
            Map.entry("dripping_lava", "Капающая лава"),
            Map.entry("falling_lava", "Падающая лава"),
            Map.entry("landing_lava", "Лава на земле"),
            Map.entry("dripping_water", "Капающая вода"),
            Map.entry("falling_water", "Падающая вода"),
            Map.entry("dust", "Пыль (редстоун)"),
            Map.entry("dust_color_transition", "Пыль с переходом цвета"),
            Map.entry("effect", "Эффект зелья"),
            Map.entry("elder_guardian", "Древний страж"),
            Map.entry("enchanted_hit", "Удар с зачарованием"),
            Map.entry("enchant", "Зачарование"),
            Map.entry("end_rod", "Стержень Края"),
            Map.entry("entity_effect", "Эффект существа"),
            Map.entry("explosion_emitter", "Источник взрыва"),
            Map.entry("explosion", "Взрыв"),
            Map.entry("gust", "Порыв ветра"),
            Map.entry("small_gust", "Малый порыв ветра"),
            Map.entry("gust_emitter_large", "Большой источник порывов"),
            Map.entry("gust_emitter_small", "Малый источник порывов"),
            Map.entry("sonic_boom", "Звуковой удар"),
            Map.entry("falling_dust", "Падающая пыль"),
            Map.entry("firework", "Фейерверк"),
            Map.entry("fishing", "Рыбалка"),
            Map.entry("flame", "Пламя"),
            Map.entry("infested", "Заражение"),
            Map.entry("cherry_leaves", "Листья вишни"),
            Map.entry("pale_oak_leaves", "Листья бледного дуба"),
            Map.entry("tinted_leaves", "Окрашенные листья"),
            Map.entry("sculk_soul", "Душа скалка"),
            Map.entry("sculk_charge", "Заряд скалка"),
            Map.entry("sculk_charge_pop", "Разряд скалка"),
            Map.entry("soul_fire_flame", "Пламя душ"),
            Map.entry("soul", "Душа"),
            Map.entry("flash", "Вспышка"),
            Map.entry("happy_villager", "Довольный житель"),
            Map.entry("composter", "Компостер"),
            Map.entry("heart", "Сердечки"),
            Map.entry("instant_effect", "Мгновенный эффект"),
            Map.entry("item", "Осколки предмета"),
            Map.entry("vibration", "Вибрация"),
            Map.entry("trail", "След"),
            Map.entry("item_slime", "Слизь предмета"),
            Map.entry("item_cobweb", "Паутина предмета"),
            Map.entry("item_snowball", "Снежок"),
            Map.entry("large_smoke", "Густой дым"),
            Map.entry("lava", "Искры лавы"),
            Map.entry("mycelium", "Мицелий"),
            Map.entry("note", "Ноты"),
            Map.entry("poof", "Облачко исчезновения"),
            Map.entry("portal", "Портал"),
            Map.entry("rain", "Дождь"),
            Map.entry("smoke", "Дым"),
            Map.entry("white_smoke", "Белый дым"),
            Map.entry("sneeze", "Чихание"),
            Map.entry("spit", "Плевок"),
            Map.entry("squid_ink", "Чернила кальмара"),
            Map.entry("sweep_attack", "Взмах мечом"),
            Map.entry("totem_of_undying", "Тотем бессмертия"),
            Map.entry("underwater", "Под водой"),
            Map.entry("splash", "Брызги"),
            Map.entry("witch", "Ведьма"),
            Map.entry("bubble_pop", "Лопнувший пузырь"),
            Map.entry("current_down", "Течение вниз"),
            Map.entry("bubble_column_up", "Пузырьки вверх"),
            Map.entry("nautilus", "Наутилус"),
            Map.entry("dolphin", "Дельфин"),
            Map.entry("campfire_cosy_smoke", "Дым костра"),
            Map.entry("campfire_signal_smoke", "Сигнальный дым"),
            Map.entry("dripping_honey", "Капающий мёд"),
            Map.entry("falling_honey", "Падающий мёд"),
            Map.entry("landing_honey", "Мёд на земле"),
            Map.entry("falling_nectar", "Падающий нектар"),
            Map.entry("falling_spore_blossom", "Падающие споры цветка"),
            Map.entry("ash", "Пепел"),
            Map.entry("crimson_spore", "Багровые споры"),
            Map.entry("warped_spore", "Искажённые споры"),
            Map.entry("spore_blossom_air", "Споры цветка"),
            Map.entry("dripping_obsidian_tear", "Капающая слеза"),
            Map.entry("falling_obsidian_tear", "Падающая слеза"),
            Map.entry("landing_obsidian_tear", "Слеза на земле"),
            Map.entry("reverse_portal", "Обратный портал"),
            Map.entry("white_ash", "Белый пепел"),
            Map.entry("small_flame", "Малое пламя"),
            Map.entry("snowflake", "Снежинки"),
            Map.entry("dripping_dripstone_lava", "Капающая лава сталактита"),
            Map.entry("falling_dripstone_lava", "Падающая лава сталактита"),
            Map.entry("dripping_dripstone_water", "Капающая вода сталактита"),
            Map.entry("falling_dripstone_water", "Падающая вода сталактита"),
            Map.entry("glow_squid_ink", "Светящиеся чернила"),
            Map.entry("glow", "Свечение"),
            Map.entry("wax_on", "Вощение"),
            Map.entry("wax_off", "Снятие воска"),
            Map.entry("electric_spark", "Электрическая искра"),
            Map.entry("scrape", "Скребок"),
            Map.entry("shriek", "Крик"),
            Map.entry("egg_crack", "Трещина яйца"),
            Map.entry("dust_plume", "Шлейф пыли"),
            Map.entry("trial_spawner_detected_player", "Спаунер испытаний видит игрока"),
            Map.entry("trial_spawner_detected_player_ominous", "Зловещий спаунер видит игрока"),
            Map.entry("vault_connection", "Связь хранилища"),
            Map.entry("dust_pillar", "Столб пыли"),
            Map.entry("ominous_spawning", "Зловещий спаун"),
            Map.entry("raid_omen", "Знамение набега"),
            Map.entry("trial_omen", "Знамение испытаний"),
            Map.entry("block_crumble", "Крошение блока"),
            Map.entry("firefly", "Светлячки"));

    /** Иконка-предмет для частицы по её имени в реестре. */
    private static final Map<String, String> ICONS = Map.ofEntries(
            Map.entry("angry_villager", "emerald"), Map.entry("block", "dirt"), Map.entry("block_marker", "barrier"),
            Map.entry("bubble", "glass_bottle"), Map.entry("cloud", "white_wool"), Map.entry("copper_fire_flame", "copper_ingot"),
            Map.entry("crit", "iron_sword"), Map.entry("damage_indicator", "red_dye"), Map.entry("dragon_breath", "dragon_breath"),
            Map.entry("dripping_lava", "lava_bucket"), Map.entry("falling_lava", "lava_bucket"), Map.entry("landing_lava", "lava_bucket"),
            Map.entry("dripping_water", "water_bucket"), Map.entry("falling_water", "water_bucket"), Map.entry("dust", "redstone"),
            Map.entry("dust_color_transition", "redstone_torch"), Map.entry("effect", "potion"), Map.entry("elder_guardian", "prismarine_shard"),
            Map.entry("enchanted_hit", "enchanted_book"), Map.entry("enchant", "enchanting_table"), Map.entry("end_rod", "end_rod"),
            Map.entry("entity_effect", "splash_potion"), Map.entry("explosion_emitter", "tnt"), Map.entry("explosion", "tnt"),
            Map.entry("gust", "wind_charge"), Map.entry("small_gust", "wind_charge"), Map.entry("gust_emitter_large", "wind_charge"),
            Map.entry("gust_emitter_small", "wind_charge"), Map.entry("sonic_boom", "echo_shard"), Map.entry("falling_dust", "sand"),
            Map.entry("firework", "firework_rocket"), Map.entry("fishing", "fishing_rod"), Map.entry("flame", "torch"),
            Map.entry("infested", "stone"), Map.entry("cherry_leaves", "cherry_leaves"), Map.entry("pale_oak_leaves", "pale_oak_leaves"),
            Map.entry("tinted_leaves", "oak_leaves"), Map.entry("sculk_soul", "sculk"), Map.entry("sculk_charge", "sculk_catalyst"),
            Map.entry("sculk_charge_pop", "sculk_catalyst"), Map.entry("soul_fire_flame", "soul_torch"), Map.entry("soul", "soul_sand"),
            Map.entry("flash", "firework_star"), Map.entry("happy_villager", "emerald"), Map.entry("composter", "composter"),
            Map.entry("heart", "golden_apple"), Map.entry("instant_effect", "splash_potion"), Map.entry("item", "item_frame"),
            Map.entry("vibration", "echo_shard"), Map.entry("trail", "lead"), Map.entry("item_slime", "slime_ball"),
            Map.entry("item_cobweb", "cobweb"), Map.entry("item_snowball", "snowball"), Map.entry("large_smoke", "campfire"),
            Map.entry("lava", "lava_bucket"), Map.entry("mycelium", "mycelium"), Map.entry("note", "note_block"),
            Map.entry("poof", "bone_meal"), Map.entry("portal", "obsidian"), Map.entry("rain", "light_blue_dye"),
            Map.entry("smoke", "coal"), Map.entry("white_smoke", "campfire"), Map.entry("sneeze", "slime_ball"),
            Map.entry("spit", "wheat"), Map.entry("squid_ink", "ink_sac"), Map.entry("sweep_attack", "diamond_sword"),
            Map.entry("totem_of_undying", "totem_of_undying"), Map.entry("underwater", "water_bucket"), Map.entry("splash", "water_bucket"),
            Map.entry("witch", "splash_potion"), Map.entry("bubble_pop", "glass_bottle"), Map.entry("current_down", "blue_ice"),
            Map.entry("bubble_column_up", "soul_sand"), Map.entry("nautilus", "nautilus_shell"), Map.entry("dolphin", "dolphin_spawn_egg"),
            Map.entry("campfire_cosy_smoke", "campfire"), Map.entry("campfire_signal_smoke", "hay_block"), Map.entry("dripping_honey", "honey_bottle"),
            Map.entry("falling_honey", "honey_bottle"), Map.entry("landing_honey", "honeycomb"), Map.entry("falling_nectar", "honey_bottle"),
            Map.entry("falling_spore_blossom", "spore_blossom"), Map.entry("ash", "gray_dye"), Map.entry("crimson_spore", "crimson_fungus"),
            Map.entry("warped_spore", "warped_fungus"), Map.entry("spore_blossom_air", "spore_blossom"), Map.entry("dripping_obsidian_tear", "crying_obsidian"),
            Map.entry("falling_obsidian_tear", "crying_obsidian"), Map.entry("landing_obsidian_tear", "crying_obsidian"),
            Map.entry("reverse_portal", "ender_eye"), Map.entry("white_ash", "bone_meal"), Map.entry("small_flame", "torch"),
            Map.entry("snowflake", "snowball"), Map.entry("dripping_dripstone_lava", "pointed_dripstone"),
            Map.entry("falling_dripstone_lava", "pointed_dripstone"), Map.entry("dripping_dripstone_water", "pointed_dripstone"),
            Map.entry("falling_dripstone_water", "pointed_dripstone"), Map.entry("glow_squid_ink", "glow_ink_sac"),
            Map.entry("glow", "glow_berries"), Map.entry("wax_on", "honeycomb"), Map.entry("wax_off", "iron_axe"),
            Map.entry("electric_spark", "lightning_rod"), Map.entry("scrape", "brush"), Map.entry("shriek", "sculk_shrieker"),
            Map.entry("egg_crack", "egg"), Map.entry("dust_plume", "brush"), Map.entry("trial_spawner_detected_player", "trial_spawner"),
            Map.entry("trial_spawner_detected_player_ominous", "trial_key"), Map.entry("vault_connection", "vault"),
            Map.entry("dust_pillar", "gravel"), Map.entry("ominous_spawning", "ominous_bottle"), Map.entry("raid_omen", "ominous_banner"),
            Map.entry("trial_omen", "ominous_bottle"), Map.entry("block_crumble", "cobblestone"), Map.entry("firefly", "glowstone_dust"));

    /**
     * Maps each particle type to its toggle; filled once in the constructor and afterwards only
     * read by hide, so a type with no entry here passes the per-type check and is filtered only by
     * master and amount.
     */
    private final Map<class_2396<?>, Setting.Bool> perType = new HashMap<>();

    /**
     * Settings are added master first, then the two sliders, then a section heading and the
     * per-particle toggles, and finishSettings is called only after all of them exist.
     */
    public Particles() {
        super("particles", "Particles", "Ручное включение и выключение каждой частицы Minecraft, их количество и размер", "sparkles");
        INSTANCE = this;
        this.keybind.key = -1;
        settings.add(master);
        settings.add(amount);
        settings.add(size);

        settings.add(new Setting.Section("ВСЕ ЧАСТИЦЫ MINECRAFT"));
        // Registry entries are copied into a list of identifier and type pairs so they can be
        // sorted, instead of relying on the registry's own iteration order.
        List<Map.Entry<class_2960, class_2396<?>>> list = new ArrayList<>();
        for (Map.Entry<class_5321<class_2396<?>>, class_2396<?>> e : class_7923.field_41180.method_29722()) {
            list.add(Map.entry(e.getKey().method_29177(), e.getValue()));
        }
        // Sorted by the path part of the identifier alone, ignoring the namespace, so toggles come
        // out alphabetically, for example ash before bubble.
        list.sort(Comparator.comparing(e -> e.getKey().method_12832()));
        for (Map.Entry<class_2960, class_2396<?>> e : list) {
            String path = e.getKey().method_12832();
            // When RU has no entry, the label is the path with its first letter upper-cased and
            // underscores turned into spaces, so a path such as sonic_wave would become Sonic
            // wave; charAt(0) needs a non-empty path.
            String ru = RU.getOrDefault(path, Character.toUpperCase(path.charAt(0)) + path.substring(1).replace('_', ' '));
            // Every toggle starts enabled, and its id is p_ followed by the path, so the id is
            // unique only as far as paths are unique.
            Setting.Bool b = new Setting.Bool("p_" + path, ru, true);
            // Not every path has an icon; a missing ICONS entry gives null and the toggle simply
            // gets no icon.
            String icon = ICONS.get(path);
            if (icon != null) {
                // Looks the icon name up as an identifier in the item registry; an unknown name is
                // expected to come back as the class_1802.field_8162 value tested below rather
                // than null.
                class_1792 item = class_7923.field_41178.method_63535(class_2960.method_60656(icon));
                // The class_1802.field_8162 result is treated as no icon found, so the toggle is
                // left without one.
                if (item != class_1802.field_8162) b.icon(item);
            }
            // Each toggle is visible only while Draft.bool(master) is true, so switching master
            // off in the panel collapses the whole list.
            b.showIf(() -> Draft.bool(master));
            // Keyed by the type object itself, the same kind of value hide later gets from
            // params.method_10295().
            perType.put(e.getValue(), b);
            settings.add(b);
        }
        // The sliders share the toggles' visibility rule, so master off hides every control except
        // master itself.
        amount.showIf(() -> Draft.bool(master));
        size.showIf(() -> Draft.bool(master));
        // Called once, only after every setting including all per-particle toggles has been added.
        finishSettings();
    }

    /** Решает, скрыть ли эту частицу. */
    public static boolean hide(class_2394 params) {
        // Read into a local so the null check and every later read use the same instance even if
        // INSTANCE is reassigned meanwhile.
        Particles p = INSTANCE;
        // With no instance, or while the module is inactive, no particle is hidden.
        if (p == null || !p.isActive()) return false;
        // Master off hides every particle before any per-type lookup or random draw.
        if (!p.master.value) return true;
        // A type that was not in the registry when the constructor ran yields null here and skips
        // the per-type check.
        Setting.Bool b = p.perType.get(params.method_10295());
        // A disabled toggle hides its type outright, without the random thinning.
        if (b != null && !b.value) return true;
        // Math.random() * 100 lies in [0, 100), so with amount 30 the particle is hidden when the
        // draw is 30 or more, about 70 percent of the time; amount 0 hides every particle, and at
        // 100 the short-circuit skips the draw.
        return p.amount.value < 100 && Math.random() * 100 >= p.amount.value;
    }

    /** Масштабирует частицу. */
    public static void resize(class_703 particle) {
        // Same local copy of INSTANCE as in hide, so both checks below read one instance.
        Particles p = INSTANCE;
        // With no instance, or while the module is inactive, the particle keeps its own size.
        if (p == null || !p.isActive()) return;
        // Size 100 would give a factor of 1.0, so the call is skipped.
        if (p.size.value == 100) return;
        // Dividing by 100.0 gives a fractional factor, so size 150 gives 1.5 and size 25 gives
        // 0.25, which is passed to method_3087 on the particle.
        particle.method_3087((float) (p.size.value / 100.0));
    }
}
