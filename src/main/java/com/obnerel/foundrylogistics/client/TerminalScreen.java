/*
 * Shows one terminal window's network data, read from ClientStock by menu.containerId, in one of
 * three main views: the stock grid, the stored patterns grid, or a jobs and keep-level list. The
 * jobs and showPatterns flags pick the view, and rendering, hit testing, scrolling and clicks all
 * branch on them in the same order. init fits the stock row count to the window height, and every
 * other position is derived from that count relative to leftPos and topPos. Grid clicks send
 * TerminalClickPayload, while rail buttons, list rows and patterns send CraftActionPayload. An
 * open AmountPopup takes all input, and a static request queue lets a popup be asked for before
 * the matching screen exists.
 */
package com.obnerel.foundrylogistics.client;

import com.obnerel.foundrylogistics.client.widget.IconButton;
import com.obnerel.foundrylogistics.client.widget.SideTab;
import com.obnerel.foundrylogistics.client.widget.StockGrid;
import com.obnerel.foundrylogistics.crafting.Reason;
import com.obnerel.foundrylogistics.network.CraftActionPayload;
import com.obnerel.foundrylogistics.network.JobsPayload;
import com.obnerel.foundrylogistics.network.PatternsPayload;
import com.obnerel.foundrylogistics.network.StockSyncPayload;
import com.obnerel.foundrylogistics.network.TerminalClickPayload;
import com.obnerel.foundrylogistics.storage.ItemKey;
import com.obnerel.foundrylogistics.storage.StackKey;
import com.obnerel.foundrylogistics.terminal.TerminalMenu;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.renderer.Rect2i;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * The terminal screen, built from the shared {@link Skin}: the network's stock
 * in a scrollable, searchable grid, a jobs and keep-level list behind the right
 * side tab, and, when the terminal crafts, a 3x3 crafting grid with a left side
 * rail and a patterns view.
 *
 * <p>Over a stock-grid cell:
 * <ul>
 *   <li><b>Left-click</b> takes a stack, <b>right-click</b> half a stack; with
 *       <b>shift</b>, left moves a stack to the inventory and right takes one
 *       item. Carried items are inserted instead (left = whole stack, right =
 *       one item).</li>
 *   <li><b>Middle-click</b> or <b>ctrl + click</b> opens the craft-amount popup,
 *       for craftable entries only.</li>
 * </ul>
 * In the patterns view, <b>left-click</b> opens the popup for a pattern's output
 * and <b>right-click</b> forgets the pattern.
 */
public class TerminalScreen extends AbstractContainerScreen<TerminalMenu> {

    /**
     * Bounds for the row count that init clamps the fitted value into.
     */
    public static final int MIN_ROWS = 3;
    public static final int MAX_ROWS = 9;

    /**
     * Used as imageWidth, and as the frame-relative width in renderLabels, whose coordinates start
     * at the frame corner.
     */
    private static final int WIDTH = 194;

    // ---- layout ----
    private static final int LABEL_Y = 20;
    /**
     * Y offset from topPos of the first stock row, shared by the grid, the patterns view, the jobs
     * list and the scroll bar.
     */
    private static final int GRID_TOP = 29;
    private static final int GRID_LEFT = 7;

    /**
     * Nine cells of ROW pixels each, 9 * 18 = 162.
     */
    private static final int LIST_WIDTH = 162; // grid and list width
    /**
     * Leaves a 5-pixel gap after the list, which ends at GRID_LEFT + LIST_WIDTH = 169.
     */
    private static final int BAR_X = 174;
    private static final int BAR_WIDTH = 12;

    /**
     * Matches the offsets below: 5 to the label, 12 to the slots and 54 for three slot rows, so 5
     * + 12 + 54 = 71.
     */
    private static final int CRAFT_PART = 71; // crafting label + 3x3 grid
    private static final int CRAFT_LEFT = 37; // crafting grid left edge

    private static final int TAB_TOP = 0; // jobs side-tab top
    private static final int RAIL_BUTTONS = 4; // remember, patterns, to-net, to-inventory
    /**
     * Height below the main area, which includes the 4 + 11 pixels from areaBottom down to the
     * player slots.
     */
    private static final int BELOW = 96;
    /**
     * Pixel size of one slot cell, also used as the height of job, note and keep rows.
     */
    private static final int ROW = 18;
    /**
     * Height of the keep-section heading row, shorter than an ordinary list row.
     */
    private static final int KEEP_HEAD = 16;

    /** Remembered between terminal openings. */
    private static boolean lastJobs;

    /** Whether the crafting panel is shown. */
    private final boolean crafting;
    /**
     * Starts with three rows; init resizes it with setRows once the fitted row count is known.
     */
    private final StockGrid grid = new StockGrid(9, 3);

    /** Visible stock rows, fitted to the window height. */
    private int rows = MIN_ROWS;
    /**
     * Null until the first init, so each user of it checks for null first.
     */
    @Nullable
    private EditBox search;

    /**
     * Mirrors the static lastJobs and is only changed through showJobs, which rebuilds the
     * widgets.
     */
    private boolean jobs;

    /** Browse the network's stored recipe patterns instead of its stock. */
    private boolean showPatterns;
    /**
     * Set by a press on the scroll bar and cleared on any release; while set, mouse drags move the
     * scroll position.
     */
    private boolean dragging;
    /**
     * Outlives the EditBox, which init recreates on every rebuild or resize, so the typed text
     * survives.
     */
    private String pendingSearch = "";

    /** Scroll offset of the patterns grid, in rows. */
    private int patternScroll;

    /**
     * Scroll offset of the jobs list in pixels, unlike the row-based pattern scroll; renderBg
     * clamps it each frame.
     */
    private int listScroll;
    /**
     * While non-null, the popup receives every click, drag, scroll and key, and the widgets
     * beneath show no hover.
     */
    @Nullable
    private AmountPopup popup;

    /**
     * The height set here is a placeholder; init refits it to the window before anything is drawn.
     */
    public TerminalScreen(TerminalMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        this.crafting = menu.crafting();
        this.imageWidth = WIDTH;
        this.imageHeight = heightFor(MIN_ROWS);
        this.jobs = lastJobs;
    }

    /** Total window height for a given stock row count. */
    private int heightFor(int rowCount) {
        // With three rows, a crafting terminal is 29 + 54 + 71 + 96 = 250 pixels high, and a plain
        // one is 29 + 54 + 96 = 179.
        return GRID_TOP + rowCount * ROW + (crafting ? CRAFT_PART : 0) + BELOW;
    }

    /** One below the last stock row, for both the grid and the bar. */
    private int gridBottom() {
        // With three rows this is 29 + 54 = 83.
        return GRID_TOP + rows * ROW;
    }

    private int craftHead() {
        // The crafting section label is drawn at this height, 5 pixels below the stock area.
        return gridBottom() + 5;
    }

