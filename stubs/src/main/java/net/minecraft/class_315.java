// Stand-in for the game options (GameOptions) under intermediary names: the field-of-view option.
package net.minecraft;

public class class_315 {
    private final class_7172<Integer> fov = new class_7172<>(70);

    public class_7172<Integer> method_41808() {
        return this.fov;
    }
    /** Key bindings (forward, left, back, right, jump, sneak, sprint, attack, use, ...), all of them in field_1839. */
    public final net.minecraft.class_304 field_1894 = new net.minecraft.class_304("key.forward", 87, net.minecraft.class_304.class_11900.field_62556);
    public final net.minecraft.class_304 field_1913 = new net.minecraft.class_304("key.left", 65, net.minecraft.class_304.class_11900.field_62556);
    public final net.minecraft.class_304 field_1881 = new net.minecraft.class_304("key.back", 83, net.minecraft.class_304.class_11900.field_62556);
    public final net.minecraft.class_304 field_1849 = new net.minecraft.class_304("key.right", 68, net.minecraft.class_304.class_11900.field_62556);
    public final net.minecraft.class_304 field_1903 = new net.minecraft.class_304("key.jump", 32, net.minecraft.class_304.class_11900.field_62556);
    public final net.minecraft.class_304 field_1832 = new net.minecraft.class_304("key.sneak", 340, net.minecraft.class_304.class_11900.field_62556);
    public final net.minecraft.class_304 field_1867 = new net.minecraft.class_304("key.sprint", 341, net.minecraft.class_304.class_11900.field_62556);
    public final net.minecraft.class_304 field_1886 = new net.minecraft.class_304("key.attack", -100, net.minecraft.class_304.class_11900.field_62556);
    public final net.minecraft.class_304 field_1904 = new net.minecraft.class_304("key.use", -99, net.minecraft.class_304.class_11900.field_62556);
    public final net.minecraft.class_304 field_1890 = new net.minecraft.class_304("key.chat", 84, net.minecraft.class_304.class_11900.field_62556);
    public final net.minecraft.class_304 field_1845 = new net.minecraft.class_304("key.command", 47, net.minecraft.class_304.class_11900.field_62556);
    public final net.minecraft.class_304 field_1822 = new net.minecraft.class_304("key.inventory", 69, new net.minecraft.class_304.class_11900(net.minecraft.class_2960.method_60656("inventory")));
    /** Drops the selected item (Q). */
    public final net.minecraft.class_304 keyDrop = new net.minecraft.class_304("key.drop", 81, net.minecraft.class_304.class_11900.field_62556);
    /** The hotbar keys 1-9, each selecting its slot. */
    public final net.minecraft.class_304[] field_1852 = java.util.stream.IntStream.rangeClosed(1, 9).mapToObj(i -> new net.minecraft.class_304("key.hotbar." + i, 48 + i,
        new net.minecraft.class_304.class_11900(net.minecraft.class_2960.method_60656("inventory")))).toArray(net.minecraft.class_304[]::new);
    /** The player list's key (Tab), held to show the list. */
    public final net.minecraft.class_304 field_1907 = new net.minecraft.class_304("key.playerlist", 258, new net.minecraft.class_304.class_11900(net.minecraft.class_2960.method_60656("multiplayer")));
    /**
     * This array holds only the nine movement, attack and use bindings, so the chat, command,
     * inventory, drop, hotbar and player-list bindings above are not in it, unlike the game, where
     * this array lists every key binding.
     */
    public net.minecraft.class_304[] field_1839 = {field_1894, field_1913, field_1881, field_1849, field_1903, field_1832, field_1867, field_1886, field_1904};
    /** The chosen language code. */
    public java.lang.String field_1883 = "en_us";
    private final net.minecraft.class_7172<java.lang.Integer> o_method_42503 = net.minecraft.class_7172.ofRange(2, 32, 12);
    public net.minecraft.class_7172<java.lang.Integer> method_42503() { return o_method_42503; }
    private final net.minecraft.class_7172<java.lang.Integer> o_method_42510 = net.minecraft.class_7172.ofRange(5, 32, 12);
    public net.minecraft.class_7172<java.lang.Integer> method_42510() { return o_method_42510; }
    private final net.minecraft.class_7172<java.lang.Integer> o_method_71270 = new net.minecraft.class_7172<>(128);
    public net.minecraft.class_7172<java.lang.Integer> method_71270() { return o_method_71270; }
    private final net.minecraft.class_7172<java.lang.Integer> o_method_75333 = new net.minecraft.class_7172<>(10);
    public net.minecraft.class_7172<java.lang.Integer> method_75333() { return o_method_75333; }
    private final net.minecraft.class_7172<java.lang.Integer> o_method_41805 = net.minecraft.class_7172.ofRange(0, 7, 2);
    public net.minecraft.class_7172<java.lang.Integer> method_41805() { return o_method_41805; }
    private final net.minecraft.class_7172<java.lang.Integer> o_method_42563 = net.minecraft.class_7172.ofRange(0, 4, 4);
    public net.minecraft.class_7172<java.lang.Integer> method_42563() { return o_method_42563; }
    private final net.minecraft.class_7172<java.lang.Integer> o_method_76247 = new net.minecraft.class_7172<>(1);
    public net.minecraft.class_7172<java.lang.Integer> method_76247() { return o_method_76247; }
    private final net.minecraft.class_7172<java.lang.Integer> o_method_42524 = net.minecraft.class_7172.ofRange(10, 260, 120);
    public net.minecraft.class_7172<java.lang.Integer> method_42524() { return o_method_42524; }
    private final net.minecraft.class_7172<java.lang.Double> o_method_76253 = new net.minecraft.class_7172<>(0.75);
    public net.minecraft.class_7172<java.lang.Double> method_76253() { return o_method_76253; }
    private final net.minecraft.class_7172<java.lang.Double> o_method_42517 = new net.minecraft.class_7172<>(1.0);
    public net.minecraft.class_7172<java.lang.Double> method_42517() { return o_method_42517; }
    private final net.minecraft.class_7172<java.lang.Double> o_method_42495 = new net.minecraft.class_7172<>(0.5);
    public net.minecraft.class_7172<java.lang.Double> method_42495() { return o_method_42495; }
    private final net.minecraft.class_7172<java.lang.Double> o_method_41806 = new net.minecraft.class_7172<>(1.0);
    public net.minecraft.class_7172<java.lang.Double> method_41806() { return o_method_41806; }
    private final net.minecraft.class_7172<java.lang.Double> o_method_42453 = new net.minecraft.class_7172<>(1.0);
    public net.minecraft.class_7172<java.lang.Double> method_42453() { return o_method_42453; }
    private final net.minecraft.class_7172<java.lang.Double> o_method_42454 = new net.minecraft.class_7172<>(1.0);
    public net.minecraft.class_7172<java.lang.Double> method_42454() { return o_method_42454; }
    private final net.minecraft.class_7172<java.lang.Double> o_method_42472 = new net.minecraft.class_7172<>(1.0);
    public net.minecraft.class_7172<java.lang.Double> method_42472() { return o_method_42472; }
    private final net.minecraft.class_7172<java.lang.Double> o_method_48580 = new net.minecraft.class_7172<>(0.5);
    public net.minecraft.class_7172<java.lang.Double> method_48580() { return o_method_48580; }
    private final net.minecraft.class_7172<java.lang.Double> o_method_48581 = new net.minecraft.class_7172<>(0.75);
    public net.minecraft.class_7172<java.lang.Double> method_48581() { return o_method_48581; }
    private final net.minecraft.class_7172<java.lang.Double> o_method_48974 = new net.minecraft.class_7172<>(1.0);
    public net.minecraft.class_7172<java.lang.Double> method_48974() { return o_method_48974; }
    private final net.minecraft.class_7172<java.lang.Boolean> o_method_42435 = new net.minecraft.class_7172<>(true);
    public net.minecraft.class_7172<java.lang.Boolean> method_42435() { return o_method_42435; }
    private final net.minecraft.class_7172<java.lang.Boolean> o_method_75334 = new net.minecraft.class_7172<>(true);
    public net.minecraft.class_7172<java.lang.Boolean> method_75334() { return o_method_75334; }
    private final net.minecraft.class_7172<java.lang.Boolean> o_method_75337 = new net.minecraft.class_7172<>(true);
    public net.minecraft.class_7172<java.lang.Boolean> method_75337() { return o_method_75337; }
    private final net.minecraft.class_7172<java.lang.Boolean> o_method_41792 = new net.minecraft.class_7172<>(true);
    public net.minecraft.class_7172<java.lang.Boolean> method_41792() { return o_method_41792; }
    private final net.minecraft.class_7172<java.lang.Boolean> o_method_75335 = new net.minecraft.class_7172<>(true);
    public net.minecraft.class_7172<java.lang.Boolean> method_75335() { return o_method_75335; }
    private final net.minecraft.class_7172<java.lang.Boolean> o_method_42433 = new net.minecraft.class_7172<>(true);
    public net.minecraft.class_7172<java.lang.Boolean> method_42433() { return o_method_42433; }
    private final net.minecraft.class_7172<java.lang.Boolean> o_method_42452 = new net.minecraft.class_7172<>(true);
    public net.minecraft.class_7172<java.lang.Boolean> method_42452() { return o_method_42452; }
    private final net.minecraft.class_7172<java.lang.Boolean> o_method_42446 = new net.minecraft.class_7172<>(false);
    public net.minecraft.class_7172<java.lang.Boolean> method_42446() { return o_method_42446; }
    private final net.minecraft.class_7172<java.lang.Boolean> o_method_42439 = new net.minecraft.class_7172<>(false);
    public net.minecraft.class_7172<java.lang.Boolean> method_42439() { return o_method_42439; }
    private final net.minecraft.class_7172<java.lang.Boolean> o_method_72706 = new net.minecraft.class_7172<>(false);
    public net.minecraft.class_7172<java.lang.Boolean> method_72706() { return o_method_72706; }
    private final net.minecraft.class_7172<java.lang.Boolean> o_method_42438 = new net.minecraft.class_7172<>(false);
    public net.minecraft.class_7172<java.lang.Boolean> method_42438() { return o_method_42438; }
    private final net.minecraft.class_7172<java.lang.Boolean> o_method_74034 = new net.minecraft.class_7172<>(true);
    public net.minecraft.class_7172<java.lang.Boolean> method_74034() { return o_method_74034; }
    private final net.minecraft.class_7172<java.lang.Boolean> o_method_41807 = new net.minecraft.class_7172<>(true);
    public net.minecraft.class_7172<java.lang.Boolean> method_41807() { return o_method_41807; }
    private final net.minecraft.class_7172<net.minecraft.class_4066> o_method_42475 = new net.minecraft.class_7172<>(net.minecraft.class_4066.field_18197);
    public net.minecraft.class_7172<net.minecraft.class_4066> method_42475() { return o_method_42475; }
    private final net.minecraft.class_7172<net.minecraft.class_6597> o_method_41798 = new net.minecraft.class_7172<>(net.minecraft.class_6597.values()[0]);
    public net.minecraft.class_7172<net.minecraft.class_6597> method_41798() { return o_method_41798; }
    private final net.minecraft.class_7172<net.minecraft.class_4063> o_method_42528 = new net.minecraft.class_7172<>(net.minecraft.class_4063.values()[2]);
    public net.minecraft.class_7172<net.minecraft.class_4063> method_42528() { return o_method_42528; }
    private final net.minecraft.class_7172<net.minecraft.class_12393> o_method_76747 = new net.minecraft.class_7172<>(net.minecraft.class_12393.values()[1]);
    public net.minecraft.class_7172<net.minecraft.class_12393> method_76747() { return o_method_76747; }
    private final net.minecraft.class_7172<net.minecraft.class_9927> o_method_61970 = new net.minecraft.class_7172<>(net.minecraft.class_9927.values()[1]);
    public net.minecraft.class_7172<net.minecraft.class_9927> method_61970() { return o_method_61970; }
    /** How many times the options were written. */
    public int saves;
    /** Writes the options (the stand-in counts the writes). */
    public void method_1640() { saves++; }
    private final net.minecraft.class_7172<java.lang.Double> o_method_42473 = new net.minecraft.class_7172<>(0.5);
    /** The brightness (gamma) option. */
    public net.minecraft.class_7172<java.lang.Double> method_42473() { return o_method_42473; }
    private net.minecraft.class_5498 perspective = net.minecraft.class_5498.values()[0];
    public net.minecraft.class_5498 method_31044() { return perspective; }
    public boolean method_1639() { return false; }
    public void method_49598(net.minecraft.class_3283 a0) {}
    private final java.util.Map<net.minecraft.class_3419, net.minecraft.class_7172<java.lang.Double>> volumes = new java.util.HashMap<>();
    /** The volume option of a sound category. */
    public net.minecraft.class_7172<java.lang.Double> method_45578(net.minecraft.class_3419 category) {
        return volumes.computeIfAbsent(category, c -> new net.minecraft.class_7172<>(1.0));
    }
    public double method_38521() { return 0; }
    public void method_31043(net.minecraft.class_5498 p) { perspective = p; }


}
