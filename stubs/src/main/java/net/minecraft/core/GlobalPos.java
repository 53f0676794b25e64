// Stand-in of the host's API for this project: not the real host.
package net.minecraft.core;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import io.netty.buffer.ByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/** A block position in one dimension. */
public record GlobalPos(ResourceKey<Level> dimension, BlockPos pos) {
    public static final Codec<GlobalPos> CODEC = RecordCodecBuilder.<GlobalPos>mapCodec(i -> i.group(
            ResourceKey.codec(Registries.DIMENSION).fieldOf("dimension").forGetter(GlobalPos::dimension),
            BlockPos.CODEC.fieldOf("pos").forGetter(GlobalPos::pos)
    ).apply(i, GlobalPos::new)).codec();

    /** The dimension's id, then the packed position. */
    public static final StreamCodec<ByteBuf, GlobalPos> STREAM_CODEC = new StreamCodec<>() {
        @Override public GlobalPos decode(ByteBuf buffer) {
            Identifier dimension = Identifier.parse(ByteBufCodecs.STRING_UTF8.decode(buffer));
            return new GlobalPos(ResourceKey.create(Registries.DIMENSION, dimension), BlockPos.STREAM_CODEC.decode(buffer));
        }

        @Override public void encode(ByteBuf buffer, GlobalPos pos) {
            ByteBufCodecs.STRING_UTF8.encode(buffer, pos.dimension().identifier().toString());
            BlockPos.STREAM_CODEC.encode(buffer, pos.pos());
        }
    };

    public static GlobalPos of(ResourceKey<Level> dimension, BlockPos pos) {
        return new GlobalPos(dimension, pos);
    }
}
