/*
 * Drives the core, drive bay, port and machine link screens, the client extras and the config
 * files through a TestGame, acting only as a player would. Using a block opens its screen, and the
 * widget presses, typed text, keys and slot clicks from TerminalScreenTest reach the server menu.
 * After each step the tests compare the server block entity with what the client menu reads back,
 * advancing frames so synced data arrives. The last test rewrites config files and reloads the
 * specs, restoring them in finally so later tests start from defaults.
 */
package com.obnerel.foundrylogistics.client;

import static com.obnerel.foundrylogistics.client.TerminalScreenTest.MC;
import static com.obnerel.foundrylogistics.client.TerminalScreenTest.click;
import static com.obnerel.foundrylogistics.client.TerminalScreenTest.frames;
import static com.obnerel.foundrylogistics.client.TerminalScreenTest.key;
import static com.obnerel.foundrylogistics.client.TerminalScreenTest.press;
import static com.obnerel.foundrylogistics.client.TerminalScreenTest.slot;
import static com.obnerel.foundrylogistics.client.TerminalScreenTest.type;
import static com.obnerel.foundrylogistics.client.TerminalScreenTest.widget;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.obnerel.foundrylogistics.ClientConfig;
import com.obnerel.foundrylogistics.Config;
import com.obnerel.foundrylogistics.TestGame;
import com.obnerel.foundrylogistics.client.widget.FlatButton;
import com.obnerel.foundrylogistics.core.CoreBlockEntity;
import com.obnerel.foundrylogistics.core.CoreMenu;
import com.obnerel.foundrylogistics.core.CoreStatus;
import com.obnerel.foundrylogistics.io.PortBlockEntity;
import com.obnerel.foundrylogistics.io.PortMenu;
import com.obnerel.foundrylogistics.link.LinkProfiles;
import com.obnerel.foundrylogistics.link.MachineLinkBlockEntity;
import com.obnerel.foundrylogistics.registry.ModBlockEntities;
import com.obnerel.foundrylogistics.registry.ModBlocks;
import com.obnerel.foundrylogistics.registry.ModItems;
import com.obnerel.foundrylogistics.storage.DriveBayBlockEntity;
import com.obnerel.foundrylogistics.storage.DriveBayMenu;
import com.obnerel.foundrytest.FoundryTest;
import com.obnerel.foundrytest.Press;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** Jobs 18 to 20: the core, drive bay, port and link screens; the client extras; the config files. */
class ScreensAndConfigTest {
    /**
     * The core sits at (0, 1, 2); the bay, port and link are placed beside it on its east, west
     * and north sides.
     */
    static final BlockPos CORE = new BlockPos(0, 1, 2);

