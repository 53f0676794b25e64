/*
 * Declares the custom payloads this mod exchanges, each with a type id and a stream codec, and
 * registers a handler for each one. Handlers for client-bound payloads queue work on the main
 * thread that passes the payload to a public static Consumer field; these fields start as no-ops
 * and must be replaced by client code before anything happens. Handlers for server-bound payloads
 * also queue work on the main thread, check that the sender is a ServerPlayer, then call into the
 * voyage or Sivaros logic with the decoded fields.
 */
package com.torrolor.saga.cosmos;

import com.torrolor.saga.Aoso;
import com.torrolor.saga.sivaros.KazanovCall;
import com.torrolor.saga.sivaros.SivarosEvent;
import com.torrolor.saga.sivaros.WrathPower;

import io.netty.buffer.ByteBuf;

import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Network payloads for the cosmos voyage and the Sivaros event, and their handlers.
 * Client-bound payloads are handed to the client-side sinks; server-bound ones act on the sending player.
 */
public final class CosmosNet {

    /** Server -> client: eclipse state. */
    public record Eclipse(boolean on, boolean dying) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Eclipse> TYPE =
            new CustomPacketPayload.Type<>(Aoso.id("eclipse"));
        /**
         * The codec writes on and then dying, and decodes them in the same order into the
         * constructor, so both sides must agree on this field order.
         */
        public static final StreamCodec<ByteBuf, Eclipse> CODEC = StreamCodec.composite(
            ByteBufCodecs.BOOL, Eclipse::on,
            ByteBufCodecs.BOOL, Eclipse::dying, Eclipse::new);

        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }
    /**
     * Sink for eclipse payloads. The handler reads this field when its queued work runs, so
     * reassigning it takes effect for later packets; until then, received eclipse states are
     * discarded.
     */
    public static Consumer<Eclipse> onEclipse = e -> {};

    /** Server -> client: shake the screen by the given amount. */
    public record Shake(float amount) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Shake> TYPE =
            new CustomPacketPayload.Type<>(Aoso.id("sivaros_shake"));
        /**
         * One float on the wire, mapped straight to and from the amount component.
         */
        public static final StreamCodec<ByteBuf, Shake> CODEC =
            ByteBufCodecs.FLOAT.map(Shake::new, Shake::amount);

        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }
    /** Client -> server: strike here. */
    public record Strike(BlockPos pos) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Strike> TYPE =
            new CustomPacketPayload.Type<>(Aoso.id("sivaros_strike"));
        /**
         * Reuses the block position codec, so the payload carries only the position.
         */
        public static final StreamCodec<ByteBuf, Strike> CODEC =
            BlockPos.STREAM_CODEC.map(Strike::new, Strike::pos);

        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }
    /**
     * Sink for shake payloads; it is a no-op until replaced, like the other sinks.
     */
    public static Consumer<Shake> onShake = s -> {};

    private CosmosNet() {}

    /**
     * Must be passed the payload registration event; a payload that is not registered here cannot
     * be sent or received.
     */
    public static void register(RegisterPayloadHandlersEvent event) {
        // Every payload shares network version "1", and optional() lets a connection go ahead even
        // when the other side lacks this channel.
        PayloadRegistrar r = event.registrar("1").optional();
        // Work is queued rather than run inline, so the sink runs on the main thread instead of
        // the network thread, and it reads the field's current value at that moment.
        r.playToClient(StarMap.TYPE, StarMap.CODEC, (p, c) -> c.enqueueWork(() -> openMap.accept(p)));
        r.playToClient(Voyage.TYPE, Voyage.CODEC, (p, c) -> c.enqueueWork(() -> onVoyage.accept(p)));
        r.playToClient(Shake.TYPE, Shake.CODEC, (p, c) -> c.enqueueWork(() -> onShake.accept(p)));
        r.playToClient(Eclipse.TYPE, Eclipse.CODEC, (p, c) -> c.enqueueWork(() -> onEclipse.accept(p)));
        // This is the same queue-then-check pattern as the lambdas below, written as a named
        // method.
        r.playToServer(Choose.TYPE, Choose.CODEC, CosmosNet::onChoose);
        r.playToServer(CallKazanov.TYPE, CallKazanov.CODEC,
            (p, c) -> c.enqueueWork(() -> {
                // The action is skipped when the context player is not a ServerPlayer.
                if (c.player() instanceof ServerPlayer sp) KazanovCall.call(sp);
            }));
        r.playToServer(Fist.TYPE, Fist.CODEC, (p, c) -> c.enqueueWork(() -> {
            if (c.player() instanceof ServerPlayer sp) WrathPower.fist(sp, p.kind());
        }));
        r.playToServer(Strike.TYPE, Strike.CODEC, (p, c) -> c.enqueueWork(() -> {
            if (c.player() instanceof ServerPlayer sp) SivarosEvent.strike(sp, p.pos());
        }));
        r.playToServer(Ready.TYPE, Ready.CODEC, (p, c) -> c.enqueueWork(() -> {
            if (c.player() instanceof ServerPlayer sp) Voyages.ready(sp);
        }));
    }

    /**
     * The planet and gandiId arrive from the client and are passed to Voyages.choose unchanged,
     * with no range check here.
     */
    private static void onChoose(Choose p, IPayloadContext c) {
        c.enqueueWork(() -> {
            if (c.player() instanceof ServerPlayer sp) Voyages.choose(sp, p.gandiId, p.planet);
        });
    }

    /** Server -> client: open the star map. */
    public record StarMap(int gandiId, int here, int diamonds, int fare) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<StarMap> TYPE =
            new CustomPacketPayload.Type<>(Aoso.id("star_map"));
        /**
         * Four VAR_INTs are written in component order; small values take fewer bytes than a fixed
         * int.
         */
        public static final StreamCodec<ByteBuf, StarMap> CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, StarMap::gandiId,
            ByteBufCodecs.VAR_INT, StarMap::here,
            ByteBufCodecs.VAR_INT, StarMap::diamonds,
            ByteBufCodecs.VAR_INT, StarMap::fare,
            StarMap::new);

        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Client -> server: the chosen planet. */
    public record Choose(int gandiId, int planet) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Choose> TYPE =
            new CustomPacketPayload.Type<>(Aoso.id("choose_planet"));
        public static final StreamCodec<ByteBuf, Choose> CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, Choose::gandiId,
            ByteBufCodecs.VAR_INT, Choose::planet,
            Choose::new);

        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /**
     * Server -> client: the state of the voyage. {@code route} packs the origin above the low four bits
     * and the destination in the low four bits.
     */
    public record Voyage(int phase, int route, int cruise, int elapsed, int gandiId,
                         BlockPos landing) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Voyage> TYPE =
            new CustomPacketPayload.Type<>(Aoso.id("voyage"));
        /**
         * Five VAR_INTs are followed by the landing position, and they are decoded in the same
         * order into the six-argument constructor.
         */
        public static final StreamCodec<ByteBuf, Voyage> CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, Voyage::phase,
            ByteBufCodecs.VAR_INT, Voyage::route,
            ByteBufCodecs.VAR_INT, Voyage::cruise,
            ByteBufCodecs.VAR_INT, Voyage::elapsed,
            ByteBufCodecs.VAR_INT, Voyage::gandiId,
            BlockPos.STREAM_CODEC, Voyage::landing,
            Voyage::new);

        /**
         * The origin is everything above the low four bits. For example, route 0x53 (83) gives
         * from() 5 and to() 3, so to() can only range from 0 to 15, and any origin must fit in the
         * remaining bits.
         */
        public int from() { return route >> 4; }
        /**
         * Masking with 0xF keeps only the low four bits, so the destination is always between 0
         * and 15.
         */
        public int to()   { return route & 0xF; }

        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Client -> server: the player is ready. */
    public record Ready() implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Ready> TYPE =
            new CustomPacketPayload.Type<>(Aoso.id("voyage_ready"));
        /**
         * The unit codec writes no bytes, and each decode returns this same Ready instance.
         */
        public static final StreamCodec<ByteBuf, Ready> CODEC = StreamCodec.unit(new Ready());

        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }
    /**
     * Sink for voyage state updates, which client code replaces to react to phase changes and the
     * route.
     */
    public static Consumer<Voyage> onVoyage = v -> {};

    /** Client -> server: use a wrath fist of the given kind. */
    public record Fist(int kind) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Fist> TYPE =
            new CustomPacketPayload.Type<>(Aoso.id("wrath_fist"));
        /**
         * The fist kind is a single VAR_INT that WrathPower.fist receives unchanged.
         */
        public static final StreamCodec<ByteBuf, Fist> CODEC =
            ByteBufCodecs.VAR_INT.map(Fist::new, Fist::kind);

        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Client -> server: call Kazanov. */
    public record CallKazanov() implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<CallKazanov> TYPE =
            new CustomPacketPayload.Type<>(Aoso.id("call_kazanov"));
        /**
         * It carries no data, so the packet's arrival alone triggers KazanovCall.call for the
         * sender.
         */
        public static final StreamCodec<ByteBuf, CallKazanov> CODEC =
            StreamCodec.unit(new CallKazanov());

        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }
    // The client-side sinks; no-ops until replaced.
    public static Consumer<StarMap> openMap = m -> {};
}
