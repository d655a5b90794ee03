// Stand-in for Minecraft's API: a sound (sounds are not played here).
package net.minecraft.sounds;

public record SoundEvent() {
}
