// Stand-in of the host's API for this project: not the real host.
package net.minecraft.world.item.equipment;

import java.util.Optional;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EquipmentSlot;

public record Equippable(EquipmentSlot slot, Optional<ResourceKey<EquipmentAsset>> assetId) {
    public static Builder builder(EquipmentSlot slot) {
        return new Builder(slot);
    }

    public static class Builder {
        private final EquipmentSlot slot;
        private Optional<ResourceKey<EquipmentAsset>> assetId = Optional.empty();

        private Builder(EquipmentSlot slot) {
            this.slot = slot;
        }

        /**
         * The sound is dropped here; the game's builder keeps it as the item's equip sound.
         */
        public Builder setEquipSound(Holder<SoundEvent> sound) {
            return this;
        }

        public Builder setAsset(ResourceKey<EquipmentAsset> asset) {
            assetId = Optional.of(asset);
            return this;
        }

        public Equippable build() {
            return new Equippable(slot, assetId);
        }
    }
}
