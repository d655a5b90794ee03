package com.obnerel.foundrylogistics.client.widget;

import com.obnerel.foundrylogistics.client.ClientStock;
import com.obnerel.foundrylogistics.client.Skin;
import com.obnerel.foundrylogistics.network.StockSyncPayload;
import com.obnerel.foundrylogistics.storage.FluidKey;
import com.obnerel.foundrylogistics.storage.ItemKey;
import com.obnerel.foundrylogistics.storage.StackKey;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.material.Fluid;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.client.extensions.common.IClientFluidTypeExtensions;
import net.neoforged.neoforge.fluids.FluidStack;

import org.jetbrains.annotations.Nullable;

/**
 * The client-side catalog behind the terminal: every stack the network has,
 * filtered and sorted, and clipped to however many rows the window can show.
 *
 * Sorted by count, largest first, then by name. It is rebuilt only when the
 * stock version, the shown window or the filter changes, never per frame.
 */
public class StockGrid {

    private final int columns;

    private int rows;

    /**
     * Display names are cached per key for the grid's lifetime. They feed both filtering and
     * sorting.
     */
    private final Map<StackKey, String> names = new HashMap<>();

    private List<StockSyncPayload.Entry> shown = List.of();
    /**
     * setFilter writes -1 here so the next update rebuilds.
     */
    private int builtVersion = -1;
    private int builtWindow = -1;

    private String filter = "";
    private int scroll;

    public StockGrid(int columns, int rows) {
        this.columns = columns;
        this.rows = rows;
    }

    public void setFilter(String text) {
        if (!text.equals(filter)) {
            filter = text;
            builtVersion = -1;
            // A new filter always returns to the top.
            scroll = 0;
        }
    }

    /** Resizes the viewport and clamps the scroll position to the new range. */
    public void setRows(int rows) {
        if (rows != this.rows) {
            this.rows = rows;
            // maxScroll already uses the new row count here.
            scroll = Math.min(scroll, maxScroll());
        }
    }

    /** How many rows the viewport shows right now. */
    public int rows() {
        return rows;
    }

    /**
     * Rebuilds the list if anything it depends on changed since the last call.
     * {@code window} is which store is being shown; switching it is a full
     * rebuild.
     */
    public void update(int window) {
        // The filter is not checked here. A filter change forces a rebuild through builtVersion
        // instead.
        if (builtVersion == ClientStock.version() && builtWindow == window) return;
        builtVersion = ClientStock.version();
        builtWindow = window;
        List<StockSyncPayload.Entry> result = new ArrayList<>();
        // An empty or all-space filter yields a single empty term, which matches everything.
        String[] terms = filter.toLowerCase(Locale.ROOT).trim().split("\\s+");
        for (StockSyncPayload.Entry e : ClientStock.entries(window)) {
            // rows with nothing stored are shown only if they can be crafted
            if (e.count() <= 0 && !e.craftable()) continue;
            if (!matches(e.key(), terms)) continue;
            result.add(e);
        }
        // Count descending, then name in plain String order, so case affects ties.
        result.sort(Comparator.comparingLong(StockSyncPayload.Entry::count).reversed()
                .thenComparing(e -> name(e.key())));
        shown = result;
        // The list may have shrunk, so scroll is clamped again.
        scroll = Math.min(scroll, maxScroll());
    }

    public int size() {
        return shown.size();
    }

    public int maxScroll() {
        // Ceiling division. For example, 19 entries in 9 columns make 3 rows, and 2 visible rows
        // give a maximum of 1. An empty list gives 0.
        int rows = (shown.size() + columns - 1) / columns;
        return Math.max(0, rows - this.rows);
    }

    public int scroll() {
        return scroll;
    }

    public void scrollBy(int delta) {
        scroll = Math.max(0, Math.min(maxScroll(), scroll + delta));
    }

    /**
     * Moves to a fraction of the way through the stock, for dragging the bar
     * rather than paging through it.
     */
    public void scrollTo(float fraction) {
        // The fraction is clamped to 0..1 and rounded. For example, 0.5 with a maximum of 3 gives
        // round(1.5) = 2.
        scroll = Math.round(Math.max(0f, Math.min(1f, fraction)) * maxScroll());
    }

    /** The entry under a cell of the viewport, or null if it is empty. */
    @Nullable
    public StockSyncPayload.Entry at(int column, int row) {
        if (column < 0 || column >= columns || row < 0 || row >= rows) return null;
        // scroll counts whole rows, not entries.
        int index = (scroll + row) * columns + column;
        return index < shown.size() ? shown.get(index) : null;
    }

