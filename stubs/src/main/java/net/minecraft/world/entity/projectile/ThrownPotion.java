// Stand-in of the host's API for this project: not the real host.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.throwableitemprojectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;

/** A thrown potion; it breaks on the first thing it hits. */
public class ThrownPotion extends ThrowableItemProjectile {
    public ThrownPotion(Level level, LivingEntity owner) {
        super(EntityTypes.POTION, owner, level, new net.minecraft.world.item.ItemStack(Items.SPLASH_POTION));
    }

    @Override
    protected Item getDefaultItem() {
        return Items.SPLASH_POTION;
    }

    @Override
    protected void onHit(HitResult hit) {
        super.onHit(hit);
        if (!level().isClientSide()) {
            discard();
        }
    }
}
