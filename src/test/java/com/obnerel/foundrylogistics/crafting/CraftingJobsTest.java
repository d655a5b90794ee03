/*
 * Runs crafting jobs and keep-stocked targets from start to finish inside a TestGame. Each test
 * builds a core with a crafting terminal beside it and opens that terminal. It then stores items
 * by shift-click, remembers patterns from the grid, and sends the same action and click payloads
 * the screen would. Results are read from ClientStock (keyed by the open window id), the
 * assembler's lit state in the client level and the player's last chat message. Each test must set
 * g before any helper runs; open() sets w, and w must be taken again whenever the terminal is
 * reopened, as after a restart.
 */
package com.obnerel.foundrylogistics.crafting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obnerel.foundrylogistics.Config;
import com.obnerel.foundrylogistics.TestGame;
import com.obnerel.foundrylogistics.client.ClientStock;
import com.obnerel.foundrylogistics.network.CraftActionPayload;
import com.obnerel.foundrylogistics.network.CraftActionPayload.Action;
import com.obnerel.foundrylogistics.network.CraftPreviewPayload;
import com.obnerel.foundrylogistics.network.JobsPayload;
import com.obnerel.foundrylogistics.network.StockSyncPayload;
import com.obnerel.foundrylogistics.network.TerminalClickPayload;
import com.obnerel.foundrylogistics.registry.ModBlocks;
import com.obnerel.foundrylogistics.storage.ItemKey;
import com.obnerel.foundrylogistics.storage.StackKey;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.Test;

/**
 * Jobs 12 and 13: crafting jobs and keep-stocked targets, driven from a crafting terminal with the
 * payloads its screen sends; results read from the client's copies, the world and the messages.
 * Recipes: data/foundrytest/recipe/craft_*.json (2 stone -> 2 redstone; 2 redstone + stick -> iron).
 */
class CraftingJobsTest {
    /**
     * The terminal sits one block east of the core and the assembler one block west, so both touch
     * the core directly.
     */
    static final BlockPos CORE = new BlockPos(0, 1, 2), TERMINAL = CORE.relative(Direction.EAST), ASSEMBLER = CORE.relative(Direction.WEST);
    /**
     * Game of the running test; every helper goes through it, so each test assigns it first.
     */
    TestGame g;
    /**
     * Window id of the open terminal menu; every payload and every ClientStock lookup is keyed by
     * it.
     */
    int w;

    /** Core, crafting terminal (opened) and, when asked, an assembler. */
    void network(boolean assembler) {
        g.onlineCore(CORE);
        g.place(g.player, ModBlocks.CRAFTING_TERMINAL_ITEM.get(), TERMINAL);
        if (assembler) g.place(g.player, ModBlocks.ASSEMBLER_ITEM.get(), ASSEMBLER);
        // Opened after placing, so the window belongs to the terminal just placed.
        open();
    }

    void open() {
        g.use(g.player, TERMINAL);
        // Read straight after use, while the terminal's menu is still the player's open container.
        w = g.player.containerMenu.containerId;
        g.tick(1);
    }

    static ItemKey key(Item item) {
        // A one-item stack with default components, so the key equals the plain item key used in
        // the client copies.
        return ItemKey.of(new ItemStack(item));
    }

    /** Shift-clicks a stack from the hotbar into the net. */
    void store(Item item, int n) {
        // setItem replaces whatever is in that slot, so each call stores exactly n of the item.
        g.player.getInventory().setItem(0, new ItemStack(item, n));
        g.click(0, 0, ClickType.QUICK_MOVE);
    }

    /** Lays one of each item into the grid slots, presses Remember, then empties the grid to the inventory. */
    void remember(Item... grid) {
        // Grid cell i is menu slot 36 + i; remember(STONE, STONE) fills slots 36 and 37 with one
        // stone each.
        for (int i = 0; i < grid.length; i++) {
            g.player.getInventory().setItem(0, new ItemStack(grid[i]));
            // Picks the single item onto the cursor; the next click drops it into the grid cell.
            g.click(0, 0, ClickType.PICKUP);
            g.click(36 + i, 0, ClickType.PICKUP);
        }
        // REMEMBER carries no id, item or amount; the pattern is taken from what lies in the grid.
        send(Action.REMEMBER, 0, null, 0);
        // Clears the grid so the next call starts empty, and the sample items go to the inventory
        // rather than into the net's stock that later assertions count.
        send(Action.GRID_TO_INVENTORY, 0, null, 0);
    }

