// Stand-in for Minecraft's API: the in-process client with its player, level, game mode, font and open screen.
package net.minecraft.client;

import java.util.function.Function;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class Minecraft {
    /** The GUI-scaled window size screens are laid out in. */
    private static final int GUI_WIDTH = 480;
    private static final int GUI_HEIGHT = 270;
    private static final Minecraft INSTANCE = new Minecraft();

    /** The client-side player; set when the client joins (HostClient.join). */
    public Player player;
    /** The client-side level, the server level's mirror; set when the client joins. */
    public Level level;
    public final MultiPlayerGameMode gameMode = new MultiPlayerGameMode(this);
    public final Font font = new Font();
    public Screen screen;
    private final SoundManager soundManager = new SoundManager();

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    /** Replaces the open screen: the old one is told it was removed, the new one is laid out. */
    public void setScreen(Screen next) {
        Screen old = screen;
        screen = next;
        if (old != null && old != next) {
            old.removed();
        }
        if (next != null) {
            next.init(this, GUI_WIDTH, GUI_HEIGHT);
        }
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    /** Every sprite of the stand-in atlas covers the whole texture. */
    public Function<ResourceLocation, TextureAtlasSprite> getTextureAtlas(ResourceLocation atlas) {
        return id -> new TextureAtlasSprite();
    }
}
