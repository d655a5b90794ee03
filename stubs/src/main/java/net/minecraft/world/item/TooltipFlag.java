// Stand-in for Minecraft's API: the tooltip flag the host passes (always the normal one).
package net.minecraft.world.item;

public interface TooltipFlag {
    TooltipFlag NORMAL = new TooltipFlag() {};
}
