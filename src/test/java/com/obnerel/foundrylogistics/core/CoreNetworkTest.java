/*
 * Covers the logistics network as blocks are placed and broken, and the core's status, figures,
 * chip arithmetic and energy. Placing a node joins nets at once through LogisticsGrid, while a
 * break takes effect through a rebuild on the next tick. Core figures come through CoreMenu, with
 * value(i) for small numbers and wide(i) for energy and storage, including values past 65,535.
 * CoreChips.of is also checked directly, with chip stacks built by the chips helper.
 */
package com.obnerel.foundrylogistics.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obnerel.foundrylogistics.TestGame;
import com.obnerel.foundrylogistics.chip.CoreChips;
import com.obnerel.foundrylogistics.net.HorizontalNodeBlock;
import com.obnerel.foundrylogistics.net.LogisticsGrid;
import com.obnerel.foundrylogistics.net.LogisticsGrids;
import com.obnerel.foundrylogistics.registry.ModBlocks;
import com.obnerel.foundrytest.FoundryTest;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.capabilities.Capabilities;
import org.junit.jupiter.api.Test;

/** Jobs 2 and 3: a network built by placing blocks, and the core's status, figures and power. */
class CoreNetworkTest {
    private static final BlockPos CORE = new BlockPos(0, 1, 0);

    /**
     * Reads the lamp from the client's level, so it lags behind the server until synced.
     */
    private static boolean lampOn(BlockPos pos) {
        return Minecraft.getInstance().level.getBlockState(pos).getValue(HorizontalNodeBlock.ONLINE);
    }

    private static CoreMenu clientMenu() {
        return (CoreMenu) Minecraft.getInstance().player.containerMenu;
    }

    /**
     * Core at x 0, cables at 1 to 3, terminal at 4 make one net of five; breaking the middle cable
     * changes nothing until the next tick, whose single rebuild leaves the core with only the
     * cable at x 1, a net of two.
     */
    @Test
    void placedNodesShareOneNetAndABrokenCableSplitsItOnTheNextTick() {
        try (TestGame game = TestGame.start()) {
            for (int x = 0; x <= 4; x++) {
                game.place(game.player, x == 0 ? ModBlocks.CORE_ITEM.get()
                        : x == 4 ? ModBlocks.TERMINAL_ITEM.get() : ModBlocks.BUS_CABLE_ITEM.get(), CORE.offset(x, 0, 0));
            }
            LogisticsGrid grid = LogisticsGrids.grid(game.level);
            assertSame(grid.netAt(CORE), grid.netAt(CORE.offset(4, 0, 0)));
            assertEquals(5, grid.netAt(CORE).size());

            game.player.breakBlock(CORE.offset(2, 0, 0));
            // Read after the break but before the tick, so the +1 shows the rebuild happens at
            // that tick.
            int rebuilds = grid.rebuilds();
            game.tick(1);
            assertEquals(rebuilds + 1, grid.rebuilds());
            assertNotSame(grid.netAt(CORE), grid.netAt(CORE.offset(4, 0, 0)));
            assertEquals(2, grid.netAt(CORE).size());
        }
    }