    void send(Action action, long id, Item item, long amount) {
        // A null item becomes an empty Optional; the cast is needed because the payload holds an
        // Optional of StackKey. The id names a pattern (FORGET) or a job (CANCEL); the amount is
        // used by PREVIEW, START and KEEP.
        PacketDistributor.sendToServer(new CraftActionPayload(w, action, id,
                Optional.ofNullable(item == null ? null : (StackKey) key(item)), amount));
    }

    void take(Item item) {
        // Gives no amount; how much leaves the net is decided on the server side.
        PacketDistributor.sendToServer(new TerminalClickPayload(w, Optional.of(key(item)), TerminalClickPayload.Action.TAKE_TO_INVENTORY));
    }

    long stock(Item item) {
        // Reads the client copy, which changes only once the server's update has been handled.
        return ClientStock.amount(w, key(item));
    }

    String job(long id) {
        // The first view with the id wins; a state with an empty reason reads alone ("done"),
        // otherwise as "state/reason" ("running/no_site").
        for (JobsPayload.View v : ClientStock.jobs(w)) if (v.id() == id) return v.state() + (v.reason().isEmpty() ? "" : "/" + v.reason());
        // Lets a test show that a job id was never created.
        return "absent";
    }

    String said() {
        // Some tests read this directly after a send, with no tick in between.
        return g.player.messages().getLast().getString();
    }

    boolean lit() {
        // Reads the client's block state; getValue throws if the block there lacks LIT, so this is
        // only usable where an assembler was placed.
        return Minecraft.getInstance().level.getBlockState(ASSEMBLER).getValue(AssemblerBlock.LIT);
    }

    /** Job 12: pattern, preview, start, assembler at work, product in the net, job list; forget. */
    @Test
    void craftingJobRunsThroughTheAssembler() {
        try (TestGame game = TestGame.start()) {
            g = game;
            network(true);
            // 3 iron need 6 redstone and 3 sticks, and 6 redstone need 3 crafts of 2 stone; 6
            // stone and 3 sticks are therefore exactly enough.
            store(Items.STONE, 6);
            store(Items.STICK, 3);
            remember(Items.STONE, Items.STONE);
            assertTrue(said().startsWith("Pattern saved (1 of"));
            remember(Items.REDSTONE, Items.REDSTONE, Items.STICK);
            // Lets the pattern list reach the client copy before it is read.
            g.tick(1);
            // Patterns are listed in the order they were saved.
            assertEquals(List.of(key(Items.REDSTONE), key(Items.IRON_INGOT)),
                    ClientStock.patterns(w).stream().map(p -> ItemKey.of(p.output())).toList());

            // Four iron need 8 redstone (4 crafts using 8 stone) and 4 sticks. With 6 stone and 3
            // sticks in stock, 2 stone and 1 stick are missing.
            send(Action.PREVIEW, 0, Items.IRON_INGOT, 4);
            g.tick(1);
            CraftPreviewPayload preview = ClientStock.preview(w);
            assertEquals("", preview.error());
            assertEquals(2, preview.steps());
            // Each line maps to [from stock, missing, crafted] so the whole preview is compared in
            // one equality check.
            Map<StackKey, List<Long>> lines = preview.lines().stream().collect(Collectors.toMap(
                    CraftPreviewPayload.Line::key, l -> List.of(l.fromStock(), l.missing(), l.crafted())));
            assertEquals(Map.of(key(Items.IRON_INGOT), List.of(0L, 0L, 4L), key(Items.REDSTONE), List.of(0L, 0L, 8L),
                    key(Items.STONE), List.of(6L, 2L, 0L), key(Items.STICK), List.of(3L, 1L, 0L)), lines);
            g.tick(5);
            send(Action.PREVIEW, 0, Items.GOLD_INGOT, 1);
            g.tick(1);
            // No pattern makes gold, so the preview reports an error instead of lines.
            assertEquals("no_recipe", ClientStock.preview(w).error());

            // Three, not four, is the amount the stock fully covers.
            send(Action.START, 0, Items.IRON_INGOT, 3);
            boolean litWhileWorking = false;
            // Sampled on every tick and OR-ed together, because the assembler need not be lit on
            // any single tick.
            for (int i = 0; i < 5; i++) {
                g.tick(1);
                litWhileWorking |= lit();
            }
            assertTrue(litWhileWorking);
            g.tick(25);
            // The assembler goes dark again once the job has finished.
            assertFalse(lit());
            assertEquals("done", job(1));
            assertEquals(3, stock(Items.IRON_INGOT));
            // Every input is used up, including the 6 intermediate redstone.
            assertEquals(0, stock(Items.STONE) + stock(Items.STICK) + stock(Items.REDSTONE));

            // Index 1 is the iron pattern (saved second); FORGET takes that pattern's id, not its
            // list index.
            send(Action.FORGET, ClientStock.patterns(w).get(1).id(), null, 0);
            g.tick(1);
            assertEquals("Pattern forgotten", said());
            assertEquals(List.of(key(Items.REDSTONE)), ClientStock.patterns(w).stream().map(p -> ItemKey.of(p.output())).toList());
        }
    }

