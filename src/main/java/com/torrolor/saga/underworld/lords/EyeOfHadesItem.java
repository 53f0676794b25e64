package com.torrolor.saga.underworld.lords;

import com.torrolor.saga.compat.Dmg;
import com.torrolor.saga.item.Lore;

import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUseAnimation;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Eye of Hades — channeled beam: creatures seized by it take steady fire damage and are slowed.
 *  Channel it; release to stop. */
public class EyeOfHadesItem extends Item {

    /**
     * The channel lasts 50 ticks (2.5 s). The same value turns the remaining count into elapsed
     * ticks.
     */
    public static final int MAX_USE = 50;
    /**
     * 120 ticks, 6 s.
     */
    public static final int COOLDOWN = 120;   // one channel, then a real pause
    /**
     * The beam is 28 blocks long and is cut short at the first solid block.
     */
    private static final double RANGE = 28.0;

    public EyeOfHadesItem(Properties props) {
        super(props);
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        player.getItemInHand(hand);
        player.startUsingItem(hand);
        if (!level.isClientSide())
            level.playSound(null, player.getX(), player.getY(), player.getZ(),
                    UnderworldLords.HADES_SPEAK.get(), SoundSource.PLAYERS, 0.8f, 1.6f);
        return InteractionResult.CONSUME;
    }

    @Override public int getUseDuration(ItemStack stack, LivingEntity entity) { return MAX_USE; }
    @Override public ItemUseAnimation getUseAnimation(ItemStack stack) { return ItemUseAnimation.BOW; }

    @Override
    public void onUseTick(Level level, LivingEntity user, ItemStack stack, int remaining) {
        // t counts up from 0. The first six ticks are a wind-up with no beam, and the client
        // returns here every tick.
        int t = MAX_USE - remaining;
        if (t < 6 || !(level instanceof ServerLevel sl)) return;

        Vec3 look = user.getLookAngle();
        Vec3 eye = user.getEyePosition();
        Vec3 end = eye.add(look.scale(RANGE));
        // Only block colliders stop the beam; fluids are ignored.
        HitResult wall = sl.clip(new ClipContext(eye, end, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, user));
        if (wall.getType() != HitResult.Type.MISS) end = wall.getLocation();

        // The beam starts forward of the eyes, to the side of the using hand and a little lower,
        // so it streams off the held item.
        float side = (user.getUsedItemHand() == InteractionHand.MAIN_HAND) ? 1f : -1f;
        // For a left-handed player the main hand is on the left, so the side flips.
        if (user instanceof Player ply
                && ply.getMainArm() == HumanoidArm.LEFT) side = -side;
        Vec3 right = look.cross(new Vec3(0, 1, 0)).normalize();
        // The cross product is near zero when looking straight up or down. The x axis stands in so
        // the sideways offset still applies.
        if (right.lengthSqr() < 1.0E-4) right = new Vec3(1, 0, 0);
        Vec3 eyeOrigin = eye.add(look.scale(0.6))     // out to the tip
                .add(right.scale(0.38 * side))        // over to that hand
                .add(0, -0.32, 0);                    // down to where it's gripped

        // The reach runs 0.5 past the clipped end point.
        LivingEntity hit = HadesBeam.cast(sl, user, eyeOrigin, end.subtract(eyeOrigin).normalize(),
                end.distanceTo(eyeOrigin) + 0.5, 0.3,
                e -> e.isAlliedTo(user));

        boolean struck = false;
        if (hit != null) {
            // A hit lands at most every fourth tick, for 7 each. The fire, slowness and darkness
            // are renewed only on a hit that lands.
            if (t % 4 == 0 && Dmg.hurt(hit,
                    sl.damageSources().indirectMagic(user, user), 7.0f)) {
                hit.igniteForSeconds(3.0f);                    // keep it burning without re-striking
                hit.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 40, 1), user); // slowed for 2 s, lapses if not renewed
                // Darkness lasts 60 ticks (3 s) and only applies to players.
                if (hit instanceof Player)
                    hit.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 60, 0), user);
                struck = true;
            }
        }

        // Audible tell that the gaze is active.
        if (t % 8 == 0)
            sl.playSound(null, user.getX(), user.getY(), user.getZ(),
                    UnderworldLords.HEFASTOS_CAST.get(), SoundSource.PLAYERS, 0.6f, 1.8f);
        // Drain durability only when the beam actually bites.
        if (struck)
            stack.hurtAndBreak(1, user, user.getUsedItemHand() == InteractionHand.MAIN_HAND
                    ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }

    @Override
    public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity user) {
        // Running the full channel starts the cooldown.
        close(user);
        return stack;
    }

    /**
     * Letting go before t reaches 6 means the beam never fired, so no cooldown is applied.
     */
    @Override
    public boolean releaseUsing(ItemStack stack, Level level, LivingEntity user, int remaining) {
        // Released early: the cooldown still applies once the beam has started.
        if (MAX_USE - remaining >= 6) close(user);
        return true;
    }

    /** One channel, then the eye waits. */
    private void close(LivingEntity user) {
        // Creative players never get the cooldown.
        if (user instanceof Player p && !p.isCreative())
            p.getCooldowns().addCooldown(new ItemStack(this), COOLDOWN);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext ctx, TooltipDisplay disp, Consumer<Component> lines, TooltipFlag flag) {
        Lore.add(stack, Dmg.list(lines), true);
    }
}
