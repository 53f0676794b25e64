// Stand-in of the host's API for this project: not the real host.
package net.minecraft.world.level.chunk;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

/** A chunk of a level: a view onto the level's blocks in its 16 x 16 columns. */
public class LevelChunk extends ChunkAccess {
    private final Level level;
    private final Map<Structure, StructureStart> starts = new HashMap<>();

    public LevelChunk(Level level, ChunkPos pos) {
        super(pos);
        this.level = level;
    }

    private BlockPos inLevel(BlockPos pos) {
        return new BlockPos(chunkPos.getMinBlockX() + (pos.getX() & 15), pos.getY(),
                chunkPos.getMinBlockZ() + (pos.getZ() & 15));
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        return level.getBlockState(inLevel(pos));
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        return level.getBlockEntity(inLevel(pos));
    }

    @Override
    public BlockState setBlockState(BlockPos pos, BlockState state) {
        BlockPos at = inLevel(pos);
        BlockState old = level.getBlockState(at);
        level.setBlock(at, state, 3);
        return old;
    }

    @Override
    public int getMinY() {
        return level.getMinY();
    }

    @Override
    public int getHeight() {
        return level.getHeight();
    }

    /** Keeps the start of a structure placed from this chunk, as world generation sets it. */
    public void setStartForStructure(Structure structure, StructureStart start) {
        starts.put(structure, start);
    }

    /** The structure starts set in this chunk. */
    public Map<Structure, StructureStart> getAllStarts() {
        return Collections.unmodifiableMap(starts);
    }
}