    /** Job 12: a job holding its materials survives a save and reload; CANCEL hands them back. */
    @Test
    void jobSurvivesReloadAndCancelReturnsItsMaterials() {
        // Not in try-with-resources, because this game must be closed by hand before
        // TestGame.restart is given it.
        TestGame before = TestGame.start();
        g = before;
        network(false);
        store(Items.STONE, 6);
        store(Items.STICK, 3);
        remember(Items.STONE, Items.STONE);
        remember(Items.REDSTONE, Items.REDSTONE, Items.STICK);
        // With no assembler, the job gathers its materials and then waits with reason no_site.
        send(Action.START, 0, Items.IRON_INGOT, 3);
        g.tick(25);
        // Gathered, but no assembler to craft on.
        assertEquals("running/no_site", job(1));
        // The job now holds the stone and sticks, so none are left in stock.
        assertEquals(0, stock(Items.STONE) + stock(Items.STICK));
        before.close();

        try (TestGame game = TestGame.restart(before)) {
            g = game;
            // The old window id means nothing in the restarted game; reopening sets w again.
            open();
            g.tick(25);
            assertEquals("running/no_site", job(1));
            send(Action.CANCEL, 1, null, 0);
            g.tick(20);
            assertEquals("Crafting cancelled", said());
            assertEquals("cancelled/cancelled", job(1));
            // Nothing was crafted, so all 6 stone and 3 sticks come back.
            assertEquals(6, stock(Items.STONE));
            assertEquals(3, stock(Items.STICK));
        }
    }

    /** Job 13: KEEP sets a target the core tops up every check interval; KEEP 0 removes it. */
    @Test
    void keepStockedStartsJobsBelowTheTarget() {
        try (TestGame game = TestGame.start()) {
            g = game;
            network(true);
            // Each top-up to 4 redstone needs 2 crafts of 2 stone; 8 stone cover exactly two
            // top-ups, which the stone check after the second job confirms.
            store(Items.STONE, 8);
            remember(Items.STONE, Items.STONE);
            send(Action.KEEP, 0, Items.GOLD_INGOT, 5);
            // Refused because no pattern outputs gold; the last assertion shows no gold entry was
            // made.
            assertTrue(said().startsWith("No pattern makes"));

            send(Action.KEEP, 0, Items.REDSTONE, 4);
            assertTrue(said().startsWith("Keeping"));
            // Read from the config, so the wait follows whatever interval is set.
            int interval = Config.KEEP_CHECK_INTERVAL.get();
            // One check interval plus time for the started job to finish.
            g.tick(interval + 25);
            assertEquals("done", job(1));
            assertTrue(ClientStock.jobs(w).getFirst().keep());
            assertEquals(4, stock(Items.REDSTONE));
            // The stock entry also carries the target, here 4.
            assertEquals(4, ClientStock.entry(w, key(Items.REDSTONE)).keep());

            // Takes redstone out, so the next check finds stock below the target and starts job 2.
            take(Items.REDSTONE);
            g.tick(interval + 25);
            assertEquals("done", job(2));
            assertEquals(4, stock(Items.REDSTONE));
            assertEquals(0, stock(Items.STONE));

            // An amount of 0 removes the target.
            send(Action.KEEP, 0, Items.REDSTONE, 0);
            assertTrue(said().startsWith("No longer keeping"));
            take(Items.REDSTONE);
            g.tick(interval + 25);
            assertEquals("absent", job(3));
            StockSyncPayload.Entry entry = ClientStock.entry(w, key(Items.REDSTONE));
            // Passes whether the entry is gone or still there with keep 0.
            assertEquals(0, entry == null ? 0 : entry.keep());
            assertNull(ClientStock.entry(w, key(Items.GOLD_INGOT)));
        }
    }

