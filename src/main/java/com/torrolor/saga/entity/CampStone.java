/*
 * A thrown projectile that damages the entity it strikes and then breaks apart. Allies of its
 * owner are filtered out in canHitEntity before any hit is handled. onHit runs for block and
 * entity hits alike and lets the base class pass entity hits on to onHitEntity. After that, the
 * server scatters particles of the carried item and removes the stone.
 */
package com.torrolor.saga.entity;

import com.torrolor.saga.compat.Dmg;
import com.torrolor.saga.registry.AosoEntities;

import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.throwableitemprojectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;

/** A cobblestone or bone thrown by a camp dweller: it hurts what it hits and breaks. */
public class CampStone extends ThrowableItemProjectile {
    /**
     * Amount handed to Dmg.hurt each time onHitEntity runs.
     */
    public static final float DAMAGE = 3.0F;

    public CampStone(EntityType<? extends CampStone> type, Level level) {
        super(type, level);
    }

    public CampStone(Level level, LivingEntity owner, ItemStack stack) {
        super(AosoEntities.CAMP_STONE.get(), owner, level, stack);
    }

    @Override protected Item getDefaultItem() { return Items.COBBLESTONE; }

    /** It flies past the thrower's allies, so the camp does not stone its own. */
    @Override
    protected boolean canHitEntity(Entity target) {
        Entity owner = getOwner();
        // When getOwner returns null the ally test is skipped, so an ownerless stone can hit
        // anything the base check allows.
        return super.canHitEntity(target) && (owner == null || !owner.isAlliedTo(target));
    }

    @Override
    protected void onHitEntity(EntityHitResult hit) {
        super.onHitEntity(hit);
        Dmg.hurt(hit.getEntity(), damageSources().thrown(this, getOwner()), DAMAGE);
    }

    @Override
    protected void onHit(HitResult hit) {
        super.onHit(hit);
        if (level() instanceof ServerLevel level) {
            level.sendParticles(new ItemParticleOption(ParticleTypes.ITEM, getItem().getItem()),
                    getX(), getY(), getZ(), 8, 0.1, 0.1, 0.1, 0.08);
            discard();
        }
    }
}