    /**
     * Draws the viewport's cells starting at the given origin. Counts are drawn
     * here rather than by the item renderer.
     */
    public void render(GuiGraphics graphics, Font font, int originX, int originY, int mouseX, int mouseY) {
        for (int row = 0; row < this.rows; row++) {
            for (int col = 0; col < columns; col++) {
                // An 18-pixel pitch. The 16-pixel icon sits 1 pixel inside each well.
                int x = originX + col * 18;
                int y = originY + row * 18;
                Skin.well(graphics, x, y, 18, 18);
                StockSyncPayload.Entry entry = at(col, row);
                if (entry == null) continue;

                if (entry.key() instanceof ItemKey item) {
                    graphics.renderItem(item.toStack(1), x + 1, y + 1);
                } else if (entry.key() instanceof FluidKey fluid) {
                    renderFluid(graphics, fluid, x + 1, y + 1);
                }

                // keep target: a small notch in the corner rather than a line of text
                if (entry.keep() > 0) graphics.fill(x + 1, y + 1, x + 4, y + 4, 0xFF56D97A);

                // Count: drawn at the cell's bottom-right at half scale,
                // pushed to z=300 so item icons cannot cover it
                amount(graphics, font, entry, x + 17, y + 17);

                // Highlight
                if (mouseX >= x + 1 && mouseX < x + 17 && mouseY >= y + 1 && mouseY < y + 17) {
                    graphics.fill(x + 1, y + 1, x + 17, y + 17, 0x60FFFFFF);
                }
            }
        }
    }

    /** Draws a fluid with its still texture and tint, filling one grid cell. */
    private static void renderFluid(GuiGraphics graphics, FluidKey key, int x, int y) {
        // The amount only matters for the texture and tint lookups.
        FluidStack stack = key.toStack(1000);
        IClientFluidTypeExtensions ext = IClientFluidTypeExtensions.of(key.fluid().value());
        ResourceLocation texture = ext.getStillTexture(stack);
        // Without a still texture, the cell stays empty.
        if (texture == null) return;
        TextureAtlasSprite sprite = Minecraft.getInstance()
                .getTextureAtlas(TextureAtlas.LOCATION_BLOCKS).apply(texture);
        int tint = ext.getTintColor(stack);
        // Tint alpha is ignored, so the fluid is drawn opaque.
        float r = ((tint >> 16) & 0xFF) / 255f;
        float g = ((tint >> 8) & 0xFF) / 255f;
        float b = (tint & 0xFF) / 255f;
        graphics.blit(x, y, 0, 16, 16, sprite, r, g, b, 1f);
    }

    /**
     * Draws the amount, at half scale, in the bottom-right corner of the cell it
     * describes; a "+" marks a craftable row with nothing stored.
     */
    private static void amount(GuiGraphics graphics, Font font, StockSyncPayload.Entry entry, int right, int bottom) {
        String text = entry.count() <= 0 && entry.craftable()
                ? "+"
                : entry.key().isFluid() ? fluidAmount(entry.count()) : shortAmount(entry.count());
        // shortAmount returns "" for exactly 1, so a single item shows no count.
        if (text.isEmpty()) return;
        graphics.pose().pushPose();
        // Translate first, then scale, so the offsets below are in half pixels. -9 lifts the text
        // about 4.5 pixels above the corner.
        graphics.pose().translate(right, bottom, 300);
        graphics.pose().scale(0.5f, 0.5f, 1f);
        graphics.drawString(font, text, -font.width(text) - 1, -9, 0xFFFFFF, true);
        graphics.pose().popPose();
    }

    /** Compact amount: exact below a thousand, otherwise truncated with a unit suffix. */
    public static String shortAmount(long count) {
        // Exactly 1 gives "". Zero or negative gives "0". 2 to 999 is exact.
        if (count < 1_000) return count <= 1 ? count == 1 ? "" : "0" : Long.toString(count);
        String[] glyphs = {"k", "M", "G", "T", "P"};
        double value = count;
        int step = -1;
        // Past the last suffix the value stays in P, so it can exceed 999.
        while (value >= 1_000 && step < glyphs.length - 1) {
            value /= 1_000.0;
            step++;
        }
        // Truncated, not rounded. 1,999 → "1.9k", 15,500 → "15k", 999,999 → "999k".
        String number = value < 10 ? String.format(Locale.ROOT, "%.1f", Math.floor(value * 10) / 10)
                : Long.toString((long) value);
        return number + glyphs[step];
    }

    /** The fluid form: millibuckets below a bucket, whole buckets above. */
    public static String fluidAmount(long millibuckets) {
        // 999 → "999mB". 1,500 → "1B", truncated. 2,500,000 → 2,500 B → "2.5kB".
        if (millibuckets < 1_000) return millibuckets + "mB";
        long buckets = millibuckets / 1_000;
        if (buckets < 1_000) return buckets + "B";
        return shortAmount(buckets) + "B";
    }

