// Stand-in of the host's API for this project: not the real host.
package net.neoforged.neoforge.fluids;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.SoundAction;

/** How a fluid behaves for entities in it, and how it is named and sounds. */
public class FluidType {
    public FluidType(Properties properties) {
    }

    /** Moves an entity through this fluid; false leaves the host's own swimming movement. */
    public boolean move(FluidState state, LivingEntity entity, Vec3 movementVector, double gravity) {
        return false;
    }

    /** The settings of a fluid type; the stand-in simulates no fluid physics, so it keeps none of them. */
    public static final class Properties {
        private Properties() {}

        public static Properties create() {
            return new Properties();
        }

        public Properties descriptionId(String descriptionId) {
            return this;
        }

        public Properties density(int density) {
            return this;
        }

        public Properties viscosity(int viscosity) {
            return this;
        }

        public Properties temperature(int temperature) {
            return this;
        }

        public Properties motionScale(double motionScale) {
            return this;
        }

        public Properties fallDistanceModifier(float fallDistanceModifier) {
            return this;
        }

        public Properties canExtinguish(boolean canExtinguish) {
            return this;
        }

        public Properties canConvertToSource(boolean canConvertToSource) {
            return this;
        }

        public Properties supportsBoating(boolean supportsBoating) {
            return this;
        }

        public Properties canSwim(boolean canSwim) {
            return this;
        }

        public Properties canDrown(boolean canDrown) {
            return this;
        }

        public Properties rarity(Rarity rarity) {
            return this;
        }

        public Properties sound(SoundAction action, SoundEvent sound) {
            return this;
        }
    }
}