    /** Manager: one active job per parallel slot, the rest queued; a job short of materials waits, then runs; the job limit. */
    @Test
    void jobsQueueWaitForMaterialsAndAreLimited() {
        try (TestGame game = TestGame.start()) {
            g = game;
            network(true);
            // 4 stone make 4 redstone, enough for two iron, but there are no sticks yet.
            store(Items.STONE, 4);
            remember(Items.STONE, Items.STONE);
            remember(Items.REDSTONE, Items.REDSTONE, Items.STICK);
            // Four logic chips of stage 1 give one parallel job, so 8 jobs at most.
            for (int i = 0; i < 8; i++) send(Action.START, 0, Items.IRON_INGOT, 1);
            // The ninth start is past the job limit and is refused.
            send(Action.START, 0, Items.IRON_INGOT, 1);
            assertTrue(said().startsWith("Crafting not started"));
            g.tick(25);
            assertEquals("waiting_materials/missing", job(1));
            // The job's args list what it lacks, here only sticks.
            assertEquals(List.of(key(Items.STICK)), ClientStock.jobs(w).getFirst().args());
            // With one parallel slot, job 2 waits in the queue behind job 1.
            assertEquals("queued/queued", job(2));

            // Two sticks finish jobs 1 and 2; job 3 then finds no stone or sticks left.
            store(Items.STICK, 2);
            // One retry period for job 1 to notice the sticks, plus time for both jobs to run.
            g.tick(CraftingManager.RETRY_TICKS + 30);
            assertEquals("done", job(1));
            assertEquals("done", job(2));
            assertEquals(2, stock(Items.IRON_INGOT));
            assertEquals("waiting_materials/missing", job(3));
        }
    }

    /** Manager: a job whose planned materials were taken away plans again after the configured tries. */
    @Test
    void jobReplansWhenItsMaterialsAreTaken() {
        try (TestGame game = TestGame.start()) {
            g = game;
            network(true);
            // 2 redstone and 1 stick make one iron directly; the 2 stone could make those 2
            // redstone instead.
            store(Items.REDSTONE, 2);
            store(Items.STICK, 1);
            store(Items.STONE, 2);
            remember(Items.STONE, Items.STONE);
            remember(Items.REDSTONE, Items.REDSTONE, Items.STICK);
            send(Action.START, 0, Items.IRON_INGOT, 1);
            // The plan is made from stock first, so it claims the stocked redstone rather than the
            // stone.
            g.tick(1);
            // Planned from the redstone in stock; the player takes it before it is gathered.
            take(Items.REDSTONE);
            g.tick(25);
            // The redstone it planned on is gone, so the job waits as missing.
            assertEquals("waiting_materials/missing", job(1));
            // Enough retry periods to pass the configured tries, with one more period for the new
            // plan to run.
            g.tick((Config.REPLAN_AFTER_TRIES.get() + 1) * CraftingManager.RETRY_TICKS);
            assertEquals("done", job(1));
            assertEquals(1, stock(Items.IRON_INGOT));
            // The used stone shows the new plan crafted the redstone from stone.
            assertEquals(0, stock(Items.STONE));
        }
    }
}
