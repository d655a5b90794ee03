/*
 * Checks the Jade tooltip plugin by playing Jade itself. The nested Jade class keeps the plugin's
 * server data provider and client component. For a position, look fills a fresh tag from the
 * server provider, using the server level, when the block entity matches the registered class. It
 * then passes a copy of that tag to the client component, over the client level, and collects the
 * tooltip lines as plain strings. Tests compare those lines for an online network, an offline
 * core, its terminal, a lone terminal and an unlinked machine link.
 */
package com.obnerel.foundrylogistics.integration;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.obnerel.foundrylogistics.TestGame;
import com.obnerel.foundrylogistics.jadeintegration.FoundryLogisticsJadePlugin;
import com.obnerel.foundrylogistics.registry.ModBlocks;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.capabilities.Capabilities;
import org.junit.jupiter.api.Test;

import snownee.jade.api.BlockAccessor;
import snownee.jade.api.IBlockComponentProvider;
import snownee.jade.api.IServerDataProvider;
import snownee.jade.api.IWailaClientRegistration;
import snownee.jade.api.IWailaCommonRegistration;

/** Job 22: Jade asks the plugin's server provider for data and draws the node tooltip from it. */
class JadePluginTest {
    /** Plays Jade: takes the plugin's registrations, then for a looked-at block gathers server data and tooltip lines. */
    static final class Jade implements IWailaCommonRegistration, IWailaClientRegistration {
        /**
         * Set by the registration callbacks during the constructor; only the last registration of
         * each kind is kept.
         */
        IServerDataProvider<BlockAccessor> server;
        Class<? extends BlockEntity> entities;
        IBlockComponentProvider client;
        Class<? extends Block> blocks;

        Jade() {
            FoundryLogisticsJadePlugin plugin = new FoundryLogisticsJadePlugin();
            plugin.register(this);
            plugin.registerClient(this);
            // The test requires the server provider and client component to share one uid.
            assertEquals(server.getUid(), client.getUid());
        }

        @Override public void registerBlockDataProvider(IServerDataProvider<BlockAccessor> p, Class<? extends BlockEntity> c) { server = p; entities = c; }
        @Override public void registerBlockComponent(IBlockComponentProvider p, Class<? extends Block> c) { client = p; blocks = c; }

        List<String> look(TestGame game, BlockPos pos) {
            // Stays empty when the block entity is not of the registered class, so the tooltip
            // then has no server data.
            CompoundTag data = new CompoundTag();
            BlockEntity entity = game.level.getBlockEntity(pos);
            // The server-side accessor has no server data of its own; it is the one writing the
            // tag.
            if (entities.isInstance(entity)) server.appendServerData(data, new Accessor(entity, game.level, null));
            Level level = Minecraft.getInstance().level;
            List<String> lines = new ArrayList<>();
            // Blocks of other classes get no tooltip, so look returns an empty list for them.
            if (blocks.isInstance(level.getBlockState(pos).getBlock())) {
                // The client gets a copy, so nothing the component does to it reaches the tag
                // filled above. The config argument is null.
                client.appendTooltip(line -> lines.add(line.getString()), new Accessor(level.getBlockEntity(pos), level, data.copy()), null);
            }
            return lines;
        }
    }

    /**
     * Record components named like the BlockAccessor getters, so the generated accessors serve as
     * those methods.
     */
    record Accessor(BlockEntity getBlockEntity, Level getLevel, CompoundTag getServerData) implements BlockAccessor {
    }

    @Test
    void tooltipsShowStatusCoreFiguresLinkReasonAndOperations() {
        try (TestGame game = TestGame.start()) {
            BlockPos core = new BlockPos(0, 1, 2);
            game.onlineCore(core);
            game.place(game.player, ModBlocks.TERMINAL_ITEM.get(), core.relative(Direction.EAST));
            // Placed on top of nothing, the link faces the air below it.
            game.place(game.player, ModBlocks.MACHINE_LINK_ITEM.get(), core.relative(Direction.NORTH));
            game.place(game.player, ModBlocks.INTERFACE_ITEM.get(), core.relative(Direction.SOUTH));
            // Two ticks let the new nodes join the network before anything is looked at.
            game.tick(2);
            // A hopper-like neighbour pushes a stone in through the interface: one operation of this tick.
            game.level.getCapability(Capabilities.ItemHandler.BLOCK, core.relative(Direction.SOUTH), null)
                    .insertItem(0, new ItemStack(Items.STONE), false);
            Jade jade = new Jade();
            // One operation used this tick out of 4, shared by every node on the network.
            String ops = "Operations: 1 / 4 per tick";
            assertEquals(List.of("Online", ops), jade.look(game, core));
            assertEquals(List.of("Online", ops), jade.look(game, core.relative(Direction.EAST)));
            // The link shows its own two lines before the shared operations line.
            assertEquals(List.of("Nothing to work with in front", "Not supported", ops),
                    jade.look(game, core.relative(Direction.NORTH)));
        }
    }

    @Test
    void anOfflineNetworkShowsItsStatusButNoOperations() {
        try (TestGame game = TestGame.start()) {
            // The lone terminal is well away from the core and joins no network.
            BlockPos core = new BlockPos(0, 1, 2), terminal = core.relative(Direction.EAST), lone = new BlockPos(6, 1, 6);
            // Placed as a plain item rather than through onlineCore, so the core has no logic
            // chips.
            game.place(game.player, ModBlocks.CORE_ITEM.get(), core);
            game.place(game.player, ModBlocks.TERMINAL_ITEM.get(), terminal);
            game.place(game.player, ModBlocks.TERMINAL_ITEM.get(), lone);
            game.tick(2);
            Jade jade = new Jade();
            assertEquals(List.of("No logic chips"), jade.look(game, core));
            // An offline network shows its status but no operations line.
            assertEquals(List.of("Offline"), jade.look(game, terminal));
            assertEquals(List.of("No core"), jade.look(game, lone));
        }
    }
}