    private int craftTop() {
        // First row of the 3x3 crafting slots; init passes this plus one to the menu layout.
        return craftHead() + 12;
    }

    /** One below the last row of whatever the main area shows right now. */
    private int areaBottom() {
        // The crafting grid adds three rows of 18, that is 54 pixels, below the label.
        return crafting ? craftTop() + 54 : gridBottom();
    }

    private int inventoryLabelTop() {
        // Y offset of the inventory section label, 4 pixels below the main area.
        return areaBottom() + 4;
    }

    private int inventoryTop() {
        // The player slots start 11 pixels below their label, and init hands this offset to the
        // menu.
        return inventoryLabelTop() + 11;
    }

    private int resultX() {
        // 37 + 54 + 46 = 137, right of the grid with room for the arrow drawn between them.
        return CRAFT_LEFT + 3 * ROW + 46;
    }

    /** One pixel inside the right edge, so the tab overlaps the frame. */
    private int tabX() {
        // Absolute screen x, unlike the frame-relative offsets above.
        return leftPos + imageWidth - 1;
    }

    /** The rail is anchored at the frame's left edge. */
    private int railX() {
        return leftPos;
    }

    /** The side rail, centred on the crafting area. */
    private int railTop() {
        // craftTop() + 27 is the vertical middle of the 54-pixel crafting grid, and half the rail
        // height is subtracted to centre the rail on it.
        return topPos + craftTop() + 27 - SideTab.railHeight(RAIL_BUTTONS, 16) / 2;
    }

    private boolean railShown() {
        // The rail exists only on crafting terminals, and is hidden in the jobs view together with
        // the crafting area.
        return crafting && !jobs;
    }

    /** Screen areas covered by the side tabs. */
    public List<Rect2i> sideAreas() {
        // The right tab is always listed, and the left rail only when it is built, so this matches
        // the widgets init creates.
        var areas = new ArrayList<Rect2i>();
        areas.add(SideTab.area(SideTab.Side.RIGHT, tabX(), topPos + TAB_TOP, 1, 14, true));
        if (railShown()) {
            areas.add(SideTab.area(SideTab.Side.LEFT, railX(), railTop(), RAIL_BUTTONS, 16, false));
        }
        return areas;
    }

