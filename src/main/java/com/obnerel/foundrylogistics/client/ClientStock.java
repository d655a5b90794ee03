/*
 * Keeps the client's copy of what the server last sent for open menus: a window's stock entries,
 * its patterns, jobs, craft preview and access list. Every piece is stored with the window id it
 * arrived for. Each public getter compares that id with the caller's window and returns an empty
 * or zero value on a mismatch, so a screen never shows another window's data. Stock is either
 * rebuilt from a run of full chunks, swapped in only on the last chunk, or patched in place by
 * deltas. The shared version counter lets readers notice stock or pattern changes.
 */
package com.obnerel.foundrylogistics.client;

import com.obnerel.foundrylogistics.network.AccessListPayload;
import com.obnerel.foundrylogistics.network.CraftPreviewPayload;
import com.obnerel.foundrylogistics.network.JobsPayload;
import com.obnerel.foundrylogistics.network.PatternsPayload;
import com.obnerel.foundrylogistics.network.StockSyncPayload;
import com.obnerel.foundrylogistics.storage.StackKey;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * The client's copy of a network's contents, rebuilt from {@link StockSyncPayload}s, together with
 * its patterns, jobs, craft preview and access list, each tied to the window it arrived for.
 */
public final class ClientStock {
	private static int windowId = -1;
	private static Map<StackKey, StockSyncPayload.Entry> stock = new HashMap<>();
	/**
	 * The full sync being assembled across chunks, or null when none is in progress; readers keep
	 * seeing the old stock until it is swapped in.
	 */
	private static @Nullable Map<StackKey, StockSyncPayload.Entry> incoming;
	/**
	 * Bumped by stock and pattern syncs but not by jobs, previews or access lists.
	 */
	private static int version;

	private static int accessWindow = -1;
	private static String owner = "";
	private static List<String> trusted = List.of();

	private static int patternWindow = -1;
	private static int maxPatterns;
	private static List<PatternsPayload.View> patterns = List.of();

	private static int jobWindow = -1;
	private static List<JobsPayload.View> jobs = List.of();

	private static @Nullable CraftPreviewPayload preview;

	private ClientStock() {
	}

	/**
	 * For example, full chunks A (not last) then B (last) both collect into incoming, and only B
	 * swaps it in. Deltas patch stock directly.
	 */
	static void accept(StockSyncPayload payload) {
		if (payload.windowId() != windowId) {
			if (!payload.full()) return; // a delta for a window we never received
			windowId = payload.windowId();
			stock = new HashMap<>();
			// A new window drops the old stock and any half-built full sync, so chunks from two
			// windows never mix.
			incoming = null;
		}

		if (payload.full()) {
			if (incoming == null) incoming = new HashMap<>();
			for (StockSyncPayload.Entry entry : payload.entries()) {
				if (shown(entry)) incoming.put(entry.key(), entry);
			}
			if (payload.last()) {
				stock = incoming;
				incoming = null;
				version++;
			}
		} else {
			for (StockSyncPayload.Entry entry : payload.entries()) {
				// A delta entry that fails shown() deletes its key, which is how items that run
				// out leave the map.
				if (!shown(entry)) stock.remove(entry.key());
				else stock.put(entry.key(), entry);
			}
			version++;
		}
	}

	private static boolean shown(StockSyncPayload.Entry entry) {
		// An entry stays listed while it has a count, can be crafted, or has a keep amount above
		// zero.
		return entry.count() > 0 || entry.craftable() || entry.keep() > 0;
	}

	static void accept(PatternsPayload payload) {
		patternWindow = payload.windowId();
		maxPatterns = payload.max();
		// Stored as an immutable copy.
		patterns = List.copyOf(payload.patterns());
		version++;
	}

	static void accept(JobsPayload payload) {
		jobWindow = payload.windowId();
		jobs = List.copyOf(payload.jobs());
	}

	static void accept(CraftPreviewPayload payload) {
		preview = payload;
	}

	public static List<PatternsPayload.View> patterns(int windowId) {
		return windowId == patternWindow ? patterns : List.of();
	}

	public static int maxPatterns(int windowId) {
		return windowId == patternWindow ? maxPatterns : 0;
	}

	public static List<JobsPayload.View> jobs(int windowId) {
		return windowId == jobWindow ? jobs : List.of();
	}

	public static @Nullable CraftPreviewPayload preview(int windowId) {
		return preview != null && preview.windowId() == windowId ? preview : null;
	}

	public static void clearPreview() {
		preview = null;
	}

	public static @Nullable StockSyncPayload.Entry entry(int windowId, StackKey key) {
		return windowId == ClientStock.windowId ? stock.get(key) : null;
	}

	static void accept(AccessListPayload payload) {
		accessWindow = payload.windowId();
		owner = payload.owner();
		trusted = List.copyOf(payload.trusted());
	}

	public static Collection<StockSyncPayload.Entry> entries(int windowId) {
		// A live view: later deltas show through it, but a finished full sync replaces the map, so
		// a held view stops updating.
		return windowId == ClientStock.windowId ? Collections.unmodifiableCollection(stock.values()) : List.of();
	}

	public static long amount(int windowId, StackKey key) {
		StockSyncPayload.Entry entry = windowId == ClientStock.windowId ? stock.get(key) : null;
		return entry == null ? 0 : entry.count();
	}

	/** Bumps on every applied stock or pattern sync. */
	public static int version() {
		return version;
	}

	/** The owner name of the access list for {@code windowId}, empty when none has arrived. */
	public static String owner(int windowId) {
		return windowId == accessWindow ? owner : "";
	}

	public static List<String> trusted(int windowId) {
		return windowId == accessWindow ? trusted : List.of();
	}
}
