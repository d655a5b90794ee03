/*
 * Adds Jade tooltip lines for node blocks through one provider used on both sides. On the server
 * it copies a node's shown status, a core's own status, a machine link's reason and, while the
 * network is online, its used and per-tick operation counts into a tag. On the client it turns
 * those tag entries into translatable lines, so the keys written in appendServerData must match
 * those read in appendTooltip.
 */
package com.obnerel.foundrylogistics.jadeintegration;

import com.obnerel.foundrylogistics.core.CoreBlockEntity;
import com.obnerel.foundrylogistics.io.PortBlockEntity;
import com.obnerel.foundrylogistics.link.MachineLinkBlockEntity;
import com.obnerel.foundrylogistics.net.LogisticsNet;
import com.obnerel.foundrylogistics.net.NodeBlock;
import com.obnerel.foundrylogistics.net.NodeBlockEntity;
import com.obnerel.foundrylogistics.net.NodeStatus;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;

import snownee.jade.api.BlockAccessor;
import snownee.jade.api.IBlockComponentProvider;
import snownee.jade.api.IServerDataProvider;
import snownee.jade.api.ITooltip;
import snownee.jade.api.IWailaClientRegistration;
import snownee.jade.api.IWailaCommonRegistration;
import snownee.jade.api.IWailaPlugin;
import snownee.jade.api.WailaPlugin;
import snownee.jade.api.config.IPluginConfig;

/**
 * Jade support: shows a node's status, a machine link's reason and the network's
 * operation budget.
 */
@WailaPlugin
public class FoundryLogisticsJadePlugin implements IWailaPlugin {
    @Override
    public void register(IWailaCommonRegistration registration) {
        // Server data is gathered for any NodeBlockEntity, including subclasses, and the
        // instanceof checks in appendServerData pick the extra fields.
        registration.registerBlockDataProvider(Node.INSTANCE, NodeBlockEntity.class);
    }

    @Override
    public void registerClient(IWailaClientRegistration registration) {
        // Client lines are attached by block class, NodeBlock, while the server data above is
        // matched by block entity class.
        registration.registerBlockComponent(Node.INSTANCE, NodeBlock.class);
    }

    /** Whatever a node reports about its own state, and its status line. */
    private static final class Node implements IBlockComponentProvider, IServerDataProvider<BlockAccessor> {
        static final Node INSTANCE = new Node();

        private static final ResourceLocation UID = ResourceLocation.fromNamespaceAndPath("foundrylogistics", "node");

        @Override
        public ResourceLocation getUid() {
            return UID;
        }

        @Override
        public void appendServerData(CompoundTag data, BlockAccessor accessor) {
            if (!(accessor.getBlockEntity() instanceof NodeBlockEntity node)) return;
            // Status is written for every node block entity, so each node tooltip gets at least
            // one status line.
            data.putString("Status", shown(node).key());
            // A core reports its own status as well, which the tooltip shows instead.
            if (node instanceof CoreBlockEntity core) {
                data.putString("Core", core.status().key());
            }
            if (node instanceof MachineLinkBlockEntity link) {
                var reason = link.shownReason();
                // The key is left out when there is no reason, so the tooltip then adds no reason
                // line.
                if (reason != null) data.putString("Reason", reason.id());
            }
            LogisticsNet net = node.net();
            // Budget numbers are only sent for a network that exists and reports online in a
            // server level; the tooltip tests for PerTick alone, which works because Used and
            // PerTick are always written together.
            if (net != null && accessor.getLevel() instanceof ServerLevel level
                    && net.online(level)) {
                data.putInt("Used", net.budget().used());
                data.putInt("PerTick", net.budget().perTick());
            }
        }

        /**
         * Ports and machine links report a shown status of their own; every other node falls back
         * to its device status.
         */
        private static NodeStatus shown(NodeBlockEntity node) {
            if (node instanceof PortBlockEntity port) {
                return port.shownStatus();
            }
            if (node instanceof MachineLinkBlockEntity link) {
                return link.shownStatus();
            }
            return node.deviceStatus();
        }

        @Override
        public void appendTooltip(ITooltip tooltip, BlockAccessor accessor, IPluginConfig config) {
            CompoundTag data = accessor.getServerData();
            // Core is checked first so that a core shows only its core status line and not also
            // the node status written under Status.
            if (data.contains("Core")) {
                tooltip.add(Component.translatable("status.foundrylogistics.core." + data.getString("Core")));
            } else if (data.contains("Status")) {
                tooltip.add(Component.translatable("status.foundrylogistics.node." + data.getString("Status")));
            }
            if (data.contains("Reason")) {
                tooltip.add(Component.translatable("reason.foundrylogistics." + data.getString("Reason")));
            }
            // The two integers fill the arguments of the operations translation, for example 12
            // used of 40 per tick.
            if (data.contains("PerTick")) {
                tooltip.add(Component.translatable("jade.foundrylogistics.operations",
                        data.getInt("Used"), data.getInt("PerTick")));
            }
        }
    }
}
