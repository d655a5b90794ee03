/*
 * Checks an interface block's item and fluid handlers the way a neighbouring block would use them,
 * against a net whose core TestGame brings online. Each test starts its own TestGame in
 * try-with-resources so the game closes afterwards. It places the core and the interface, then
 * fetches both capabilities with a null side. It checks each call's result before and after
 * game.tick moves the world on. The first test follows stock through one tick's budget and through
 * the core going offline; the second shows that simulated calls cost nothing and that each
 * executed call is capped.
 */
package com.obnerel.foundrylogistics.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obnerel.foundrylogistics.TestGame;
import com.obnerel.foundrylogistics.registry.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.items.IItemHandler;
import org.junit.jupiter.api.Test;

/** Job 16: another block uses the interface's item and fluid capabilities on an online net (4 operations a tick). */
class InterfaceTest {
    @Test
    void otherBlocksSeeAndChangeTheNetThroughTheInterface() {
        try (TestGame game = TestGame.start()) {
            BlockPos core = new BlockPos(2, 1, 0), iface = new BlockPos(2, 1, 1);
            game.onlineCore(core);
            game.place(game.player, ModBlocks.INTERFACE_ITEM.get(), iface);
            // The capability is asked for with a null side, so no face of the interface is chosen.
            IItemHandler items = game.level.getCapability(Capabilities.ItemHandler.BLOCK, iface, null);
            IFluidHandler fluids = game.level.getCapability(Capabilities.FluidHandler.BLOCK, iface, null);

            // insertItem returns what it did not take, so an empty remainder means all 20 stone
            // went in; this is the tick's first operation.
            assertTrue(items.insertItem(0, new ItemStack(Items.STONE, 20), false).isEmpty());
            assertEquals(1500, fluids.fill(new FluidStack(Fluids.WATER, 1500), IFluidHandler.FluidAction.EXECUTE));
            // Traced through the asserts below: 20 stone in and 5 out leave 15, and 1500 mB filled
            // less 500 drained leaves 1000.
            assertEquals(5, items.extractItem(0, 5, false).getCount());
            assertEquals(500, fluids.drain(500, IFluidHandler.FluidAction.EXECUTE).getAmount());
            // The remainder still holds all 3 sticks, so nothing was taken.
            assertEquals(3, items.insertItem(0, new ItemStack(Items.STICK, 3), false).getCount(),
                    "a fifth operation in the tick is refused");
            game.tick(1);
            assertEquals(2, items.getSlots(), "one slot per item in stock and a spare");
            assertTrue(items.getStackInSlot(0).is(Items.STONE));
            assertEquals(15, items.getStackInSlot(0).getCount());
            assertEquals(1000, fluids.getFluidInTank(0).getAmount());
            assertTrue(fluids.getFluidInTank(0).getFluid().isSame(Fluids.WATER));
            assertTrue(items.insertItem(0, new ItemStack(Items.STICK, 3), false).isEmpty(), "a new tick, a new budget");

            // Opens the core and shift-clicks slot 0 of its menu out; the asserts below expect the
            // net to be offline after the next tick.
            game.use(game.player, core);
            game.click(0, 0, ClickType.QUICK_MOVE);
            game.tick(1);
            assertEquals(1, items.getSlots(), "offline: only the spare slot");
            assertTrue(items.getStackInSlot(0).isEmpty());
            // Offline, insertion hands back all 4 sticks and fill accepts 0 mB.
            assertEquals(4, items.insertItem(0, new ItemStack(Items.STICK, 4), false).getCount());
            assertEquals(0, fluids.fill(new FluidStack(Fluids.WATER, 100), IFluidHandler.FluidAction.EXECUTE));
        }
    }

    @Test
    void simulationsAreFreeAndOperationsAreBounded() {
        try (TestGame game = TestGame.start()) {
            BlockPos core = new BlockPos(2, 1, 0), iface = new BlockPos(2, 1, 1);
            game.onlineCore(core);
            game.place(game.player, ModBlocks.INTERFACE_ITEM.get(), iface);
            IItemHandler items = game.level.getCapability(Capabilities.ItemHandler.BLOCK, iface, null);
            IFluidHandler fluids = game.level.getCapability(Capabilities.FluidHandler.BLOCK, iface, null);
            // Eight rounds is twice the four-operation budget, so if simulating spent operations
            // the later rounds would be refused.
            for (int i = 0; i < 8; i++) {
                assertTrue(items.insertItem(0, new ItemStack(Items.STONE, 64), true).isEmpty());
                assertEquals(100, fluids.fill(new FluidStack(Fluids.WATER, 100), IFluidHandler.FluidAction.SIMULATE));
            }
            assertEquals(20_000, fluids.fill(new FluidStack(Fluids.WATER, 20_000), IFluidHandler.FluidAction.EXECUTE));
            // The fill above and these three inserts of 64 stone make four executed operations,
            // 192 stone in all.
            for (int i = 0; i < 3; i++) assertTrue(items.insertItem(0, new ItemStack(Items.STONE, 64), false).isEmpty());
            game.tick(1);
            assertEquals(64, items.extractItem(0, 100, false).getCount(), "at most one stack an operation");
            assertEquals(8_000, fluids.drain(20_000, IFluidHandler.FluidAction.EXECUTE).getAmount(),
                    "at most fluidPerOperation an operation");
            // Trace: 20,000 mB filled, a drain asking for 20,000 returns 8,000, and 12,000 stays
            // in the tank.
            assertEquals(12_000, fluids.getFluidInTank(0).getAmount());
        }
    }
}
