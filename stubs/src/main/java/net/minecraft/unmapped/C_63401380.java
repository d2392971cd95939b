// Stand-in for the 1.8.9 game's page button list; only its responder interface is used.
package net.minecraft.unmapped;

public class C_63401380 {
    /** Told when a widget's value changes: a toggle, a text, a slider value. */
    public interface C_46965160 {
        void m_09649053(int id, boolean value);

        void m_63185013(int id, String value);

        void m_46743616(int id, float value);
    }
}
