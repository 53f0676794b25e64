package com.torrolor.saga.block;

import com.torrolor.saga.registry.AosoBlocks;
import com.torrolor.saga.registry.AosoSounds;
import com.torrolor.saga.registry.AosoWorld;
import com.torrolor.saga.world.WhisperSectorLayout;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * The Whisper gate: the blood portal's twin in a Whisper Stone frame, lit with an echo shard. It
 * leads into the Whisper Sector, and its way back out is taken through the Korz rift.
 */
public class WhisperPortalBlock extends BloodPortalBlock {

    /** Where entrants land: on the plaza, south of the obelisk and facing it. */
    public static final Vec3 ARRIVAL = new Vec3(0.5, WhisperSectorLayout.SURFACE + 1, 16.5);

    /** Persistent-data key holding the overworld position to return to. */
    private static final String RETURN_TAG = "aoso_whisper_return";

    public WhisperPortalBlock(Properties properties) {
        super(properties, AosoWorld.WHISPER_SECTOR, ARRIVAL, RETURN_TAG, 1.0F, WhisperPortalBlock::isFrame);
    }

    public static boolean isFrame(BlockState state) {
        return state.is(AosoBlocks.WHISPER_STONE.get());
    }

    @Override
    public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {
        if (random.nextInt(3) == 0) {
            level.addParticle(ParticleTypes.WHITE_ASH,
                    pos.getX() + random.nextDouble(), pos.getY() + random.nextDouble(), pos.getZ() + random.nextDouble(),
                    0, 0.02, 0);
        }
        if (random.nextInt(200) == 0) {
            level.playLocalSound(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5,
                    AosoSounds.AIGORTHAL_WHISPER.get(), SoundSource.BLOCKS, 0.25F, 0.9F + random.nextFloat() * 0.3F, false);
        }
    }

    /**
     * Fills a Whisper Stone frame around an interior position, X axis first. The interior is 2 to
     * 21 wide and 3 to 21 tall, all air, framed on every side.
     */
    public static boolean tryLight(Level level, BlockPos target) {
        return tryLight(level, target, Direction.Axis.X, WhisperPortalBlock::isFrame, AosoBlocks.WHISPER_PORTAL.get())
                || tryLight(level, target, Direction.Axis.Z, WhisperPortalBlock::isFrame, AosoBlocks.WHISPER_PORTAL.get());
    }
}
