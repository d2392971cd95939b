// Stand-in for the game's typed character: a code point and modifier bits.
package net.minecraft.client.input;

public record CharacterEvent(int codepoint, int modifiers) implements InputWithModifiers {
    public String codepointAsString() { return Character.toString(codepoint); }

    /** Chat takes any printable character but the section sign and DEL. */
    public boolean isAllowedChatCharacter() { return codepoint != 167 && codepoint >= 32 && codepoint != 127; }
}