    /** Clicks on the side tabs do not count as outside the window. */
    private boolean inSideArea(double mx, double my) {
        // Half-open bounds: the right and bottom edges of each rectangle do not count.
        for (Rect2i a : sideAreas()) {
            if (mx >= a.getX() && mx < a.getX() + a.getWidth()
                    && my >= a.getY() && my < a.getY() + a.getHeight()) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected boolean hasClickedOutside(double mx, double my, int guiLeft, int guiTop, int button) {
        // The tabs stick out past the frame, so without this the base class would handle clicks on
        // them as clicks outside the window.
        return super.hasClickedOutside(mx, my, guiLeft, guiTop, button) && !inSideArea(mx, my);
    }

    private int resultY() {
        // 19 + 8 = 27 puts the centre of the 16-pixel result item level with the middle of the
        // 54-pixel grid.
        return craftTop() + 19;
    }

    @Override
    protected void init() {
        // Fit the stock rows and panels to the window.
        int fit = (height - 2 - heightFor(0)) / ROW;
        // For example, a window 480 high on a crafting terminal gives (478 - 196) / 18 = 15,
        // clamped to 9; a window 240 high gives 42 / 18 = 2, raised to 3.
        rows = Mth.clamp(fit, MIN_ROWS, MAX_ROWS);
        // imageHeight must be final before super.init, because the base class centres the frame
        // from it and sets topPos.
        imageHeight = heightFor(rows);
        super.init();
        // Slot positions depend on the row count, so the menu is laid out again on every init.
        menu.layout(inventoryTop(), 38, craftTop() + 1, resultX(), resultY());
        grid.setRows(rows);

        // Search box between the title and the right edge.
        int rightEdge = leftPos + WIDTH - 8;
        // At most 186 - 16 - 60 = 110 pixels go to the title, which always leaves at least 60 for
        // the search field.
        int titleWidth = Math.min(font.width(title), rightEdge - leftPos - 8 - 8 - 60);
        int left = leftPos + 8 + titleWidth + 8;
        // The field sits 3 pixels inside the recess; the recess drawn in renderBg at getX() - 3
        // and width + 5 spans exactly from left to rightEdge.
        search = new EditBox(font, left + 3, topPos + 5, rightEdge - left - 5, 9,
                Component.translatable("screen.foundrylogistics.terminal.search"));
        search.setBordered(false); // the Skin recess behind it is the field
        search.setMaxLength(64);
        search.setTextColor(Skin.TEXT);
        search.setHint(Component.translatable("screen.foundrylogistics.terminal.search_short")
                .withColor(Skin.MUTED));
        search.setValue(pendingSearch);
        // Keeps pendingSearch and the grid filter in step with every edit.
        search.setResponder(value -> {
            pendingSearch = value;
            grid.setFilter(value);
        });
        addRenderableWidget(search);

        // Jobs tab on the right edge.
        addRenderableWidget(new SideTab(SideTab.Side.RIGHT, tabX(), SideTab.buttonY(topPos + TAB_TOP, 0, 14),
                14, font,
                () -> jobs ? IconButton.Icon.BACK : IconButton.Icon.JOBS,
                () -> jobs ? Component.translatable("screen.foundrylogistics.terminal.jobs_back")
                        : Component.translatable("screen.foundrylogistics.terminal.jobs_open", running()),
                () -> jobs, this::running, () -> showJobs(!jobs)));

        // These buttons are created only while the rail is shown; showJobs rebuilds the widgets,
        // so entering the jobs view removes them and leaving it adds them back.
        if (railShown()) {
            // Rail buttons: remember, patterns, to-net and to-inventory.
            int rt = railTop();
            int bx = railX();
            // The buttonY indexes 0 to 3 must stay in step with RAIL_BUTTONS, which sideAreas and
            // renderBg also use for the rail size.
            addRenderableWidget(new SideTab(SideTab.Side.LEFT, bx,
                    SideTab.buttonY(rt, 0, 16), 16, font,
                    () -> IconButton.Icon.REMEMBER,
                    () -> Component.translatable("screen.foundrylogistics.terminal.remember_tip"),
                    () -> false, null,
                    () -> send(CraftActionPayload.Action.REMEMBER)));
            addRenderableWidget(new SideTab(SideTab.Side.LEFT, bx,
                    SideTab.buttonY(rt, 1, 16), 16, font,
                    () -> IconButton.Icon.PATTERNS,
                    () -> this.showPatterns
                            ? Component.translatable("screen.foundrylogistics.terminal.show_stock")
                            : Component.translatable("screen.foundrylogistics.terminal.show_patterns_count",
                                    ClientStock.patterns(menu.containerId).size(),
                                    ClientStock.maxPatterns(menu.containerId)),
                    () -> this.showPatterns, null,
                    () -> {
                        // Switching views needs no widget rebuild, because rendering and input
                        // read the flag directly; the pattern scroll restarts at the top.
                        this.showPatterns = !this.showPatterns;
                        this.patternScroll = 0;
                    }));
            addRenderableWidget(new SideTab(SideTab.Side.LEFT, bx,
                    SideTab.buttonY(rt, 2, 16), 16, font,
                    () -> IconButton.Icon.TO_NET,
                    () -> Component.translatable("screen.foundrylogistics.terminal.to_net_tip"),
                    () -> false, null,
                    () -> send(CraftActionPayload.Action.GRID_TO_NET)));
            addRenderableWidget(new SideTab(SideTab.Side.LEFT, bx,
                    SideTab.buttonY(rt, 3, 16), 16, font,
                    () -> IconButton.Icon.TO_INVENTORY,
                    () -> Component.translatable("screen.foundrylogistics.terminal.to_inventory_tip"),
                    () -> false, null,
                    () -> send(CraftActionPayload.Action.GRID_TO_INVENTORY)));
        }

        // Reapplies the kept search text to the grid after a rebuild.
        grid.setFilter(pendingSearch);

        // The crafting area is hidden while the jobs list covers it.
        menu.setCraftingVisible(crafting && !jobs);

        // A popup survives a rebuild or resize, and is moved because leftPos and topPos may have
        // changed.
        if (popup != null) {
            placePopup();
        }
        // Runs last so the widgets exist. It may call showJobs(false), which re-enters init, but
        // the request is cleared first, so the nested call finds nothing.
        takeRequest();
    }

    /** The popup floats over the stock area, kept on screen. */
    private void placePopup() {
        if (popup != null) {
            // Normally topPos + 20; on a short window it is pulled up to height - HEIGHT - 2, but
            // never above y = 2.
            int y = Math.max(2, Math.min(topPos + LABEL_Y, height - AmountPopup.HEIGHT - 2));
            // Horizontally centred on the frame width.
            popup.place(leftPos + (WIDTH - AmountPopup.WIDTH) / 2, y);
        }
    }

    private void send(CraftActionPayload.Action action) {
        PacketDistributor.sendToServer(
                CraftActionPayload.of(menu.containerId, action));
    }

    /** Switches between the stock grid and the jobs list, rebuilding the widgets. */
    public void showJobs(boolean on) {
        // Avoids a needless rebuild when the view is already the one requested.
        if (on == jobs) {
            return;
        }
        jobs = on;
        // Static, so the next terminal that opens starts in the same view.
        lastJobs = on;
        // A popup and list position from the old view are dropped, since the layout beneath them
        // changes.
        popup = null;
        listScroll = 0;
        // Runs init again, which adds or removes the rail and sets the crafting slot visibility
        // for the new view.
        rebuildWidgets();
    }

    /**
     * Sets the search text. The text is kept in {@link #pendingSearch} so that
     * {@code init} restores it on rebuild.
     */
    public void setSearch(String text) {
        pendingSearch = text;
        if (search != null) {
            // The grid filter below is also set directly, so the text applies even before the box
            // exists.
            search.setValue(text);
        }
        grid.setFilter(text);
    }

    public void openAmount(StackKey key) {
        // Same as a popup from a click, starting at an amount of 1; non-item keys are ignored.
        openPopup(key, 1);
    }

    /**
     * A craft-amount request for the terminal with the given window id, applied
     * once that terminal's screen is open.
     */
    private static int requestWindow = -1;
    /**
     * Paired with requestWindow: null means nothing is queued.
     */
    private static @Nullable StackKey requestKey;
    /**
     * Starting amount for the queued popup, never below 1.
     */
    private static long requestStart = 1;

    /** Queues an amount popup for the terminal with this window id. */
    public static void requestAmount(int window, StackKey key, long start) {
        // A newer request replaces one that no screen has picked up yet.
        requestWindow = window;
        requestKey = key;
        // A start of 0 or a negative start becomes 1.
        requestStart = Math.max(1, start);
    }

    private void takeRequest() {
        // Only the screen whose window id matches consumes the request; any other terminal leaves
        // it queued.
        if (requestKey == null || requestWindow != menu.containerId) {
            return;
        }
        StackKey key = requestKey;
        // Cleared before showJobs, whose rebuild calls takeRequest again through init.
        requestKey = null;
        requestWindow = -1;
        if (jobs) {
            showJobs(false);
        }
        openPopup(key, requestStart);
    }

    public int rows() {
        return rows;
    }

    private void openPopup(StackKey key, long start) {
        // Keys of any other type, such as fluids, open nothing.
        if (!(key instanceof ItemKey)) {
            return; // only items get a popup
        }
        if (search != null) {
            // Takes focus off the search field so it does not stay focused beneath the popup.
            search.setFocused(false);
        }
        // The popup closes itself through this callback, which just clears the field.
        popup = new AmountPopup(key, start, menu.containerId, font,
                () -> popup = null);
        placePopup();
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        // A request queued while this screen is already open is picked up on the next tick.
        takeRequest(); // picks up a request made after init
        if (popup != null) {
            popup.tick();
        }
    }

    private int running() {
        // Counts the jobs whose state still allows cancelling; the jobs tab shows this number in
        // its tooltip.
        int n = 0;
        for (JobsPayload.View j : ClientStock.jobs(menu.containerId)) {
            if (cancellable(j)) {
                n++;
            }
        }
        return n;
    }

    /**
     * Collected again on each call from this window's stock entries, keeping only those with a
     * keep level above zero.
     */
    private List<StockSyncPayload.Entry> kept() {
        List<StockSyncPayload.Entry> out = new ArrayList<>();
        for (StockSyncPayload.Entry e : ClientStock.entries(menu.containerId)) {
            if (e.keep() > 0) {
                out.add(e);
            }
        }
        // Sorted by display name; List.sort is stable, so equal names keep their stock order.
        out.sort(Comparator.comparing(e -> AmountPopup.name(e.key()).getString()));
        return out;
    }

    // ---- rendering ----

    @Override
    public void render(GuiGraphics gfx, int mouseX, int mouseY, float partialTick) {
        // Refreshed from this window's data every frame, before anything reads the grid.
        grid.update(menu.containerId);
        // The open popup owns the input; what lies beneath neither hovers nor tips.
        int mx = popup == null ? mouseX : -1000;
        int my = popup == null ? mouseY : -1000;
        // With the far-off coordinates, the base render draws the frame, slots and widgets without
        // any hover highlight.
        super.render(gfx, mx, my, partialTick);
        if (popup != null) {
            popup.render(gfx, mouseX, mouseY, partialTick);
            Component legend = popup.legendAt(mouseX, mouseY);
            if (legend != null) {
                // Raised to z 400 so the legend draws above the popup's items.
                gfx.pose().pushPose();
                gfx.pose().translate(0, 0, 400);
                gfx.renderTooltip(font, legend, mouseX, mouseY);
                gfx.pose().popPose();
            }
            // No other tooltip appears while the popup is open.
            return;
        }
        // While an item is carried, only the base slot tooltip is shown.
        if (!menu.getCarried().isEmpty()) {
            this.renderTooltip(gfx, mouseX, mouseY);
            return;
        }

        // In the list view, the ✕ column of a cancellable job shows the cancel hint; elsewhere on
        // a job row the tooltip is the amount and name, followed by the full job text wrapped at
        // 220 pixels.
        if (jobs) {
            ListRow hit = rowAt(mouseX, mouseY);
            if (hit != null && hit.job != null) {
                if (onRemove(mouseX) && cancellable(hit.job)) {
                    gfx.renderTooltip(font,
                            Component.translatable("screen.foundrylogistics.terminal.job.cancel"),
                            mouseX, mouseY);
                } else {
                    List<FormattedCharSequence> lines = new ArrayList<>();
                    lines.add(Component.literal(hit.job.amount() + " x ")
                            .append(AmountPopup.name(hit.job.target())).getVisualOrderText());
                    // Full job text, wrapped to a fixed pixel width.
                    lines.addAll(font.split(jobText(hit.job).copy().withColor(Skin.MUTED), 220));
                    gfx.renderTooltip(font, lines, mouseX, mouseY);
                }
                return;
            }
            // On a keep row, the ✕ column hints at removal and the rest of the row hints at
            // editing, matching clickRow.
            if (hit != null && hit.entry != null) {
                gfx.renderTooltip(font, Component.translatable(
                        onRemove(mouseX) ? "screen.foundrylogistics.terminal.keep_remove"
                                : "screen.foundrylogistics.terminal.keep_edit"), mouseX, mouseY);
                return;
            }
        } else if (showPatterns && crafting) {
            // The tooltip for a pattern cell ends with the request and forget hints for the left
            // and right clicks.
            PatternsPayload.View pattern = patternAt(mouseX, mouseY);
            if (pattern != null) {
                gfx.renderComponentTooltip(font, this.patternTooltip(pattern), mouseX, mouseY);
                return;
            }
        } else {
            // Over a stock cell, StockGrid builds the tooltip for the entry.
            StockSyncPayload.Entry hovered = entryAt(mouseX, mouseY);
            if (hovered != null) {
                gfx.renderComponentTooltip(font, StockGrid.tooltip(hovered), mouseX, mouseY);
                return;
            }
        }

        // Fallback when nothing specific is hovered, covering slot tooltips.
        this.renderTooltip(gfx, mouseX, mouseY);
    }

    /**
     * Lines in order: output count and name, the needs heading, each input indented by two spaces,
     * then the request and forget hints.
     */
    private List<Component> patternTooltip(PatternsPayload.View pattern) {
        List<Component> lines = new ArrayList<>();
        lines.add(Component.literal(pattern.output().getCount() + " x ")
                .append(pattern.output().getHoverName()));
        lines.add(Component.translatable("screen.foundrylogistics.terminal.pattern.needs")
                .withColor(Skin.MUTED));
        for (ItemStack input : pattern.inputs()) {
            lines.add(Component.literal("  " + input.getCount() + " x ")
                    .append(input.getHoverName()).withColor(Skin.TEXT));
        }
        lines.add(Component.translatable("screen.foundrylogistics.terminal.pattern.request")
                .withColor(Skin.MUTED));
        lines.add(Component.translatable("screen.foundrylogistics.terminal.pattern.forget")
                .withColor(Skin.MUTED));
        return lines;
    }

    @Override
    protected void renderBg(GuiGraphics gfx, float partialTick, int mouseX, int mouseY) {
        int x = leftPos;
        int y = topPos;

        Skin.frame(gfx, x, y, imageWidth, imageHeight);
        Skin.head(gfx, x, y, imageWidth, Skin.LOGISTICS);
        SideTab.rail(gfx, SideTab.Side.RIGHT, tabX(), y + TAB_TOP, 1, 14);
        if (railShown()) {
            SideTab.rail(gfx, SideTab.Side.LEFT, railX(), railTop(), RAIL_BUTTONS, 16);
        }

        if (search != null) {
            // The recess behind the borderless search field, 3 pixels to its left.
            Skin.well(gfx, search.getX() - 3, y + 3, search.getWidth() + 5, 12);
        }
        // The first PLAYER_SLOTS menu slots are the player inventory, each drawn with an 18x18
        // recess.
        for (int i = 0; i < TerminalMenu.PLAYER_SLOTS; i++) {
            Slot slot = menu.slots.get(i);
            Skin.well(gfx, x + slot.x - 1, y + slot.y - 1, 18, 18);
        }

        int listLeft = GRID_LEFT;
        int listTop = y + GRID_TOP;
        int barBottom;
        int max;
        int scroll;
        // The three views here follow the same order as renderLabels and the input handlers.
        if (jobs) {
            // The jobs view covers the crafting area too, so the bar runs the
            // whole list instead of stopping at the seam.
            barBottom = y + areaBottom();
            // The list can shrink as jobs finish or keep levels go, so the scroll is clamped to
            // the current maximum before drawing.
            max = listMax();
            listScroll = Mth.clamp(listScroll, 0, max);
            scroll = listScroll;
            renderList(gfx, mouseX, mouseY);
        } else {
            barBottom = y + gridBottom();
            if (crafting && showPatterns) {
                max = patternMaxScroll();
                // Forgotten patterns can lower the maximum, so the offset is pulled down to it.
                patternScroll = Math.min(patternScroll, max);
                scroll = patternScroll;
                renderPatterns(gfx, listLeft + x, listTop, mouseX, mouseY);
            } else {
                // The grid's scroll range and position are read after it has drawn.
                grid.render(gfx, font, listLeft + x, listTop, mouseX, mouseY);
                max = grid.maxScroll();
                scroll = grid.scroll();
            }
            if (crafting) {
                // The crafting slots and result well are not drawn in the jobs view, which covers
                // the crafting area.
                renderCraftGrid(gfx, x, y);
            }
        }
        // The bar height follows the view: the stock rows only, or down to areaBottom() in the
        // jobs view.
        renderBar(gfx, x + BAR_X, listTop, barBottom - listTop, scroll, max);
    }

    private static void renderBar(GuiGraphics gfx, int x, int top, int height, int scroll, int max) {
        Skin.well(gfx, x, top, BAR_WIDTH, height);
        int knob = 15;
        // The knob has height - 15 - 2 pixels of travel. On a 54-pixel bar that is 37, so scroll 2
        // of max 4 puts it 18 pixels below top + 1; with max 0 it stays at the top.
        int y = top + 1 + (max == 0 ? 0 : (height - knob - 2) * scroll / max);
        // Dimmer colours when there is nothing to scroll.
        gfx.fill(x + 1, y, x + BAR_WIDTH - 1, y + knob, max == 0 ? 0xFF3A424D : 0xFF6C7886);
        gfx.fill(x + 1, y, x + BAR_WIDTH - 1, y + 1,
                max == 0 ? 0xFF4A5461 : 0xFF9AA6B4);
        if (max > 0) {
            // The centre line on the knob appears only when scrolling is possible.
            gfx.fill(x + 3, y + knob / 2, x + BAR_WIDTH - 3, y + knob / 2 + 1, Skin.LOGISTICS);
        }
    }

    /** 3x3 craft grid, result well, and the arrow between. */
    private void renderCraftGrid(GuiGraphics gfx, int x, int y) {
        // Slots from FIRST_GRID_SLOT up to, but not including, RESULT_SLOT get the crafting-grid
        // recesses.
        for (int i = TerminalMenu.FIRST_GRID_SLOT; i < TerminalMenu.RESULT_SLOT; i++) {
            Slot slot = menu.slots.get(i);
            Skin.well(gfx, x + slot.x - 1, y + slot.y - 1, 18, 18);
        }
        int rx = x + resultX();
        int ry = y + resultY();
        // A 26x26 recess, 5 pixels around the 16-pixel result item.
        Skin.well(gfx, rx - 5, ry - 5, 26, 26);

        // The arrow is highlighted while the result slot holds an item.
        int ay = ry + 7;
        boolean filled = menu.slots.get(TerminalMenu.RESULT_SLOT).hasItem();
        int body = filled ? Skin.LOGISTICS : 0xFF6C7886;
        // ax is x + 37 + 54 + 14 = x + 105; the shaft runs 11 pixels to x + 116.
        int ax = x + CRAFT_LEFT + 3 * 18 + 10 + 4;
        gfx.fill(ax, ay, ax + 11, ay + 2, body);
        for (int i = 0; i < 4; i++) {
            // Four columns of arrow head, shrinking from 8 pixels high at i = 0 to 2 at i = 3, the
            // same height as the shaft.
            gfx.fill(ax + 11 + i, ay - 3 + i, ax + 12 + i, ay + 5 - i, body);
        }
    }

    private void renderPatterns(GuiGraphics gfx, int left, int top, int mouseX, int mouseY) {
        List<PatternsPayload.View> patterns = ClientStock.patterns(menu.containerId);
        // Every cell gets a recess, even past the last pattern, so the view keeps the grid's
        // shape.
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < 9; col++) {
                int cx = left + col * ROW;
                int cy = top + row * ROW;
                Skin.well(gfx, cx, cy, ROW, ROW);

                // Row-major over scrolled rows; with patternScroll 2, row 1 and column 4, the
                // index is 3 * 9 + 4 = 31.
                int index = (patternScroll + row) * 9 + col;
                if (index >= patterns.size()) {
                    continue;
                }
                ItemStack output = patterns.get(index).output();
                gfx.renderItem(output, cx + 1, cy + 1);
                gfx.renderItemDecorations(font, output, cx + 1, cy + 1);

                // The hover highlight covers the 16x16 item area inside the cell.
                if (mouseX >= cx + 1 && mouseX < cx + 17 && mouseY >= cy + 1 && mouseY < cy + 17) {
                    gfx.fill(cx + 1, cy + 1, cx + 17, cy + 17, 0x60FFFFFF);
                }
            }
        }
    }

