package com.obnerel.foundrylogistics.network;

import com.obnerel.foundrylogistics.client.ClientPayloads;
import com.obnerel.foundrylogistics.core.CoreMenu;
import com.obnerel.foundrylogistics.link.MachineLinkMenu;
import com.obnerel.foundrylogistics.terminal.GridTransfer;
import com.obnerel.foundrylogistics.terminal.TerminalActions;
import com.obnerel.foundrylogistics.terminal.TerminalCrafting;

import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Wires the payload set to the handlers. Every handler runs on the main thread.
 */
public final class ModPayloads {

    /**
     * Both sides must report the same version for these payloads to be accepted. Raise it whenever
     * any codec here changes its layout or a payload is added or removed.
     */
    public static final String VERSION = "1";

    private ModPayloads() {}

    /**
     * Handlers are called on the network thread. Each one goes through enqueueWork because it
     * reads or changes menus, world or screen state, which must only happen on the main thread.
     * playToClient payloads are handled only on the client, and playToServer payloads only on the
     * server.
     */
    public static void register(RegisterPayloadHandlersEvent event) {
        // Each payload type may be registered only once on this registrar.
        PayloadRegistrar registrar = event.registrar(VERSION);

        // Server to client: stock sync.
        registrar.playToClient(
                StockSyncPayload.TYPE,
                StockSyncPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> ClientPayloads.stock(payload))
        );

        // Server to client: the trust list and its owner.
        registrar.playToClient(
                AccessListPayload.TYPE,
                AccessListPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> ClientPayloads.access(payload))
        );

        // Client to server: a terminal click.
        registrar.playToServer(
                TerminalClickPayload.TYPE,
                TerminalClickPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> TerminalActions.handle(payload, context))
        );

        // Client to server: a change to the trusted players.
        registrar.playToServer(
                TrustPayload.TYPE,
                TrustPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> CoreMenu.handleTrust(payload, context))
        );

        // Server to client: the crafting patterns of the core.
        registrar.playToClient(
                PatternsPayload.TYPE,
                PatternsPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> ClientPayloads.patterns(payload))
        );

        // Server to client: the crafting jobs.
        registrar.playToClient(
                JobsPayload.TYPE,
                JobsPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> ClientPayloads.jobs(payload))
        );

        // Server to client: a crafting preview.
        registrar.playToClient(
                CraftPreviewPayload.TYPE,
                CraftPreviewPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> ClientPayloads.preview(payload))
        );

        // Client to server: terminal crafting and grid actions.
        registrar.playToServer(
                CraftActionPayload.TYPE,
                CraftActionPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> TerminalCrafting.handle(payload, context))
        );

        // Server to client: the recipes of the machine the open link menu targets.
        registrar.playToClient(
                LinkRecipesPayload.TYPE,
                LinkRecipesPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> ClientPayloads.linkRecipes(payload))
        );

        // Client to server: toggle a recipe line.
        registrar.playToServer(
                LinkTogglePayload.TYPE,
                LinkTogglePayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> MachineLinkMenu.handleToggle(payload, context))
        );

        // Client to server: the crafting grid contents.
        registrar.playToServer(
                GridTransferPayload.TYPE,
                GridTransferPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> GridTransfer.handle(payload, context))
        );
    }
}
