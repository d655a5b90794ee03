/*
 * Passes each payload from the server to the client-side store that screens read. Stock, access
 * list, patterns, jobs and craft preview all go to ClientStock's overloaded accept, and
 * machine-link recipes go to MachineLinkScreen. The class holds no state of its own.
 */
package com.obnerel.foundrylogistics.client;

import com.obnerel.foundrylogistics.network.AccessListPayload;
import com.obnerel.foundrylogistics.network.CraftPreviewPayload;
import com.obnerel.foundrylogistics.network.JobsPayload;
import com.obnerel.foundrylogistics.network.LinkRecipesPayload;
import com.obnerel.foundrylogistics.network.PatternsPayload;
import com.obnerel.foundrylogistics.network.StockSyncPayload;

/** Client-side handlers for payloads received from the server. */
public final class ClientPayloads {

    private ClientPayloads() {
    }

    public static void stock(StockSyncPayload payload) {
        ClientStock.accept(payload);
    }

    public static void access(AccessListPayload payload) {
        ClientStock.accept(payload);
    }

    public static void patterns(PatternsPayload payload) {
        ClientStock.accept(payload);
    }

    public static void jobs(JobsPayload payload) {
        ClientStock.accept(payload);
    }

    /**
     * AmountPopup reads this stored preview and ignores it unless its target and amount match what
     * the popup's field asks for now.
     */
    public static void preview(CraftPreviewPayload payload) {
        ClientStock.accept(payload);
    }

    public static void linkRecipes(LinkRecipesPayload payload) {
        MachineLinkScreen.accept(payload);
    }
}
