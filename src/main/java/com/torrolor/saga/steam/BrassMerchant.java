/*
 * Defines a non-breeding trader that pays and charges in brass cogs through the standard villager
 * trading screen. updateTrades appends a fixed list of offers, and mobInteract opens the screen on
 * the server only when that list has entries. An optional stall position doubles as the merchant's
 * home restriction with radius 3. The stall is saved in an extra compound tag through Nbt and
 * restored through setStall, so the restriction returns after loading. Completed trades spawn
 * experience orbs and a steam puff, and the merchant uses the mod's own sounds and is never
 * despawned for distance.
 */
package com.torrolor.saga.steam;

import com.torrolor.saga.compat.Nbt;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.stats.Stats;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.InteractGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.LookAtTradingPlayerGoal;
import net.minecraft.world.entity.ai.goal.MoveTowardsRestrictionGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.TradeWithPlayerGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.npc.villager.AbstractVillager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.ItemCost;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * A brass merchant: sells the mod's items for brass cogs and buys raw
 * materials for them.
 */
public class BrassMerchant extends AbstractVillager {

    /** Where this merchant's stall stands, if it has one. */
    @Nullable
    private BlockPos stall;

    public BrassMerchant(EntityType<? extends BrassMerchant> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        // Adds 40 health, 6 armour and 0.4 movement speed on top of the standard mob attributes;
        // no attack damage is added.
        return AbstractVillager.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 40)
                .add(Attributes.ARMOR, 6)
                .add(Attributes.MOVEMENT_SPEED, 0.4D);
    }

    /**
     * Trading and looking at the trading player share top priority after floating, so a trade in
     * progress holds the merchant's attention. Slow returning home at 0.35 and rare strolling at
     * 0.3 keep it near its restriction.
     */
    @Override
    protected void registerGoals() {
        goalSelector.addGoal(0, new FloatGoal(this));
        goalSelector.addGoal(1, new TradeWithPlayerGoal(this));
        goalSelector.addGoal(1, new LookAtTradingPlayerGoal(this));
        goalSelector.addGoal(4, new MoveTowardsRestrictionGoal(this, 0.35D));
        goalSelector.addGoal(8, new WaterAvoidingRandomStrollGoal(this, 0.3D, 0.0005F));
        goalSelector.addGoal(9, new InteractGoal(this, Player.class, 3.0F, 1.0F));
        goalSelector.addGoal(10, new LookAtPlayerGoal(this, Player.class, 8.0F));
        goalSelector.addGoal(11, new RandomLookAroundGoal(this));
    }

    /**
     * Stores the stall and limits wandering to a radius of 3 around it, which
     * MoveTowardsRestrictionGoal walks the merchant back into.
     */
    public void setStall(BlockPos pos) {
        stall = pos;
        setHomeTo(pos, 3);
    }

    @Override
    public @Nullable AgeableMob getBreedOffspring(ServerLevel level, AgeableMob other) {
        // Returning null means no offspring can be bred.
        return null;
    }

    @Override
    public boolean showProgressBar() {
        // Hides the trade-level progress bar in the trading screen.
        return false;
    }

    @Override
    public InteractionResult mobInteract(Player player, InteractionHand hand) {
        // Holding the merchant spawn egg, or facing a dead, already trading or baby merchant,
        // falls through to the parent's normal interaction handling instead of trading.
        if (player.getItemInHand(hand).is(SteamFolk.MERCHANT_EGG.get())
                || !isAlive() || isTrading() || isBaby()) {
            return super.mobInteract(player, hand);
        }

        // Counted only for the main hand, since an interaction can run once per hand.
        if (hand == InteractionHand.MAIN_HAND) {
            player.awardStat(Stats.TALKED_TO_VILLAGER);
        }

        if (!level().isClientSide()) {
            // With no offers the click is consumed without opening a screen.
            if (getOffers().isEmpty()) {
                return InteractionResult.CONSUME;
            }
            // Binds the player as the trader before opening the screen, which is shown with level
            // 1.
            setTradingPlayer(player);
            openTradingScreen(player, getDisplayName(), 1);
        }

        // Both sides return SUCCESS, but only the server opens the screen.
        return InteractionResult.SUCCESS;
    }

    /** Sell an item for brass cogs. */
    private static MerchantOffer sell(int costCogs, ItemLike result, int amount, int maxUses) {
        // Each offer gives 2 villager experience per trade and uses a 0.05 price multiplier;
        // sell(3, STEAM_VENT, 2, 12) charges 3 cogs for 2 vents and can be used 12 times.
        return new MerchantOffer(
                new ItemCost(SteamCity.BRASS_COG.get(), costCogs),
                new ItemStack(result, amount), maxUses, 2, 0.05F);
    }

    /** Buy an item for brass cogs. */
    private static MerchantOffer buy(ItemLike cost, int costAmount, int cogs, int maxUses) {
        // The reverse of sell, with the same experience and multiplier; buy(COPPER_INGOT, 8, 2,
        // 16) takes 8 copper ingots for 2 cogs, up to 16 times.
        return new MerchantOffer(
                new ItemCost(cost, costAmount),
                new ItemStack(SteamCity.BRASS_COG.get(), cogs), maxUses, 2, 0.05F);
    }

    /**
     * Appends 19 offers to the current list: 4 purchases of raw materials, 6 sales of the mod's
     * items and 9 sales of vanilla goods.
     */
    @Override
    protected void updateTrades(ServerLevel level) {
        MerchantOffers offers = getOffers();

        // Buy: raw materials for cogs.
        offers.add(buy(Items.EMERALD, 1, 3, 16));
        offers.add(buy(Items.COPPER_INGOT, 8, 2, 16));
        offers.add(buy(Items.COAL, 12, 1, 16));
        offers.add(buy(Items.GOLD_INGOT, 2, 3, 12));

        // Sell: the mod's wares.
        offers.add(sell(3, SteamCity.STEAM_VENT.get(), 2, 12));
        offers.add(sell(2, SteamCity.BRASS_GEAR.get(), 4, 12));
        // The priciest offer: 24 cogs for one great clock, usable only twice.
        offers.add(sell(24, SteamCity.GREAT_CLOCK.get(), 1, 2));
        offers.add(sell(6, SteamCity.STEAM_ENGINE.get(), 1, 6));
        offers.add(sell(2, SteamCity.COPPER_PIPE.get(), 6, 16));
        offers.add(sell(2, SteamCity.RUSTED_PLATING.get(), 8, 16));

        // Sell: plain vanilla goods.
        offers.add(sell(2, Blocks.COPPER_BULB.waxed().unaffected(), 3, 12));
        offers.add(sell(1, Blocks.LANTERN, 3, 16));
        offers.add(sell(2, Blocks.CUT_COPPER.waxed().unaffected(), 8, 16));
        // Oxidized waxed cut copper costs one cog more than the unweathered waxed kind for the
        // same 8 blocks.
        offers.add(sell(3, Blocks.CUT_COPPER.waxed().oxidized(), 8, 16));
        offers.add(sell(5, Items.CLOCK, 1, 6));
        offers.add(sell(5, Items.COMPASS, 1, 6));
        offers.add(sell(8, Items.SPYGLASS, 1, 4));
        offers.add(sell(6, Blocks.BELL, 1, 3));
        offers.add(sell(4, Items.FIREWORK_ROCKET, 6, 8));
    }

    @Override
    protected void rewardTradeXp(MerchantOffer offer) {
        // Spawns one orb of 3 to 6 experience half a block above the feet, only for offers flagged
        // to reward experience.
        if (offer.shouldRewardExp()) {
            int xp = 3 + random.nextInt(4);
            level().addFreshEntity(new ExperienceOrb(level(), getX(), getY() + 0.5, getZ(), xp));
        }
    }

    @Override
    public void notifyTrade(MerchantOffer offer) {
        // Parent bookkeeping runs first, then the server sends four cloud particles at head height
        // so nearby clients see them.
        super.notifyTrade(offer);
        if (level() instanceof ServerLevel serverLevel) {
            serverLevel.sendParticles(ParticleTypes.CLOUD,
                    getX(), getY() + 1.95, getZ(), 4, 0.1, 0.05, 0.1, 0.02);
        }
    }

    @Override
    public void addAdditionalSaveData(ValueOutput output) {
        CompoundTag extra = new CompoundTag();
        // As in Automaton, the write in finally keeps the extra tag even if the parent's save
        // throws; Stall is left out when no stall was set.
        try {
            super.addAdditionalSaveData(output);
            if (stall != null) {
                extra.put("Stall", Nbt.pos(stall));
            }
        } finally {
            Nbt.write(output, extra);
        }
    }

    @Override
    public void readAdditionalSaveData(ValueInput input) {
        // The extra tag is read before the parent data. A stored Stall goes through setStall, so
        // the home restriction is restored too; without one, stall stays null.
        CompoundTag extra = Nbt.read(input);
        super.readAdditionalSaveData(input);
        extra.read("Stall", BlockPos.CODEC).ifPresent(this::setStall);
    }

    @Override
    public void aiStep() {
        super.aiStep();
        // A client-only idle puff on about one tick in 20, behind the body at head height, with no
        // faster rate while moving.
        if (level().isClientSide() && random.nextInt(20) == 0) {
            float yaw = yBodyRot * Mth.DEG_TO_RAD;
            level().addParticle(ParticleTypes.CLOUD,
                    getX() + Math.sin(yaw) * 0.22, getY() + 1.95, getZ() - Math.cos(yaw) * 0.22,
                    0, 0.04, 0);
        }
    }

    @Override
    public boolean removeWhenFarAway(double distanceSq) {
        return false;
    }

    @Override
    protected SoundEvent getAmbientSound() {
        // Switches to the trade sound while a player is trading.
        return isTrading() ? SteamFolk.MERCHANT_TRADE.get() : SteamFolk.MERCHANT_AMBIENT.get();
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        // Reuses the automaton's hurt sound, and its death sound below.
        return SteamFolk.AUTOMATON_HURT.get();
    }

    @Override
    protected SoundEvent getDeathSound() {
        return SteamFolk.AUTOMATON_DEATH.get();
    }

    @Override
    public SoundEvent getNotifyTradeSound() {
        return SteamFolk.MERCHANT_YES.get();
    }

    @Override
    protected SoundEvent getTradeUpdatedSound(boolean positive) {
        // The yes sound for a positive trade update, the no sound otherwise.
        return positive ? SteamFolk.MERCHANT_YES.get() : SteamFolk.MERCHANT_NO.get();
    }

    @Override
    protected void playStepSound(BlockPos pos, BlockState state) {
        // A fixed pitch of 1.0 at volume 0.3, unlike the automaton's randomised step.
        playSound(SteamFolk.AUTOMATON_STEP.get(), 0.3F, 1.0F);
    }
}
