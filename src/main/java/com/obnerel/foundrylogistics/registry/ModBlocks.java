/*
 * Declares the mod's network blocks and a plain block item for each, on two DeferredRegisters that
 * register() attaches to the mod event bus. Every block starts from NodeBlock.baseProperties(),
 * and several add noOcclusion so they do not hide neighbouring faces. Blocks are created lazily
 * when the block registry fires. Each block item refers to its DeferredBlock, so item and block
 * share the same name. items() gives other code the block items as one list.
 */
package com.obnerel.foundrylogistics.registry;

import com.obnerel.foundrylogistics.core.CoreBlock;
import com.obnerel.foundrylogistics.crafting.AssemblerBlock;
import com.obnerel.foundrylogistics.io.InterfaceBlock;
import com.obnerel.foundrylogistics.io.PortBlock;
import com.obnerel.foundrylogistics.link.MachineLinkBlock;
import com.obnerel.foundrylogistics.net.BusCableBlock;
import com.obnerel.foundrylogistics.net.NodeBlock;
import com.obnerel.foundrylogistics.storage.DriveBayBlock;
import com.obnerel.foundrylogistics.terminal.CraftingTerminalBlock;
import com.obnerel.foundrylogistics.terminal.TerminalBlock;

import java.util.List;
import java.util.function.Function;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModBlocks {
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("foundrylogistics");
    public static final DeferredRegister.Items BLOCK_ITEMS = DeferredRegister.createItems("foundrylogistics");

    /**
     * baseProperties() is called here, at class load, while the block itself is built later inside
     * the supplier made by block().
     */
    public static final DeferredBlock<CoreBlock> CORE =
            block("core", CoreBlock::new, NodeBlock.baseProperties());
    public static final DeferredBlock<DriveBayBlock> DRIVE_BAY =
            block("drive_bay", DriveBayBlock::new, NodeBlock.baseProperties());
    public static final DeferredBlock<TerminalBlock> TERMINAL =
            block("terminal", TerminalBlock::new, NodeBlock.baseProperties().noOcclusion());
    public static final DeferredBlock<PortBlock> PORT =
            block("port", PortBlock::new, NodeBlock.baseProperties().noOcclusion());
    public static final DeferredBlock<MachineLinkBlock> MACHINE_LINK =
            block("machine_link", MachineLinkBlock::new, NodeBlock.baseProperties().noOcclusion());
    public static final DeferredBlock<AssemblerBlock> ASSEMBLER =
            block("assembler", AssemblerBlock::new, NodeBlock.baseProperties());
    public static final DeferredBlock<InterfaceBlock> INTERFACE =
            block("interface", InterfaceBlock::new, NodeBlock.baseProperties().noOcclusion());
    public static final DeferredBlock<BusCableBlock> BUS_CABLE =
            block("bus_cable", BusCableBlock::new, NodeBlock.baseProperties().noOcclusion());
    public static final DeferredBlock<CraftingTerminalBlock> CRAFTING_TERMINAL =
            block("crafting_terminal", CraftingTerminalBlock::new, NodeBlock.baseProperties().noOcclusion());

    /**
     * registerSimpleBlockItem takes the DeferredBlock rather than the block, so the item can be
     * declared before the block exists; the item id equals the block id.
     */
    public static final DeferredItem<BlockItem> CORE_ITEM = BLOCK_ITEMS.registerSimpleBlockItem("core", CORE);
    public static final DeferredItem<BlockItem> DRIVE_BAY_ITEM = BLOCK_ITEMS.registerSimpleBlockItem("drive_bay", DRIVE_BAY);
    public static final DeferredItem<BlockItem> TERMINAL_ITEM = BLOCK_ITEMS.registerSimpleBlockItem("terminal", TERMINAL);
    public static final DeferredItem<BlockItem> PORT_ITEM = BLOCK_ITEMS.registerSimpleBlockItem("port", PORT);
    public static final DeferredItem<BlockItem> MACHINE_LINK_ITEM =
            BLOCK_ITEMS.registerSimpleBlockItem("machine_link", MACHINE_LINK);
    public static final DeferredItem<BlockItem> ASSEMBLER_ITEM =
            BLOCK_ITEMS.registerSimpleBlockItem("assembler", ASSEMBLER);
    public static final DeferredItem<BlockItem> INTERFACE_ITEM =
            BLOCK_ITEMS.registerSimpleBlockItem("interface", INTERFACE);
    public static final DeferredItem<BlockItem> BUS_CABLE_ITEM =
            BLOCK_ITEMS.registerSimpleBlockItem("bus_cable", BUS_CABLE);
    public static final DeferredItem<BlockItem> CRAFTING_TERMINAL_ITEM =
            BLOCK_ITEMS.registerSimpleBlockItem("crafting_terminal", CRAFTING_TERMINAL);

    private ModBlocks() {}

    /**
     * The supplier captures the props instance created in the field declaration and applies the
     * constructor reference to it once, when the block registry runs.
     */
    private static <B extends Block> DeferredBlock<B> block(
            String name, Function<BlockBehaviour.Properties, B> factory, BlockBehaviour.Properties props) {
        return BLOCKS.register(name, () -> factory.apply(props));
    }

    /**
     * Returns all nine block items in a fixed order that differs from declaration order. List.of
     * makes the list unmodifiable, and a new block item appears here only if it is added to this
     * list.
     */
    public static List<DeferredItem<BlockItem>> items() {
        return List.of(CORE_ITEM, DRIVE_BAY_ITEM, TERMINAL_ITEM, CRAFTING_TERMINAL_ITEM, BUS_CABLE_ITEM, PORT_ITEM, INTERFACE_ITEM, MACHINE_LINK_ITEM, ASSEMBLER_ITEM);
    }

    /**
     * Both registers must be attached; an item whose block register was never attached could not
     * resolve its block.
     */
    public static void register(IEventBus modEventBus) {
        BLOCKS.register(modEventBus);
        BLOCK_ITEMS.register(modEventBus);
    }
}
