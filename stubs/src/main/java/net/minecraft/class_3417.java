// Stand-in for the game class net.minecraft.class_3417 under intermediary names: the members 017_velratro calls, holding state, neutral return values.
package net.minecraft;

public class class_3417 {
    /**
     * In this stub these sound events are wrapped in direct entries and never registered, unlike
     * the game, which registers each one and holds registry references.
     */
    public static final net.minecraft.class_6880<net.minecraft.class_3414> field_14622 = class_6880.method_40223(class_3414.method_47908(class_2960.method_60656("block.anvil.land")));
    public static final net.minecraft.class_3414 field_14627 = class_3414.method_47908(class_2960.method_60656("ui.button.click"));
    public static final net.minecraft.class_6880<net.minecraft.class_3414> field_14725 = class_6880.method_40223(class_3414.method_47908(class_2960.method_60656("entity.player.levelup")));
    public static final net.minecraft.class_6880<net.minecraft.class_3414> field_14793 = class_6880.method_40223(class_3414.method_47908(class_2960.method_60656("block.note_block.bell")));
    public static final net.minecraft.class_3414 field_14833 = class_3414.method_47908(class_2960.method_60656("entity.experience_orb.pickup"));
    public static final net.minecraft.class_6880<net.minecraft.class_3414> field_15015 = class_6880.method_40223(class_3414.method_47908(class_2960.method_60656("block.note_block.pling")));
    public static final net.minecraft.class_3414 field_15065 = class_3414.method_47908(class_2960.method_60656("entity.arrow.hit_player"));
    public static final net.minecraft.class_3414 field_15069 = class_3414.method_47908(class_2960.method_60656("entity.player.attack.strong"));
    public static final net.minecraft.class_3414 field_26980 = class_3414.method_47908(class_2960.method_60656("block.amethyst_block.hit"));
    public static final net.minecraft.class_3414 field_38068 = class_3414.method_47908(class_2960.method_60656("entity.warden.heartbeat"));
}
