// Stand-in of the host's API for this project: not the real host.
package net.neoforged.neoforge.client.network;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/** Sends payloads from the client to its server; each is handed to its server handler in-process. */
public final class ClientPacketDistributor {
    private ClientPacketDistributor() {}

    /**
     * The sender is the client's own player on the running server: the one logged in, in the stand-in's
     * single-player. With no server or no player there is no connection, and nothing is sent.
     */
    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null || server.getPlayerList().getPlayers().isEmpty()) {
            return;
        }
        ServerPlayer sender = server.getPlayerList().getPlayers().get(0);
        NetworkRegistry.deliver(false, payload, sender);
        for (CustomPacketPayload more : payloads) {
            NetworkRegistry.deliver(false, more, sender);
        }
    }
}