    @Test
    void otherScreensOpenFromTheirMenusAndReachTheServer() {
        try (TestGame game = TestGame.start()) {
            // onlineCore leaves the core chipped, powered and ticked, which the ONLINE status and
            // operations checks need.
            CoreBlockEntity core = game.onlineCore(CORE);
            // Bob and Carol join first, so the names typed below belong to players on the server.
            game.join("Bob");
            game.join("Carol");
            game.use(game.player, CORE);
            CoreScreen coreScreen = assertInstanceOf(CoreScreen.class, MC.screen);
            // Two frames let the server's menu data reach the client menu before it is read.
            frames(game, 2);
            CoreMenu coreMenu = coreScreen.getMenu();
            assertEquals(CoreStatus.ONLINE, coreMenu.status());
            assertTrue(coreMenu.value(5) > 0); // operations readout
            // Widget indexes count widgets of one class in screen order; FlatButton 0 here turns
            // public access on.
            press(widget(FlatButton.class, 0));
            assertTrue(core.isPublic());
            assertTrue(coreMenu.isPublic());
            press(widget(EditBox.class, 0));
            type("Bob");
            // Enter submits Bob; Carol stays in the box and is added by the + button, so both ways
            // of adding are covered.
            key(GLFW.GLFW_KEY_ENTER);
            type("Carol");
            press(widget(FlatButton.class, 1)); // +
            // Names come back in the order they were added.
            assertEquals(List.of("Bob", "Carol"), List.copyOf(core.trusted().values()));
            frames(game, 1);
            // One frame later the client's copy of the list, kept per container id, matches the
            // server's.
            assertEquals(List.of("Bob", "Carol"), ClientStock.trusted(coreMenu.containerId));
            press(widget(FlatButton.class, 2)); // the first row's cross
            // Bob was the first row, so only Carol is left.
            assertEquals(List.of("Carol"), List.copyOf(core.trusted().values()));
            // Escape closes the screen before the next block is used.
            key(GLFW.GLFW_KEY_ESCAPE);

            // Drive bay: the lamp of the mounted drive from the menu data; a shift-click takes the drive out.
            BlockPos bay = CORE.relative(Direction.EAST);
            // The bay goes east of the core with a four-chip drive in slot 0, and two ticks pass
            // before it is opened.
            game.driveBay(bay);
            game.tick(2);
            game.use(game.player, bay);
            DriveBayScreen bayScreen = assertInstanceOf(DriveBayScreen.class, MC.screen);
            frames(game, 1);
            DriveBayMenu bayMenu = bayScreen.getMenu();
            // The mounted drive in slot 0 lights its lamp; the empty slot 1 stays at 0.
            assertNotEquals(0, bayMenu.lamp(0));
            assertEquals(0, bayMenu.lamp(1));
            // With shift held, the slot click becomes a quick move that takes the drive out; shift
            // is released right after.
            Screen.setModifiers(true, false);
            slot(0, 0);
            Screen.setModifiers(false, false);
            // The server bay and the client menu both read 0 once the drive is gone.
            assertTrue(((DriveBayBlockEntity) game.level.getBlockEntity(bay)).lamp(0) == 0);
            assertEquals(0, bayMenu.lamp(0));
            key(GLFW.GLFW_KEY_ESCAPE);

            // Port: its nine buttons change the port; the menu data shows it.
            BlockPos portPos = CORE.relative(Direction.WEST);
            game.place(game.player, ModBlocks.PORT_ITEM.get(), portPos);
            game.use(game.player, portPos);
            PortMenu portMenu = assertInstanceOf(PortScreen.class, MC.screen).getMenu();
            PortBlockEntity port = (PortBlockEntity) game.level.getBlockEntity(portPos);
            var mode = port.mode();
            var redstone = port.redstone();
            var filter = port.filterMode();
            // One press each of the first three buttons changes mode, redstone mode and filter
            // mode, and the menu must then match the port on all three.
            for (int i = 0; i < 3; i++) press(widget(FlatButton.class, i));
            assertNotEquals(mode, portMenu.mode());
            assertNotEquals(redstone, portMenu.redstone());
            assertNotEquals(filter, portMenu.filterMode());
            assertEquals(List.of(port.mode(), port.redstone(), port.filterMode()),
                    List.of(portMenu.mode(), portMenu.redstone(), portMenu.filterMode()));
            // Two presses of button 4 and one of button 3 must end at priority 1, as a start of 0
            // with steps of one gives: 0 + 1 + 1 - 1 = 1.
            press(widget(FlatButton.class, 4));
            press(widget(FlatButton.class, 4));
            press(widget(FlatButton.class, 3));
            assertEquals(1, portMenu.priority());
            // One plain and one shifted press of button 6 must reach a target of 65, as 1 + 64
            // from a start of 0 would.
            press(widget(FlatButton.class, 6));
            Screen.setModifiers(true, false);
            press(widget(FlatButton.class, 6));
            assertEquals(65, portMenu.target());
            // Button 5, pressed shifted and then plain, must bring the target from 65 back to 0 on
            // the server port.
            press(widget(FlatButton.class, 5));
            Screen.setModifiers(false, false);
            press(widget(FlatButton.class, 5));
            assertEquals(0, port.target());
            key(GLFW.GLFW_KEY_ESCAPE);

            // Machine link over a machine it cannot read: Remember reads it; the search narrows the rows a click toggles.
            BlockPos machine = CORE.relative(Direction.NORTH).below();
            // The press is a test-mod machine; the link goes directly on top of it.
            game.place(game.player, Press.PRESS_ITEM.get(), machine);
            game.place(game.player, ModBlocks.MACHINE_LINK_ITEM.get(), machine.above());
            game.tick(2);
            game.use(game.player, machine.above());
            MachineLinkScreen linkScreen = assertInstanceOf(MachineLinkScreen.class, MC.screen);
            MachineLinkBlockEntity link = (MachineLinkBlockEntity) game.level.getBlockEntity(machine.above());
            // The finally resets the press's profile override to null whether or not the
            // assertions pass, so later tests start without it.
            try {
                assertTrue(link.recipes().isEmpty());
                press(widget(FlatButton.class, 0)); // Remember
                frames(game, 2);
                // Remember must have read two recipes from the press.
                assertEquals(2, link.recipes().size());
                press(widget(EditBox.class, 0));
                // Typing "plate" narrows the list so the first visible row is the press_plate
                // recipe.
                type("plate");
                // The click lands 14 and 40 GUI units from the screen's top-left corner, where the
                // first row lies.
                click(linkScreen.getGuiLeft() + 14, linkScreen.getGuiTop() + 40, 0); // first row
                // Only the clicked recipe is enabled.
                assertEquals(java.util.Set.of("foundrytest:press_plate"), link.enabled());
            } finally {
                LinkProfiles.override(Press.PRESS.get(), null);
            }
        }
    }

