// Stand-in for Minecraft's API: the read-size budget for NBT input (not enforced here).
package net.minecraft.nbt;

public final class NbtAccounter {
    private NbtAccounter() {
    }

    public static NbtAccounter unlimitedHeap() {
        return new NbtAccounter();
    }
}
