package com.obnerel.foundrylogistics.chip;

import com.obnerel.foundrylogistics.Config;
import com.obnerel.foundrylogistics.registry.ModDataMaps;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/** Chip identity lookups. Family and level come from the datamap; the grade is an optional int component whose id is a config string. */
public final class Chips {

    /**
     * Stack counts above this are capped when the core computes its outputs, so a fifth chip in a
     * slot adds nothing there.
     */
    public static final int FULL_SET = 4;

    private static String cachedId = "";
    @Nullable
    private static DataComponentType<?> cachedType;

    private Chips() {
    }

    @Nullable
    public static ChipInfo info(ItemStack stack) {
        // Null for an empty stack or for an item with no CHIP datamap entry. Both cases count as
        // "not a chip".
        return stack.isEmpty() ? null : stack.getItemHolder().getData(ModDataMaps.CHIP);
    }

    public static boolean isLogic(ItemStack stack) {
        ChipInfo info = info(stack);
        return info != null && info.family() == ChipInfo.Family.LOGIC;
    }

    public static boolean isMemory(ItemStack stack) {
        ChipInfo info = info(stack);
        return info != null && info.family() == ChipInfo.Family.MEMORY;
    }

    /** Quality grade; 0 when the component is absent or isn't an int. */
    public static int grade(ItemStack stack) {
        if (stack.isEmpty()) {
            return 0;
        }
        DataComponentType<?> type = gradeType();
        if (type == null) {
            return 0;
        }
        Object value = stack.get(type);
        // A negative grade clamps to 0. A component holding a non-Integer value also reads as
        // grade 0.
        return value instanceof Integer grade ? Math.max(0, grade) : 0;
    }

    /** The configured grade component, or null if the id is invalid or unknown. */
    @Nullable
    public static DataComponentType<?> gradeType() {
        String id = Config.GRADE_COMPONENT.get();
        // The registry lookup runs again only when the configured id differs from the last one
        // seen. A config change takes effect on the next call.
        if (!id.equals(cachedId)) {
            ResourceLocation key = ResourceLocation.tryParse(id);
            // An unparsable id and an unregistered id both cache null, so grades read 0 until the
            // config changes.
            cachedType = key == null ? null : BuiltInRegistries.DATA_COMPONENT_TYPE.getOptional(key).orElse(null);
            cachedId = id;
        }
        return cachedType;
    }
}
