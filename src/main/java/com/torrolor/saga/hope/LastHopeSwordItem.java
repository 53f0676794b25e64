/*
 * Handles right-clicks on the sword and splits on whether secondary use (sneaking) is active.
 * Sneaking, on the server, spawns a black hole above the aimed point. That branch is gated by a
 * game-time stamp in the player's persistent data, and creative players skip the wait. Otherwise
 * it spawns a RendEntity pointing along the horizontal look direction and puts the whole item on
 * an 8-second cooldown. The item shows enchantment glint and a four-line tooltip.
 */
package com.torrolor.saga.hope;

import com.torrolor.saga.compat.item.SwordItem;
import com.torrolor.saga.compat.item.Tier;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.SwingAnimation;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * 名为弑神者的巨剑。
 *
 * <ul>
 *   <li>普通右键劈下裂痕: 沿视线水平方向前推的地裂 ({@link #REND_COOLDOWN} tick 冷却)。</li>
 *   <li>下蹲 + 右键召唤<b>黑洞</b>: 在视线落点上方生成,
 *       {@link #HOLE_COOLDOWN} tick 冷却 (创造模式跳过).</li>
 * </ul>
 *
 * <p>相关的数值 (有效范围 / 伤害) 留给 BlackHole / Rend 实体。
 */
public class LastHopeSwordItem extends SwordItem {

    /** 裂痕 8 秒. */
    public static final int REND_COOLDOWN = 8 * 20;

    /** 黑洞 180 秒. */
    public static final int HOLE_COOLDOWN = 180 * 20;

    /** 玩家 persistent data 键: 黑洞的最近创建时的 gameTime. */
    private static final String HOLE_AT = "aoso_last_hope_hole";

    public LastHopeSwordItem(Tier tier, Item.Properties props) {
        super(tier, props);
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);

        if (player.isSecondaryUseActive()) {
            // 下蹲 + 右键 = 召唤黑洞
            if (level instanceof ServerLevel serverLevel) {
                long now = serverLevel.getGameTime();
                // A missing key reads as 0, meaning never used, and the lastHole > 0 test lets
                // that case through.
                long lastHole = player.getPersistentData().getLongOr(HOLE_AT, 0L);
                if (lastHole > 0L && now - lastHole < HOLE_COOLDOWN && !player.getAbilities().instabuild) {
                    // 冷却中: 在动作栏提示剩余时间
                    long remain = HOLE_COOLDOWN - (now - lastHole);
                    long sec = remain / 20L;
                    player.sendOverlayMessage(
                            net.minecraft.network.chat.Component
                                    .translatable("item.aoso.last_hope.hole_wait",
                                            sec / 60L, String.format("%02d", sec % 60L))
                                    .withStyle(net.minecraft.ChatFormatting.DARK_PURPLE));
                    return InteractionResult.FAIL;
                }
                // The stamp is written even in creative mode, so a later survival-mode use still
                // waits the full 180 seconds from this moment.
                player.getPersistentData().putLong(HOLE_AT, now);
                // 在玩家视线命中的方块 (最多 64 格)上方创建
                Vec3 eye = player.getEyePosition();
                Vec3 look = player.getLookAngle();
                // The ray stops at collision shapes and at any fluid, so aiming at water picks its
                // surface.
                BlockHitResult hit = level.clip(new ClipContext(
                        eye, eye.add(look.scale(64)),
                        ClipContext.Block.COLLIDER, ClipContext.Fluid.ANY, player));
                Vec3 centre = hit.getType() == HitResult.Type.MISS
                        // 未命中方块: 沿视线的水平方向取 32 格处作为参考点
                        ? eye.add(new Vec3(look.x, 0, look.z).normalize().scale(32))
                        : hit.getLocation();
                // The ground height ignores leaves, so tree canopies do not raise the hole.
                int groundY = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                        (int) Math.floor(centre.x), (int) Math.floor(centre.z));
                // Height is 40 above the higher of the ground and the player's feet, and at most 8
                // below one past the top block. Example: ground 70 and feet at 64 give 110; a top
                // block Y of 319 caps the height at 312.
                double height = Math.min(level.getMaxY() + 1 - 8,
                        Math.max(groundY, player.getY()) + 40.0);
                BlackHoleEntity hole = new BlackHoleEntity(LastHope.BLACK_HOLE.get(), level);
                hole.setPos(centre.x, height, centre.z);
                hole.setOwner(player);
                serverLevel.addFreshEntity(hole);
                // 巨响
                serverLevel.playSound(null, player.getX(), player.getY(), player.getZ(),
                        SoundEvents.WITHER_SPAWN, SoundSource.PLAYERS, 3.0f, 0.5f);
            }
            // Runs on client and server alike, so the swing plays even though only the server
            // spawns the hole.
            player.swing(hand, SwingAnimation.DEFAULT, true);
            return InteractionResult.SUCCESS;
        }

        if (level instanceof ServerLevel serverLevel) {
            // 构建 Rend 实体
            RendEntity rend = new RendEntity(LastHope.REND.get(), level);
            // Only the horizontal part of the look is used. When the player looks nearly straight
            // up or down, its squared length drops under 1e-4, and the yaw alone then gives the
            // direction.
            Vec3 dir = new Vec3(player.getLookAngle().x, 0, player.getLookAngle().z);
            if (dir.lengthSqr() < 1.0e-4) {
                dir = Vec3.directionFromRotation(0.0f, player.getYRot());
            }
            rend.start(player, dir.normalize());
            serverLevel.addFreshEntity(rend);
        }
        // The cooldown is set on both sides and covers the whole item. Vanilla does not use an
        // item while it is cooling down, so this also holds off the sneak branch for those 160
        // ticks.
        player.getCooldowns().addCooldown(new net.minecraft.world.item.ItemStack(this), REND_COOLDOWN);
        player.swing(hand, SwingAnimation.DEFAULT, true);
        return InteractionResult.SUCCESS;
    }

    @Override
    public boolean isFoil(ItemStack stack) {
        return true;
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext ctx,
                                TooltipDisplay display, Consumer<Component> out, TooltipFlag flag) {
        // Four translated lines are appended in a fixed order, each with its own colour.
        out.accept(Component.translatable("item.aoso.last_hope.title")
                .withStyle(ChatFormatting.LIGHT_PURPLE, ChatFormatting.BOLD));
        out.accept(Component.translatable("item.aoso.last_hope.desc")
                .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));
        out.accept(Component.translatable("item.aoso.last_hope.power")
                .withStyle(ChatFormatting.GOLD));
        out.accept(Component.translatable("item.aoso.last_hope.power2")
                .withStyle(ChatFormatting.DARK_PURPLE));
    }
}