    /** Exact amount, with thousands separated. */
    public static String fullAmount(long count) {
        // The root locale groups with commas: 1234567 → "1,234,567".
        return String.format(Locale.ROOT, "%,d", count);
    }

    /** The hover text: name first, amount second, then whatever is true of it. */
    public static List<Component> tooltip(StockSyncPayload.Entry entry) {
        List<Component> lines = new ArrayList<>();
        List<Component> itemLines = List.of();
        if (entry.key() instanceof ItemKey item) {
            ItemStack stack = item.toStack(1);
            itemLines = Screen.getTooltipFromItem(Minecraft.getInstance(), stack);
            // The first item tooltip line is the name. The hover name is the fallback if the list
            // is empty.
            lines.add(itemLines.isEmpty() ? stack.getHoverName() : itemLines.get(0));
            lines.add(Component.translatable("screen.foundrylogistics.terminal.amount", fullAmount(entry.count())).withColor(Skin.MUTED));
        } else if (entry.key() instanceof FluidKey fluid) {
            lines.add(fluid.toStack(1).getHoverName());
            lines.add(Component.translatable("screen.foundrylogistics.terminal.fluid_amount", fullAmount(entry.count())).withColor(Skin.MUTED));
            lines.add(Component.translatable("screen.foundrylogistics.terminal.fluid_hint").withColor(Skin.MUTED));
        }
        // a recipe stands behind this row
        if (entry.craftable()) {
            lines.add(Component.translatable("screen.foundrylogistics.terminal.craftable").withColor(Skin.GOOD));
        }
        // present only when a keep has been set, so an ordinary row keeps its short tooltip
        if (entry.keep() > 0) {
            lines.add(Component.translatable("screen.foundrylogistics.terminal.keep_target",
                    fullAmount(entry.keep())).withColor(Skin.MUTED));
        }
        // mod origin last; skipped if getTooltipFromItem already added it, so the
        // same line is not shown twice
        String mod = modName(id(entry.key()).getNamespace());
        boolean named = false;
        // Starts at 1 because line 0 is already the name. The remaining item lines follow the
        // amount, craftable and keep lines.
        for (int i = 1; i < itemLines.size(); i++) {
            lines.add(itemLines.get(i));
            // Compared as plain text against the mod's display name.
            named |= itemLines.get(i).getString().equals(mod);
        }
        // Fluids have no item lines, so they always get the mod line.
        if (!named) lines.add(Component.literal(mod).withColor(0x5577FF));
        return lines;
    }

    /**
     * Filter grammar: {@code @x} matches the mod (id or display name),
     * {@code #x} matches any tag containing {@code x}, and everything else
     * matches the display name. Plain words never match mod ids.
     */
    private boolean matches(StackKey key, String[] terms) {
        for (String term : terms) {
            // Every remaining term must match, so terms combine as AND.
            if (term.isEmpty()) continue;
            if (term.startsWith("@")) {
                // A bare "@" gives an empty string, which every namespace contains.
                String mod = term.substring(1);
                String namespace = id(key).getNamespace();
                // The term is lower-cased, but the namespace is compared as stored.
                if (!namespace.contains(mod) && !modName(namespace).toLowerCase(Locale.ROOT).contains(mod))
                    return false;
            } else if (term.startsWith("#")) {
                String tag = term.substring(1);
                if (!hasTag(key, tag)) return false;
            } else if (!name(key).toLowerCase(Locale.ROOT).contains(term)) return false;
        }
        return true;
    }

    private static boolean hasTag(StackKey key, String needle) {
        if (key instanceof ItemKey item) {
            // Substring match on the whole "namespace:path" tag id.
            return item.toStack(1).getTags().anyMatch(t -> t.location().toString().contains(needle));
        }
        // Any key that is not an ItemKey must be a FluidKey here, or the cast throws.
        Holder<Fluid> fluid = ((FluidKey) key).fluid();
        return fluid.tags().anyMatch(t -> t.location().toString().contains(needle));
    }

    private String name(StackKey key) {
        return names.computeIfAbsent(key, k -> k instanceof ItemKey item
                ? item.toStack(1).getHoverName().getString()
                : ((FluidKey) k).toStack(1).getHoverName().getString());
    }

    private static ResourceLocation id(StackKey key) {
        if (key instanceof ItemKey item) {
            return BuiltInRegistries.ITEM.getKey(item.toStack(1).getItem());
        }
        return BuiltInRegistries.FLUID
                .getKey(((FluidKey) key).fluid().value());
    }

    private static String modName(String namespace) {
        // Falls back to the namespace when no loaded mod has that id.
        return ModList.get().getModContainerById(namespace)
                .map(m -> m.getModInfo().getDisplayName())
                .orElse(namespace);
    }
}
