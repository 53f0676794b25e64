/*
 * A held item that stores one target position per stack in the EMBER_TARGET component and leads
 * the player to it. retarget picks the target from the current dimension, then writes or clears
 * the component. use calls retarget on the server and reports the distance. inventoryTick calls it
 * quietly while the stored target is missing or belongs to another dimension. Near the target,
 * inventoryTick also plays flame and ember particles and a sound.
 */
package com.torrolor.saga.underworld;

import com.torrolor.saga.compat.Dmg;
import com.torrolor.saga.item.Lore;
import com.torrolor.saga.registry.AosoComponents;
import com.torrolor.saga.steam.SteamCity;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * 引路灰烬——指向当前维度的目标（下界是宫殿，蒸汽城是家，其余维度是最近的海门）；
 * 使用时立刻重算并报出水平距离。
 * 主手或副手持有时，目标缺失或不在本维度会定期重算；走近目标时冒火星并提示。
 * 目标以 GlobalPos 存在物品组件里。
 */
public class GuidingEmberItem extends Item {
    public GuidingEmberItem(Properties p) { super(p); }

    @Override public InteractionResult use(Level level, Player player, InteractionHand hand) {
        var stack = player.getItemInHand(hand);
        // Only the server recomputes, plays the sounds and starts the cooldown; both sides return
        // SUCCESS.
        if (level instanceof ServerLevel sl) {
            retarget(sl, player, stack, true);
            sl.playSound(null, player.getX(), player.getY(), player.getZ(),
                    SoundEvents.FIRECHARGE_USE, SoundSource.PLAYERS, 0.5F, 1.6F);
            sl.playSound(null, player.getX(), player.getY(), player.getZ(),
                    SoundEvents.FIRE_AMBIENT, SoundSource.PLAYERS, 1.0F, 1.2F);
            // The 30-tick cooldown is keyed from a new stack of this item, not from the held
            // stack.
            player.getCooldowns().addCooldown(new ItemStack(this), 30);
        }
        return InteractionResult.SUCCESS;
    }

    /** 按当前维度选目标：下界指向宫殿，蒸汽城指向固定的家，
     *  其余维度找最近的海门；结果存组件（找不到则清掉）。 */
    static void retarget(ServerLevel sl, Player player, ItemStack stack, boolean announce) {
        // pos stays null only when the sea gate search fails. msg is set on every branch and is
        // passed the distance as its argument.
        GlobalPos pos = null;
        String msg;
        // The nether and steam city targets are fixed coordinates. Every other dimension searches
        // for the nearest SEA_GATES structure from the player's block, with radius 100 and
        // skipKnownStructures false.
        if (sl.dimension() == Level.NETHER) {
            pos = GlobalPos.of(sl.dimension(), new BlockPos(0, 64, -255));
            msg = "aoso.ember.palace";
        } else if (sl.dimension() == SteamCity.STEAM_CITY) {
            pos = GlobalPos.of(sl.dimension(), new BlockPos(0, 48, 206));
            msg = "aoso.ember.home";
        } else {
            BlockPos b = sl.findNearestMapStructure(Underworld.SEA_GATES, player.blockPosition(), 100, false);
            if (b != null) { pos = GlobalPos.of(sl.dimension(), b); msg = "aoso.ember.found"; }
            else msg = "aoso.ember.none";
        }
        // A failed search removes the old target, so inventoryTick reads null rather than a stale
        // position.
        if (pos != null) stack.set(AosoComponents.EMBER_TARGET.get(), pos);
        else stack.remove(AosoComponents.EMBER_TARGET.get());

        if (announce) {
            // The target centre takes the player's Y, so d is the horizontal distance cut to an
            // int. For a player at x 10.5, z 0.5 and a target at (0, 64, -255), dx is 10 and dz is
            // 255, giving d = 255. With no target, d is 0 and the message is gray.
            int d = pos == null ? 0 : (int) Math.sqrt(player.distanceToSqr(
                    Vec3.atCenterOf(pos.pos()).with(Direction.Axis.Y, player.getY())));
            player.sendOverlayMessage(Component.translatable(msg, d)
                    .withStyle(pos != null ? ChatFormatting.GOLD : ChatFormatting.GRAY));
        }
    }

    @Override public void inventoryTick(ItemStack stack, ServerLevel sl, Entity entity, EquipmentSlot slot) {
        if (!(entity instanceof Player p)) return;
        // The main hand is read from slot. For the off hand, the stack must be the very object in
        // the off-hand slot, not just an equal one.
        if (slot != EquipmentSlot.MAINHAND && p.getOffhandItem() != stack) return;

        var cur = stack.get(AosoComponents.EMBER_TARGET.get());
        if (cur == null || cur.dimension() != sl.dimension()) {
            // The retry runs once every 100 ticks, shifted by entity id so that different players
            // search on different ticks.
            if ((sl.getGameTime() + p.getId()) % 100 == 0) {
                retarget(sl, p, stack, false);
                cur = stack.get(AosoComponents.EMBER_TARGET.get());
            }
        }
        // Past this point the target is in this dimension. Steam city targets never trigger the
        // nearby effects.
        if (cur == null || cur.dimension() != sl.dimension() || sl.dimension() == SteamCity.STEAM_CITY) return;

        // 只在水平距离 28 格内提示
        double dx = cur.pos().getX() + 0.5 - p.getX();
        double dz = cur.pos().getZ() + 0.5 - p.getZ();
        // This distance test ignores Y.
        if (Math.sqrt(dx * dx + dz * dz) >= 28) return;
        // 每 15 tick 提示一次
        if ((sl.getGameTime() + p.getId()) % 15 != 0) return;

        // 其他玩家看到持有者手边的火苗
        Vec3 fp = p.getEyePosition().add(p.getLookAngle().scale(0.6)).add(0, -0.35, 0);
        // Flames are sent to each other player separately, so the holder never sees their own.
        // They appear 0.6 ahead along the holder's look direction and 0.35 below eye level.
        for (var other : sl.players()) if (other != p)
            sl.sendParticles(other, ParticleTypes.FLAME, false, false, fp.x, fp.y, fp.z, 3, 0.08, 0.08, 0.08, 0.01);
        // 身前地上一缕烬
        Vec3 lf = p.position().add(p.getLookAngle().multiply(1, 0, 1).normalize().scale(2.2));
        // The ember puff lands 2.2 blocks ahead along the horizontal part of the look direction
        // and is seen by everyone.
        sl.sendParticles(Underworld.EMBER.get(), lf.x, p.getY() + 0.3, lf.z, 3, 0.5, 0.1, 0.5, 0.04);
        sl.playSound(null, p.getX(), p.getY(), p.getZ(), SoundEvents.FIRE_AMBIENT, SoundSource.PLAYERS, 0.5F, 1.4F);
        // 60 is a multiple of 15, so this only holds on ticks that already passed the 15-tick
        // check. The message therefore shows on every fourth pulse.
        if ((sl.getGameTime() + p.getId()) % 60 == 0)
            p.sendOverlayMessage(Component.translatable("aoso.ember.here").withStyle(ChatFormatting.GOLD));
    }

    @Override public void appendHoverText(ItemStack stack, TooltipContext ctx, TooltipDisplay disp,
            Consumer<Component> tip, TooltipFlag flag) {
        // Tooltip lines are added by Lore.add through the consumer wrapped by Dmg.list.
        Lore.add(stack, Dmg.list(tip), true);
    }
}