    private int patternMaxScroll() {
        // Rounds up: 10 patterns need (10 + 8) / 9 = 2 rows, so with 3 visible rows the maximum is
        // 0; 30 patterns need 4 rows, giving 1.
        int rows = (ClientStock.patterns(menu.containerId).size()
                + 9 - 1) / 9;
        return Math.max(0, rows - this.rows);
    }

    /** A jobs-list row: a job, a keep entry, a section heading or a note. */
    private record ListRow(int height, @Nullable JobsPayload.View job,
                           @Nullable StockSyncPayload.Entry entry, @Nullable Component note,
                           boolean keepHead) {}

    /**
     * Built again on every call, so drawing, hit testing and listMax within a frame all see the
     * same order: jobs or the empty note, the keep heading, then keep entries or their note.
     */
    private List<ListRow> listRows() {
        List<ListRow> rows = new ArrayList<>();
        List<JobsPayload.View> jobs = ClientStock.jobs(menu.containerId);
        if (jobs.isEmpty()) {
            rows.add(new ListRow(ROW, null, null,
                    Component.translatable("screen.foundrylogistics.terminal.jobs_empty"), false));
        }
        for (JobsPayload.View job : jobs) {
            rows.add(new ListRow(ROW, job, null, null, false));
        }
        rows.add(new ListRow(KEEP_HEAD, null, null, null, true));
        List<StockSyncPayload.Entry> kept = this.kept();
        if (kept.isEmpty()) {
            rows.add(new ListRow(ROW, null, null,
                    Component.translatable("screen.foundrylogistics.terminal.keep_none"), false));
        }
        for (StockSyncPayload.Entry entry : kept) {
            rows.add(new ListRow(ROW, null, entry, null, false));
        }
        return rows;
    }

