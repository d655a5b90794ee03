// Stand-in for Minecraft's API: a player's game-mode abilities.
package net.minecraft.world.entity.player;

public class Abilities {
    /** Creative building: placed blocks are not taken from the stack. */
    public boolean instabuild;
}
