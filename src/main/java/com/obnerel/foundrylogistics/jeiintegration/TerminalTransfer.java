/*
 * Turns a JEI recipe click inside the terminal into either a filled crafting grid or a planner
 * request. JEI calls Crafting for crafting recipes and Any for all others, and Crafting falls back
 * to the same request path when the grid is closed. Crafting places each input with places, checks
 * it against a per-call TransferStock copy (stock first, then craftable), and either sends a
 * GridTransferPayload or returns TransferMarks as a preview, depending on doTransfer. The request
 * path picks the first output, finds a craftable key through craftableKey over ClientStock, and
 * hands it to TerminalScreen.requestAmount.
 */
package com.obnerel.foundrylogistics.jeiintegration;

import com.obnerel.foundrylogistics.client.ClientStock;
import com.obnerel.foundrylogistics.client.Skin;
import com.obnerel.foundrylogistics.client.TerminalScreen;
import com.obnerel.foundrylogistics.network.GridTransferPayload;
import com.obnerel.foundrylogistics.storage.ItemKey;
import com.obnerel.foundrylogistics.terminal.GridTransfer;
import com.obnerel.foundrylogistics.terminal.TerminalMenu;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import mezz.jei.api.constants.RecipeTypes;
import mezz.jei.api.gui.ingredient.IRecipeSlotView;
import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.transfer.IRecipeTransferError;
import mezz.jei.api.recipe.transfer.IRecipeTransferHandler;
import mezz.jei.api.recipe.transfer.IRecipeTransferHandlerHelper;
import mezz.jei.api.recipe.transfer.IUniversalRecipeTransferHandler;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * The two JEI recipe-transfer handlers of the terminal:
 * <ul>
 *   <li>{@link Crafting} — fills the 3x3 grid from logistics stock, availability-aware, by sending
 *       a {@link GridTransferPayload} to the server.</li>
 *   <li>{@link Any} — requests the recipe's output from the planner.</li>
 * </ul>
 * Answers are shown as {@link TransferMarks} on the recipe.
 */
final class TerminalTransfer {
    private TerminalTransfer() {}

    /** Fills the crafting grid from the logistics stock, marking what is missing or craftable. */
    static final class Crafting implements IRecipeTransferHandler<TerminalMenu, RecipeHolder<CraftingRecipe>> {
        /**
         * JEI's factory for the user-error objects this handler returns.
         */
        private final IRecipeTransferHandlerHelper helper;

        Crafting(IRecipeTransferHandlerHelper helper) {
            this.helper = helper;
        }

        @Override
        public Class<? extends TerminalMenu> getContainerClass() {
            return TerminalMenu.class;
        }

        @Override
        public Optional<MenuType<TerminalMenu>> getMenuType() {
            return Optional.empty();
        }

        @Override
        public RecipeType<RecipeHolder<CraftingRecipe>> getRecipeType() {
            return RecipeTypes.CRAFTING;
        }

