package com.obnerel.foundrylogistics;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.fml.loading.HostClient;
import net.neoforged.fml.loading.HostLoader;

/**
 * The tests' one way into the game: loads the mod in the stand-in host (once per JVM, as the start
 * does), starts a server on a world folder with one player joined as the client's player, and then
 * acts only as a player and the game would.
 */
public final class TestGame implements AutoCloseable {
    public final MinecraftServer server;
    public final ServerLevel level;
    public final ServerPlayer player;

    private TestGame(Path world) {
        HostLoader.load();
        Minecraft.getInstance().setScreen(null);
        server = new MinecraftServer(world);
        server.start();
        level = server.overworld();
        player = join("Alice");
        HostClient.join(player);
    }

    /** A new world in a fresh folder. */
    public static TestGame start() {
        try {
            return new TestGame(Files.createTempDirectory("world"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The same world folder again, after a stop: saved data and blocks come back. */
    public static TestGame restart(TestGame before) {
        return new TestGame(before.server.getWorldPath(net.minecraft.world.level.storage.LevelResource.ROOT));
    }

    /** Runs the action with one whole-number setting of the server config changed in its file, then puts the file back. */
    public static void withServerSetting(String name, int value, Runnable action) throws IOException {
        Path file = FMLPaths.GAMEDIR.get().resolve("config/foundrylogistics-server.toml");
        String before = Files.readString(file);
        Files.writeString(file, before.replaceFirst(name + " = \\d+", name + " = " + value));
        try {
            Config.SPEC.load(file);
            action.run();
        } finally {
            Files.writeString(file, before);
            Config.SPEC.load(file);
        }
    }

    /** Another player on the server, standing at the origin like the first. */
    public ServerPlayer join(String name) {
        ServerPlayer joined = server.getPlayerList().addPlayer(name, UUID.nameUUIDFromBytes(name.getBytes()));
        joined.setPos(0.5, 1, 0.5);
        return joined;
    }

    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            server.tickServer();
        }
    }

    /** The player places one of the item at pos, a right click into the air there. */
    public void place(ServerPlayer who, ItemLike item, BlockPos pos) {
        place(who, new ItemStack(item), pos);
    }

    /** The player places this stack (components and all) at pos. */
    public void place(ServerPlayer who, ItemStack stack, BlockPos pos) {
        who.setItemInHand(InteractionHand.MAIN_HAND, stack);
        who.useItemOn(InteractionHand.MAIN_HAND, pos, Direction.UP);
    }

    /** The player uses the block at pos with an empty hand. */
    public void use(ServerPlayer who, BlockPos pos) {
        who.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        who.useItemOn(InteractionHand.MAIN_HAND, pos, Direction.UP);
    }

    /**
     * An online network, as a player builds it: places a core at pos, shift-clicks four logic and
     * four memory chips into it through its menu, feeds it FE through its energy capability, ticks.
     */
    public com.obnerel.foundrylogistics.core.CoreBlockEntity onlineCore(BlockPos pos) {
        place(player, com.obnerel.foundrylogistics.registry.ModBlocks.CORE_ITEM.get(), pos);
        player.getInventory().setItem(9, new ItemStack(com.obnerel.foundrytest.FoundryTest.LOGIC_CHIP.get(), 4));
        player.getInventory().setItem(10, new ItemStack(com.obnerel.foundrytest.FoundryTest.MEMORY_CHIP.get(), 4));
        use(player, pos);
        click(2, 0, net.minecraft.world.inventory.ClickType.QUICK_MOVE);
        click(3, 0, net.minecraft.world.inventory.ClickType.QUICK_MOVE);
        Minecraft.getInstance().gameMode.closeContainer();
        var energy = level.getCapability(net.neoforged.neoforge.capabilities.Capabilities.EnergyStorage.BLOCK, pos, null);
        while (energy.receiveEnergy(Integer.MAX_VALUE, false) > 0) { }
        tick(1);
        return (com.obnerel.foundrylogistics.core.CoreBlockEntity) level.getBlockEntity(pos);
    }

    /** A drive holding the given memory chips (its drive_chips component, as drive assembly makes it). */
    public static ItemStack drive(ItemStack chips) {
        ItemStack drive = new ItemStack(com.obnerel.foundrylogistics.registry.ModItems.DRIVE.get());
        drive.set(com.obnerel.foundrylogistics.registry.ModDataComponents.DRIVE_CHIPS.get(),
                net.minecraft.world.item.component.ItemContainerContents.fromItems(java.util.List.of(chips)));
        return drive;
    }

    /** Places a drive bay at pos and puts a drive of four memory chips in slot 0 through its item capability. */
    public void driveBay(BlockPos pos) {
        place(player, com.obnerel.foundrylogistics.registry.ModBlocks.DRIVE_BAY_ITEM.get(), pos);
        level.getCapability(net.neoforged.neoforge.capabilities.Capabilities.ItemHandler.BLOCK, pos, null)
                .insertItem(0, drive(new ItemStack(com.obnerel.foundrytest.FoundryTest.MEMORY_CHIP.get(), 4)), false);
    }

    /** The client player clicks a slot of its open menu through the game mode (reaches the server menu). */
    public void click(int slot, int button, net.minecraft.world.inventory.ClickType type) {
        var client = Minecraft.getInstance().player;
        Minecraft.getInstance().gameMode.handleInventoryMouseClick(client.containerMenu.containerId, slot, button, type, client);
    }

    /** The client player presses a button of its open menu through the game mode. */
    public void button(int id) {
        Minecraft.getInstance().gameMode.handleInventoryButtonClick(Minecraft.getInstance().player.containerMenu.containerId, id);
    }

    @Override
    public void close() {
        server.stop();
    }
}
