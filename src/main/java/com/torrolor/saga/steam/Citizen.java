/*
 * Defines a pathfinding townsperson whose one synced byte, the look index, drives what varies
 * between individuals. Looks 16 and up shrink the hitbox, and the look also picks the voice used
 * for ambient, hurt and death sounds. Each band of looks has its own odds for a main-hand item. A
 * random look and the item are chosen in finalizeSpawn, and the look and home are saved in one tag
 * and restored on load. When hurt by a living attacker that is not an Automaton, it points idle
 * nearby Automatons at that attacker.
 */
package com.torrolor.saga.steam;

import com.torrolor.saga.compat.Nbt;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.InteractGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MoveTowardsRestrictionGoal;
import net.minecraft.world.entity.ai.goal.PanicGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;

/**
 * 城市居民：共 20 种外观，其中 10–15 号为苗条型，16 号及以上为孩童。
 */
public class Citizen extends PathfinderMob {
    /** 外观数量。 */
    public static final int LOOKS = 20;

    /**
     * Synced so clients see the same look; as a byte, setLook keeps only the low eight bits and
     * look() widens it back with sign extension, which is exact for 0–19.
     */
    private static final EntityDataAccessor<Byte> DATA_LOOK = SynchedEntityData.defineId(Citizen.class, EntityDataSerializers.BYTE);

    /** 家的位置。 */
    @Nullable
    private BlockPos home;

    public Citizen(EntityType<? extends Citizen> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return PathfinderMob.createMobAttributes().add(Attributes.MAX_HEALTH, 20.0).add(Attributes.MOVEMENT_SPEED, 0.5).add(Attributes.FOLLOW_RANGE, 16.0);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // Default 0, which finalizeSpawn reads as no look chosen yet.
        builder.define(DATA_LOOK, (byte) 0);
    }

    public int look() {
        return entityData.get(DATA_LOOK);
    }

    public void setLook(int look) {
        entityData.set(DATA_LOOK, (byte) look);
        // The hitbox depends on the look, so it is recomputed as soon as the value changes.
        refreshDimensions();
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        // Clients learn of a new look only through this callback, so they recompute dimensions
        // here too; without it a child's box would stay full size on the client.
        if (DATA_LOOK.equals(key)) {
            refreshDimensions();
        }
    }

    /** 是孩童外观（尺寸较小）吗 —— 见 {@link #getDefaultDimensions}。 */
    public boolean isChildLook() {
        return look() >= 16;
    }

    /** 是苗条的成人型（10–15）吗。 */
    public boolean slim() {
        int look = look();
        return look >= 10 && look <= 15;
    }

    /** 音色：孩童用 "child"，苗条型用 "female"，其余用 "male"。 */
    public String voice() {
        // Example: look 12 is not a child look but is slim, giving "female"; look 9 gives "male".
        return isChildLook() ? "child" : (slim() ? "female" : "male");
    }

    @Override
    public EntityDimensions getDefaultDimensions(Pose pose) {
        EntityDimensions d = super.getDefaultDimensions(pose);
        // Scales the type's own size for every pose, so child looks keep their proportions at 62%.
        return isChildLook() ? d.scale(0.62F) : d;
    }

    @Override
    protected void registerGoals() {
        // Lower numbers win: floating and panic come before returning home, which comes before
        // strolling, facing other citizens and looking around.
        goalSelector.addGoal(0, new FloatGoal(this));
        goalSelector.addGoal(1, new PanicGoal(this, 0.75));
        goalSelector.addGoal(4, new MoveTowardsRestrictionGoal(this, 0.45));
        goalSelector.addGoal(6, new WaterAvoidingRandomStrollGoal(this, 0.4, 0.004F));
        goalSelector.addGoal(7, new InteractGoal(this, Citizen.class, 5.0F, 0.04F));
        goalSelector.addGoal(8, new LookAtPlayerGoal(this, Player.class, 6.0F));
        goalSelector.addGoal(9, new RandomLookAroundGoal(this));
    }

    /** 设定家的位置，并把活动范围限制在其周围给定半径内。 */
    public void setHome(BlockPos bed, int radius) {
        this.home = bed;
        // The field is used only for saving; setHomeTo sets the restriction that
        // MoveTowardsRestrictionGoal pulls toward.
        setHomeTo(bed, radius);
    }

