/*
 * Hostile melee mob with a synced variant flag that is rolled at spawn and persisted through the
 * save hooks. The flag picks the crystal block used for its death particles and which loot table
 * drops. Damage from an attacker holding a pickaxe is raised, and its own landed hits sometimes
 * slow the target.
 */
package com.torrolor.saga.everglow;

import com.torrolor.saga.Aoso;
import com.torrolor.saga.compat.Nbt;
import com.torrolor.saga.compat.item.PickaxeItem;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.level.storage.loot.LootTable;

/** 晶壳巡脉虫：敌对生物，有紫晶变种。 */
public class CrystalCrawler extends Monster {
    /**
     * The boolean is synced so client and server read the same variant. It stays false until
     * finalizeSpawn or a load sets it.
     */
    private static final EntityDataAccessor<Boolean> DATA_VIOLET =
            SynchedEntityData.defineId(CrystalCrawler.class, EntityDataSerializers.BOOLEAN);

    /**
     * This loot table is used only for violet ones. The normal one comes from the superclass.
     */
    private static final ResourceKey<LootTable> VIOLET_LOOT =
            ResourceKey.create(Registries.LOOT_TABLE, Aoso.id("entities/crystal_crawler_violet"));

    public CrystalCrawler(EntityType<? extends CrystalCrawler> t, Level l) {
        super(t, l);
        this.xpReward = 8;
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 26.0)
                .add(Attributes.ARMOR, 8.0)
                .add(Attributes.ATTACK_DAMAGE, 5.0)
                .add(Attributes.MOVEMENT_SPEED, 0.27)
                .add(Attributes.FOLLOW_RANGE, 24.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.4);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder b) {
        super.defineSynchedData(b);
        // The key must be defined here before any get or set. False means a crawler created
        // without finalizeSpawn stays non-violet.
        b.define(DATA_VIOLET, false);
    }

    /** 是否为紫晶变种。 */
    public boolean violet() { return this.entityData.get(DATA_VIOLET); }

    @Override
    protected void registerGoals() {
        // A lower number means a higher priority, so floating in water comes before attacking or
        // wandering.
        this.goalSelector.addGoal(0, new FloatGoal(this));
        // Chases at 1.15 times base speed. The false stops it from tracking a target it can no
        // longer see.
        this.goalSelector.addGoal(2, new MeleeAttackGoal(this, 1.15, false));
        this.goalSelector.addGoal(5, new WaterAvoidingRandomStrollGoal(this, 0.8));
        this.goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 10.0F));
        this.goalSelector.addGoal(7, new RandomLookAroundGoal(this));
        // Retaliation at priority 1 comes before hunting the nearest player at priority 2. The
        // true requires line of sight for that player target.
        this.targetSelector.addGoal(1, new HurtByTargetGoal(this));
        this.targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    /**
     * The variant is rolled only here. nextInt(5) gives 0 to 4, and only 0 and 1 pass, so exactly
     * 2 in 5 spawn violet.
     */
    @Override
    @Nullable
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor l, DifficultyInstance d, EntitySpawnReason r, @Nullable SpawnGroupData s) {
        // 约 40% 的紫晶变种
        this.entityData.set(DATA_VIOLET, this.random.nextInt(5) < 2);
        return super.finalizeSpawn(l, d, r, s);
    }

    /** 持镐打它伤害 +75%。 */
    @Override
    public boolean hurtServer(ServerLevel l, DamageSource s, float amt) {
        // getEntity is the attacker, or a projectile's owner, so a shot from someone holding a
        // pickaxe also counts. Only the main hand is checked.
        if (s.getEntity() instanceof LivingEntity a
                && a.getMainHandItem().getItem() instanceof PickaxeItem) {
            // The multiplier applies before armor, for example 8 becomes 14.
            amt *= 1.75f;
        }
        return super.hurtServer(l, s, amt);
    }

    @Override
    public void die(DamageSource s) {
        super.die(s);
        // Particles are sent only from the server level. They come after super.die so the normal
        // death handling runs first.
        if (level() instanceof ServerLevel sl) {
            BlockState crystal = (violet() ? Everglow.VIOLET_CRYSTAL : Everglow.AZURE_CRYSTAL).get().defaultBlockState();
            // Sends 40 block-break particles of the variant's crystal at 60% of body height,
            // spread 0.5/0.3/0.5 at speed 0.2.
            sl.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, crystal),
                    getX(), getY(0.6), getZ(), 40, 0.5, 0.3, 0.5, 0.2);
            sl.sendParticles(ParticleTypes.END_ROD, getX(), getY(0.6), getZ(), 10, 0.4, 0.3, 0.4, 0.05);
        }
    }

    @Override
    protected void dropFromLootTable(ServerLevel level, DamageSource source, boolean recentlyHit) {
        if (violet()) {
            // The four-argument overload rolls the violet table instead of the default one.
            dropFromLootTable(level, source, recentlyHit, VIOLET_LOOT);
        } else {
            super.dropFromLootTable(level, source, recentlyHit);
        }
    }

    @Override
    public boolean doHurtTarget(ServerLevel l, Entity t) {
        boolean hit = super.doHurtTarget(l, t);
        // The slow applies only if the hit landed, with a 1 in 3 chance, as level I Slowness for
        // 40 ticks (2 seconds).
        if (hit && t instanceof LivingEntity le && this.random.nextInt(3) == 0) {
            le.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 40, 0), this);
        }
        return hit;
    }

    @Override
    public void addAdditionalSaveData(ValueOutput out) {
        CompoundTag t = new CompoundTag();
        // The finally makes Nbt.write run even if the superclass save throws. In that case the tag
        // may lack the Violet key.
        try {
            super.addAdditionalSaveData(out);
            t.putBoolean("Violet", violet());
        } finally {
            Nbt.write(out, t);
        }
    }

    @Override
    public void readAdditionalSaveData(ValueInput in) {
        // The tag is read before the superclass load. A missing key gives false, so such a crawler
        // loads as non-violet.
        CompoundTag t = Nbt.read(in);
        super.readAdditionalSaveData(in);
        this.entityData.set(DATA_VIOLET, t.getBooleanOr("Violet", false));
    }

    @Override protected SoundEvent getAmbientSound() { return EverglowLife.CRAWLER_AMBIENT.get(); }
    @Override protected SoundEvent getHurtSound(DamageSource s) { return EverglowLife.CRAWLER_HURT.get(); }
    @Override protected SoundEvent getDeathSound() { return EverglowLife.CRAWLER_DEATH.get(); }
    /**
     * Every step plays the amethyst cluster step sound at volume 0.4 and pitch 1.3.
     */
    @Override protected void playStepSound(BlockPos p, BlockState s) { this.playSound(SoundEvents.AMETHYST_CLUSTER_STEP, 0.4f, 1.3f); }
}
