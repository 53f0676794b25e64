/*
 * A lock block whose empty-hand use on the server tells the player the door's state. If the player
 * carries the deep key and the door is shut, it fills a roughly circular disc of X-axis steam
 * gates one block north of the lock. Whether the door is open is read back from a single test
 * position inside that disc, so the disc shape and isOpen must stay consistent. On the client it
 * also shows a cloud ring, smoke and occasional sounds.
 */
package com.torrolor.saga.everglow;

import com.torrolor.saga.steam.SteamCity;
import com.torrolor.saga.steam.SteamGateBlock;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * 深渊之门的锁。空手右键会提示门的状态：
 * <ul>
 *   <li>门已开：提示已开</li>
 *   <li>背包里有深渊钥匙：提示并开门</li>
 *   <li>背包里没有：提示封死，不开</li>
 * </ul>
 * <p>开门时在锁北侧一格的平面上用蒸汽闸门铺出圆形门洞。
 */
public class DeepDoorLockBlock extends Block {

    public DeepDoorLockBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        if (!level.isClientSide()) {
            // Any stack of the key item counts, and the key is not consumed.
            boolean armed = player.getInventory().contains(
                    stack -> stack.is(Everglow.KEY_OF_THE_DEEP.get()));
            boolean open = isOpen(level, pos);
            // Being open outranks holding the key, so the key message appears only while the door
            // is shut.
            player.sendSystemMessage(Component.translatable(
                    open ? "aoso.everglow.door.open"
                            : armed ? "aoso.everglow.door.key"
                            : "aoso.everglow.door.sealed")
                    .withStyle(ChatFormatting.GOLD, ChatFormatting.ITALIC));
            // This sound plays on every use, whatever the outcome.
            level.playSound(null, pos, SoundEvents.LAVA_EXTINGUISH, SoundSource.BLOCKS, 0.8F, 0.6F);
            // Opens only when the key is held and the door is not already open, so the gates are
            // not placed twice.
            if (armed && !open && level instanceof ServerLevel server) {
                open(server, pos);
            }
        }
        return InteractionResult.SUCCESS;
    }

    private static boolean isOpen(Level level, BlockPos pos) {
        // 开门后此处会放置蒸汽闸门
        return level.getBlockState(pos.north().below(3)).is(SteamCity.STEAM_GATE.get());
    }

    private void open(ServerLevel level, BlockPos pos) {
        // North is negative Z, so the disc lies on the plane one block north of the lock.
        int z = pos.getZ() - 1; // 门洞平面在锁的北侧一格
        int cy = pos.getY();
        BlockState gate = SteamCity.STEAM_GATE.get().defaultBlockState()
                .setValue(SteamGateBlock.AXIS, Direction.Axis.X);
        // A 13×13 grid of offsets, tested one cell at a time against the disc radius.
        for (int x = -6; x <= 6; x++) {
            for (int y = cy - 6; y <= cy + 6; y++) {
                // Distance is measured from a centre at cy + 0.5. Example: x = 5, y = cy gives
                // about 5.02, so a gate is placed; x = 0, y = cy + 6 gives 5.5, so it is skipped.
                double d = Math.hypot(x, y - (cy + 0.5));
                // Row cy - 5 is 5.5 from the centre at x = 0 and would be skipped, but the
                // exception fills x = -2..2 there and gives the opening a flat floor.
                if (d >= 5.2 && !(y == cy - 5 && Math.abs(x) <= 2)) continue; // 圆形门洞外、且不是底部中段的位置跳过
                BlockPos gp = new BlockPos(pos.getX() + x, y, z);
                // UPDATE_ALL notifies neighbours and sends the change to clients.
                level.setBlock(gp, gate, Block.UPDATE_ALL);
                level.sendParticles(ParticleTypes.CLOUD,
                        gp.getX() + 0.5, gp.getY() + 0.5, gp.getZ() + 0.9,
                        3, 0.3, 0.3, 0.1, 0.05);
            }
        }
        // Four explosion puffs spread over the opening, then two opening sounds.
        level.sendParticles(ParticleTypes.EXPLOSION,
                pos.getX() + 0.5, cy + 0.5, z + 1.0, 4, 2.0, 2.0, 0.2, 0.0);
        level.playSound(null, pos, SteamCity.GATE_OPEN.get(), SoundSource.BLOCKS, 2.0F, 1.0F);
        level.playSound(null, pos, SoundEvents.IRON_DOOR_OPEN, SoundSource.BLOCKS, 1.5F, 0.5F);
    }

    @Override
    public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {
        // 门洞边缘的一圈雾气
        for (int i = 0; i < 2; i++) {
            // The ring shares the gate disc's radius of 5.2 and its centre at the lock's Y + 0.5,
            // near the lock's north face.
            double a = random.nextDouble() * Math.PI * 2;
            level.addParticle(ParticleTypes.CLOUD,
                    pos.getX() + 0.5 + Math.cos(a) * 5.2, pos.getY() + 0.5 + Math.sin(a) * 5.2,
                    pos.getZ() + 0.2, 0, 0.02, 0.03);
        }
        // 锁本身偶尔冒白烟
        if (random.nextInt(4) == 0) {
            level.addParticle(ParticleTypes.WHITE_SMOKE, pos.getX() + 0.5, pos.getY() + 0.5,
                    pos.getZ() + 0.8, 0, 0.01, 0.02);
        }
        // A 1-in-60 chance of a hiss, with a random pitch from 0.4 to 0.7.
        if (random.nextInt(60) == 0) {
            level.playLocalSound(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5,
                    SoundEvents.LAVA_EXTINGUISH, SoundSource.BLOCKS,
                    0.7F, 0.4F + random.nextFloat() * 0.3F, false);
        }
    }
}
