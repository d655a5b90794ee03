// Stand-in for NeoForge's API: hooks the mod calls around game logic.
package net.neoforged.neoforge.common;

import net.minecraft.world.entity.player.Player;

public final class CommonHooks {
    /** Names the player a crafting remainder lookup runs for; nothing in this host reads it. */
    public static void setCraftingPlayer(Player player) {
    }
}
