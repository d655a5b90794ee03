// Stand-in for JEI's API: one slot of a shown recipe.
package mezz.jei.api.gui.ingredient;

import java.util.Optional;
import java.util.stream.Stream;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.item.ItemStack;

public interface IRecipeSlotView {
    /** Every item stack the slot accepts or shows. */
    Stream<ItemStack> getItemStacks();

    /** The stack shown right now, if any. */
    Optional<ItemStack> getDisplayedItemStack();

    void drawHighlight(GuiGraphics graphics, int colour);
}
