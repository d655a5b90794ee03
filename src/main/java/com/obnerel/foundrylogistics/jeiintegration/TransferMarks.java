package com.obnerel.foundrylogistics.jeiintegration;

import java.util.List;

import mezz.jei.api.gui.builder.ITooltipBuilder;
import mezz.jei.api.gui.ingredient.IRecipeSlotView;
import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import mezz.jei.api.recipe.transfer.IRecipeTransferError;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * The answer to a transfer: tinted highlights on the recipe's slots (red for what is missing,
 * green for what the planner can craft) plus a tooltip.
 * <p>
 * Shared by both transfer handlers. Requests for a recipe's output mark no slots.
 */
final class TransferMarks implements IRecipeTransferError {
    // The tooltip colors at half opacity.
    static final int MISSING = 0x80FF6B5E;
    static final int CRAFTABLE = 0x8035C8B4;

    private final List<IRecipeSlotView> missing;
    private final List<IRecipeSlotView> craftable;
    private final List<Component> lines;

    TransferMarks(List<IRecipeSlotView> missing, List<IRecipeSlotView> craftable, List<Component> lines) {
        // The copies keep the marks fixed if the caller later changes its lists. List.copyOf
        // rejects null elements.
        this.missing = List.copyOf(missing);
        this.craftable = List.copyOf(craftable);
        this.lines = List.copyOf(lines);
    }

    @Override
    public IRecipeTransferError.Type getType() {
        // Cosmetic: the transfer is still allowed, the marks only inform.
        return IRecipeTransferError.Type.COSMETIC;
    }

    @Override
    public int getButtonHighlightColor() {
        // The button is red if anything is missing and green otherwise, including for request
        // marks that carry no slots.
        return missing.isEmpty() ? CRAFTABLE : MISSING;
    }

    @Override
    public void showError(GuiGraphics g, int mouseX, int mouseY, IRecipeSlotsView view, int recipeX, int recipeY) {
        g.pose().pushPose();
        // Slot highlights are drawn in recipe-local coordinates. The pop afterwards restores the
        // pose for JEI's later drawing.
        g.pose().translate(recipeX, recipeY, 0.0F);
        for (IRecipeSlotView slot : missing) slot.drawHighlight(g, MISSING);
        for (IRecipeSlotView slot : craftable) slot.drawHighlight(g, CRAFTABLE);
        g.pose().popPose();
    }

    @Override
    public void getTooltip(ITooltipBuilder tooltip) {
        tooltip.addAll(lines);
    }

    @Override
    public int getMissingCountHint() {
        // Zero for request marks, which list no missing slots.
        return missing.size();
    }
}