    @Test
    void chipsAndEnergyWalkTheCoreFromNoLogicToOnlineAndASecondCoreIsADuplicate() {
        try (TestGame game = TestGame.start()) {
            BlockPos terminal = CORE.offset(1, 0, 0);
            game.place(game.player, ModBlocks.CORE_ITEM.get(), CORE);
            game.place(game.player, ModBlocks.TERMINAL_ITEM.get(), terminal);
            // Inventory slots 9 and 10 are menu slots 2 and 3, shift-clicked below into the chip
            // slots.
            game.player.getInventory().setItem(9, new ItemStack(FoundryTest.LOGIC_CHIP.get(), 3));
            game.player.getInventory().setItem(10, new ItemStack(FoundryTest.MEMORY_CHIP_2.get(), 2));
            game.use(game.player, CORE);
            game.tick(1);
            assertEquals(CoreStatus.NO_LOGIC, clientMenu().status());

            game.click(2, 0, ClickType.QUICK_MOVE);
            game.click(3, 0, ClickType.QUICK_MOVE);
            game.tick(10);
            CoreMenu menu = clientMenu();
            assertEquals(CoreStatus.NO_POWER, menu.status());
            assertEquals(3, menu.value(5)); // 3 chips x 1 op
            assertEquals(1, menu.value(6)); // 1 job for a full stage-1 set, 3/4 of it floored at 1
            assertEquals(8, menu.value(7)); // 16 steps x 2/4
            // That is 1,000 + 4,000 = 5,000, or 2,000 per stage-2 chip, the same rate the grade
            // check below uses.
            assertEquals(1_000 + 2 * 8_000 / 4, menu.wide(10)); // base storage + two stage-2 chips

            // Base load: 10 FE for the core, 1 for the terminal (each device; the core counts as one too).
            game.level.getCapability(Capabilities.EnergyStorage.BLOCK, CORE, null).receiveEnergy(12 * 30, false);
            // 360 FE at 12 FE a tick lasts 30 ticks: online after 1, the terminal's lamp follows
            // within 20 more, and by tick 36 the energy is spent, so the core goes to NO_POWER and
            // its lamp darkens before the terminal's.
            game.tick(1);
            assertEquals(CoreStatus.ONLINE, menu.status());
            assertTrue(lampOn(CORE));
            game.tick(20);
            assertTrue(lampOn(terminal));
            game.tick(15);
            assertEquals(CoreStatus.NO_POWER, menu.status());
            assertFalse(lampOn(CORE));
            game.tick(20);
            assertFalse(lampOn(terminal));

            // The second core at x 2 touches the terminal and joins the same net, so its own menu
            // reports DUPLICATE_CORE.
            BlockPos second = terminal.offset(1, 0, 0);
            game.place(game.player, ModBlocks.CORE_ITEM.get(), second);
            game.use(game.player, second);
            game.tick(1);
            assertEquals(CoreStatus.DUPLICATE_CORE, clientMenu().status());
        }
    }

    @Test
    void gridRulesJoinOnlyWhereBothSidesConnectAndRebuildLoopsWhole() {
        try (TestGame game = TestGame.start()) {
            LogisticsGrid grid = LogisticsGrids.grid(game.level);
            // Two cables apart, then one between them: their nets merge at once.
            game.place(game.player, ModBlocks.BUS_CABLE_ITEM.get(), CORE);
            game.place(game.player, ModBlocks.BUS_CABLE_ITEM.get(), CORE.offset(2, 0, 0));
            assertNotSame(grid.netAt(CORE), grid.netAt(CORE.offset(2, 0, 0)));
            game.place(game.player, ModBlocks.BUS_CABLE_ITEM.get(), CORE.offset(1, 0, 0));
            assertSame(grid.netAt(CORE), grid.netAt(CORE.offset(2, 0, 0)));
            // A terminal placed on a floor faces up: no connection through its front.
            BlockPos terminal = CORE.offset(0, 0, 1);
            game.place(game.player, ModBlocks.TERMINAL_ITEM.get(), terminal);
            game.place(game.player, ModBlocks.BUS_CABLE_ITEM.get(), terminal.above());
            assertSame(grid.netAt(CORE), grid.netAt(terminal));
            // The cable above touches the terminal's front and stays apart, while the terminal
            // still joins the cable at CORE beside it.
            assertNotSame(grid.netAt(terminal), grid.netAt(terminal.above()));
            // Close a ring (x 0..2, z 0..1); breaking one of its cables leaves one net.
            game.place(game.player, ModBlocks.BUS_CABLE_ITEM.get(), CORE.offset(1, 0, 1));
            game.place(game.player, ModBlocks.BUS_CABLE_ITEM.get(), CORE.offset(2, 0, 1));
            // The ring holds cables at x 0 to 2 on z 0 and x 1 to 2 on z 1, with the terminal at x
            // 0, z 1; removing x 1, z 0 leaves the other five linked round the far side, and the
            // broken spot has no net.
            game.player.breakBlock(CORE.offset(1, 0, 0));
            game.tick(1);
            assertSame(grid.netAt(CORE), grid.netAt(CORE.offset(2, 0, 0)));
            assertEquals(5, grid.netAt(CORE).size());
            assertEquals(null, grid.netAt(CORE.offset(1, 0, 0)));
        }
    }