    /**
     * The visible height is the area minus a 1-pixel inset at the top and bottom. On a plain 3-row
     * terminal that is 52, so two jobs, the heading and one keep row (18 + 18 + 16 + 18 = 70) give
     * a maximum of 18.
     */
    private int listMax() {
        int total = 0;
        for (ListRow row : listRows()) {
            total += row.height;
        }
        return Math.max(0, total - (areaBottom() - GRID_TOP - 2));
    }

    private void renderList(GuiGraphics gfx, int mouseX, int mouseY) {
        int listLeft = leftPos + GRID_LEFT;
        int listTop = topPos + GRID_TOP;
        int listBottom = topPos + areaBottom();
        Skin.well(gfx, listLeft, listTop, LIST_WIDTH, listBottom - listTop);
        // Clips drawing to the inside of the recess, so partly scrolled rows are cut at its edges.
        gfx.enableScissor(listLeft + 1, listTop + 1, listLeft + LIST_WIDTH - 1, listBottom - 1);

        // Content starts 1 pixel inside the recess and moves up by the pixel scroll; rowAt uses
        // the same origin.
        int y = listTop + 1 - listScroll;
        boolean first = true;
        for (ListRow row : listRows()) {
            // Rows wholly outside the visible band are skipped, but y still advances past them.
            if (y + row.height > listTop && y < listBottom) {
                // A separator line is drawn above every row except the first and the keep heading.
                if (!first && !row.keepHead) {
                    gfx.fill(listLeft + 1, y, listLeft + LIST_WIDTH - 1, y + 1, 0xFF232830);
                }
                renderRow(gfx, row, listLeft, y, mouseX, mouseY);
            }
            first = false;
            y += row.height;
        }
        gfx.disableScissor();
    }

