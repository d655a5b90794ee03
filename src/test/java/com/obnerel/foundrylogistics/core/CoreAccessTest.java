/*
 * Checks who may open and manage a core and the terminals on its network, with the host player,
 * Alice, as owner and other players joined by name. Each test runs a TestGame in
 * try-with-resources and acts through placements, uses, menu clicks, menu buttons and payloads
 * sent to the server. It then reads results on the server side (a player's open menu and messages)
 * and on the client side (the client player's menu, block states and ClientStock keyed by
 * container id). A tick usually sits between a server change and a client read, so the synced view
 * has arrived before it is checked.
 */
package com.obnerel.foundrylogistics.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obnerel.foundrylogistics.TestGame;
import com.obnerel.foundrylogistics.client.ClientStock;
import com.obnerel.foundrylogistics.net.HorizontalNodeBlock;
import com.obnerel.foundrylogistics.network.CraftActionPayload;
import com.obnerel.foundrylogistics.network.TrustPayload;
import com.obnerel.foundrylogistics.registry.ModBlocks;
import com.obnerel.foundrylogistics.registry.ModDataComponents;
import com.obnerel.foundrylogistics.storage.ItemKey;
import com.obnerel.foundrylogistics.terminal.TerminalMenu;
import com.obnerel.foundrytest.FoundryTest;

import java.util.List;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.fml.loading.HostClient;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.Test;

/** Jobs 4 and 5: the core's menu, its owner and trust list, and its memory carried on the item. */
class CoreAccessTest {
    /**
     * The terminal sits directly east of the core, so it touches it and joins its network.
     */
    private static final BlockPos CORE = new BlockPos(0, 1, 0);
    private static final BlockPos TERMINAL = new BlockPos(1, 1, 0);

    /**
     * The menu the local client player has open; after HostClient.join switches the client, it is
     * the new player's menu.
     */
    private static AbstractContainerMenu clientMenu() {
        return Minecraft.getInstance().player.containerMenu;
    }

    /**
     * Text of the newest message the player received, read right after the action that produced
     * it.
     */
    private static String lastMessage(ServerPlayer player) {
        return player.messages().getLast().getString();
    }

