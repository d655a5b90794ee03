package com.obnerel.foundrylogistics.crafting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obnerel.foundrylogistics.TestGame;
import com.obnerel.foundrylogistics.registry.ModDataComponents;
import com.obnerel.foundrylogistics.storage.ItemKey;
import com.obnerel.foundrytest.FoundryTest;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

/** The planner's rules: order of cover (surplus, stock, craft), missing, errors and the output match. */
class PlannerTest {
    static ItemKey key(Item item) {
        return ItemKey.of(new ItemStack(item));
    }

    static Pattern pattern(ItemStack output, Item... grid) {
        return new Pattern(1, ResourceLocation.fromNamespaceAndPath("foundrytest", "p"),
                Arrays.stream(grid).map(ItemStack::new).toList(), output);
    }

    static Plan plan(List<Pattern> sources, Item target, long amount, Map<Item, Long> stock, int maxSteps) {
        return Planner.plan(sources, key(target), amount,
                k -> stock.getOrDefault(((ItemKey) k).item().value(), 0L), maxSteps);
    }

    // 2 stone -> 2 redstone; 2 redstone + stick -> iron; iron + redstone -> gold; gold + redstone -> chest.
    static final List<Pattern> CHAIN = List.of(
            pattern(new ItemStack(Items.REDSTONE, 2), Items.STONE, Items.STONE),
            pattern(new ItemStack(Items.IRON_INGOT), Items.REDSTONE, Items.REDSTONE, Items.STICK),
            pattern(new ItemStack(Items.GOLD_INGOT), Items.IRON_INGOT, Items.REDSTONE),
            pattern(new ItemStack(Items.CHEST), Items.GOLD_INGOT, Items.REDSTONE));

    @Test
    void plansInDependencyOrderReusingSurplusAndStock() {
        try (TestGame game = TestGame.start()) {
            Plan plan = plan(CHAIN, Items.CHEST, 1, Map.of(Items.STICK, 5L, Items.STONE, 9L), 5);
            // redstone for iron, iron, redstone for gold (one spare), gold; the chest's redstone is the spare.
            assertEquals(List.of(Items.REDSTONE, Items.IRON_INGOT, Items.REDSTONE, Items.GOLD_INGOT, Items.CHEST),
                    plan.steps().stream().map(s -> s.source().output().getItem()).toList());
            assertEquals(4L, plan.crafted().get(key(Items.REDSTONE)));
            assertEquals(Map.of(key(Items.STONE), 4L, key(Items.STICK), 1L), plan.materials());
            assertTrue(plan.complete());

            // Stock covers a need before any craft: no redstone step at all.
            plan = plan(CHAIN, Items.IRON_INGOT, 1, Map.of(Items.REDSTONE, 2L, Items.STICK, 1L), 5);
            assertEquals(1, plan.steps().size());

            // Stock claimed by one branch is not counted again by the next: 3 stone for 4 needed.
            plan = plan(CHAIN, Items.GOLD_INGOT, 1, Map.of(Items.STICK, 1L, Items.STONE, 3L), 5);
            assertEquals(Map.of(key(Items.STONE), 1L), plan.missing());
            assertEquals(3L, plan.materials().get(key(Items.STONE)));
            assertTrue(plan.startable());
            assertFalse(plan.complete());
            assertEquals(Reason.MISSING, plan.reason());
        }
    }

    @Test
    void planErrors() {
        try (TestGame game = TestGame.start()) {
            // Plan steps limit: four steps pass a limit of four, not one of three.
            assertNull(plan(CHAIN, Items.GOLD_INGOT, 1, Map.of(), 4).error());
            assertEquals(Reason.TOO_MANY_STEPS, plan(CHAIN, Items.GOLD_INGOT, 1, Map.of(), 3).error());
            // No source, or nothing asked for.
            Plan none = plan(CHAIN, Items.STICK, 2, Map.of(), 8);
            assertEquals(Reason.NO_RECIPE, none.error());
            assertEquals(Map.of(key(Items.STICK), 2L), none.missing());
            assertEquals(Reason.NO_RECIPE, plan(CHAIN, Items.IRON_INGOT, 0, Map.of(), 8).error());
            // A recipe that needs its own product is a cycle, unless stock breaks it.
            List<Pattern> loop = List.of(pattern(new ItemStack(Items.CHEST, 2), Items.CHEST, Items.GOLD_INGOT));
            Plan cycle = plan(loop, Items.CHEST, 1, Map.of(Items.GOLD_INGOT, 1L), 8);
            assertEquals(Reason.CYCLE, cycle.error());
            assertFalse(cycle.startable());
            assertNull(plan(loop, Items.CHEST, 1, Map.of(Items.GOLD_INGOT, 1L, Items.CHEST, 1L), 8).error());
        }
    }

    @Test
    void ignoredComponentsStillMatchTheWantedItem() {
        try (TestGame game = TestGame.start()) {
            ItemStack graded = new ItemStack(Items.IRON_INGOT);
            graded.set(FoundryTest.GRADE.get(), 2);
            ItemStack tagged = new ItemStack(Items.GOLD_INGOT);
            tagged.set(ModDataComponents.DRIVE_ID.get(), UUID.randomUUID());
            List<Pattern> sources = List.of(pattern(graded, Items.STONE), pattern(tagged, Items.STONE));
            // chipfoundry:grade is in the default ignore list: a graded product counts as plain iron.
            assertTrue(Planner.craftable(sources, key(Items.IRON_INGOT)));
            assertNull(plan(sources, Items.IRON_INGOT, 1, Map.of(Items.STONE, 1L), 4).error());
            // Any other component must match exactly, both ways.
            assertFalse(Planner.craftable(sources, key(Items.GOLD_INGOT)));
            assertTrue(Planner.craftable(sources, ItemKey.of(tagged)));
            ItemStack otherId = tagged.copy();
            otherId.set(ModDataComponents.DRIVE_ID.get(), UUID.randomUUID());
            assertFalse(Planner.craftable(sources, ItemKey.of(otherId)));
        }
    }
}
