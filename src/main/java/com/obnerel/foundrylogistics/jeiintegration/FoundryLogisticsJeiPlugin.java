package com.obnerel.foundrylogistics.jeiintegration;

import com.obnerel.foundrylogistics.client.TerminalScreen;

import java.util.List;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.constants.RecipeTypes;
import mezz.jei.api.gui.handlers.IGuiContainerHandler;
import mezz.jei.api.recipe.transfer.IRecipeTransferHandlerHelper;
import mezz.jei.api.registration.IGuiHandlerRegistration;
import mezz.jei.api.registration.IRecipeTransferRegistration;
import mezz.jei.api.runtime.IJeiRuntime;

import net.minecraft.client.renderer.Rect2i;
import net.minecraft.resources.ResourceLocation;

/**
 * The Foundry Logistics JEI plugin.
 * <p>
 * What it adds:
 * <ul>
 *   <li>A gui handler that reports the terminal side panels as extra areas, so JEI keeps clear
 *       of them.</li>
 *   <li>Recipe transfer into the terminal: crafting recipes fill the crafting grid from the
 *       logistics stock, and any other recipe requests its output from the planner.</li>
 * </ul>
 */
@JeiPlugin
public class FoundryLogisticsJeiPlugin implements IModPlugin {
    /**
     * JEI identifies the plugin by this id, so it must not clash with another plugin's.
     */
    private static final ResourceLocation UID =
            ResourceLocation.fromNamespaceAndPath("foundrylogistics", "jei");

    /** The live runtime, for everything that runs outside of JEI's own event callbacks. */
    private static volatile IJeiRuntime runtime;

    /** JEI's runtime, or null before it starts / after it stops. */
    public static IJeiRuntime runtime() {
        return runtime;
    }

    @Override
    public ResourceLocation getPluginUid() {
        return UID;
    }

    @Override
    public void registerGuiHandlers(IGuiHandlerRegistration registration) {
        registration.addGuiContainerHandler(TerminalScreen.class, new IGuiContainerHandler<>() {
            @Override
            public List<Rect2i> getGuiExtraAreas(TerminalScreen screen) {
                // Whatever list the screen returns is what JEI keeps clear of; an empty list
                // leaves JEI the whole screen.
                return screen.sideAreas();
            }
        });
    }

    @Override
    public void registerRecipeTransferHandlers(IRecipeTransferRegistration registration) {
        IRecipeTransferHandlerHelper helper = registration.getTransferHelper();
        // Crafting recipes come here. With the grid closed, this handler also falls back to the
        // planner request.
        registration.addRecipeTransferHandler(new TerminalTransfer.Crafting(helper), RecipeTypes.CRAFTING);
        // Everything that isn't a crafting recipe requests its output from the planner.
        registration.addUniversalRecipeTransferHandler(new TerminalTransfer.Any(helper));
    }

    @Override
    public void onRuntimeAvailable(IJeiRuntime jeiRuntime) {
        // JEI's callbacks set this, and other code reads it. Being volatile makes the new value
        // visible to every thread.
        runtime = jeiRuntime;
    }

    @Override
    public void onRuntimeUnavailable() {
        // Callers of runtime() see null from now on, so they must check for it.
        runtime = null;
    }
}