    /**
     * The owner sorts chips, then Bob is let in three ways: the network made public, then private
     * again, then his name trusted.
     */
    @Test
    void theOwnerSortsChipsTogglesAccessAndTrustsWhileOthersAreTurnedAway() {
        try (TestGame game = TestGame.start()) {
            ServerPlayer bob = game.join("Bob");
            game.place(game.player, ModBlocks.CORE_ITEM.get(), CORE);
            game.place(game.player, ModBlocks.TERMINAL_ITEM.get(), TERMINAL);
            game.player.getInventory().setItem(9, new ItemStack(FoundryTest.MEMORY_CHIP.get(), 2));
            game.player.getInventory().setItem(10, new ItemStack(FoundryTest.LOGIC_CHIP.get(), 6));
            game.player.getInventory().setItem(11, new ItemStack(Items.STICK));
            game.use(game.player, CORE);
            CoreMenu menu = (CoreMenu) clientMenu();
            assertTrue(menu.mayManage());
            // Menu slots 2 to 4 are inventory slots 9 to 11; shift-clicking each sends chips to
            // their slot: logic chips stop at four, so two of the six stay in slot 3, both memory
            // chips move, and the stick has nowhere to go.
            for (int slot = 2; slot <= 4; slot++) game.click(slot, 0, ClickType.QUICK_MOVE);
            assertEquals(4, menu.getSlot(0).getItem().getCount()); // logic slot holds four
            assertEquals(2, menu.getSlot(1).getItem().getCount());
            assertEquals(2, menu.getSlot(3).getItem().getCount()); // the rest of the logic chips stays
            assertTrue(menu.getSlot(4).getItem().is(Items.STICK)); // no chip: not moved
            // Slot 37 is the last hotbar slot: two chip slots, then 27 main slots (2 to 28), then
            // the hotbar from 29 to 37, so the chip is placed from that end.
            game.click(1, 0, ClickType.QUICK_MOVE); // back out, from the hotbar end
            assertTrue(menu.getSlot(37).getItem().is(FoundryTest.MEMORY_CHIP.get()));

            // Bob is neither owner nor trusted, so the core and its terminal both refuse him and
            // name the owner.
            game.use(bob, CORE);
            assertEquals("No access: this network belongs to Alice", lastMessage(bob));
            game.use(bob, TERMINAL);
            assertEquals("No access: this network belongs to Alice", lastMessage(bob));

            // Once the network is public Bob may open the core; one tick after it turns private
            // again, his core menu is closed back to his inventory menu.
            game.button(CoreMenu.BUTTON_TOGGLE_ACCESS);
            assertTrue(menu.isPublic());
            game.use(bob, CORE);
            assertInstanceOf(CoreMenu.class, bob.containerMenu);
            game.button(CoreMenu.BUTTON_TOGGLE_ACCESS);
            game.tick(1);
            assertFalse(menu.isPublic());
            assertSame(bob.inventoryMenu, bob.containerMenu); // closed once private again

            // The padded name is stored trimmed; the tick carries owner and trust list to
            // ClientStock under the menu's id, and Bob may then open the terminal while the
            // network stays private.
            PacketDistributor.sendToServer(new TrustPayload(menu.containerId, " Bob "));
            game.tick(1);
            assertEquals("Alice", ClientStock.owner(menu.containerId));
            assertEquals(List.of("Bob"), ClientStock.trusted(menu.containerId));
            game.use(bob, TERMINAL);
            assertInstanceOf(TerminalMenu.class, bob.containerMenu);

            // Untrusting leaves the list empty, and after the tick Bob's terminal menu is closed
            // as well.
            game.button(CoreMenu.BUTTON_UNTRUST);
            game.tick(1);
            assertEquals(List.of(), ClientStock.trusted(menu.containerId));
            assertSame(bob.inventoryMenu, bob.containerMenu);
        }
    }

    /**
     * The core's memory survives breaking and placing: owner, public flag, trust list, a
     * remembered pattern and a keep target.
     */
    @Test
    void aBrokenCoreDropsItsMemoryAndPlacingTheItemAgainRestoresIt() {
        try (TestGame game = TestGame.start()) {
            ServerPlayer bob = game.join("Bob");
            game.onlineCore(CORE);
            game.place(game.player, ModBlocks.CRAFTING_TERMINAL_ITEM.get(), TERMINAL);
            game.use(game.player, CORE);
            PacketDistributor.sendToServer(new TrustPayload(clientMenu().containerId, "Bob"));
            game.button(CoreMenu.BUTTON_TOGGLE_ACCESS);
            game.player.getInventory().setItem(1, new ItemStack(Items.OAK_PLANKS, 2));
            game.use(game.player, TERMINAL);
            int id = clientMenu().containerId;
            // Picks up the planks, then a right click on grid slots 36 and 39 lays one plank in
            // each; REMEMBER stores what the grid holds, checked below as a stick pattern.
            game.click(1, 0, ClickType.PICKUP);
            game.click(36, 1, ClickType.PICKUP);
            game.click(39, 1, ClickType.PICKUP);
            PacketDistributor.sendToServer(CraftActionPayload.of(id, CraftActionPayload.Action.REMEMBER));
            ItemKey stick = ItemKey.of(new ItemStack(Items.STICK));
            // KEEP sets a stock target of 16 sticks, and the reply message confirms the amount.
            PacketDistributor.sendToServer(new CraftActionPayload(id, CraftActionPayload.Action.KEEP, 0, Optional.of(stick), 16));
            assertTrue(lastMessage(game.player).endsWith("stocked at 16"));

            // The dropped core item carries CORE_MEMORY, and four logic chips drop beside it.
            game.player.breakBlock(CORE);
            List<ItemStack> dropped = game.level.droppedItems();
            ItemStack coreItem = dropped.stream().filter(stack -> stack.is(ModBlocks.CORE_ITEM.get())).findFirst().orElseThrow();
            assertTrue(coreItem.has(ModDataComponents.CORE_MEMORY.get()));
            assertTrue(dropped.stream().anyMatch(stack -> stack.is(FoundryTest.LOGIC_CHIP.get()) && stack.getCount() == 4));

            // Although Bob places the item, the stored owner stays Alice, so she may still manage
            // it.
            game.place(bob, coreItem, CORE); // Bob puts it back: Alice stays the owner
            game.use(game.player, CORE);
            CoreMenu menu = (CoreMenu) clientMenu();
            game.tick(1);
            assertTrue(menu.mayManage());
            assertTrue(menu.isPublic());
            assertEquals("Alice", ClientStock.owner(menu.containerId));
            assertEquals(List.of("Bob"), ClientStock.trusted(menu.containerId));
            game.use(game.player, TERMINAL);
            game.tick(1);
            id = clientMenu().containerId;
            assertEquals(1, ClientStock.patterns(id).size());
            assertTrue(ClientStock.patterns(id).getFirst().output().is(Items.STICK));
            assertEquals(16, ClientStock.entry(id, stick).keep());
        }
    }

