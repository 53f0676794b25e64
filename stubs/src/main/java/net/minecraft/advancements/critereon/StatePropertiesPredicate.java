// Stand-in of the host's API for this project: not the real host.
package net.minecraft.advancements.critereon;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.world.level.block.state.properties.Property;

/** Property values a block state must have. */
public record StatePropertiesPredicate(Map<Property<?>, Comparable<?>> values) {
    public static final class Builder {
        private final Map<Property<?>, Comparable<?>> values = new LinkedHashMap<>();

        private Builder() {}

        public static Builder properties() {
            return new Builder();
        }

        public <T extends Comparable<T>> Builder hasProperty(Property<T> property, T value) {
            values.put(property, value);
            return this;
        }

        public StatePropertiesPredicate build() {
            return new StatePropertiesPredicate(Map.copyOf(values));
        }
    }
}
