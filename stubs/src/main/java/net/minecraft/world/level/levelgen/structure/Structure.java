// Stand-in of the host's API for this project: not the real host.
package net.minecraft.world.level.levelgen.structure;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePiecesBuilder;

/** A structure kind: where it starts in a chunk and which pieces it lays out there. */
public abstract class Structure {
    protected final StructureSettings settings;

    protected Structure(StructureSettings settings) {
        this.settings = settings;
    }

    /** The codec of a structure that has no fields of its own. */
    public static <S extends Structure> MapCodec<S> simpleCodec(Function<StructureSettings, S> factory) {
        return RecordCodecBuilder.mapCodec(i -> i.group(settingsCodec(i)).apply(i, factory));
    }

    public static <S extends Structure> RecordCodecBuilder<S, StructureSettings> settingsCodec(RecordCodecBuilder.Instance<S> instance) {
        return MapCodec.unit(new StructureSettings()).forGetter(s -> s.settings);
    }

    public abstract Optional<GenerationStub> findGenerationPoint(GenerationContext context);

    public abstract StructureType<?> type();

    /** Runs the structure for one chunk: the start with its pieces, or the invalid start. */
    public StructureStart generate(GenerationContext context) {
        return findGenerationPoint(context).map(stub -> {
            StructurePiecesBuilder builder = new StructurePiecesBuilder();
            stub.generator().accept(builder);
            return new StructureStart(builder.build());
        }).orElse(StructureStart.INVALID_START);
    }

    /** Settings a structure's data file gives; the stand-in keeps none of them. */
    public record StructureSettings() {
    }

    public record GenerationContext(ChunkGenerator chunkGenerator, BiomeSource biomeSource, RandomState randomState,
                                    long seed, ChunkPos chunkPos, LevelHeightAccessor heightAccessor) {
    }

    public record GenerationStub(BlockPos position, Consumer<StructurePiecesBuilder> generator) {
    }
}
