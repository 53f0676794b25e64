// Stand-in of the host's API for this project: not the real host.
package net.minecraft.world.level.material;

import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.FluidTags;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class Fluids {
    private Fluids() {}

    public static final Fluid EMPTY = Registry.register(BuiltInRegistries.FLUID, "empty", new Fluid() {});
    public static final FlowingFluid WATER = Registry.register(BuiltInRegistries.FLUID, "water", source(() -> Blocks.WATER));
    public static final FlowingFluid LAVA = Registry.register(BuiltInRegistries.FLUID, "lava", source(() -> Blocks.LAVA));

    static {
        BuiltInRegistries.FLUID.getOrThrow(FluidTags.WATER).contents().add(BuiltInRegistries.FLUID.wrapAsHolder(WATER));
    }

    /** A still fluid; its liquid block is looked up when first needed, as that block is made from the fluid. */
    private static FlowingFluid source(Supplier<? extends Block> block) {
        return new FlowingFluid() {
            @Override
            public boolean isSource(FluidState state) {
                return true;
            }

            @Override
            protected BlockState createLegacyBlock(FluidState state) {
                return block.get().defaultBlockState();
            }
        };
    }
}