    @Nullable
    @Override
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty, EntitySpawnReason type, @Nullable SpawnGroupData data) {
        // 非结构放置且尚无外观时，挑个随机外观。
        if (look() == 0 && type != EntitySpawnReason.STRUCTURE) {
            // nextInt(LOOKS) yields 0–19, so 0 can come up again; structure spawns skip this and
            // keep their current look.
            setLook(random.nextInt(LOOKS));
        }
        // Runs for every spawn reason after the look is settled, so the item matches the final
        // look.
        equipFor();
        return super.finalizeSpawn(level, difficulty, type, data);
    }

    /** 按外观分组随机给主手一件物品，死亡时不掉落。 */
    public void equipFor() {
        int look = look();
        ItemStack item = ItemStack.EMPTY;
        // One roll serves the nested thresholds: for looks 0–3, 0.55 fails < 0.4 but passes < 0.7,
        // giving the shovel, and 0.8 gives AIR, an empty hand. Looks 16 and up match no branch and
        // keep ItemStack.EMPTY.
        double roll = random.nextDouble();
        if (look <= 3) {
            item = new ItemStack(roll < 0.4 ? Items.IRON_PICKAXE : (roll < 0.7 ? Items.IRON_SHOVEL : Items.AIR));
        } else if (look <= 5) {
            item = new ItemStack(roll < 0.6 ? Items.COAL : Items.AIR);
        } else if (look <= 7) {
            item = new ItemStack(roll < 0.5 ? SteamCity.BRASS_GEAR.get().asItem() : Items.CLOCK);
        } else if (look <= 9) {
            item = new ItemStack(roll < 0.5 ? Items.BOOK : Items.AIR);
        } else if (look <= 13) {
            item = new ItemStack(roll < 0.35 ? Items.POPPY : (roll < 0.5 ? Items.LANTERN : Items.AIR));
        } else if (look <= 15) {
            item = new ItemStack(roll < 0.5 ? Items.BREAD : Items.APPLE);
        }
        setItemSlot(EquipmentSlot.MAINHAND, item);
        setDropChance(EquipmentSlot.MAINHAND, 0.0F);
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // Only a hit that super reports as applied alerts the Automatons.
        boolean hurt = super.hurtServer(level, source, amount);
        if (hurt && !level().isClientSide() && source.getEntity() instanceof LivingEntity attacker && !(attacker instanceof Automaton)) {
            // The box reaches 20 blocks beyond the citizen's block on every side; Automatons that
            // already have a target keep it.
            for (Automaton a : level().getEntitiesOfClass(Automaton.class, new AABB(blockPosition()).inflate(20.0))) {
                if (a.getTarget() == null) {
                    a.setTarget(attacker);
                }
            }
        }
        return hurt;
    }

    @Override
    public void addAdditionalSaveData(ValueOutput output) {
        // The citizen's own fields go into a separate tag that Nbt.write passes to the output in
        // the finally block, so it is written even if the superclass save throws.
        CompoundTag data = new CompoundTag();
        try {
            super.addAdditionalSaveData(output);
            data.putByte("Look", (byte) look());
            if (home != null) {
                data.put("Home", Nbt.pos(home));
            }
        } finally {
            Nbt.write(output, data);
        }
    }

    @Override
    public void readAdditionalSaveData(ValueInput input) {
        CompoundTag data = Nbt.read(input);
        super.readAdditionalSaveData(input);
        setLook(data.getByteOr("Look", (byte) 0));
        // The radius is not saved, so after reloading the citizen is restricted to 14 blocks
        // around its home, whatever radius setHome got before.
        data.read("Home", BlockPos.CODEC).ifPresent(pos -> setHome(pos, 14));
    }

    @Override
    protected SoundEvent getAmbientSound() {
        return switch (voice()) { case "child" -> SteamFolk.CITIZEN_CHILD.get(); case "female" -> SteamFolk.CITIZEN_FEMALE.get(); default -> SteamFolk.CITIZEN_MALE.get(); };
    }

    @Override
    public int getAmbientSoundInterval() {
        // In ticks: about 12 seconds at the normal 20 ticks per second.
        return 240;
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return switch (voice()) { case "child" -> SteamFolk.CITIZEN_CHILD_HURT.get(); case "female" -> SteamFolk.CITIZEN_FEMALE_HURT.get(); default -> SteamFolk.CITIZEN_MALE_HURT.get(); };
    }

    @Override
    protected SoundEvent getDeathSound() {
        // getHurtSound ignores its source, so the generic one only fills the parameter.
        return getHurtSound(damageSources().generic());
    }

    @Override
    public float getVoicePitch() {
        // nextFloat is in [0, 1), so the pitch lies in [0.95, 1.05).
        return 0.95F + random.nextFloat() * 0.1F;
    }

    /** 城民永不因远离玩家而消失。 */
    @Override
    public boolean removeWhenFarAway(double distance) {
        return false;
    }
}
