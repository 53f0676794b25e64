/*
 * Defines the two quest packets and registers their handlers. Sync carries a player's whole quest
 * state from the server to the client as a compound tag. Claim carries a quest id or chapter code
 * from the client to the server. Both handlers use enqueueWork to run on the main thread: Sync
 * goes to the replaceable onSync hook, and Claim goes to QuestServer.claim.
 */
package com.torrolor.saga.quest;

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

/** 任务状态同步 (服务端 -> 客户端) 与领取请求 (客户端 -> 服务端). */
public final class QuestNet {

    private QuestNet() {}

    /** 服务端 -> 客户端: 完整任务状态 (纯数据). */
    public record Sync(CompoundTag state) implements CustomPacketPayload {
        public static final Type<Sync> TYPE = new Type<>(Aoso.id("quest_sync"));
        public static final StreamCodec<ByteBuf, Sync> CODEC =
                ByteBufCodecs.COMPOUND_TAG.map(Sync::new, Sync::state);

        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** 客户端 -> 服务端: 领取某一个任务或整章. */
    public record Claim(String id) implements CustomPacketPayload {
        public static final Type<Claim> TYPE = new Type<>(Aoso.id("quest_claim"));
        public static final StreamCodec<ByteBuf, Claim> CODEC =
                ByteBufCodecs.STRING_UTF8.map(Claim::new, Claim::id);

        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** 客户端同步接收钩子. */
    public static Consumer<Sync> onSync = s -> {};

    public static void register(RegisterPayloadHandlersEvent e) {
        // Protocol version "1"; optional() means the other side of the connection is not required
        // to have these payloads.
        PayloadRegistrar r = e.registrar("1").optional();
        r.playToClient(Sync.TYPE, Sync.CODEC,
                (p, ctx) -> ctx.enqueueWork(() -> onSync.accept(p)));
        r.playToServer(Claim.TYPE, Claim.CODEC,
                (p, ctx) -> ctx.enqueueWork(() -> {
                    // Only a server player can claim; the id is passed on unchecked, and claim
                    // validates it.
                    if (ctx.player() instanceof ServerPlayer sp) QuestServer.claim(sp, p.id());
                }));
    }
}
