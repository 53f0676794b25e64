package com.torrolor.saga.steam;

import com.mojang.serialization.MapCodec;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/** A chimney pot that smokes while the air above it is open. */
public class ChimneyPotBlock extends BaseEntityBlock {
    public static final MapCodec<ChimneyPotBlock> CODEC = simpleCodec(ChimneyPotBlock::new);
    public ChimneyPotBlock(BlockBehaviour.Properties p) { super(p); }
    @Override protected MapCodec<? extends BaseEntityBlock> codec() { return CODEC; }

    @Override protected RenderShape getRenderShape(BlockState s) { return RenderShape.MODEL; }
    /** Carries no state, like the vent's: it only gives the client ticker something to run on. */
    @Nullable @Override public BlockEntity newBlockEntity(BlockPos p, BlockState s) { return new Draught(p, s); }
    @Nullable @Override public <T extends BlockEntity> BlockEntityTicker<T> getTicker(
            Level l, BlockState s, BlockEntityType<T> t) {
        // Smoke is drawn on the client only.
        return l.isClientSide() ? createTickerHelper(t, SteamCity.CHIMNEY_POT_BE.get(),
                (lv, bp, bs, be) -> smoke(lv, bp)) : null;
    }

    private static void smoke(Level l, BlockPos p) {
        var r = l.getRandom();
        // Seven ticks in a hundred send up a wisp from the mouth of the pot.
        if (r.nextFloat() >= 0.07F || !l.getBlockState(p.above()).isAir()) return;
        l.addAlwaysVisibleParticle(ParticleTypes.CAMPFIRE_COSY_SMOKE,
                p.getX() + 0.5 + (r.nextDouble() - 0.5) * 0.3, p.getY() + 1.0, p.getZ() + 0.5 + (r.nextDouble() - 0.5) * 0.3,
                0, 0.05, 0);
    }

    public static class Draught extends BlockEntity {
        public Draught(BlockPos p, BlockState s) { super(SteamCity.CHIMNEY_POT_BE.get(), p, s); }
    }
}
