// Stand-in for the game's sound list.
package net.minecraft.sounds;

import net.minecraft.resources.Identifier;

public final class SoundEvents {
    public static final SoundEvent EXPERIENCE_ORB_PICKUP = new SoundEvent(Identifier.withDefaultNamespace("entity.experience_orb.pickup"));
    public static final SoundEvent UI_TOAST_CHALLENGE_COMPLETE = new SoundEvent(Identifier.withDefaultNamespace("ui.toast.challenge_complete"));
    /**
     * A plain event here, where the game's is a registry holder.
     */
    public static final SoundEvent UI_BUTTON_CLICK = new SoundEvent(Identifier.withDefaultNamespace("ui.button.click"));

    private SoundEvents() {}
}
