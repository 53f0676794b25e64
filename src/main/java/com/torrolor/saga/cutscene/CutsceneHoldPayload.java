package com.torrolor.saga.cutscene;

import com.torrolor.saga.Aoso;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Sent client → server to extend the sender's running cutscene by {@code ticks}
 *  (capped server-side at {@link Cutscenes#MAX_HOLD}, and honored once per viewing). */
public record CutsceneHoldPayload(int ticks) implements CustomPacketPayload {

    public static final Type<CutsceneHoldPayload> TYPE = new Type<>(Aoso.id("cutscene_hold"));

    /**
     * VAR_INT keeps small tick counts to one or two bytes. Zero or negative values still decode,
     * but the server ignores them.
     */
    public static final StreamCodec<ByteBuf, CutsceneHoldPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, CutsceneHoldPayload::ticks,
                    CutsceneHoldPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
