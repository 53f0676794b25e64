// Stand-in of the host's API for this project: not the real host.
package net.minecraft.core.registries;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.PlainRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.alchemy.Potion;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.material.Fluid;

/**
 * The stand-in's registries. Every registry, built-in or data-driven, is one {@link PlainRegistry} made on first
 * use; {@link #ACCESS} gives them all by key (levels and servers hand it out as their registry access).
 */
public final class BuiltInRegistries {
    private static final Map<ResourceKey<?>, Registry<?>> ALL = new ConcurrentHashMap<>();

    public static final RegistryAccess ACCESS = new RegistryAccess() {
        @Override
        @SuppressWarnings("unchecked")
        public <T> Registry<T> lookupOrThrow(ResourceKey<? extends Registry<? extends T>> registry) {
            // Any key gives a registry, made empty on first request, so this never throws for an
            // unknown registry as the host's lookupOrThrow does.
            return (Registry<T>) ALL.computeIfAbsent(registry, k -> new PlainRegistry<>((ResourceKey<Registry<Object>>) k));
        }
    };

    public static final Registry<Attribute> ATTRIBUTE = ACCESS.lookupOrThrow(Registries.ATTRIBUTE);
    public static final Registry<Block> BLOCK = ACCESS.lookupOrThrow(Registries.BLOCK);
    public static final Registry<BlockEntityType<?>> BLOCK_ENTITY_TYPE = ACCESS.lookupOrThrow(Registries.BLOCK_ENTITY_TYPE);
    public static final Registry<CreativeModeTab> CREATIVE_MODE_TAB = ACCESS.lookupOrThrow(Registries.CREATIVE_MODE_TAB);
    public static final Registry<DataComponentType<?>> DATA_COMPONENT_TYPE = ACCESS.lookupOrThrow(Registries.DATA_COMPONENT_TYPE);
    public static final Registry<EntityType<?>> ENTITY_TYPE = ACCESS.lookupOrThrow(Registries.ENTITY_TYPE);
    public static final Registry<Fluid> FLUID = ACCESS.lookupOrThrow(Registries.FLUID);
    /** Defaulted: an id it does not hold gives air. */
    public static final Registry<Item> ITEM = defaulted(Registries.ITEM, "air");
    public static final Registry<MobEffect> MOB_EFFECT = ACCESS.lookupOrThrow(Registries.MOB_EFFECT);
    public static final Registry<ParticleType<?>> PARTICLE_TYPE = ACCESS.lookupOrThrow(Registries.PARTICLE_TYPE);
    public static final Registry<Potion> POTION = ACCESS.lookupOrThrow(Registries.POTION);
    public static final Registry<SoundEvent> SOUND_EVENT = ACCESS.lookupOrThrow(Registries.SOUND_EVENT);

    private BuiltInRegistries() {
    }

    @SuppressWarnings("unchecked")
    private static <T> Registry<T> defaulted(ResourceKey<Registry<T>> key, String defaultName) {
        return (Registry<T>) ALL.computeIfAbsent(key, k -> new PlainRegistry<>(key, Identifier.withDefaultNamespace(defaultName)));
    }

    public static <T> HolderGetter<T> acquireBootstrapRegistrationLookup(Registry<T> registry) {
        return registry;
    }
}
