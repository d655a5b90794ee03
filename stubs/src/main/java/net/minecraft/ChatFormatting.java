// Stand-in for Minecraft's API: the chat colour and style codes.
package net.minecraft;

public enum ChatFormatting {
    GRAY,
    DARK_GRAY
}