    private void renderRow(GuiGraphics gfx, ListRow row, int left, int y, int mouseX, int mouseY) {
        int w = LIST_WIDTH;
        if (row.keepHead) {
            Skin.section(gfx, font,
                    Component.translatable("screen.foundrylogistics.terminal.section.keep"),
                    left + 3, y + 5, left + w - 4);
            return;
        }
        if (row.note != null) {
            gfx.drawString(font, font.plainSubstrByWidth(row.note.getString(), w - 8),
                    left + 4, y + 5, Skin.MUTED, false);
            return;
        }

        // Same x range as onRemove, limited here to the top 11 pixels of the row and turned off
        // while the popup is open.
        boolean hoverRemove = mouseX >= left + w - 13 && mouseX < left + w - 2
                && mouseY >= y + 1 && mouseY < y + 12 && popup == null;
        if (row.job != null) {
            JobsPayload.View job = row.job;
            // Only item targets get an icon; other keys show just text.
            if (job.target() instanceof ItemKey item) {
                gfx.renderItem(item.toStack(1), left + 1, y + 1);
            }
            String name = job.amount() + " x " + AmountPopup.name(job.target()).getString();
            // The name is cut at w - 76 so it stops before the progress bar, which starts at w -
            // 54.
            gfx.drawString(font, font.plainSubstrByWidth(name, w - 76), left + 19, y + 1,
                    Skin.TEXT, false);
            // The subtitle is drawn at 0.75 scale, so its limit is in scaled pixels: (162 - 24) /
            // 0.75 = 184. The bar below fills permille * 38 / 1000 pixels, so 500 gives 19 of 38.
            small(gfx, cut(jobText(job).getString(), (int) ((w - 24) / 0.75f)),
                    left + 19, y + 10, jobColour(job));
            // Progress bar: flagged as stuck for a stuck machine, with its own
            // colour for jobs started by a keep level.
            Skin.progress(gfx, left + w - 54, y + 3, 38, 5, job.permille() * 38 / 1000,
                    "machine_stuck".equals(job.reason()), job.keep() ? 0xFF56D97A : Skin.LOGISTICS);
            // The ✕ appears only on jobs that can still be cancelled, the same test clickRow uses.
            if (cancellable(job)) {
                gfx.drawString(font, "\u2715", left + w - 11, y + 2,
                        hoverRemove ? 0xFF6B5E : Skin.MUTED, false);
            }
            return;
        }

        // By now the heading, note and job cases have returned, so this row is a keep entry.
        StockSyncPayload.Entry entry = row.entry;
        if (entry.key() instanceof ItemKey item) {
            gfx.renderItem(item.toStack(1), left + 1, y + 1);
        }
        gfx.drawString(font, font.plainSubstrByWidth(AmountPopup.name(entry.key()).getString(),
                w - 36), left + 19, y + 1, Skin.TEXT, false);
        Component level = Component.translatable("screen.foundrylogistics.terminal.keep_row",
                StockGrid.fullAmount(entry.keep()), StockGrid.fullAmount(entry.count()));
        // Good colour once the stored count reaches the keep level, warning colour below it.
        small(gfx, level.getString(), left + 19, y + 10,
                entry.count() >= entry.keep() ? Skin.GOOD : Skin.WARN);
        // Keep rows always show the ✕, since any keep entry can be removed.
        gfx.drawString(font, "\u2715", left + w - 11, y + 2, hoverRemove ? 0xFF6B5E : Skin.MUTED, false);
    }

    private String cut(String text, int maxWidth) {
        // The ellipsis width is reserved first, so the cut text plus the ellipsis still fits
        // within maxWidth.
        return font.width(text) <= maxWidth ? text
                : font.plainSubstrByWidth(text, maxWidth - font.width("\u2026")) + "\u2026";
    }

    /** Subtitle text drawn at 0.75 scale. */
    private void small(GuiGraphics gfx, String text, int x, int y, int colour) {
        // The pose is pushed and popped so the scale does not leak into later drawing.
        gfx.pose().pushPose();
        gfx.pose().translate(x, y, 0);
        gfx.pose().scale(0.75f, 0.75f, 1);
        gfx.drawString(font, text, 0, 0, colour, false);
        gfx.pose().popPose();
    }

    private static boolean cancellable(JobsPayload.View job) {
        // Any state other than these four counts as cancellable, including states this list does
        // not know.
        return !job.state().equals("done") && !job.state().equals("cancelled")
                && !job.state().equals("failed") && !job.state().equals("returning");
    }

    private static int jobColour(JobsPayload.View job) {
        // Unknown or in-progress states fall back to the muted colour.
        return switch (job.state()) {
            case "done" -> Skin.GOOD;
            case "failed", "cancelled" -> Skin.BAD;
            case "waiting_materials", "returning", "finishing" -> Skin.WARN;
            default -> Skin.MUTED;
        };
    }

    /**
     * A job's current state, followed by its reason when it has one other than
     * queued. Reasons whose text takes arguments get the job's items filled in;
     * the others list up to three of them in brackets.
     */
    static Component jobText(JobsPayload.View job) {
        // The state name goes straight into a translation key.
        MutableComponent text = Component.translatable("job_state.foundrylogistics." + job.state());
        // An empty reason string gives no reason, and the null check below also covers ids that
        // byId does not resolve.
        Reason reason = job.reason().isEmpty() ? null : Reason.byId(job.reason());
        if (reason != null && reason != Reason.QUEUED) {
            // The language file tells which reasons take arguments.
            boolean templated = Language.getInstance()
                    .getOrDefault("reason.foundrylogistics." + reason.id()).contains("%");
            // A templated reason receives the display names of all its args; an untemplated one
            // gets its fixed text, with the names listed after it.
            text.append(Component.literal(": ")).append(templated
                    ? reason.text(job.args().stream().map(AmountPopup::name).toArray())
                    : reason.text());
            if (!templated && !job.args().isEmpty()) {
                text.append(Component.literal(" ("));
                // At most three names: five args give "(a, b, c, ...)", and two give "(a, b)".
                for (int i = 0; i < job.args().size() && i < 3; i++) {
                    if (i > 0) {
                        text.append(Component.literal(", "));
                    }
                    text.append(AmountPopup.name(job.args().get(i)));
                }
                text.append(Component.literal(job.args().size() > 3 ? ", ...)" : ")"));
            }
        }
        return text;
    }

