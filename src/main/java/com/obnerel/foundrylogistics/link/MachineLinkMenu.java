package com.obnerel.foundrylogistics.link;

import com.obnerel.foundrylogistics.crafting.Reason;
import com.obnerel.foundrylogistics.net.NetAccess;
import com.obnerel.foundrylogistics.net.NodeStatus;
import com.obnerel.foundrylogistics.network.LinkRecipesPayload;
import com.obnerel.foundrylogistics.network.LinkTogglePayload;
import com.obnerel.foundrylogistics.registry.ModBlocks;
import com.obnerel.foundrylogistics.registry.ModMenus;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.crafting.SizedIngredient;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.Nullable;

/** The machine link's menu: its status, reason and recipe list. */
public class MachineLinkMenu extends AbstractContainerMenu {

    /**
     * The button id that clickMenuButton receives from the client.
     */
    public static final int BUTTON_REMEMBER = 0;

    private final ContainerLevelAccess access;
    private final ContainerData data;
    private final BlockPos pos;
    @Nullable private final MachineLinkBlockEntity link;
    private final Player player;

    /** What the client was last sent, so the list is resent when it changes. */
    private int sentVersion = Integer.MIN_VALUE;

    /**
     * No block key is ever "", so the first broadcastChanges always sends the list.
     */
    private String sentMachine = "";

    public MachineLinkMenu(int id, Inventory inventory, RegistryFriendlyByteBuf buffer) {
        // The client menu has no link. Its two data slots are filled by the server's data-slot
        // sync.
        this(id, inventory, buffer.readBlockPos(), new SimpleContainerData(MachineLinkBlockEntity.DATA_COUNT), null);
    }

    public MachineLinkMenu(int id, Inventory inventory, MachineLinkBlockEntity link) {
        this(id, inventory, link.getBlockPos(), link.data(), link);
    }

    private MachineLinkMenu(
            int id, Inventory inventory, BlockPos pos, ContainerData data, @Nullable MachineLinkBlockEntity link) {
        super(ModMenus.LINK.get(), id);
        this.pos = pos;
        this.data = data;
        this.link = link;
        this.player = inventory.player;
        this.access = ContainerLevelAccess.create(inventory.player.level(), pos);
        // Slot 0 is the status ordinal. Slot 1 is the reason ordinal plus one.
        addDataSlots(data);
    }

    public BlockPos pos() {
        return pos;
    }

    public NodeStatus status() {
        return NodeStatus.byOrdinal(data.get(0));
    }

    /** Why the machine will not run, or null when no reason is set. */
    @Nullable
    public Reason reason() {
        // 0 means no reason, so 3 maps to Reason.values()[2]. Anything out of range gives null.
        int index = data.get(1) - 1;
        Reason[] all = Reason.values();
        return index >= 0 && index < all.length ? all[index] : null;
    }

    /** The machine's recipes for the packet, however the menu came to hold them. */
    public static LinkRecipesPayload views(int windowId, MachineLinkBlockEntity link) {
        List<LinkRecipesPayload.View> out = new ArrayList<>();
        // Only offerable recipes are listed, at most 2048 of them and at most 16 inputs each,
        // which keeps the packet bounded.
        for (MachineRecipe recipe : link.recipes())
            if (recipe.offerable() && out.size() < 2048) {
                List<ItemStack> inputs = new ArrayList<>();
                for (SizedIngredient input : recipe.inputs()) {
                    // The first matching item stands for the ingredient, at the sized count. An
                    // ingredient that matches no items is left out of the view.
                    ItemStack[] options = input.ingredient().getItems();
                    if (options.length > 0 && inputs.size() < 16)
                        inputs.add(options[0].copyWithCount(input.count()));
                }
                FluidStack fluid = FluidStack.EMPTY;
                if (recipe.fluidIn().isPresent()) {
                    var fluids = recipe.fluidIn().get().getFluids();
                    // Likewise, the first fluid stands for the fluid input, at its amount.
                    if (fluids.length > 0) fluid = fluids[0].copyWithAmount(recipe.fluidIn().get().amount());
                }
                out.add(new LinkRecipesPayload.View(recipe.id(), recipe.result().copy(),
                        List.copyOf(inputs), fluid, link.isEnabled(recipe.id())));
            }
        ResourceLocation machine = BuiltInRegistries.BLOCK
                .getKey(link.targetState().getBlock());
        return new LinkRecipesPayload(windowId, machine, List.copyOf(out));
    }

    /**
     * Push the recipe list when the link's version or its machine changes, so the open
     * screen shows the machine as it is.
     */
    @Override
    public void broadcastChanges() {
        super.broadcastChanges();
        // Only the server-side menu has a link and a ServerPlayer, so only it sends lists.
        if (link == null || !(player instanceof ServerPlayer viewer)) return;
        // The machine block can change too, and that changes the list.
        String machine = BuiltInRegistries.BLOCK
                .getKey(link.targetState().getBlock()).toString();
        // A version bump or a different target block both resend the list.
        if (sentVersion == link.version() && machine.equals(sentMachine)) return;
        sentVersion = link.version();
        sentMachine = machine;
        PacketDistributor.sendToPlayer(
                viewer, views(containerId, link));
    }

    /** Enable or disable one of the link's recipes, found by its id. */
    public static void handleToggle(LinkTogglePayload payload, IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player)) return;
        // A toggle for a different or closed window, or from a player who may no longer use the
        // node, is ignored.
        if (!(player.containerMenu instanceof MachineLinkMenu menu)
                || menu.containerId != payload.windowId()
                || !menu.stillValid(player) || menu.link == null) return;
        // Look the recipe up by the id the client names, and only among the link's recipes.
        for (MachineRecipe recipe : menu.link.recipes())
            if (recipe.id().equals(payload.recipe())) {
                // Uses the link's own id object. An id that names none of the link's recipes
                // changes nothing.
                menu.link.setEnabled(recipe.id(), payload.enabled());
                return;
            }
    }

    /** The remember button: has the link remember its unsupported machine. */
    @Override
    public boolean clickMenuButton(Player player, int id) {
        // The client-side menu has no link and accepts no buttons.
        if (link == null) return false;
        if (id == BUTTON_REMEMBER) {
            link.rememberUnsupported();
            return true;
        }
        return false;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // The menu has no slots, so shift-click moves nothing.
        return ItemStack.EMPTY;
    }

    @Override
    public boolean stillValid(Player player) {
        // Fails once the block is no longer a machine link or the player is out of reach.
        if (!stillValid(access, player, ModBlocks.MACHINE_LINK.get()))
            return false;
        // Same rule as opening the menu.
        return link == null || NetAccess.mayUseNode(player, link);
    }
}
