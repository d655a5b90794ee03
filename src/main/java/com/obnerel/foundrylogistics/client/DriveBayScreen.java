/*
 * Draws the drive bay menu: a slot well for each slot and, beside each drive slot, a fill bar and
 * a small lamp. Both come from the menu's lamp state and per-mille fill. Hovering a bar or lamp
 * shows a tooltip with the fill to one decimal, a duplicate warning, or the empty-slot hint, and
 * it takes priority over slot tooltips. lampColour is public so the block renderer paints its
 * lamps from the same table.
 */
package com.obnerel.foundrylogistics.client;

import com.obnerel.foundrylogistics.storage.DriveBayBlockEntity;
import com.obnerel.foundrylogistics.storage.DriveBayMenu;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;

/**
 * The drive bay screen: the drive slots, each with a fill bar and a status lamp beside it.
 */
public class DriveBayScreen extends AbstractContainerScreen<DriveBayMenu> {

	// The fill bar, to the right of its slot.
	private static final int BAR_OFFSET = 20;
	/**
	 * With BAR_H, sizes each fill bar drawn beside its slot.
	 */
	private static final int BAR_W = 24;
	private static final int BAR_H = 6;

	/** The one colour table: the renderer hands its lamps the same packed ints. */
	public static int lampColour(int state) {
		// Any state not listed here, including unknown values, gets the dark default.
		return switch (state) {
			case DriveBayBlockEntity.LAMP_EMPTY -> 0xFF4FA8FF;
			case DriveBayBlockEntity.LAMP_USED -> 0xFF56D97A;
			case DriveBayBlockEntity.LAMP_FULL -> 0xFFF2B544;
			case DriveBayBlockEntity.LAMP_DUPLICATE -> 0xFFFF4B3E; // duplicate drive
			default -> 0xFF262C35;
		};
	}

	public DriveBayScreen(DriveBayMenu menu, Inventory inventory, Component title) {
		super(menu, inventory, title);
		imageWidth = 176;
		imageHeight = 186;
		inventoryLabelY = 93;
	}

	// The bars and lamps take their tooltips before the slots do.
	@Override
	public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
		super.render(graphics, mouseX, mouseY, partialTick);

		for (int slot = 0; slot < DriveBayBlockEntity.SLOTS; slot++) {
			int x = leftPos + DriveBayMenu.slotX(slot) + BAR_OFFSET;
			int y = topPos + DriveBayMenu.slotY(slot);
			// The hit box is the bar plus its 2px gap and 3px lamp plus one more pixel (24 + 6 =
			// 30 wide), and the slot's 16px height.
			if (mouseX >= x && mouseX < x + BAR_W + 6
					&& mouseY >= y && mouseY < y + 16) {
				graphics.renderTooltip(font, barTooltip(slot), mouseX, mouseY);
				// Returns so the bar's tooltip is not covered by a slot tooltip.
				return;
			}
		}
		// Empty drive slots show a hint naming what goes in them; other slots get the usual item
		// tooltip.
		if (hoveredSlot != null && !hoveredSlot.hasItem() && hoveredSlot.index < DriveBayBlockEntity.SLOTS) {
			graphics.renderTooltip(font, Component.translatable("screen.foundrylogistics.drive_bay.slot"),
					mouseX, mouseY);
		} else {
			renderTooltip(graphics, mouseX, mouseY);
		}
	}

	private Component barTooltip(int slot) {
		int state = menu.lamp(slot);
		if (state == DriveBayBlockEntity.LAMP_DUPLICATE) {
			return Component.translatable("screen.foundrylogistics.drive_bay.duplicate");
		}
		if (state == DriveBayBlockEntity.LAMP_NONE) {
			return Component.translatable("screen.foundrylogistics.drive_bay.slot");
		}
		int permille = menu.permille(slot);
		// Per-mille becomes a percent with one decimal: 734 reads "73.4".
		return Component.translatable("screen.foundrylogistics.drive_bay.fill", permille / 10 + "." + permille % 10);
	}

	@Override
	protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
		int x = leftPos, y = topPos;
		Skin.panel(graphics, x, y, imageWidth, imageHeight, Skin.LOGISTICS, DriveBayMenu.INVENTORY_Y);

		for (Slot slot : menu.slots) {
			Skin.well(graphics, x + slot.x - 1, y + slot.y - 1, 18, 18);
		}

		// The fill bars, each followed by its lamp.
		for (int slot = 0; slot < DriveBayBlockEntity.SLOTS; slot++) {
			int barX = x + DriveBayMenu.slotX(slot) + BAR_OFFSET;
			// The 5px offset centres the 6px bar in the 16px slot row.
			int barY = y + DriveBayMenu.slotY(slot) + 5;
			int state = menu.lamp(slot);
			// Empty and duplicate slots show no fill.
			int fill = state == DriveBayBlockEntity.LAMP_NONE || state == DriveBayBlockEntity.LAMP_DUPLICATE ? 0
					: (int) Math.ceil((double) menu.permille(slot) * BAR_W / 1000);
			// Full drives get an amber track, the same colour as the full lamp.
			int track = state == DriveBayBlockEntity.LAMP_FULL ? 0xFFF2B544 : Skin.LOGISTICS;
			Skin.progress(graphics, barX, barY, BAR_W, BAR_H, fill, false, track);
			int lampX = barX + BAR_W + 2;
			// The lamp is 3px wide, running from barY + 1 to barY + 5 beside the bar.
			graphics.fill(lampX, barY + 1, lampX + 3, barY + BAR_H - 2 + 1, lampColour(state));
		}
	}

	@Override
	protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
		graphics.drawString(font, title, titleLabelX, titleLabelY, Skin.TEXT, false);
		graphics.drawString(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY, Skin.MUTED, false);
	}
}