    @Test
    void chipArithmeticCapsCountsScalesByStageAndGradeAndFloorsMemory() {
        try (TestGame game = TestGame.start()) {
            // CoreChips.of takes the logic stack first and the memory stack second; as the records
            // below read, its fields are logic present, ops per tick, jobs, steps and storage,
            // with no chips giving 1 job, 4 steps and 1,000 storage.
            ItemStack none = ItemStack.EMPTY;
            // A fifth chip adds nothing; a chip in the wrong slot is no chip.
            assertEquals(CoreChips.of(chips(FoundryTest.LOGIC_CHIP, 4, 0), none), CoreChips.of(chips(FoundryTest.LOGIC_CHIP, 5, 0), none));
            assertEquals(new CoreChips(false, 0, 1, 4, 1_000), CoreChips.of(chips(FoundryTest.MEMORY_CHIP, 4, 0), chips(FoundryTest.LOGIC_CHIP, 4, 0)));
            // Stage 3: 16 ops a chip; 4 jobs for a full set, 3/4 of it for three chips.
            assertEquals(new CoreChips(true, 48, 3, 4, 1_000), CoreChips.of(chips(FoundryTest.LOGIC_CHIP_3, 3, 0), none));
            // Grade 2 at 10% a class: 4 x 1 x 1.2 = 4.8, rounded; a negative grade counts as 0.
            assertEquals(5, CoreChips.of(chips(FoundryTest.LOGIC_CHIP, 4, 2), none).opsPerTick());
            assertEquals(4, CoreChips.of(chips(FoundryTest.LOGIC_CHIP, 4, -3), none).opsPerTick());
            // One stage-1 memory chip: 8 x 1/4 = 2 steps, raised to 4; 1000/4 items more.
            assertEquals(new CoreChips(false, 0, 1, 4, 1_250), CoreChips.of(none, chips(FoundryTest.MEMORY_CHIP, 1, 0)));
            // Four stage-2 chips of grade 1: 16 steps, 4 x 2000 x 1.1 items more.
            assertEquals(new CoreChips(false, 0, 1, 16, 9_800), CoreChips.of(none, chips(FoundryTest.MEMORY_CHIP_2, 4, 1)));
        }
    }

    /**
     * Grade is set only when nonzero, so a grade 0 stack carries no grade component and is counted
     * as ungraded.
     */
    private static ItemStack chips(java.util.function.Supplier<? extends net.minecraft.world.item.Item> item, int count, int grade) {
        ItemStack stack = new ItemStack(item.get(), count);
        if (grade != 0) stack.set(FoundryTest.GRADE.get(), grade);
        return stack;
    }

    /**
     * Inserts are capped per call, a simulated insert stores nothing, extraction gives back
     * nothing, and the menu reports stored energy and capacity through wide slots.
     */
    @Test
    void energyComesInUpToTheCapNeverLeavesAndShowsPastSixteenBits() {
        try (TestGame game = TestGame.start()) {
            game.place(game.player, ModBlocks.CORE_ITEM.get(), CORE);
            var energy = game.level.getCapability(Capabilities.EnergyStorage.BLOCK, CORE, null);
            assertEquals(20_000, energy.receiveEnergy(50_000, true));
            assertEquals(0, energy.getEnergyStored());
            // Each call takes 20,000 of the 50,000 offered, so four calls store 80,000.
            for (int i = 0; i < 4; i++) energy.receiveEnergy(50_000, false);
            assertEquals(0, energy.extractEnergy(1_000, false));
            game.use(game.player, CORE);
            game.tick(1);
            assertEquals(80_000, clientMenu().wide(0)); // no logic: nothing drawn
            assertEquals(200_000, clientMenu().wide(2));
            // Seven more calls would add 140,000 and reach 220,000, but storage stops at the
            // 200,000 capacity.
            for (int i = 0; i < 7; i++) energy.receiveEnergy(50_000, false);
            assertEquals(200_000, energy.getEnergyStored());
        }
    }
}
