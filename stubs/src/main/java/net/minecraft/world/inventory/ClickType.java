// Stand-in for Minecraft's API: the kinds of click a player makes on a menu slot.
package net.minecraft.world.inventory;

public enum ClickType {
    /** Left (button 0) or right (button 1) click: pick up, put down or swap with the carried stack. */
    PICKUP,
    /** Shift-click: the menu's quickMoveStack. */
    QUICK_MOVE,
    /** Number key: swap the slot with hotbar slot {@code button}. */
    SWAP,
    /** Drop key: throw one (button 0) or the whole stack (button 1). */
    THROW,
    /** Double click: gather matching stacks onto the carried stack. */
    PICKUP_ALL
}
