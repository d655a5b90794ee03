/*
 * Declares one block entity type per network block and queues them on a DeferredRegister for the
 * block entity registry. Each holder is built through type(), which pairs a constructor reference
 * with the matching ModBlocks entry. The type itself is created only when the registry fires.
 * register() must be called with the mod event bus during mod construction, and until that
 * registry event the holders cannot be resolved with get().
 */
package com.obnerel.foundrylogistics.registry;

import com.obnerel.foundrylogistics.core.CoreBlockEntity;
import com.obnerel.foundrylogistics.crafting.AssemblerBlockEntity;
import com.obnerel.foundrylogistics.io.InterfaceBlockEntity;
import com.obnerel.foundrylogistics.io.PortBlockEntity;
import com.obnerel.foundrylogistics.link.MachineLinkBlockEntity;
import com.obnerel.foundrylogistics.net.BusCableBlockEntity;
import com.obnerel.foundrylogistics.storage.DriveBayBlockEntity;
import com.obnerel.foundrylogistics.terminal.CraftingTerminalBlockEntity;
import com.obnerel.foundrylogistics.terminal.TerminalBlockEntity;

import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModBlockEntities {
    /**
     * Uses the mod id as namespace, so each name below becomes a foundrylogistics id.
     */
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "foundrylogistics");

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<CoreBlockEntity>> CORE =
            type("core", CoreBlockEntity::new, ModBlocks.CORE);
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<DriveBayBlockEntity>> DRIVE_BAY =
            type("drive_bay", DriveBayBlockEntity::new, ModBlocks.DRIVE_BAY);
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<TerminalBlockEntity>> TERMINAL =
            type("terminal", TerminalBlockEntity::new, ModBlocks.TERMINAL);
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<PortBlockEntity>> PORT =
            type("port", PortBlockEntity::new, ModBlocks.PORT);
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<MachineLinkBlockEntity>> MACHINE_LINK =
            type("machine_link", MachineLinkBlockEntity::new, ModBlocks.MACHINE_LINK);
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<AssemblerBlockEntity>> ASSEMBLER =
            type("assembler", AssemblerBlockEntity::new, ModBlocks.ASSEMBLER);
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<InterfaceBlockEntity>> INTERFACE =
            type("interface", InterfaceBlockEntity::new, ModBlocks.INTERFACE);
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<BusCableBlockEntity>> BUS_CABLE =
            type("bus_cable", BusCableBlockEntity::new, ModBlocks.BUS_CABLE);
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<CraftingTerminalBlockEntity>> CRAFTING_TERMINAL =
            type("crafting_terminal", CraftingTerminalBlockEntity::new, ModBlocks.CRAFTING_TERMINAL);

    private ModBlockEntities() {}

    /**
     * Ties each type to exactly one block. block.get() runs inside the supplier, after blocks have
     * been registered, because resolving it at class load would fail.
     */
    private static <T extends BlockEntity> DeferredHolder<BlockEntityType<?>,
            BlockEntityType<T>> type(String name, BlockEntityType.BlockEntitySupplier<T> factory,
                                     Supplier<? extends Block> block) {
        // The null passed to build is the data fixer type, so no data fixing is applied to these
        // block entities.
        return BLOCK_ENTITIES.register(name, () -> BlockEntityType.Builder.of(factory, block.get()).build(null));
    }

    /**
     * Attaches the register to the bus; without this call none of the holders above is ever
     * filled.
     */
    public static void register(IEventBus modEventBus) {
        BLOCK_ENTITIES.register(modEventBus);
    }
}
