/*
 * A block whose block entity exists only to carry a client-side ticker. getTicker returns null on
 * the server. On the client, breathe runs each tick and picks up or down mode from the
 * neighbouring blocks. It then emits steady wisps, occasional smoke, and a staggered periodic
 * burst with a hiss. Nothing is stored: every choice comes from the world, the game time, the
 * random source and the position.
 */
package com.torrolor.saga.steam;

import com.mojang.serialization.MapCodec;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/** 蒸汽口——主要吐 cloud。
 *  两种模式由上下邻格决定：上方是空气 = 向上喷气，否则下方是空气 = 向下垂落。 */
public class SteamVentBlock extends BaseEntityBlock {
    /**
     * Codec built from the properties constructor, returned by codec() below.
     */
    public static final MapCodec<SteamVentBlock> CODEC = simpleCodec(SteamVentBlock::new);
    public SteamVentBlock(BlockBehaviour.Properties p) { super(p); }
    @Override protected MapCodec<? extends BaseEntityBlock> codec() { return CODEC; }

    /**
     * Renders the block's normal model.
     */
    @Override protected RenderShape getRenderShape(BlockState s) { return RenderShape.MODEL; }
    @Nullable @Override public BlockEntity newBlockEntity(BlockPos p, BlockState s) { return new Breath(p, s); }
    @Nullable @Override public <T extends BlockEntity> BlockEntityTicker<T> getTicker(
            Level l, BlockState s, BlockEntityType<T> t) {
        return l.isClientSide() ? createTickerHelper(t, SteamCity.STEAM_VENT_BE.get(),
                (lv, bp, bs, be) -> breathe(lv, bp, bs, (Breath) be)) : null;
    }

    private static void breathe(Level l, BlockPos p, BlockState s, Breath be) {
        var r = l.getRandom();
        boolean top = l.getBlockState(p.above()).isAir();
        // Up takes priority: below is tested only when above is not air. With neither side open,
        // the vent does nothing that tick.
        boolean bottom = !top && l.getBlockState(p.below()).isAir();
        if (!top && !bottom) return;
        double cx = p.getX() + 0.5, cz = p.getZ() + 0.5;
        // Upward particles start at the top face at full speed. Downward ones start just under the
        // block and move at half speed, since dir is -0.5.
        double cy = top ? p.getY() + 1.0 : p.getY() - 0.05;
        double dir = top ? 1.0 : -0.5;

        // 常驻细丝
        if (r.nextFloat() < 0.30F)
            l.addAlwaysVisibleParticle(ParticleTypes.CLOUD,
                    cx + (r.nextDouble() - 0.5) * 0.5, cy, cz + (r.nextDouble() - 0.5) * 0.5,
                    0, dir * (0.05 + r.nextDouble() * 0.04), 0);
        // 朝上时偶尔一缕上飘的营火烟
        if (top && r.nextFloat() < 0.03F)
            l.addAlwaysVisibleParticle(ParticleTypes.CAMPFIRE_COSY_SMOKE,
                    cx + (r.nextDouble() - 0.5) * 0.4, cy + 0.2, cz + (r.nextDouble() - 0.5) * 0.4,
                    0, 0.04, 0);

        // 间歇大喷：每 120 tick 一次，按 pos.asLong() 错峰，不让所有 vent 同拍
        long phase = (l.getGameTime() + (p.asLong() * 31 & 127)) % 120;
        // Because * binds before &, the offset is (asLong * 31) & 127, which lies in 0..127 even
        // for negative positions. phase then runs 0..119, so a burst lasts 14 ticks of every 120.
        // For example, offset 10 at game time 110 gives phase 0, which also plays the hiss.
        if (phase < 14) {
            // Each burst tick adds three faster clouds with a slight sideways drift.
            for (int i = 0; i < 3; i++)
                l.addAlwaysVisibleParticle(ParticleTypes.CLOUD,
                        cx + (r.nextDouble() - 0.5) * 0.4, cy, cz + (r.nextDouble() - 0.5) * 0.4,
                        (r.nextDouble() - 0.5) * 0.05, dir * (0.25 + r.nextDouble() * 0.15),
                        (r.nextDouble() - 0.5) * 0.05);
            if (phase == 0)
                l.playLocalSound(cx, cy, cz, SteamCity.VENT_HISS.get(), SoundSource.BLOCKS,
                        0.6F, 0.8F + r.nextFloat() * 0.4F, false);
        }
    }

    /** 粒子全在客户端 ticker 里发，这里什么都不做。 */
    @Override public void animateTick(BlockState s, Level l, BlockPos p, RandomSource r) {}

    /**
     * Holds no data; it exists so the block can have a ticker.
     */
    public static class Breath extends BlockEntity {
        public Breath(BlockPos p, BlockState s) { super(SteamCity.STEAM_VENT_BE.get(), p, s); }
    }
}
