// Stand-in of the host's API for this project: not the real host.
package net.minecraft.world.entity;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public class EntityType<T extends Entity> {
    private final EntityFactory<T> factory;
    private final MobCategory category;
    private final EntityDimensions dimensions;
    private final boolean fireImmune;
    private final boolean canSerialize;
    private final ResourceKey<EntityType<?>> key;

    private EntityType(Builder<T> builder, ResourceKey<EntityType<?>> key) {
        this.factory = builder.factory;
        this.category = builder.category;
        this.dimensions = builder.dimensions;
        this.fireImmune = builder.fireImmune;
        this.canSerialize = builder.serialize;
        this.key = key;
    }

    /**
     * Makes a new entity of this type through its factory, or null for a type that is not made
     * this way; the caller adds it to the level.
     */
    public T create(Level level, EntitySpawnReason reason) {
        return factory == null ? null : factory.create(this, level);
    }

    public EntityDimensions getDimensions() {
        return dimensions;
    }

    public MobCategory getCategory() {
        return category;
    }

    public boolean fireImmune() {
        return fireImmune;
    }

    public boolean canSerialize() {
        return canSerialize;
    }

    public String toShortString() {
        return key.identifier().getPath();
    }

    public String getDescriptionId() {
        return "entity." + key.identifier().getNamespace() + "." + key.identifier().getPath();
    }

    public Component getDescription() {
        return Component.translatable(getDescriptionId());
    }

    @Override
    public String toString() {
        return key.identifier().toString();
    }

    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }

    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private final MobCategory category;
        private EntityDimensions dimensions = EntityDimensions.scalable(0.6f, 1.8f);
        private boolean fireImmune;
        private boolean serialize = true;

        private Builder(EntityFactory<T> factory, MobCategory category) {
            this.factory = factory;
            this.category = category;
        }

        public static <T extends Entity> Builder<T> of(EntityFactory<T> factory, MobCategory category) {
            return new Builder<>(factory, category);
        }

        public Builder<T> sized(float width, float height) {
            dimensions = EntityDimensions.scalable(width, height);
            return this;
        }

        public Builder<T> eyeHeight(float eyeHeight) {
            dimensions = dimensions.withEyeHeight(eyeHeight);
            return this;
        }

        public Builder<T> fireImmune() {
            fireImmune = true;
            return this;
        }

        public Builder<T> noSave() {
            serialize = false;
            return this;
        }

        /**
         * Records nothing here; the host's builder marks the type as not summonable by command.
         */
        public Builder<T> noSummon() {
            return this;
        }

        /**
         * The range is ignored here; the host's builder stores it for tracking on clients.
         */
        public Builder<T> clientTrackingRange(int chunks) {
            return this;
        }

        /**
         * Ignored here, unlike the host's builder, which stores how often updates are sent.
         */
        public Builder<T> updateInterval(int ticks) {
            return this;
        }

        public EntityType<T> build(ResourceKey<EntityType<?>> key) {
            return new EntityType<>(this, key);
        }
    }
}