        @Override
        @Nullable
        public IRecipeTransferError transferRecipe(TerminalMenu menu, RecipeHolder<CraftingRecipe> recipe,
                IRecipeSlotsView slots, Player player, boolean max, boolean doTransfer) {
            // Without the crafting grid open, the recipe's output is requested instead.
            if (!menu.crafting()) {
                // With the grid closed this handler gives exactly the answer Any would, so both
                // handlers share one request path.
                return request(helper, menu, slots, doTransfer);
            }

            List<IRecipeSlotView> inputs = slots.getSlotViews(RecipeIngredientRole.INPUT);
            // Null here means more than nine inputs or a shaped recipe wider or taller than three,
            // and both are reported as too big.
            int[] places = places(recipe, inputs.size());
            if (places == null) {
                return helper.createUserErrorWithTooltip(Component.translatable("jei.foundrylogistics.transfer.too_big"));
            }

            // One list per payload slot; grid positions that no input maps to stay empty, which
            // the server sees as slots to leave empty.
            List<List<ItemStack>> wish = new ArrayList<>();
            for (int i = 0; i < GridTransferPayload.SLOTS; i++) wish.add(new ArrayList<>());

            List<IRecipeSlotView> missing = new ArrayList<>();
            List<IRecipeSlotView> craftable = new ArrayList<>();
            Set<Component> missingNames = new LinkedHashSet<>();
            Set<Component> plannedNames = new LinkedHashSet<>();
            boolean any = false;

            // The stock is a fresh copy for this call, so each take below counts against this
            // transfer only. A recipe needing two sticks therefore needs two in stock, not one
            // seen twice.
            TransferStock stock = TransferStock.of(menu, player);
            for (int i = 0; i < inputs.size(); i++) {
                IRecipeSlotView slot = inputs.get(i);
                // Keeps at most ALTERNATIVES non-empty variants, each normalized to a count of
                // one, so the payload lists which items may fill the slot, not how many.
                List<ItemStack> accepted = slot.getItemStacks()
                        .filter(stack -> !stack.isEmpty())
                        .limit(GridTransferPayload.ALTERNATIVES)
                        .map(stack -> stack.copyWithCount(1))
                        .toList();
                if (accepted.isEmpty()) continue; // slots without items are skipped
                wish.set(places[i], accepted);

                // Order matters: stocked items win over planner crafting, and only when neither
                // works is the slot marked missing. With one stick stocked and a two-stick recipe,
                // the first slot takes it and the second becomes craftable or missing.
                if (stock.take(accepted)) {
                    any = true;
                    continue;
                }
                ItemKey planned = stock.craftable(accepted);
                if (planned != null) {
                    any = true;
                    craftable.add(slot);
                    plannedNames.add(planned.toStack(1).getHoverName());
                    continue;
                }
                missing.add(slot);
                // Prefers the variant JEI currently shows in the slot, so the tooltip names what
                // the player is looking at.
                ItemStack display = slot.getDisplayedItemStack().orElse(accepted.get(0));
                missingNames.add(display.getHoverName());
            }

            // Reached only when no slot could be stocked or crafted, which includes a recipe whose
            // slots all hold no items.
            if (!any) {
                return helper.createUserErrorForMissingSlots(
                        Component.translatable("jei.foundrylogistics.transfer.nothing"), missing);
            }
            // The payload is sent even when some slots are missing; the grid is filled with
            // whatever the server can supply, and max is passed through unchanged.
            if (doTransfer) {
                PacketDistributor.sendToServer(new GridTransferPayload(menu.containerId, wish, max));
                return null;
            }
            // Everything came from stock, so the transfer proceeds without marks or tooltip.
            if (missing.isEmpty() && craftable.isEmpty()) {
                return null;
            }

            List<Component> tooltip = new ArrayList<>();
            if (!craftable.isEmpty()) {
                tooltip.add(Component.translatable("jei.foundrylogistics.transfer.craftable", names(plannedNames))
                        .withColor(0x35C8B4));
            }
            if (!missing.isEmpty()) {
                tooltip.add(Component.translatable("jei.foundrylogistics.transfer.missing", names(missingNames))
                        .withColor(Skin.BAD));
            }
            tooltip.add(Component.translatable("jei.foundrylogistics.transfer.hint").withColor(Skin.MUTED));
            return new TransferMarks(missing, craftable, tooltip);
        }
    }

    /** Requests whatever a recipe shows, by its output slot. */
    static final class Any implements IUniversalRecipeTransferHandler<TerminalMenu> {
        private final IRecipeTransferHandlerHelper helper;

        Any(IRecipeTransferHandlerHelper helper) {
            this.helper = helper;
        }

        @Override
        public Class<? extends TerminalMenu> getContainerClass() {
            return TerminalMenu.class;
        }

        @Override
        public Optional<MenuType<TerminalMenu>> getMenuType() {
            return Optional.empty();
        }

        @Override
        @Nullable
        public IRecipeTransferError transferRecipe(TerminalMenu menu, Object recipe, IRecipeSlotsView slots,
                Player player, boolean max, boolean doTransfer) {
            // The recipe object is ignored; only the slot views decide what is requested.
            return request(helper, menu, slots, doTransfer);
        }
    }

