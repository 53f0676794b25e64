/*
 * Defines a blood fluid: one fluid type holding the physical and sound properties, plus a source
 * fluid and a flowing fluid that share one properties builder linking them to each other, the
 * bucket item and the fluid block. The type overrides swimming, so entities inside move with
 * water-like drag tuned by their water movement efficiency. register() must be called on the mod
 * event bus so both deferred registers fire before any holder here is read.
 */
package com.torrolor.saga.registry;

import net.minecraft.core.registries.Registries;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForgeMod;
import net.neoforged.neoforge.common.SoundActions;
import net.neoforged.neoforge.fluids.BaseFlowingFluid;
import net.neoforged.neoforge.fluids.FluidType;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/**
 * The blood fluid type with its source and flowing fluids.
 */
public final class AosoFluids {

    private AosoFluids() {
    }

    /**
     * Both registers sit above the holders because static initializers run in textual order.
     */
    public static final DeferredRegister<FluidType> FLUID_TYPES =
            DeferredRegister.create(NeoForgeRegistries.Keys.FLUID_TYPES, "aoso");
    public static final DeferredRegister<Fluid> FLUIDS =
            DeferredRegister.create(Registries.FLUID, "aoso");

    /**
     * Density 1600 and viscosity 3200 are above water's default of 1000 each, making the fluid
     * heavier and slower. Temperature is given in kelvin.
     */
    public static final DeferredHolder<FluidType, FluidType> BLOOD_TYPE =
            FLUID_TYPES.register("blood", () -> new BloodType(FluidType.Properties.create()
                    .descriptionId("block.aoso.blood")
                    .density(1600)
                    .viscosity(3200)
                    .temperature(310)
                    .motionScale(0.0045)
                    .fallDistanceModifier(0.4f)
                    .canExtinguish(true)
                    .canConvertToSource(true)
                    .supportsBoating(true)
                    .canSwim(true)
                    .canDrown(true)
                    .rarity(Rarity.COMMON)
                    .sound(SoundActions.BUCKET_FILL, SoundEvents.BUCKET_FILL)
                    .sound(SoundActions.BUCKET_EMPTY, SoundEvents.BUCKET_EMPTY)));

    public static final DeferredHolder<Fluid, BaseFlowingFluid.Source> BLOOD =
            FLUIDS.register("blood", () -> new BaseFlowingFluid.Source(props()));

    public static final DeferredHolder<Fluid, BaseFlowingFluid.Flowing> FLOWING_BLOOD =
            FLUIDS.register("flowing_blood", () -> new BaseFlowingFluid.Flowing(props()));

    /**
     * Runs inside each fluid's supplier at registration time, when all three holders already exist
     * as fields; each call builds a new Properties. levelDecreasePerBlock(2) lets a level-8 source
     * spread 8 → 6 → 4 → 2, three flowing blocks on flat ground. tickRate(20) spreads it once per
     * second.
     */
    private static BaseFlowingFluid.Properties props() {
        return new BaseFlowingFluid.Properties(BLOOD_TYPE, BLOOD, FLOWING_BLOOD)
                .bucket(AosoItems.BLOOD_BUCKET)
                .block(AosoBlocks.BLOOD)
                .slopeFindDistance(3)
                .levelDecreasePerBlock(2)
                .tickRate(20)
                .explosionResistance(100.0f);
    }

    public static final class BloodType extends FluidType {

        BloodType(Properties properties) {
            super(properties);
        }

        /**
         * Swimming movement through blood: water-like drag scaled by water movement efficiency,
         * with a step-up when the entity is pushing against a wall.
         */
        @Override
        public boolean move(
                final FluidState state,
                final LivingEntity entity,
                final Vec3 input,
                final double gravity) {
            // Captured before moving: falling feeds the falling adjustment below, and startY
            // anchors the wall step-up check.
            final boolean falling = entity.getDeltaMovement().y <= 0.0D;
            final double startY = entity.getY();

            float horizontalSpeed = entity.isSprinting() ? 0.8F : 0.68F;
            float moveSpeed = 0.016F;
            float efficiency = (float) entity.getAttributeValue(Attributes.WATER_MOVEMENT_EFFICIENCY);
            if (!entity.onGround()) {
                efficiency *= 0.5F;
            }
            // With efficiency 1 on the ground, a non-sprinting entity goes from 0.68 to 0.546
            // horizontal drag and its move speed becomes getSpeed(). Off the ground, efficiency is
            // halved, giving 0.613 drag. At 0, both stay as they were.
            if (efficiency > 0.0F) {
                horizontalSpeed += (0.546F - horizontalSpeed) * efficiency;
                moveSpeed += (entity.getSpeed() - moveSpeed) * efficiency;
            }
            entity.moveRelative(moveSpeed * (float) entity.getAttributeValue(NeoForgeMod.SWIM_SPEED), input);
            entity.move(MoverType.SELF, entity.getDeltaMovement());

            Vec3 motion = entity.getDeltaMovement();
            if (entity.horizontalCollision && entity.onClimbable()) {
                motion = new Vec3(motion.x, 0.2D, motion.z);
            }
            entity.setDeltaMovement(entity.getFluidFallingAdjustedMovement(
                    gravity, falling, motion.multiply(horizontalSpeed, 0.76D, horizontalSpeed)));

            final Vec3 climbing = entity.getDeltaMovement();
            // When pushing against a wall, the entity is lifted at 0.3 if its box would be free
            // 0.6 above its start height, letting it climb out onto a ledge.
            if (entity.horizontalCollision
                    && entity.isFree(climbing.x, climbing.y + 0.6D - entity.getY() + startY, climbing.z)) {
                entity.setDeltaMovement(climbing.x, 0.3D, climbing.z);
            }
            // Returning true tells the caller that movement was fully handled here.
            return true;
        }
    }

    public static void register(final IEventBus modBus) {
        FLUID_TYPES.register(modBus);
        FLUIDS.register(modBus);
    }
}
