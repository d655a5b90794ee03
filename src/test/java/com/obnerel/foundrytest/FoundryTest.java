package com.obnerel.foundrytest;

import net.minecraft.world.item.Item;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Test content another mod would ship: chip items (named as chips by the test data pack's chip data map). */
@Mod("foundrytest")
public class FoundryTest {
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("foundrytest");
    public static final DeferredItem<Item> LOGIC_CHIP = ITEMS.registerItem("logic_chip", Item::new);
    public static final DeferredItem<Item> MEMORY_CHIP = ITEMS.registerItem("memory_chip", Item::new);
    public static final DeferredItem<Item> MEMORY_CHIP_2 = ITEMS.registerItem("memory_chip_2", Item::new);
    /** A stage-3 logic chip (level 3 in the chip data map). */
    public static final DeferredItem<Item> LOGIC_CHIP_3 = ITEMS.registerItem("logic_chip_3", Item::new);
    /** The chip mod's grade component, at the id the config names by default (chipfoundry:grade). */
    public static final DeferredRegister.DataComponents GRADES = DeferredRegister.createDataComponents(
            net.minecraft.core.registries.Registries.DATA_COMPONENT_TYPE, "chipfoundry");
    public static final java.util.function.Supplier<net.minecraft.core.component.DataComponentType<Integer>> GRADE =
            GRADES.registerComponentType("grade", builder -> builder.persistent(com.mojang.serialization.Codec.INT));

    public FoundryTest(IEventBus modBus) {
        ITEMS.register(modBus);
        Press.register(modBus);
        GRADES.register(modBus);
    }
}