    /**
     * Requests the recipe's first output from the planner, in the output's count (at least one),
     * if some stock entry for it is craftable.
     */
    @Nullable
    private static IRecipeTransferError request(IRecipeTransferHandlerHelper helper, TerminalMenu menu,
            IRecipeSlotsView slots, boolean doTransfer) {
        ItemStack output = ItemStack.EMPTY;
        // Takes the first output slot with anything: its displayed stack if non-empty, otherwise
        // its first non-empty alternative.
        for (IRecipeSlotView slot : slots.getSlotViews(RecipeIngredientRole.OUTPUT)) {
            Optional<ItemStack> shown = slot.getDisplayedItemStack();
            if (shown.isPresent() && !shown.get().isEmpty()) {
                output = shown.get();
                break;
            }
            Optional<ItemStack> any = slot.getItemStacks().filter(stack -> !stack.isEmpty()).findFirst();
            if (any.isPresent()) {
                output = any.get();
                break;
            }
        }
        if (output.isEmpty()) {
            return helper.createUserErrorWithTooltip(Component.translatable("jei.foundrylogistics.request.no_output"));
        }

        ItemKey key = craftableKey(menu, output);
        if (key == null) {
            return helper.createUserErrorWithTooltip(
                    Component.translatable("jei.foundrylogistics.request.not_craftable", output.getHoverName()));
        }
        if (doTransfer) {
            // Requests the recipe's own yield, so a recipe making four items asks for four, and
            // never fewer than one.
            TerminalScreen.requestAmount(menu.containerId, key, Math.max(1, output.getCount()));
            return null;
        }

        // A preview that marks no slots, so the button highlight falls to the craftable color
        // because the missing list is empty.
        return new TransferMarks(List.of(), List.of(),
                List.of(Component.translatable("jei.foundrylogistics.request.craft", key.toStack(1).getHoverName())
                        .withColor(0x35C8B4)));
    }

    /**
     * The exact variant if it is craftable, else the first craftable entry that matches the output.
     */
    @Nullable
    private static ItemKey craftableKey(TerminalMenu menu, ItemStack output) {
        // The output is normalized to a count of one before it becomes a key for the stock lookup.
        ItemKey exact = ItemKey.of(output.copyWithCount(1));
        var entry = ClientStock.entry(menu.containerId, exact);
        if (entry != null && entry.craftable()) return exact;
        // Falls back to the first craftable entry in ClientStock order that GridTransfer.matches
        // accepts for the output.
        for (var stock : ClientStock.entries(menu.containerId)) {
            if (stock.craftable() && stock.key() instanceof ItemKey candidate
                    && GridTransfer.matches(output, candidate)) return candidate;
        }
        return null;
    }

    /**
     * Where each input goes in the grid: row-major at width 3, or, for shaped recipes smaller than
     * the grid, at the recipe's own width so the shape lands in the top-left. Null if the recipe
     * does not fit.
     */
    private static int @Nullable [] places(RecipeHolder<CraftingRecipe> recipe, int inputs) {
        // The grid has nine cells, so more inputs can never fit.
        if (inputs > 9) return null;
        int[] out = new int[inputs];
        int width = 3;
        // Nine inputs and shapeless recipes keep width three; only a shaped recipe with fewer than
        // nine inputs uses its own width.
        if (inputs < 9 && recipe != null && recipe.value() instanceof ShapedRecipe shaped) {
            if (shaped.getWidth() > 3 || shaped.getHeight() > 3) return null;
            // Math.max keeps a zero width from dividing by zero below.
            width = Math.max(1, shaped.getWidth());
        }
        for (int i = 0; i < inputs; i++) {
            // Row and column come from the recipe width, the cell from grid width three. For a 2x2
            // recipe, inputs 0 to 3 land in cells 0, 1, 3 and 4.
            out[i] = i % width + i / width * 3;
            // Guards layouts that run past the last row, such as four inputs at width one, where
            // the fourth would land at cell 9.
            if (out[i] > 8) return null;
        }
        return out;
    }

    /**
     * Joins up to three names with commas and adds an ellipsis when more exist, so four names read
     * as the first three followed by ", …"; the set's insertion order decides which three.
     */
    private static Component names(Set<Component> names) {
        MutableComponent out = Component.empty();
        int shown = 0;
        for (Component name : names) {
            if (shown == 3) {
                out.append(", \u2026");
                break;
            }
            if (shown++ > 0) out.append(", ");
            out.append(name);
        }
        return out;
    }
}