    @Override
    protected void renderLabels(GuiGraphics gfx, int mouseX, int mouseY) {
        // The title stops before the search box.
        int titleLimit = search == null ? WIDTH - 16 : search.getX() - leftPos - 3 - 8 - 8;
        // titleLimit works out to the titleWidth from init, since getX() - leftPos is 8 +
        // titleWidth + 8 + 3.
        gfx.drawString(font, font.plainSubstrByWidth(title.getString(), titleLimit),
                8, 5, Skin.TEXT, false);
        // The section heading follows the same view order as renderBg.
        String sectionKey = jobs ? "jobs"
                : (crafting && showPatterns) ? "patterns" : "stock";
        Skin.section(gfx, font,
                Component.translatable("screen.foundrylogistics.terminal.section." + sectionKey),
                8, LABEL_Y, WIDTH - 8);

        if (railShown()) {
            String patterns = Component.translatable("screen.foundrylogistics.terminal.patterns",
                    ClientStock.patterns(menu.containerId).size(),
                    ClientStock.maxPatterns(menu.containerId)).getString();
            // The pattern count is right-aligned 8 pixels from the edge, and the crafting heading
            // stops 4 pixels short of it.
            int px = WIDTH - 8 - font.width(patterns);
            Skin.section(gfx, font,
                    Component.translatable("screen.foundrylogistics.terminal.section.crafting"),
                    8, craftHead(), px - 4);
            gfx.drawString(font, patterns, px, craftHead(), Skin.MUTED, false);
        }
        Skin.section(gfx, font,
                Component.translatable("screen.foundrylogistics.terminal.section.inventory"),
                8, inventoryLabelTop(), WIDTH - 8);

        // In the jobs view, no centred empty note is drawn over the grid area.
        if (jobs) {
            return; // the list carries its own empty note
        }
        // Horizontal centre of the grid area in frame coordinates, 97 - 8 = 89.
        int centre = WIDTH / 2 - 8;
        if (crafting && showPatterns) {
            if (ClientStock.patterns(menu.containerId).isEmpty()) {
                drawWrapped(gfx,
                        Component.translatable("screen.foundrylogistics.terminal.patterns_empty"),
                        GRID_TOP + rows * 9 - 9);
            }
        } else if (grid.size() == 0) {
            // Tells an empty network apart from a search that matches nothing.
            boolean any = !ClientStock.entries(menu.containerId).isEmpty();
            Component note = Component.translatable(any
                    ? "screen.foundrylogistics.terminal.no_match"
                    : "screen.foundrylogistics.terminal.empty");
            gfx.drawCenteredString(font, note, centre, GRID_TOP + rows * 9 - 4, Skin.MUTED);
        }
    }

    /** Word-wrapped and centred, so a longer sentence can never cross the bar. */
    private void drawWrapped(GuiGraphics gfx, Component text, int firstLine) {
        int line = 0;
        // Lines wrap at 150 pixels, are each centred on the grid, and are 10 pixels apart.
        for (FormattedCharSequence row : font.split(text, 150)) {
            gfx.drawString(font, row, WIDTH / 2 - 8 - font.width(row) / 2,
                    firstLine + line++ * 10, Skin.MUTED, false);
        }
    }

    private boolean inGrid(double mx, double my) {
        double ox = mx - leftPos - GRID_LEFT;
        double oy = my - topPos - GRID_TOP;
        // Half-open bounds over the 9 columns and the visible stock rows.
        return ox >= 0 && oy >= 0 && ox < LIST_WIDTH && oy < rows * ROW;
    }

    private boolean inList(double mx, double my) {
        double ox = mx - leftPos - GRID_LEFT;
        double oy = my - topPos - GRID_TOP;
        // Unlike inGrid, this reaches down to areaBottom(), because the jobs list also covers the
        // crafting area.
        return ox >= 0 && oy >= 0 && ox < LIST_WIDTH && oy < areaBottom() - GRID_TOP;
    }

    private int cellColumn(double mx) {
        // Math.floor sends positions just left of the grid to -1; a plain cast would round them to
        // column 0.
        return (int) Math.floor((mx - leftPos - GRID_LEFT) / ROW);
    }

    private int cellRow(double my) {
        return (int) Math.floor((my - topPos - GRID_TOP) / ROW);
    }

    private @Nullable StockSyncPayload.Entry entryAt(double mx, double my) {
        if (jobs || (crafting && showPatterns) || !inGrid(mx, my)) {
            return null;
        }
        // inGrid has already checked the bounds, so the cell is within the visible grid.
        return grid.at(cellColumn(mx), cellRow(my));
    }

    /** The pattern under the cursor in patterns mode, or {@code null}. */
    private @Nullable PatternsPayload.View patternAt(double mx, double my) {
        if (jobs || !crafting || !showPatterns || !inGrid(mx, my)) {
            return null;
        }
        int col = cellColumn(mx);
        int row = cellRow(my);
        // Positions outside the visible 9 by rows cells give no pattern.
        if (col < 0 || col >= 9 || row < 0 || row >= rows) {
            return null;
        }
        List<PatternsPayload.View> patterns = ClientStock.patterns(menu.containerId);
        int index = (patternScroll + row) * 9 + col;
        return index < patterns.size() ? patterns.get(index) : null;
    }

    private @Nullable ListRow rowAt(double mx, double my) {
        if (!jobs || !inList(mx, my)) {
            return null;
        }
        // Converts to list-content coordinates: minus the 1-pixel inset, plus the pixel scroll,
        // matching renderList.
        double oy = my - topPos - GRID_TOP - 1 + listScroll;
        int y = 0;
        for (ListRow row : listRows()) {
            if (oy >= y && oy < y + row.height) {
                return row;
            }
            y += row.height;
        }
        return null;
    }

    private boolean onRemove(double mx) {
        // The same ✕ column as in renderRow; this test looks at x only.
        int right = leftPos + GRID_LEFT + LIST_WIDTH;
        return mx >= right - 13 && mx < right - 2;
    }

    private int barBottom() {
        // The same bottom edge renderBg uses for the bar in each view.
        return jobs ? areaBottom() : gridBottom();
    }

    private boolean onBar(double mx, double my) {
        double ox = mx - leftPos - BAR_X;
        double oy = my - topPos - GRID_TOP;
        return ox >= 0 && ox < BAR_WIDTH && oy >= 0 && oy < barBottom() - GRID_TOP;
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // An open popup takes the click before anything else is tested.
        if (popup != null) {
            return popup.mouseClicked(mx, my, button);
        }

        // The bar is tested first, and a press on it starts a drag and jumps the scroll to the
        // cursor.
        if (this.onBar(mx, my)) {
            dragging = true;
            scrollToMouse(my);
            return true;
        }

        // Any click inside the list area is consumed, even where no row is hit.
        if (jobs && inList(mx, my)) {
            clickRow(rowAt(mx, my), mx, button);
            return true;
        }

        if (!jobs && inGrid(mx, my)) {
            // Clicking into the grid drops focus from the search field, so keys go back to the
            // screen.
            if (search != null) {
                search.setFocused(false);
            }
            if (crafting && showPatterns) {
                clickPattern(patternAt(mx, my), button);
            } else {
                clickGrid(entryAt(mx, my), button);
            }
            return true;
        }

        // Right-click clears the search.
        if (search != null && button == 1 && search.isMouseOver(mx, my)) {
            // A right-click on the search field empties it, through setSearch so the kept text and
            // filter follow.
            setSearch("");
            return true;
        }

        // Anything else, such as player-slot clicks and widget presses, goes to the base screen.
        return super.mouseClicked(mx, my, button);
    }

