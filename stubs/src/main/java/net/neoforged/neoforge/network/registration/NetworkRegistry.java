// Stand-in of the host's API for this project: not the real host.
package net.neoforged.neoforge.network.registration;

import java.util.HashMap;
import java.util.Map;

import io.netty.buffer.Unpooled;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

/**
 * The payload types registered for each direction, and their in-process delivery: a payload sent is
 * encoded and decoded through its type's codec, then handed to its handler.
 */
public final class NetworkRegistry {
    private static final Map<Identifier, Registration<?>> TO_CLIENT = new HashMap<>();
    private static final Map<Identifier, Registration<?>> TO_SERVER = new HashMap<>();

    private NetworkRegistry() {}

    static <T extends CustomPacketPayload> void register(boolean toClient, Registration<T> registration) {
        (toClient ? TO_CLIENT : TO_SERVER).put(registration.type().id(), registration);
    }

    /** Hands a payload to the handler of its type on the receiving side, as received by {@code receiver}. */
    public static void deliver(boolean toClient, CustomPacketPayload payload, Player receiver) {
        Registration<?> registration = (toClient ? TO_CLIENT : TO_SERVER).get(payload.type().id());
        if (registration == null) {
            throw new IllegalStateException("No " + (toClient ? "clientbound" : "serverbound")
                    + " payload registered for " + payload.type().id());
        }
        registration.deliver(payload, receiver);
    }

    public record Registration<T extends CustomPacketPayload>(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        void deliver(CustomPacketPayload payload, Player receiver) {
            RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer());
            @SuppressWarnings("unchecked")
            T sent = (T) payload;
            codec.encode(buf, sent);
            T received = codec.decode(buf);
            handler.handle(received, new IPayloadContext() {
                @Override
                public Player player() {
                    return receiver;
                }

                @Override
                public void enqueueWork(Runnable work) {
                    work.run();
                }
            });
        }
    }
}
