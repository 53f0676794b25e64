// Stand-in of the host's API for this project: not the real host.
package net.neoforged.neoforge.fluids;

import java.util.function.Supplier;

import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.material.FlowingFluid;
import net.minecraft.world.level.material.Fluid;

/** A mod's fluid: a source and a flowing form sharing one set of properties. */
public abstract class BaseFlowingFluid extends FlowingFluid {
    protected BaseFlowingFluid(Properties properties) {
    }

    public static class Source extends BaseFlowingFluid {
        public Source(Properties properties) {
            super(properties);
        }
    }

    public static class Flowing extends BaseFlowingFluid {
        public Flowing(Properties properties) {
            super(properties);
        }
    }

    /** The settings of a fluid; the stand-in simulates no fluid flow, so it keeps none of them. */
    public static class Properties {
        public Properties(Supplier<? extends FluidType> fluidType, Supplier<? extends Fluid> still, Supplier<? extends Fluid> flowing) {
        }

        public Properties bucket(Supplier<? extends Item> bucket) {
            return this;
        }

        public Properties block(Supplier<? extends LiquidBlock> block) {
            return this;
        }

        public Properties slopeFindDistance(int slopeFindDistance) {
            return this;
        }

        public Properties levelDecreasePerBlock(int levelDecreasePerBlock) {
            return this;
        }

        public Properties tickRate(int tickRate) {
            return this;
        }

        public Properties explosionResistance(float explosionResistance) {
            return this;
        }
    }
}
