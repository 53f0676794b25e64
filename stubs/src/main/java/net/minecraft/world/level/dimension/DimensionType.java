// Stand-in of the host's API for this project: not the real host.
package net.minecraft.world.level.dimension;

import java.util.Optional;
import java.util.OptionalLong;
import net.minecraft.resources.Identifier;

/**
 * How a dimension is built: its lowest y and height, the time of day it is fixed at if any, and the
 * id of the clock that keeps its time of day.
 */
public record DimensionType(int minY, int height, OptionalLong fixedTime, Optional<Identifier> defaultClock) {
    public boolean hasFixedTime() {
        return fixedTime.isPresent();
    }
}
