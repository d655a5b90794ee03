// Stand-in for the game's launcher: loads the mod, runs a server with one player for a while, prints what the mod registered.
package net.neoforged.fml.loading;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.capabilities.BlockCapability;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.datamaps.DataMapType;
import net.neoforged.neoforge.registries.datamaps.RegisterDataMapTypesEvent;

/** The README's start: {@code mvn -q compile exec:java -Dexec.mainClass=net.neoforged.fml.loading.Start}. */
public final class Start {
    private static final String NAMESPACE = "foundrylogistics";
    private static final int TICKS = 40;
    private static final List<Map.Entry<String, BlockCapability<?, Direction>>> CAPABILITIES = List.of(
            Map.entry("energy storage", Capabilities.EnergyStorage.BLOCK),
            Map.entry("item handler", Capabilities.ItemHandler.BLOCK),
            Map.entry("fluid handler", Capabilities.FluidHandler.BLOCK));

    private Start() {
    }

    public static void main(String[] args) {
        List<ModContainer> mods = HostLoader.load();
        for (ModContainer mod : mods) {
            System.out.println("Loaded mod " + mod.getModId() + " (" + mod.getModInfo().getDisplayName() + ")");
        }
        MinecraftServer server = new MinecraftServer(FMLPaths.GAMEDIR.get().resolve("world"));
        server.start();
        // The UUID is hashed from the bare name, so it differs from the offline-mode UUID the game
        // derives from "OfflinePlayer:" plus the name.
        ServerPlayer player = server.getPlayerList().addPlayer("Player", UUID.nameUUIDFromBytes("Player".getBytes()));
        HostClient.join(player);
        // Ticks run back to back with no wait, whereas the game's server spaces them 50 ms apart,
        // so this is two seconds of game time, not of wall time.
        for (int i = 0; i < TICKS; i++) server.tickServer();
        System.out.println("Ran " + TICKS + " ticks with player " + player.getName().getString());

        print("blocks", BuiltInRegistries.BLOCK);
        print("items", BuiltInRegistries.ITEM);
        print("block entity types", BuiltInRegistries.BLOCK_ENTITY_TYPE);
        print("menus", BuiltInRegistries.MENU);
        print("data components", BuiltInRegistries.DATA_COMPONENT_TYPE);
        print("recipe serializers", BuiltInRegistries.RECIPE_SERIALIZER);
        print("creative tabs", BuiltInRegistries.CREATIVE_MODE_TAB);
        System.out.println("payloads:");
        for (PayloadRegistrar.Registration<?> payload : PayloadRegistrar.all()) {
            System.out.println("  " + payload.type().id() + (payload.toServer() ? " (to server)" : " (to client)"));
        }
        System.out.println("capabilities (of each block's new block entity):");
        for (ResourceLocation id : BuiltInRegistries.BLOCK.keySet()) {
            Block block = BuiltInRegistries.BLOCK.get(id);
            if (!id.getNamespace().equals(NAMESPACE) || !(block instanceof EntityBlock entityBlock)) continue;
            BlockEntity entity = entityBlock.newBlockEntity(new BlockPos(0, 0, 0), block.defaultBlockState());
            for (Map.Entry<String, BlockCapability<?, Direction>> capability : CAPABILITIES) {
                if (capability.getValue().getCapability(entity, null) != null) {
                    System.out.println("  " + capability.getKey() + " on "
                            + BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(entity.getType()));
                }
            }
        }
        System.out.println("data map types:");
        for (DataMapType<?, ?> type : RegisterDataMapTypesEvent.types()) {
            if (type.id().getNamespace().equals(NAMESPACE)) {
                System.out.println("  " + type.id() + " on " + type.registryKey().location());
            }
        }
        System.out.println("configs:");
        for (ModContainer mod : mods) {
            for (ModConfig config : mod.getConfigs()) {
                System.out.println("  " + config.getType() + " config/" + config.getFileName() + ": "
                        + config.getSpec().values().size() + " values");
            }
        }
        server.stop();
        System.out.println("Server stopped");
    }

    private static void print(String title, Registry<?> registry) {
        System.out.println(title + ":");
        for (ResourceLocation id : registry.keySet()) {
            if (id.getNamespace().equals(NAMESPACE)) System.out.println("  " + id);
        }
    }
}