    @Test
    void clientExtrasAreRegisteredAndRun() {
        try (TestGame game = TestGame.start()) {
            // The drive's model property: chips / 4.
            ItemStack drive = TestGame.drive(new ItemStack(FoundryTest.MEMORY_CHIP.get(), 2));
            // Two chips give 2 / 4 = 0.5.
            assertEquals(0.5f, ItemProperties.getProperty(drive, ResourceLocation.fromNamespaceAndPath("foundrylogistics", "chips"))
                    .call(drive, MC.level, MC.player, 0));

            // The drive bay renderer draws the lit slot of a bay the client sees: two quads.
            game.onlineCore(CORE);
            // An online core and a bay holding a drive give the renderer a lit slot to draw.
            BlockPos bay = CORE.relative(Direction.EAST);
            game.driveBay(bay);
            game.tick(2);
            @SuppressWarnings("unchecked")
            BlockEntityRenderer<DriveBayBlockEntity> renderer = ((BlockEntityRendererProvider<DriveBayBlockEntity>)
                    EntityRenderersEvent.RegisterRenderers.blockEntityRenderer(ModBlockEntities.DRIVE_BAY.get()))
                    .create(new BlockEntityRendererProvider.Context());
            // A one-element array lets the anonymous counter change a count that the test reads
            // afterwards.
            int[] vertices = {0};
            // Each vertex the renderer adds bumps the count.
            VertexConsumer counter = new VertexConsumer() {
                @Override
                public VertexConsumer addVertex(PoseStack.Pose pose, float x, float y, float z) {
                    vertices[0]++;
                    return this;
                }
            };
            // The buffer source hands back the counter for every render type, so all vertices are
            // counted.
            renderer.render((DriveBayBlockEntity) MC.level.getBlockEntity(bay), 0, new PoseStack(), type -> counter, 0xF000F0, 0);
            // Eight vertices are two quads of four.
            assertEquals(8, vertices[0]);

            // The config screen factory on the mod's container builds NeoForge's config screen, which goes back to its parent.
            ModContainer mod = ModList.get().getModContainerById("foundrylogistics").orElseThrow();
            // A bare screen serves as the parent, so the test can check that Escape returns to it.
            Screen parent = new Screen(net.minecraft.network.chat.Component.literal("mods")) { };
            MC.setScreen(parent);
            // The factory must be registered as a custom extension on the mod's container for
            // orElseThrow to pass.
            MC.setScreen(mod.getCustomExtension(IConfigScreenFactory.class).orElseThrow().createScreen(mod, parent));
            assertInstanceOf(ConfigurationScreen.class, MC.screen);
            key(GLFW.GLFW_KEY_ESCAPE);
            assertSame(parent, MC.screen);
            // Clears the screen so nothing stays open when the game closes.
            MC.setScreen(null);
        }
    }

    @Test
    void configsComeFromTheirFilesAndChangeWhatTheModDoes() throws Exception {
        Path dir = FMLPaths.GAMEDIR.get().resolve("config");
        Path server = dir.resolve("foundrylogistics-server.toml"), client = dir.resolve("foundrylogistics-client.toml");
        try (TestGame game = TestGame.start()) {
            // Absent files are written with the defaults.
            Files.delete(server);
            Files.delete(client);
            Config.SPEC.load(server);
            ClientConfig.SPEC.load(client);
            assertTrue(Files.readString(server).contains("baseStorage = 1000"));
            assertTrue(Files.readString(client).contains("sort = \"name\""));

            // A value changed in the file is read, and the core's storage follows it.
            game.onlineCore(CORE);
            game.use(game.player, CORE);
            CoreMenu menu = assertInstanceOf(CoreScreen.class, MC.screen).getMenu();
            // Eleven frames pass before wide slot 10 is read, so the synced storage value has
            // arrived.
            frames(game, 11);
            long capacity = menu.wide(10);
            // Only the file text changes; the core itself is not rebuilt.
            Files.writeString(server, Files.readString(server).replace("baseStorage = 1000", "baseStorage = 5000"));
            Files.writeString(client, Files.readString(client).replace("sort = \"name\"", "sort = \"count\""));
            Config.SPEC.load(server);
            ClientConfig.SPEC.load(client);
            // The client value is read straight from the reloaded spec.
            assertEquals("count", ClientConfig.TERMINAL_SORT.get());
            frames(game, 11);
            // Raising baseStorage from 1000 to 5000 adds 5000 - 1000 = 4000 to the capacity the
            // menu shows.
            assertEquals(capacity + 4000, menu.wide(10));
        } finally {
            // Deleting and reloading here, even after a failed assertion, writes the default files
            // again for later tests.
            Files.deleteIfExists(server);
            Files.deleteIfExists(client);
            Config.SPEC.load(server);
            ClientConfig.SPEC.load(client);
        }
    }
}
