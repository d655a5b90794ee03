/*
 * Starts one test game and checks that loading the mod registers the expected number of blocks,
 * items, block entity types, menus, data components and recipe serializers. It also checks the
 * creative tab, the payloads, the data maps and the capabilities on placed blocks, and that both
 * config files are written. The TestGame is closed by try-with-resources, so the server stops even
 * when an assertion fails.
 */
package com.obnerel.foundrylogistics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obnerel.foundrylogistics.chip.Chips;
import com.obnerel.foundrylogistics.network.TrustPayload;
import com.obnerel.foundrylogistics.registry.ModBlocks;
import com.obnerel.foundrylogistics.registry.ModDataMaps;
import com.obnerel.foundrylogistics.registry.ModItems;

import com.obnerel.foundrytest.FoundryTest;

import java.nio.file.Files;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.ModList;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.datamaps.RegisterDataMapTypesEvent;
import org.junit.jupiter.api.Test;

/** Job 1: the host loads the mod and everything the mod declares is registered. */
class LoadModTest {
    /**
     * Counts only ids in the foundrylogistics namespace, so vanilla and test-mod entries leave the
     * totals alone; a registry with none of them gives 0.
     */
    private static long count(Iterable<ResourceLocation> ids) {
        long n = 0;
        for (ResourceLocation id : ids) {
            if (id.getNamespace().equals("foundrylogistics")) n++;
        }
        return n;
    }

    @Test
    void loadingRegistersTheWholeMod() throws Exception {
        try (TestGame game = TestGame.start()) {
            assertEquals(9, count(BuiltInRegistries.BLOCK.keySet()));
            // The tab's 10 entries are the block items plus the drive, so the 9 block items and
            // the drive make up these 10 items.
            assertEquals(10, count(BuiltInRegistries.ITEM.keySet()));
            assertEquals(9, count(BuiltInRegistries.BLOCK_ENTITY_TYPE.keySet()));
            assertEquals(6, count(BuiltInRegistries.MENU.keySet()));
            assertEquals(4, count(BuiltInRegistries.DATA_COMPONENT_TYPE.keySet()));
            assertEquals(1, count(BuiltInRegistries.RECIPE_SERIALIZER.keySet()));
            // The tab is looked up by the id FoundryLogistics registers, foundrylogistics:main.
            List<ItemStack> tab = BuiltInRegistries.CREATIVE_MODE_TAB
                    .get(ResourceLocation.fromNamespaceAndPath("foundrylogistics", "main")).getDisplayItems();
            assertEquals(10, tab.size());
            assertTrue(tab.stream().anyMatch(stack -> stack.is(ModItems.DRIVE.get())));
            // Counts every registered payload, so adding a payload type means raising 11.
            assertEquals(11, PayloadRegistrar.all().size());
            assertNotNull(PayloadRegistrar.find(TrustPayload.TYPE));
            assertTrue(RegisterDataMapTypesEvent.types().containsAll(List.of(ModDataMaps.CHIP, ModDataMaps.MACHINES)));
            // The memory chip item comes from the test mod, not from this mod.
            assertTrue(Chips.isMemory(new ItemStack(FoundryTest.MEMORY_CHIP.get())));

            // The core sits beside the origin, where the player stands, and the bay goes directly
            // east of it.
            BlockPos core = new BlockPos(0, 1, 2);
            game.place(game.player, ModBlocks.CORE_ITEM.get(), core);
            // A null side asks for the capability without naming a face.
            assertNotNull(game.level.getCapability(Capabilities.EnergyStorage.BLOCK, core, null));
            BlockPos bay = core.relative(Direction.EAST);
            game.place(game.player, ModBlocks.DRIVE_BAY_ITEM.get(), bay);
            assertNotNull(game.level.getCapability(Capabilities.ItemHandler.BLOCK, bay, null));

            List<ModConfig> configs = ModList.get().getModContainerById("foundrylogistics").orElseThrow().getConfigs();
            // The expected order follows the registerConfig calls in FoundryLogistics.
            assertEquals(List.of(ModConfig.Type.SERVER, ModConfig.Type.CLIENT),
                    configs.stream().map(ModConfig::getType).toList());
            // The file names come from the mod id and the config type, and the files exist once
            // the game has loaded the specs.
            assertTrue(Files.exists(FMLPaths.GAMEDIR.get().resolve("config/foundrylogistics-server.toml")));
            assertTrue(Files.exists(FMLPaths.GAMEDIR.get().resolve("config/foundrylogistics-client.toml")));
        }
    }
}
