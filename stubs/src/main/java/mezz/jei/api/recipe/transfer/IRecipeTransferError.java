// Stand-in for JEI's API: why (or how) a recipe transfer cannot be done as asked.
package mezz.jei.api.recipe.transfer;

import mezz.jei.api.gui.builder.ITooltipBuilder;
import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import net.minecraft.client.gui.GuiGraphics;

public interface IRecipeTransferError {
    enum Type {
        /** The transfer cannot run; the player is told why. */
        USER_FACING,
        /** The transfer can run; the error only marks the recipe. */
        COSMETIC
    }

    Type getType();

    default int getButtonHighlightColor() {
        return 0x80FF0000;
    }

    default void showError(GuiGraphics graphics, int mouseX, int mouseY, IRecipeSlotsView recipeSlotsView,
            int recipeX, int recipeY) {
    }

    default void getTooltip(ITooltipBuilder tooltip) {
    }

    default int getMissingCountHint() {
        return 0;
    }
}
