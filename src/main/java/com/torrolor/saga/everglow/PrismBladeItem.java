/*
 * A sword on the BLOOD tier with damage bonus 9 and speed −2.3. Every hit makes the target glow
 * for 100 ticks. On the server, a 30% roll arcs light from the target to up to three other living
 * entities within 6 blocks of the target's box. Each arc draws a particle line, deals 5 indirect
 * magic damage and adds Glowing. The tooltip text comes from Lore.
 */
package com.torrolor.saga.everglow;

import com.torrolor.saga.compat.Dmg;
import com.torrolor.saga.compat.item.SwordItem;
import com.torrolor.saga.item.AosoTiers;
import com.torrolor.saga.item.Lore;

import java.util.function.Consumer;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The Prism Blade. Makes its target glow and sometimes arcs light to up to three foes
 * close to the one it strikes.
 */
public class PrismBladeItem extends SwordItem {
    public PrismBladeItem(Properties props) {
        super(AosoTiers.BLOOD, props.attributes(SwordItem.createAttributes(AosoTiers.BLOOD, 9, -2.3f)));
    }

    @Override
    public void hurtEnemy(ItemStack stack, LivingEntity target, LivingEntity attacker) {
        // With a null attacker or target, all effects are skipped and only the parent behaviour
        // runs.
        if (attacker == null || target == null) { super.hurtEnemy(stack, target, attacker); return; }
        target.addEffect(new MobEffectInstance(MobEffects.GLOWING, 100, 0), attacker);
        if (attacker.level() instanceof ServerLevel server
                && attacker.getRandom().nextFloat() < 0.3f) {
            AABB sweep = target.getBoundingBox().inflate(6);
            int hits = 0;
            for (LivingEntity foe : server.getEntitiesOfClass(LivingEntity.class, sweep)) {
                if (foe == target || foe == attacker || !foe.isAlive()) continue;
                if (foe.isAlliedTo(attacker)) continue;
                // Players are skipped unless the struck target is itself a player.
                if (foe instanceof Player && !(target instanceof Player)) continue;
                // The post-increment lets the first three foes through (0, 1, 2). The fourth sees
                // 3 and ends the loop.
                if (hits++ >= 3) break;
                // a spectral line of light reaching to each stricken foe
                Vec3 a = target.getBoundingBox().getCenter();
                Vec3 b = foe.getBoundingBox().getCenter();
                // t runs 0, 0.08, … 0.96, giving 13 points with two particles each.
                for (double t = 0; t <= 1; t += 0.08) {
                    Vec3 p = a.lerp(b, t);
                    server.sendParticles(ParticleTypes.END_ROD, p.x, p.y, p.z, 1, 0.02, 0.02, 0.02, 0);
                    server.sendParticles(Everglow.GLOW_MOTE.get(), p.x, p.y, p.z, 1, 0.03, 0.03, 0.03, 0);
                }
                // The attacker is both the direct and the causing entity of the damage.
                foe.hurt(server.damageSources().indirectMagic(attacker, attacker), 5f);
                foe.addEffect(new MobEffectInstance(MobEffects.GLOWING, 100, 0), attacker);
            }
            // Plays at most once per swing, and only if at least one foe was arced.
            if (hits > 0) server.playSound(null, target.getX(), target.getY(), target.getZ(),
                    SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.PLAYERS, 1f, 1.4f);
        }
        // Both paths end in the parent hurtEnemy.
        super.hurtEnemy(stack, target, attacker);
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext ctx, TooltipDisplay display, Consumer<Component> tip, TooltipFlag flag) {
        Lore.add(stack, Dmg.list(tip), true);
    }
}
