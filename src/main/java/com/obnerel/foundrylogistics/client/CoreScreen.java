/*
 * Runs the Core menu screen. The left panel shows slot wells, an energy gauge and status and
 * readout lines taken from the menu's synced values. The right card shows the owner and trusted
 * names, which it reads from ClientStock by container id. Management buttons send menu button ids
 * through the game mode. Adding a name sends a TrustPayload instead. updateWidgets runs from init
 * and on every container tick, so button state follows mayManage and the trusted count without
 * rebuilding widgets.
 */
package com.obnerel.foundrylogistics.client;

import com.obnerel.foundrylogistics.client.widget.FlatButton;
import com.obnerel.foundrylogistics.core.CoreMenu;
import com.obnerel.foundrylogistics.core.CoreStatus;
import com.obnerel.foundrylogistics.network.TrustPayload;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * The Core screen: the slots, energy bar and live readouts on the main panel, with a right-hand
 * column for the access list and, when you may manage the network, the trust controls. Status
 * text is colour-coded (green online, amber without logic, red otherwise) and scales down to fit
 * the 120px column rather than clipping.
 */
public class CoreScreen extends AbstractContainerScreen<CoreMenu> {

	// The energy gauge.
	private static final int BAR_X = 8;
	private static final int BAR_Y = 22;
	private static final int BAR_W = 10;
	private static final int BAR_H = 46;

	// The readout column.
	private static final int INFO_X = 50;
	private static final int INFO_Y = 20;

	/**
	 * Row height shared by the readout lines, the trusted list and its untrust buttons.
	 */
	private static final int LINE = 11;

	// The main panel, and the access column to its right.
	private static final int MAIN_W = 176;
	/**
	 * Widest a readout may draw before drawFitted squeezes it.
	 */
	private static final int INFO_W = 120;
	/**
	 * Starts 4px past the 176px main panel.
	 */
	private static final int SIDE_X = 180;
	private static final int SIDE_W = 100;
	private static final int LIST_Y = 82;
	/**
	 * Only this many names get a row and an untrust button; the rest are summed as "+n".
	 */
	private static final int LIST_ROWS = 8;

	private @Nullable EditBox name;
	/**
	 * Button i sends BUTTON_UNTRUST + i, so it removes the i-th name in ClientStock's trusted
	 * list.
	 */
	private final List<FlatButton> untrust = new ArrayList<>();
	/**
	 * Enabled only while the player may manage the network.
	 */
	private final List<FlatButton> ownerOnly = new ArrayList<>();

	public CoreScreen(CoreMenu menu, Inventory inventory, Component title) {
		super(menu, inventory, title);
		// 280px covers both panels, so the centred leftPos accounts for the side card.
		imageWidth = SIDE_X + SIDE_W;
		imageHeight = 186;
		inventoryLabelY = 93;
	}

	@Override
	protected void init() {
		super.init();
		// init can run more than once, for example on resize, so the lists are emptied before the
		// new widgets are added.
		untrust.clear();
		ownerOnly.clear();

		int x = leftPos + SIDE_X;
		int y = topPos;

		FlatButton publicToggle = new FlatButton(x + 7, y + 34, SIDE_W - 14, 13,
				() -> Component.translatable(menu.isPublic()
						? "screen.foundrylogistics.core.public"
						: "screen.foundrylogistics.core.private"),
				() -> button(CoreMenu.BUTTON_TOGGLE_ACCESS));
		ownerOnly.add(addRenderableWidget(publicToggle));

		name = new EditBox(font, x + 9, y + 55, SIDE_W - 36, 10,
				Component.translatable("screen.foundrylogistics.core.trust_hint"));
		name.setBordered(false);
		name.setMaxLength(16);
		name.setTextColor(Skin.TEXT);
		name.setHint(Component.translatable("screen.foundrylogistics.core.trust_hint").withColor(Skin.MUTED));
		addRenderableWidget(name);

		ownerOnly.add(addRenderableWidget(new FlatButton(x + SIDE_W - 7 - 16, y + 52, 16, 13,
				() -> Component.literal("+"), this::sendTrust)));

		for (int i = 0; i < LIST_ROWS; i++) {
			// A per-iteration copy, because the lambda needs an effectively final value.
			int row = i;
			untrust.add(addRenderableWidget(new FlatButton(x + SIDE_W - 7 - 12, y + LIST_Y + i * LINE, 12, 10,
					() -> Component.literal("\u00D7"), () -> button(CoreMenu.BUTTON_UNTRUST + row))));
		}

		// Sets the widget state before the first tick.
		updateWidgets();
	}

