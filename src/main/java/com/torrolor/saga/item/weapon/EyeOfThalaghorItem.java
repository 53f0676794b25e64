/*
 * Makes a beam weapon whose use, on the server, casts a ray up to 24 blocks from the player's
 * eyes, stopping at the first solid block. Each living non-allied entity near that segment takes
 * magic damage and is set on fire. The beam is then drawn as dust and flame particles, with a lava
 * burst where it ends. Last come a sound, 1 durability and a 30-tick cooldown. On the client the
 * method only returns success.
 */
package com.torrolor.saga.item.weapon;

import com.torrolor.saga.compat.Dmg;
import com.torrolor.saga.compat.Nbt;
import com.torrolor.saga.item.Lore;

import java.util.function.Consumer;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/** Eye of Thalaghor — fires a 24-block beam, igniting + damaging everything in a narrow line; 30-tick cooldown. */
public class EyeOfThalaghorItem extends Item {

    /**
     * Dust colour comes from Nbt.rgb on the given RGB vector, at size 1.5, and one instance is
     * shared by every beam point.
     */
    private static final DustParticleOptions BLOOD = new DustParticleOptions(Nbt.rgb(new Vector3f(0.86f, 0.06f, 0.08f)), 1.5f);
    private static final double RANGE = 24.0;

    public EyeOfThalaghorItem(Properties properties) { super(properties); }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (level instanceof ServerLevel sl) {
            Vec3 eye = player.getEyePosition();
            Vec3 look = player.getLookAngle();
            // Fluids are ignored and block colliders stop the ray, so end is either the hit point
            // or the full 24 blocks out.
            Vec3 end = level.clip(new ClipContext(eye, eye.add(look.scale(RANGE)),
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player)).getLocation();
            double len = end.distanceTo(eye);
            // damage along the beam — entities inside a tube around the segment
            AABB box = new AABB(eye, end).inflate(1.0);
            // The box only pre-filters candidates, and the exact tube test below decides hits; the
            // player, dead entities and allies are excluded.
            for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, box,
                    e -> e != player && e.isAlive() && !e.isAlliedTo(player))) {
                // Distance is measured from the middle of the entity's bounding box, not its feet.
                Vec3 c = e.position().add(0, e.getBbHeight() / 2.0, 0);
                // Projects the centre onto the look ray and clamps it to the segment. With len 20,
                // a centre 25 blocks ahead gives t = 20, so it is measured from the beam's end;
                // one behind the player gives t = 0, the eye.
                double t = Math.max(0, Math.min(len, c.subtract(eye).dot(look)));
                Vec3 closest = eye.add(look.scale(t));
                // Hit radius grows with size: a 0.6-wide entity is hit within 0.3 + 0.6 = 0.9
                // blocks of the beam.
                if (c.distanceTo(closest) <= e.getBbWidth() * 0.5 + 0.6) {
                    // The player is both the direct and the causing entity of the damage.
                    e.hurt(player.damageSources().indirectMagic(player, player), 7f);
                    e.igniteForSeconds(4);
                }
            }
            // Points run 0.3 apart from 0.8 blocks out, 0.2 below the eye line; a full 24-block
            // beam gives about 78 points.
            for (double d = 0.8; d < len; d += 0.3) {
                Vec3 pt = eye.add(look.scale(d)).add(0, -0.20, 0);
                sl.sendParticles(BLOOD, pt.x, pt.y, pt.z, 1, 0.03, 0.03, 0.03, 0);
                // The step index is rebuilt by rounding, since d collects floating-point error;
                // indices 0, 4, 8 and so on get a flame.
                if (Math.round((d - 0.8) / 0.3) % 4 == 0) sl.sendParticles(ParticleTypes.FLAME, pt.x, pt.y, pt.z, 1, 0.05, 0.05, 0.05, 0.01);
            }
            sl.sendParticles(ParticleTypes.LAVA, end.x, end.y, end.z, 6, 0.2, 0.2, 0.2, 0);
            level.playSound(null, player.blockPosition(), SoundEvents.BLAZE_SHOOT, SoundSource.PLAYERS, 1.0f, 0.5f);
            stack.hurtAndBreak(1, player, hand.asEquipmentSlot());
            player.getCooldowns().addCooldown(new ItemStack(this), 30);
        }
        return InteractionResult.SUCCESS;
    }

    /**
     * Returns false, so the item never shows the enchantment glint.
     */
    @Override public boolean isFoil(ItemStack stack) { return false; }

    /**
     * The tooltip is built by Lore, writing through the list that Dmg.list wraps around the
     * output.
     */
    @Override public void appendHoverText(ItemStack s, TooltipContext c, TooltipDisplay d, Consumer<Component> out, TooltipFlag f) { Lore.add(s, Dmg.list(out), true); }
}
