// Stand-in of the host's API for this project: not the real host.
package net.minecraft.client.renderer.entity;

import java.util.function.Function;

import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.EquipmentSlot;

import org.jspecify.annotations.Nullable;

/** One thing per armour slot. */
public record ArmorModelSet<T>(T head, T chest, T legs, T feet) {
    public static <T> ArmorModelSet<T> bake(ArmorModelSet<ModelLayerLocation> layers, EntityModelSet models,
                                            Function<ModelPart, T> factory) {
        return new ArmorModelSet<>(factory.apply(models.bakeLayer(layers.head)),
                factory.apply(models.bakeLayer(layers.chest)), factory.apply(models.bakeLayer(layers.legs)),
                factory.apply(models.bakeLayer(layers.feet)));
    }

    /** The slot's entry, or null for a slot that holds no armour. */
    public @Nullable T get(EquipmentSlot slot) {
        return switch (slot) {
            case HEAD -> head;
            case CHEST -> chest;
            case LEGS -> legs;
            case FEET -> feet;
            default -> null;
        };
    }
}
