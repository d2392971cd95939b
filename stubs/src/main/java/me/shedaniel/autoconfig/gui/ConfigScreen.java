// Stand-in for the screen Cloth Config builds for an AutoConfig class: lists each option (its language text) and its value; closing
// saves the config and returns to the parent screen.
package me.shedaniel.autoconfig.gui;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import me.shedaniel.autoconfig.ConfigHolder;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;

public class ConfigScreen extends class_437 {
    private final class_437 parent;
    private final ConfigHolder<?> holder;

    public ConfigScreen(class_437 parent, ConfigHolder<?> holder) {
        super(class_2561.method_43471("text.autoconfig." + holder.getDefinition().name() + ".title"));
        this.parent = parent;
        this.holder = holder;
    }

    public class_437 parent() {
        return parent;
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        int y = 10;
        context.method_51433(field_22793, field_22785.getString(), 10, y, 0xFFFFFF, false);
        Object config = holder.getConfig();
        // Each non-static field is drawn as a line of text with its translated name and value,
        // with no widgets, so nothing can be edited here, unlike Cloth Config's screen, which has
        // an entry for each option.
        for (Field f : config.getClass().getDeclaredFields()) {
            if (Modifier.isStatic(f.getModifiers())) continue;
            f.setAccessible(true);
            Object value;
            try {
                value = f.get(config);
            } catch (IllegalAccessException e) {
                value = "?";
            }
            y += 12;
            context.method_51433(field_22793, class_2561.method_43471("text.autoconfig." + holder.getDefinition().name() + ".option." + f.getName()).getString() + ": " + value, 10, y, 0xFFFFFF, false);
        }
        super.method_25394(context, mouseX, mouseY, delta);
    }

    @Override
    public void method_25419() {
        holder.save();
        if (field_22787 != null) field_22787.method_1507(parent);
    }
}
