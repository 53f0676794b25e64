/*
 * Lets block and item factories give their properties the registry id they are being registered
 * under, without passing the id in by hand. The register overrides in `items` and `blocks` put the
 * id into a per-thread slot for as long as the factory runs. Inside that factory, `itemProps()`
 * and `withId` read the slot and set a matching registry key on the properties. Properties
 * therefore get the id only when they are built on the same thread, during the factory call;
 * outside a factory they get none.
 */
package com.torrolor.saga.compat;

import com.torrolor.saga.Aoso;

import java.util.function.Function;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Stable registration seam: Identifier and registry key creation, registry
 * wrapping. {@link Aoso#id} is the path-only helper on top.
 */
public final class Ids {

    private Ids() {}

    /**
     * Holds the id of the item whose factory is running on this thread, and null at any other
     * time.
     */
    private static final ThreadLocal<Identifier> ITEM =

            new ThreadLocal<>();

    private static final ThreadLocal<Identifier> BLOCK =

            new ThreadLocal<>();

    public static DeferredRegister.Items items(String namespace) {

        return new DeferredRegister.Items(namespace) {

            @Override public <I extends Item> DeferredItem<I> register(
                    String name, Function<Identifier, ? extends I> factory) {

                // Wraps the caller's factory so that the slot holds `id` for exactly the span of
                // `factory.apply`.
                return super.register(name, id -> {

                    // Saves the outer value so that a registration nested inside another factory
                    // restores that outer id instead of clearing it.
                    final Identifier previous = ITEM.get();

                    ITEM.set(id);

                    try {

                        return factory.apply(id);
                    } finally {

                        // Restoring in `finally` means a factory that throws cannot leave a stale
                        // id for a later `itemProps()` call on this thread.
                        ITEM.set(previous);
                    }
                });
            }
        };
    }

    public static DeferredRegister.Blocks blocks(String namespace) {

        return new DeferredRegister.Blocks(namespace) {

            @Override public <B extends Block> DeferredBlock<B> register(
                    String name, Function<Identifier, ? extends B> factory) {

                return super.register(name, id -> {

                    final Identifier previous = BLOCK.get();

                    BLOCK.set(id);

                    try {

                        return factory.apply(id);
                    } finally {

                        BLOCK.set(previous);
                    }
                });
            }
        };
    }

    /**
     * Item properties carrying the id in scope of a DeferredRegister factory.
     */
    public static Item.Properties itemProps() {

        final Item.Properties props = new Item.Properties();

        final Identifier id = Ids.ITEM.get();

        // Outside a wrapped factory the slot is null, so the properties are returned without an
        // id.
        if (id != null) {

            props.setId(ResourceKey.create(Registries.ITEM, id));
        }

        return props;
    }

    /** Explicit-path variant for items not created within a DeferredRegister factory. */
    public static Item.Properties itemProps(String path) {

        // Does not read the slot; the key always comes from `Aoso.id(path)`.
        return new Item.Properties().setId(ResourceKey.create(
                Registries.ITEM, Aoso.id(path)));
    }

    /**
     * Changes the passed properties in place and returns that same object, so it can wrap any
     * properties builder.
     */
    public static BlockBehaviour.Properties withId(BlockBehaviour.Properties props) {

        final Identifier id = Ids.BLOCK.get();

        if (id != null) {

            props.setId(ResourceKey.create(Registries.BLOCK, id));
        }

        return props;
    }

    public static BlockBehaviour.Properties blockProps() {

        return withId(BlockBehaviour.Properties.of());
    }

    /**
     * Full copy of another block's settings, then the in-scope id is added on top.
     */
    public static BlockBehaviour.Properties blockCopy(BlockBehaviour behaviour) {

        return withId(BlockBehaviour.Properties.ofFullCopy(behaviour));
    }

    public static BlockBehaviour.Properties blockLegacyCopy(BlockBehaviour behaviour) {

        return withId(BlockBehaviour.Properties.ofLegacyCopy(behaviour));
    }

    /** Entity type key under the mod's namespace. */
    public static ResourceKey<EntityType<?>> entity(String path) {

        // Only builds the key; nothing is registered here.
        return ResourceKey.create(Registries.ENTITY_TYPE, Aoso.id(path));
    }
}
