// Stand-in of the host's API for this project: not the real host.
package net.minecraft.world.entity.ai.attributes;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.entity.EntityType;

/**
 * The attribute supplier of each living entity type. The mod's types get theirs from the
 * attribute creation event; the host's own types get every attribute at its default value.
 */
public final class DefaultAttributes {
    private static final Map<EntityType<?>, AttributeSupplier> SUPPLIERS = new HashMap<>();
    private static AttributeSupplier fallback;

    private DefaultAttributes() {
    }

    public static void put(EntityType<?> type, AttributeSupplier supplier) {
        SUPPLIERS.put(type, supplier);
    }

    public static AttributeSupplier getSupplier(EntityType<?> type) {
        AttributeSupplier supplier = SUPPLIERS.get(type);
        if (supplier != null) {
            return supplier;
        }
        if (fallback == null) {
            AttributeSupplier.Builder all = AttributeSupplier.builder();
            Attributes.ALL.forEach(all::add);
            fallback = all.build();
        }
        return fallback;
    }
}
