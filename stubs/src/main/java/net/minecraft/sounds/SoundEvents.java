// Stand-in for Minecraft's API: the game's sounds that the mod plays.
package net.minecraft.sounds;

public final class SoundEvents {
    public static final SoundEvent UI_BUTTON_CLICK =
            new SoundEvent();
}
