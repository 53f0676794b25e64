package com.torrolor.saga.cutscene;

import com.torrolor.saga.Aoso;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Sent server → client to start (or, with {@code bossId = -1}, stop) a cutscene.
 *
 *  <p>Carries the boss id/position and the camera position for the watching
 *  player, plus the scene length in ticks. */
public record CutscenePayload(String id, int bossId, double bx, double by, double bz,
                              double px, double py, double pz, int ticks)
        implements CustomPacketPayload {

    public static final Type<CutscenePayload> TYPE = new Type<>(Aoso.id("cutscene"));

    /**
     * Hand-written codec. Encode and decode must keep the same field order: id, boss id, boss
     * x/y/z, camera x/y/z, ticks. Reordering one side shifts every later read.
     */
    public static final StreamCodec<ByteBuf, CutscenePayload> STREAM_CODEC =
            new StreamCodec<>() {
                @Override
                public CutscenePayload decode(ByteBuf buf) {
                    return new CutscenePayload(
                            ByteBufCodecs.STRING_UTF8.decode(buf),
                            ByteBufCodecs.VAR_INT.decode(buf),
                            ByteBufCodecs.DOUBLE.decode(buf), ByteBufCodecs.DOUBLE.decode(buf),
                            ByteBufCodecs.DOUBLE.decode(buf), ByteBufCodecs.DOUBLE.decode(buf),
                            ByteBufCodecs.DOUBLE.decode(buf), ByteBufCodecs.DOUBLE.decode(buf),
                            ByteBufCodecs.VAR_INT.decode(buf));
                }

                @Override
                public void encode(ByteBuf buf, CutscenePayload p) {
                    ByteBufCodecs.STRING_UTF8.encode(buf, p.id());
                    ByteBufCodecs.VAR_INT.encode(buf, p.bossId());
                    ByteBufCodecs.DOUBLE.encode(buf, p.bx());
                    ByteBufCodecs.DOUBLE.encode(buf, p.by());
                    ByteBufCodecs.DOUBLE.encode(buf, p.bz());
                    ByteBufCodecs.DOUBLE.encode(buf, p.px());
                    ByteBufCodecs.DOUBLE.encode(buf, p.py());
                    ByteBufCodecs.DOUBLE.encode(buf, p.pz());
                    ByteBufCodecs.VAR_INT.encode(buf, p.ticks());
                }
            };

    /** A stop directive (end any active cutscene). */
    public static CutscenePayload stop() {
        // Only bossId -1 marks this as a stop. The empty id, zeroed coordinates and zero ticks are
        // filler and carry no scene data.
        return new CutscenePayload("", -1, 0, 0, 0, 0, 0, 0, 0);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
