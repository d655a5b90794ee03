package com.obnerel.foundrylogistics.net;

import com.obnerel.foundrylogistics.core.CoreBlockEntity;

import java.util.UUID;

import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

/** Decides who may use a network's Core. */
public final class NetAccess {
    private NetAccess() {
    }

    public static boolean mayUse(Player player, CoreBlockEntity core) {
        // Permission level 2 bypasses ownership.
        return player.hasPermissions(2) || mayUse(player.getUUID(), core);
    }

    /** Nodes demand the access of the network's active Core. */
    public static boolean mayUseNode(Player player, NodeBlockEntity node) {
        LogisticsNet net = node.net();
        CoreBlockEntity core = net == null ? null : net.activeCore();
        // A node with no net or no active core is open to every player.
        return core == null || mayUse(player, core);
    }

    /**
     * A missing id, an unowned Core or a public Core lets anyone in;
     * otherwise only the owner and trusted ids may use it.
     */
    public static boolean mayUse(@Nullable UUID id, CoreBlockEntity core) {
        if (id == null || core.owner() == null || core.isPublic()) {
            return true;
        }
        // Non-null ids are compared with the owner, then the trust list.
        return id.equals(core.owner()) || core.trusts(id);
    }
}
