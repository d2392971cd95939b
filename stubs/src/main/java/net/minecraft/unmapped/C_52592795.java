// Stand-in for the 1.8.9 game's translatable text: the key's en_us text from the language files (a key they lack reads as itself).
package net.minecraft.unmapped;

public class C_52592795 {
    private final String key;

    public C_52592795(String key) {
        this.key = key;
    }

    /** The text as a string. */
    public String m_42269114() {
        return net.minecraft.locale.Language.getInstance().getOrDefault(key);
    }
}