	private void button(int id) {
		if (minecraft != null && minecraft.gameMode != null) {
			minecraft.gameMode.handleInventoryButtonClick(menu.containerId, id);
		}
	}

	private void sendTrust() {
		// Blank input is ignored. The name is trimmed before sending, and the box is cleared once
		// it has been sent.
		if (name == null || name.getValue().isBlank()) return;
		PacketDistributor.sendToServer(new TrustPayload(menu.containerId, name.getValue().trim()));
		name.setValue("");
	}

	private void updateWidgets() {
		boolean mayManage = menu.mayManage();
		for (FlatButton b : ownerOnly) b.active = mayManage;
		if (name != null) {
			name.visible = mayManage;
			name.setEditable(mayManage);
		}
		int trustedCount = ClientStock.trusted(menu.containerId).size();
		for (int i = 0; i < untrust.size(); i++) {
			// Shows a button only on rows that hold a name, and only to players who may manage.
			untrust.get(i).visible = mayManage && i < trustedCount;
		}
	}

	@Override
	protected void containerTick() {
		super.containerTick();
		updateWidgets();
	}

	@Override
	public boolean keyPressed(int key, int scan, int mods) {
		// While the name box has focus, every key except Escape goes to it, so typing the
		// inventory key does not close the screen. Enter submits.
		if (name != null && name.isFocused() && key != GLFW.GLFW_KEY_ESCAPE) {
			if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) sendTrust();
			else name.keyPressed(key, scan, mods);
			return true;
		}
		return super.keyPressed(key, scan, mods);
	}

	@Override
	public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
		super.render(graphics, mouseX, mouseY, partialTick);
		int x = leftPos, y = topPos;
		// The gauge tooltip shows wide(0) of wide(2) and returns early, so no slot tooltip is
		// drawn on top of it.
		if (mouseX >= x + BAR_X && mouseX < x + BAR_X + BAR_W && mouseY >= y + BAR_Y && mouseY < y + BAR_Y + BAR_H) {
			graphics.renderTooltip(font, Component.translatable("screen.foundrylogistics.core.energy",
					menu.wide(0), menu.wide(2)), mouseX, mouseY);
			return;
		}
		// Hovering an empty label slot names what goes in it.
		if (hoveredSlot != null && !hoveredSlot.hasItem() && hoveredSlot.index < 2) {
			// Slot 0 takes logic and slot 1 takes memory.
			String kind = hoveredSlot.index == 0 ? "logic_slot" : "memory_slot";
			graphics.renderTooltip(font, Component.translatable("screen.foundrylogistics.core." + kind),
					mouseX, mouseY);
			return;
		}
		renderTooltip(graphics, mouseX, mouseY);
	}

	@Override
	protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
		int x = leftPos, y = topPos;
		// The main panel, and the access list's card at the full height.
		Skin.panel(graphics, x, y, MAIN_W, imageHeight, Skin.LOGISTICS, CoreMenu.INVENTORY_Y);
		Skin.panel(graphics, x + SIDE_X, y, SIDE_W, imageHeight, Skin.LOGISTICS, imageHeight);
		// The name field's well.
		if (menu.mayManage()) {
			Skin.well(graphics, x + SIDE_X + 7, y + 52, SIDE_W - 32, 13);
		}

		for (Slot slot : menu.slots) Skin.well(graphics, x + slot.x - 1, y + slot.y - 1, 18, 18);

		// Capacity is at least 1 to avoid dividing by zero. Multiplying before dividing keeps
		// precision: 2500 of 10000 gives 2500*46/10000 = 11px. The min stops an overfull store
		// from drawing past the bar.
		long capacity = Math.max(1, menu.wide(2));
		int filled = (int) Math.min(BAR_H, menu.wide(0) * BAR_H / capacity);
		Skin.energy(graphics, x + BAR_X, y + BAR_Y, BAR_W, BAR_H, filled);
	}

	@Override
	protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
		graphics.drawString(font, title, titleLabelX, titleLabelY, Skin.TEXT, false);
		graphics.drawString(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY, Skin.MUTED, false);
		renderAccess(graphics);

		CoreStatus status = menu.status();
		// Any status other than ONLINE or NO_LOGIC shows in the bad colour.
		int statusColour = status == CoreStatus.ONLINE ? Skin.GOOD
				: status == CoreStatus.NO_LOGIC ? Skin.WARN : Skin.BAD;
		drawFitted(graphics, Component.translatable("status.foundrylogistics.core." + status.key()),
				INFO_Y, statusColour);

		List<Component> lines = List.of(
				Component.translatable("screen.foundrylogistics.core.operations", menu.value(5)),
				Component.translatable("screen.foundrylogistics.core.parallel", menu.value(6)),
				Component.translatable("screen.foundrylogistics.core.plan_steps", menu.value(7)),
				Component.translatable("screen.foundrylogistics.core.storage",
						compact(menu.wide(8)), compact(menu.wide(10))),
				Component.translatable("screen.foundrylogistics.core.devices",
						menu.value(13), menu.value(12)));
		// The readouts start one row below the status line, plus one pixel.
		int top = INFO_Y + LINE + 1;
		for (Component line : lines) {
			drawFitted(graphics, line, top, Skin.MUTED);
			top += LINE;
		}
	}

	/** Draws at 1:1 while the line fits, then squeezes it to the column once it doesn't,
	 *  judging by the unscaled width. */
	private void drawFitted(GuiGraphics graphics, Component line, int y, int colour) {
		// For example, a 150px line is drawn at x-scale 120/150 = 0.8 and keeps its full height.
		int width = font.width(line);
		if (width <= INFO_W) {
			graphics.drawString(font, line, INFO_X, y, colour, false);
			return;
		}
		graphics.pose().pushPose();
		// Translating before scaling pivots the squeeze on the column's left edge, so x stays at
		// INFO_X.
		graphics.pose().translate(INFO_X, y, 0);
		graphics.pose().scale((float) INFO_W / width, 1, 1);
		graphics.drawString(font, line, 0, 0, colour, false);
		graphics.pose().popPose();
	}

	/** Plain below 1000, then {@code 1k}/{@code 2.5k}/{@code 1.2M} and so on up to {@code T}. */
	static String compact(long count) {
		// Counts below 1000, including negative ones, are printed as they are.
		if (count < 1000) return Long.toString(count);
		String[] suffix = {"k", "M", "G", "T"};
		int index = -1;
		double value = count;
		// Divides by 1000 per suffix and stops at T, so 5e15 becomes "5000T".
		while (value >= 1000 && index < suffix.length - 1) {
			value /= 1000;
			index++;
		}
		// One decimal below 100, none from there on.
		if (value >= 100) return (long) value + suffix[index];
		// Tenths are truncated, not rounded. 1500 gives "1.5k", 2000 gives "2k", 1999 gives
		// "1.9k", and 123456 gives "123k".
		long tenths = (long) (value * 10);
		return (tenths % 10 == 0 ? Long.toString(tenths / 10) : tenths / 10 + "." + tenths % 10) + suffix[index];
	}

	private void renderAccess(GuiGraphics graphics) {
		// Coordinates are relative to the panel, because labels are drawn with the pose already
		// moved to leftPos and topPos.
		int x = SIDE_X + 8;
		graphics.drawString(font, Component.translatable("screen.foundrylogistics.core.access"),
				x, 6, Skin.TEXT, false);

		String ownerName = ClientStock.owner(menu.containerId);
		Component owner = ownerName.isEmpty()
				? Component.translatable("screen.foundrylogistics.core.nobody") : Component.literal(ownerName);
		graphics.drawString(font, Component.translatable("screen.foundrylogistics.core.owner"), x, 20, Skin.MUTED, false);
		// Truncated to the card's width.
		int ownerX = x + font.width(Component.translatable("screen.foundrylogistics.core.owner")) + 3;
		graphics.drawString(font, font.plainSubstrByWidth(owner.getString(), SIDE_X + SIDE_W - 8 - ownerX),
				ownerX, 20, Skin.TEXT, false);

		List<String> trusted = ClientStock.trusted(menu.containerId);
		graphics.drawString(font, Component.translatable("screen.foundrylogistics.core.trusted", trusted.size()),
				x, 70, Skin.MUTED, false);
		if (trusted.isEmpty()) {
			graphics.drawString(font, Component.translatable("screen.foundrylogistics.core.none"),
					x, LIST_Y + 1, Skin.MUTED, false);
		}
		for (int i = 0; i < Math.min(LIST_ROWS, trusted.size()); i++) {
			graphics.drawString(font, font.plainSubstrByWidth(trusted.get(i), SIDE_W - 32),
					x, LIST_Y + i * LINE + 1, Skin.TEXT, false);
		}
		// The overflow count sits in the row just after the last visible name.
		if (trusted.size() > LIST_ROWS) {
			graphics.drawString(font, "+" + (trusted.size() - LIST_ROWS),
					x, LIST_Y + LIST_ROWS * LINE, Skin.MUTED, false);
		}
	}
}
