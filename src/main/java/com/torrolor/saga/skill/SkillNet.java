/*
 * Declares the skill tree's four custom payloads and registers their handlers. The server sends a
 * Sync carrying a CompoundTag of skill state, and the client passes it to the replaceable onSync
 * callback. Learn, Reset and Leap go from client to server and are forwarded to SkillServer. Every
 * handler defers its work with enqueueWork, so the callback and the SkillServer calls run on the
 * game's main thread rather than the network thread. register must be called from the payload
 * registration event before any of these packets are exchanged.
 */
package com.torrolor.saga.skill;

import com.torrolor.saga.Aoso;

import io.netty.buffer.ByteBuf;

import java.util.function.Consumer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** 技能树的网络协议:服务器下发状态,客户端请求学习、重置、跳跃。 */
public final class SkillNet {
    /** 客户端收到状态后的回调。 */
    public static java.util.function.Consumer<Sync> onSync = s -> {};

    private SkillNet() {}

    public static void register(RegisterPayloadHandlersEvent e) {
        // All four payloads are registered under protocol version "1". optional() lets a
        // connection go ahead even when the other side lacks these payloads.
        PayloadRegistrar r = e.registrar("1").optional();
        r.playToClient(Sync.TYPE, Sync.CODEC,
                (p, ctx) -> ctx.enqueueWork(() -> onSync.accept(p)));
        r.playToServer(Learn.TYPE, Learn.CODEC, (p, ctx) -> ctx.enqueueWork(() -> {
            // The instanceof check drops the request when the context's player is not a
            // ServerPlayer. The id string is handed to SkillServer exactly as decoded.
            if (ctx.player() instanceof ServerPlayer sp) SkillServer.learn(sp, p.id());
        }));
        r.playToServer(Reset.TYPE, Reset.CODEC, (p, ctx) -> ctx.enqueueWork(() -> {
            if (ctx.player() instanceof ServerPlayer sp) SkillServer.reset(sp);
        }));
        r.playToServer(Leap.TYPE, Leap.CODEC, (p, ctx) -> ctx.enqueueWork(() -> {
            if (ctx.player() instanceof ServerPlayer sp) SkillServer.leap(sp);
        }));
    }

    /** 服务器向客户端同步的技能状态。 */
    public record Sync(CompoundTag state) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Sync> TYPE =
                new CustomPacketPayload.Type<>(Aoso.id("skill_sync"));
        /**
         * Maps the tag codec onto the record: decoding wraps the tag with Sync::new, and encoding
         * unwraps it with state().
         */
        public static final StreamCodec<ByteBuf, Sync> CODEC =
                ByteBufCodecs.COMPOUND_TAG.map(Sync::new, Sync::state);
        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /**
     * Client request to learn one node, named by its id string.
     */
    public record Learn(String id) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Learn> TYPE =
                new CustomPacketPayload.Type<>(Aoso.id("skill_learn"));
        public static final StreamCodec<ByteBuf, Learn> CODEC =
                ByteBufCodecs.STRING_UTF8.map(Learn::new, Learn::id);
        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /**
     * Client request to reset skills. The packet type alone is the message.
     */
    public record Reset() implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Reset> TYPE =
                new CustomPacketPayload.Type<>(Aoso.id("skill_reset"));
        /**
         * A unit codec writes no bytes and decodes to this one shared instance, because the record
         * has no fields.
         */
        public static final StreamCodec<ByteBuf, Reset> CODEC = StreamCodec.unit(new Reset());
        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** 客户端请求技能跳跃。 */
    public record Leap() implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Leap> TYPE =
                new CustomPacketPayload.Type<>(Aoso.id("skill_leap"));
        public static final StreamCodec<ByteBuf, Leap> CODEC = StreamCodec.unit(new Leap());
        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }
}