    private void clickRow(@Nullable ListRow row, double mx, int button) {
        if (row == null) {
            return;
        }
        // Only the left button acts on list rows.
        if (button != 0) {
            return;
        }
        // Cancels by job id; the key is empty and the amount 0.
        if (row.job != null && cancellable(row.job) && onRemove(mx)) {
            PacketDistributor.sendToServer(new CraftActionPayload(
                    menu.containerId, CraftActionPayload.Action.CANCEL, row.job.id(),
                    Optional.empty(), 0));
        } else if (row.entry != null) {
            if (onRemove(mx)) {
                // The ✕ of a keep row sends KEEP with that row's key and an amount of 0; a click
                // elsewhere on the row opens the popup for it.
                PacketDistributor.sendToServer(new CraftActionPayload(
                        menu.containerId, CraftActionPayload.Action.KEEP, 0,
                        Optional.of(row.entry.key()), 0));
            } else {
                openPopup(row.entry.key(), 1);
            }
        }
    }

    private void clickPattern(@Nullable PatternsPayload.View pattern, int button) {
        if (pattern == null) {
            return;
        }
        if (button == 1) {
            // A right-click sends FORGET with the pattern id.
            PacketDistributor.sendToServer(new CraftActionPayload(
                    menu.containerId, CraftActionPayload.Action.FORGET, pattern.id(),
                    Optional.empty(), 0));
        } else if (button == 0) {
            // A left-click opens the popup for the pattern's output item.
            openPopup(ItemKey.of(pattern.output()), 1);
        }
    }

    private void clickGrid(@Nullable StockSyncPayload.Entry entry, int button) {
        // Middle-click or ctrl makes any click a craft request, which opens the popup only for
        // craftable entries.
        boolean request = button == 2 || hasControlDown();
        if (request) {
            if (entry != null && entry.craftable()) {
                openPopup(entry.key(), 1);
            }
            return;
        }
        // An entry with nothing stored, clicked with an empty hand, can only be crafted, not
        // taken.
        if (entry != null && entry.count() <= 0 && menu.getCarried().isEmpty()) {
            // Nothing stored and nothing carried: a click requests a craft instead.
            if (entry.craftable()) {
                openPopup(entry.key(), 1);
            }
            return;
        }
        boolean left = button == 0;
        boolean right = button == 1;
        if (!left && !right) {
            return;
        }
        Optional<StackKey> key = Optional.ofNullable(entry).map(StockSyncPayload.Entry::key);
        TerminalClickPayload.Action action;
        if (!menu.getCarried().isEmpty()) {
            // Fluid entries ignore the carried item and send TAKE_STACK.
            if (entry != null && entry.key().isFluid()) {
                // A fluid row takes from storage even while something is carried.
                action = TerminalClickPayload.Action.TAKE_STACK;
            } else {
                // Left inserts the whole carried stack and right inserts one item; with no entry
                // under the cursor the key is empty.
                action = left ? TerminalClickPayload.Action.INSERT_CARRIED : TerminalClickPayload.Action.INSERT_ONE;
            }
        } else if (entry == null || entry.key().isFluid()) {
            // With an empty hand, an empty cell or a fluid entry does nothing.
            return;
        } else if (left) {
            action = hasShiftDown() ? TerminalClickPayload.Action.TAKE_TO_INVENTORY
                    : TerminalClickPayload.Action.TAKE_STACK;
        } else {
            action = hasShiftDown() ? TerminalClickPayload.Action.TAKE_ONE : TerminalClickPayload.Action.TAKE_HALF;
        }
        // Sends the chosen action and key; here the key is empty only on an insert into an empty
        // cell.
        PacketDistributor.sendToServer(new TerminalClickPayload(
                menu.containerId, key, action));
    }

    @Override
    public boolean mouseDragged(double mx, double my, int button, double dragX, double dragY) {
        // The popup swallows drags so nothing beneath it reacts.
        if (popup != null) {
            return true;
        }
        if (dragging) {
            scrollToMouse(my);
            return true;
        }
        return super.mouseDragged(mx, my, button, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(double mx, double my, int button) {
        // Cleared before the popup check, so a drag never outlasts the button press.
        dragging = false;
        if (popup != null) {
            return true;
        }
        return super.mouseReleased(mx, my, button);
    }

    private void scrollToMouse(double my) {
        // top + 8 sits about half a knob (15 / 2) below the bar top plus its 1-pixel inset, so the
        // cursor lands on the knob centre.
        double top = topPos + GRID_TOP + 8;
        // Equals the knob's travel, height - 17. On a 54-pixel bar that is 37, so a cursor 18.5
        // pixels below top gives p = 0.5.
        double range = barBottom() - GRID_TOP - 17;
        float p = Mth.clamp((float) ((my - top) / range), 0f, 1f);
        if (jobs) {
            listScroll = Math.round(p * listMax());
        } else if (crafting && showPatterns) {
            patternScroll = Math.round(p * patternMaxScroll());
        } else {
            grid.scrollTo(p);
        }
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double scrollX, double scrollY) {
        if (popup != null) {
            return popup.mouseScrolled(scrollY);
        }
        // Wheel up scrolls toward the top (-1) and wheel down toward the end (+1), whatever the
        // wheel delta is.
        int clicks = scrollY > 0 ? -1 : scrollY < 0 ? 1 : 0;
        if (jobs && (inList(mx, my) || onBar(mx, my))) {
            // The list moves one ROW of pixels per wheel step, clamped to its current maximum.
            listScroll = Mth.clamp(listScroll + clicks * ROW, 0, listMax());
            return true;
        }
        if (!jobs && (inGrid(mx, my) || onBar(mx, my))) {
            if (crafting && showPatterns) {
                // Patterns move one row per step.
                patternScroll = Mth.clamp(patternScroll + clicks, 0, patternMaxScroll());
            } else {
                grid.scrollBy(clicks);
            }
            return true;
        }
        return super.mouseScrolled(mx, my, scrollX, scrollY);
    }

    @Override
    public boolean keyPressed(int key, int scanCode, int modifiers) {
        if (popup != null) {
            return popup.keyPressed(key, scanCode, modifiers);
        }
        // A focused search box takes every key except Escape.
        if (search != null && search.isFocused() && key != GLFW.GLFW_KEY_ESCAPE) {
            // Returns true whatever the field did, so keys typed into it, such as the inventory
            // key, never reach the base screen.
            search.keyPressed(key, scanCode, modifiers);
            return true;
        }
        return super.keyPressed(key, scanCode, modifiers);
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (popup != null) {
            // Typed characters go to the popup's amount entry while it is open.
            return popup.charTyped(codePoint, modifiers);
        }
        return super.charTyped(codePoint, modifiers);
    }
}