    /**
     * Nodes act with their placer's rights, trust requests are checked, and an operator is told
     * apart from a trusted player.
     */
    @Test
    void accessRulesForOwnerTrustedOperatorAndOthersNodes() {
        try (TestGame game = TestGame.start()) {
            ServerPlayer bob = game.join("Bob");
            ServerPlayer carol = game.join("Carol");
            game.onlineCore(CORE);
            game.place(game.player, ModBlocks.TERMINAL_ITEM.get(), TERMINAL);
            BlockPos bobsTerminal = CORE.offset(-1, 0, 0);
            game.place(bob, ModBlocks.TERMINAL_ITEM.get(), bobsTerminal);
            // Twenty ticks let the lamps settle: Alice's terminal is online, while Bob's, placed
            // by an untrusted player, is not.
            game.tick(20);
            // A node works with the access of whoever placed it.
            assertTrue(lamp(TERMINAL));
            assertFalse(lamp(bobsTerminal));

            game.use(game.player, CORE);
            int id = clientMenu().containerId;
            // An unknown name gets a reply; Alice's own name and a request for another window
            // change nothing, and trusting Bob twice lists him once.
            PacketDistributor.sendToServer(new TrustPayload(id, "Nobody"));
            assertEquals("No online player named Nobody", lastMessage(game.player));
            PacketDistributor.sendToServer(new TrustPayload(id, "Alice")); // the owner is never listed
            PacketDistributor.sendToServer(new TrustPayload(id + 1, "Carol")); // another window: ignored
            PacketDistributor.sendToServer(new TrustPayload(id, "Bob"));
            PacketDistributor.sendToServer(new TrustPayload(id, "Bob"));
            game.tick(20);
            assertEquals(List.of("Bob"), ClientStock.trusted(id));
            assertTrue(lamp(bobsTerminal));

            // An operator may open and manage a private core; a trusted player may open but not manage it.
            carol.setPermissionLevel(2);
            game.use(carol, CORE);
            assertTrue(((CoreMenu) carol.containerMenu).mayManage());
            // The client now plays Bob, so the two button presses come from him; without
            // management rights they leave the core private and him listed.
            HostClient.join(bob);
            game.use(bob, CORE);
            CoreMenu bobs = (CoreMenu) clientMenu();
            assertFalse(bobs.mayManage());
            game.button(CoreMenu.BUTTON_TOGGLE_ACCESS);
            game.button(CoreMenu.BUTTON_UNTRUST);
            game.tick(1);
            assertFalse(bobs.isPublic());
            assertEquals(List.of("Bob"), ClientStock.trusted(bobs.containerId));
        }
    }

    /**
     * Reads the ONLINE lamp from the client's copy of the block, so it shows only what the server
     * has already synced.
     */
    private static boolean lamp(BlockPos pos) {
        return Minecraft.getInstance().level.getBlockState(pos).getValue(HorizontalNodeBlock.ONLINE);
    }
}
