// Stand-in of the host's API for this project: not the real host.
package net.minecraft.world.entity.projectile.arrow;

import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * A shot arrow. It deals its base damage times its speed to the first entity it meets and sticks
 * in the first block; one stuck for a minute goes away.
 */
public abstract class AbstractArrow extends Projectile {
    private static final int STUCK_LIFE = 1200;

    public Pickup pickup = Pickup.DISALLOWED;
    private double baseDamage = 2.0;
    private boolean critArrow;
    private byte pierceLevel;
    private boolean inGround;
    private int inGroundTime;
    private ItemStack pickupItem = ItemStack.EMPTY;
    private ItemStack weapon = ItemStack.EMPTY;
    private SoundEvent soundEvent;

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, Level level) {
        super(type, level);
    }

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, LivingEntity owner, Level level, ItemStack pickupItem,
            ItemStack weapon) {
        this(type, level);
        setPos(owner.getX(), owner.getEyeY() - 0.1, owner.getZ());
        setOwner(owner);
        this.pickupItem = pickupItem.copy();
        this.weapon = weapon == null ? ItemStack.EMPTY : weapon.copy();
        if (owner instanceof net.minecraft.world.entity.player.Player) {
            pickup = Pickup.ALLOWED;
        }
    }

    protected abstract ItemStack getDefaultPickupItem();

    public void setBaseDamage(double baseDamage) {
        this.baseDamage = baseDamage;
    }

    public void setCritArrow(boolean critArrow) {
        this.critArrow = critArrow;
    }

    public byte getPierceLevel() {
        return pierceLevel;
    }

    public boolean isInGround() {
        return inGround;
    }

    public void setSoundEvent(SoundEvent soundEvent) {
        this.soundEvent = soundEvent;
    }

    protected SoundEvent getDefaultHitGroundSoundEvent() {
        return null;
    }

    protected float getWaterInertia() {
        return 0.6f;
    }

    @Override
    protected double getDefaultGravity() {
        return 0.05;
    }

    protected void doPostHurtEffects(LivingEntity target) {
    }

    @Override
    public void tick() {
        super.tick();
        if (inGround) {
            if (++inGroundTime >= STUCK_LIFE && !level().isClientSide()) {
                discard();
            }
            return;
        }
        HitResult hit = flyAndFindHit(getDeltaMovement());
        if (hit != null && !isRemoved()) {
            onHit(hit);
        }
        double drag = isInWater() ? getWaterInertia() : 0.99;
        setDeltaMovement(getDeltaMovement().scale(drag).add(0.0, isNoGravity() ? 0.0 : -getDefaultGravity(), 0.0));
    }

    @Override
    protected void onHitEntity(EntityHitResult hit) {
        Entity target = hit.getEntity();
        Entity owner = getOwner();
        int damage = (int) Math.ceil(Math.min(getDeltaMovement().length() * baseDamage, Integer.MAX_VALUE));
        if (critArrow) {
            damage += random.nextInt(damage / 2 + 2);
        }
        DamageSource source = damageSources().arrow(this, owner == null ? this : owner);
        if (level() instanceof ServerLevel server && target.hurtServer(server, source, damage)) {
            if (target instanceof LivingEntity living) {
                // Pierced entities are not remembered here, so an arrow with a pierce level above
                // 0 can hit the same entity again and is never removed by hits; the game hits each
                // entity once and stops after pierce level plus one.
                if (pierceLevel <= 0) {
                    living.setArrowCount(living.getArrowCount() + 1);
                }
                doPostHurtEffects(living);
            }
            if (pierceLevel <= 0) {
                discard();
            }
        } else {
            setDeltaMovement(getDeltaMovement().scale(-0.1));
        }
    }

    @Override
    protected void onHitBlock(BlockHitResult hit) {
        // No sound is played and the pierce level is kept; the game plays the hit-ground sound and
        // resets pierce level to 0 on landing.
        inGround = true;
        setPos(hit.getLocation());
        setDeltaMovement(Vec3.ZERO);
        critArrow = false;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        return false;
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        // The pickup item, weapon and time in the ground are not saved, unlike the game, so a
        // reloaded stuck arrow restarts its 1200-tick count.
        output.putDouble("damage", baseDamage);
        output.putBoolean("inGround", inGround);
        output.putByte("pickup", (byte) pickup.ordinal());
        output.putBoolean("crit", critArrow);
        output.putByte("PierceLevel", pierceLevel);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        baseDamage = input.getDoubleOr("damage", 2.0);
        inGround = input.getBooleanOr("inGround", false);
        pickup = Pickup.values()[input.getByteOr("pickup", (byte) 0)];
        critArrow = input.getBooleanOr("crit", false);
        pierceLevel = input.getByteOr("PierceLevel", (byte) 0);
    }

    public enum Pickup {
        DISALLOWED, ALLOWED, CREATIVE_ONLY
    }
}
