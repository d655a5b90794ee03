// Stand-in for NeoForge's API: the built-in config screen for a mod's registered configs (draws nothing here).
package net.neoforged.neoforge.client.gui;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.ModContainer;

public class ConfigurationScreen extends Screen {
    private final Screen parent;

    public ConfigurationScreen(ModContainer mod, Screen parent) {
        super(Component.literal(mod.getModInfo().getDisplayName()));
        this.parent = parent;
    }

    /** Closing goes back to the screen it was opened from. */
    @Override
    public void onClose() {
        minecraft.setScreen(parent);
    }
}
