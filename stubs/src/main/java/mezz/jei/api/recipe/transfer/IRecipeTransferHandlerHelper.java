// Stand-in for JEI's API: JEI's ready-made transfer errors.
package mezz.jei.api.recipe.transfer;

import java.util.Collection;
import mezz.jei.api.gui.ingredient.IRecipeSlotView;
import net.minecraft.network.chat.Component;

/**
 * JEI's helper has further methods, such as createInternalError.
 */
public interface IRecipeTransferHandlerHelper {
    IRecipeTransferError createUserErrorWithTooltip(Component tooltipMessage);

    IRecipeTransferError createUserErrorForMissingSlots(Component tooltipMessage,
            Collection<IRecipeSlotView> missingItemSlots);
}
