package com.obnerel.foundrylogistics.storage;

import com.obnerel.foundrylogistics.chip.ChipInfo;
import com.obnerel.foundrylogistics.chip.Chips;
import com.obnerel.foundrylogistics.chip.DriveCapacity;
import com.obnerel.foundrylogistics.registry.ModDataComponents;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * A storage drive. The chips in it, kept in the {@code drive_chips} component as
 * {@link ItemContainerContents}, decide its stage and its capacity.
 */
public class DriveItem extends Item {
    public DriveItem(Item.Properties props) {
        super(props);
    }

    /** The number of chips in the drive, capped at four. */
    public static int chipCount(ItemStack drive) {
        int count = 0;
        for (ItemStack chip : chips(drive)) count += chip.getCount();
        // Stack counts are summed, so two stacks of 3 chips report 4, not 6. The tooltip shows
        // this against a fixed maximum of 4.
        return Math.min(count, 4);
    }

    /** The drive's chips, as copies the caller can change freely. */
    public static List<ItemStack> chips(ItemStack drive) {
        // A missing component gives an empty list. Copies keep callers from changing the stacks
        // inside the component.
        ItemContainerContents contents = drive.get(ModDataComponents.DRIVE_CHIPS.get());
        List<ItemStack> out = new ArrayList<>();
        if (contents != null) contents.nonEmptyItems().forEach(stack -> out.add(stack.copy()));
        return out;
    }

    /** The stage of the drive: the level of the first known chip, or 0 if there is none. */
    public static int stage(ItemStack drive) {
        for (ItemStack chip : chips(drive)) {
            ChipInfo info = Chips.info(chip);
            // Chips that Chips.info does not recognise are skipped, so chip order decides the
            // stage when levels differ.
            if (info != null) return info.level();
        }
        return 0;
    }

    /** The capacity of the drive in units, computed from its chips. */
    public static long capacity(ItemStack drive) {
        return DriveCapacity.of(chips(drive));
    }

    @Nullable
    public static UUID id(ItemStack drive) {
        return drive.get(ModDataComponents.DRIVE_ID.get());
    }

    /**
     * Strips a drive of its chips and its id, usage and chip components.
     *
     * @return the chips to give back to the player, or null if the drive has no chips, still holds data or is mounted
     */
    @Nullable
    public static List<ItemStack> takeApart(ItemStack drive, MinecraftServer server) {
        List<ItemStack> chips = chips(drive);
        // Also covers drives that have an id but no chips, so their data is never looked up.
        if (chips.isEmpty()) return null;
        UUID id = id(drive);
        if (id != null) {
            DriveStorages.Mount mount = DriveStorages.mountOf(id);
            // Creates empty data for an id that has none, so the emptiness check below always has
            // a storage to ask.
            DriveStorage data = DriveStorages.get(server, id);
            // A mounted drive is refused even when empty, so the data cannot be orphaned while a
            // holder still uses it.
            if (!data.isEmpty() || mount != null) return null;
        }
        // Components are removed only after every check passed. The returned chips are copies, so
        // they survive the removal.
        drive.remove(ModDataComponents.DRIVE_CHIPS.get());
        drive.remove(ModDataComponents.DRIVE_ID.get());
        drive.remove(ModDataComponents.DRIVE_USAGE.get());
        return chips;
    }

    /**
     * Shift + use takes an empty, unmounted drive apart and gives its chips to the player; chips that do not
     * fit in the inventory are dropped.
     */
    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack drive = player.getItemInHand(hand);
        // Without sneaking, or with no chips, the item behaves normally.
        if (!player.isShiftKeyDown() || chipCount(drive) == 0) return InteractionResultHolder.pass(drive);
        // The client reports success without touching the stack; the server does the actual
        // take-apart.
        if (level.isClientSide || level.getServer() == null) return InteractionResultHolder.success(drive);

        List<ItemStack> chips = takeApart(drive, level.getServer());
        if (chips == null) {
            player.displayClientMessage(
                    Component.translatable("message.foundrylogistics.drive_not_empty"), true);
            return InteractionResultHolder.fail(drive);
        }
        for (ItemStack chip : chips) {
            // Whatever part of the chip stack the inventory could not take is dropped at the
            // player.
            if (!player.getInventory().add(chip)) player.drop(chip, false);
        }
        return InteractionResultHolder.consume(drive);
    }

    @Override
    public void appendHoverText(ItemStack drive, Item.TooltipContext context,
            List<Component> tooltip, TooltipFlag flag) {
        int chips = chipCount(drive);
        if (chips == 0) {
            tooltip.add(Component.translatable("tooltip.foundrylogistics.drive.no_chips")
                    .withStyle(ChatFormatting.GRAY));
            return;
        }
        // The stage key is built from the stage number; 0 means no recognised chip.
        tooltip.add(Component.translatable("tooltip.foundrylogistics.drive.chips", chips, 4,
                Component.translatable("tooltip.foundrylogistics.stage." + stage(drive))).withStyle(ChatFormatting.GRAY));
        DriveUsage usage = drive.get(ModDataComponents.DRIVE_USAGE.get());
        // Capacity comes from the chips as they are now, not from the stored usage snapshot.
        long capacity = capacity(drive);
        if (usage != null) {
            tooltip.add(Component.translatable("tooltip.foundrylogistics.drive.usage",
                    usage.used(), capacity, usage.types()).withStyle(ChatFormatting.GRAY));
        } else {
            tooltip.add(Component.translatable("tooltip.foundrylogistics.drive.usage", 0, capacity, 0)
                    .withStyle(ChatFormatting.GRAY)); // no usage recorded yet
        }
        // Nothing recorded as stored: hint that the drive can be taken apart.
        if (usage == null || usage.used() == 0) {
            tooltip.add(Component.translatable("tooltip.foundrylogistics.drive.take_apart")
                    .withStyle(ChatFormatting.DARK_GRAY));
        }
    }
}
