package com.torrolor.saga.cutscene;

import com.torrolor.saga.Aoso;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Sent client → server when the watching player presses Skip; ends their
 *  cutscene server-side so the freeze/invulnerability drops immediately. */
public record CutsceneSkipPayload() implements CustomPacketPayload {

    public static final Type<CutsceneSkipPayload> TYPE = new Type<>(Aoso.id("cutscene_skip"));

    /**
     * The payload has no fields, so one shared instance serves every send and decode.
     */
    public static final CutsceneSkipPayload INSTANCE = new CutsceneSkipPayload();

    /**
     * A unit codec writes no bytes and always decodes to INSTANCE.
     */
    public static final StreamCodec<ByteBuf, CutsceneSkipPayload> STREAM_CODEC =
            StreamCodec.unit(INSTANCE);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
