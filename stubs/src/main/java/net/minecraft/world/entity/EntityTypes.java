// Stand-in of the host's API for this project: not the real host.
package net.minecraft.world.entity;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.animal.equine.Horse;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ThrownPotion;

/** The host's own entity types, registered in the entity type registry. */
public final class EntityTypes {
    public static final EntityType<Display.BlockDisplay> BLOCK_DISPLAY =
            register("block_display", EntityType.Builder.of(Display.BlockDisplay::new, MobCategory.MISC).sized(0.0f, 0.0f));
    public static final EntityType<Display.ItemDisplay> ITEM_DISPLAY =
            register("item_display", EntityType.Builder.of(Display.ItemDisplay::new, MobCategory.MISC).sized(0.0f, 0.0f));
    public static final EntityType<ArmorStand> ARMOR_STAND =
            register("armor_stand", EntityType.Builder.<ArmorStand>of(ArmorStand::new, MobCategory.MISC).sized(0.5f, 1.975f));
    public static final EntityType<Marker> MARKER =
            register("marker", EntityType.Builder.<Marker>of(Marker::new, MobCategory.MISC).sized(0.0f, 0.0f));
    public static final EntityType<GlowSquid> GLOW_SQUID =
            register("glow_squid", EntityType.Builder.of(GlowSquid::new, MobCategory.UNDERGROUND_WATER_CREATURE).sized(0.8f, 0.8f));
    /**
     * The width is rounded here; the host's horse is 1.3964844 wide.
     */
    public static final EntityType<Horse> HORSE =
            register("horse", EntityType.Builder.of(Horse::new, MobCategory.CREATURE).sized(1.4f, 1.6f));
    public static final EntityType<ItemEntity> ITEM =
            register("item", EntityType.Builder.<ItemEntity>of(ItemEntity::new, MobCategory.MISC).sized(0.25f, 0.25f));
    /**
     * With no factory, create gives null for this type and for the falling block and item frame
     * types below; the host's types build these entities.
     */
    public static final EntityType<ExperienceOrb> EXPERIENCE_ORB =
            register("experience_orb", EntityType.Builder.<ExperienceOrb>of(null, MobCategory.MISC).sized(0.5f, 0.5f));
    public static final EntityType<FallingBlockEntity> FALLING_BLOCK =
            register("falling_block", EntityType.Builder.<FallingBlockEntity>of(null, MobCategory.MISC).sized(0.98f, 0.98f));
    public static final EntityType<ItemFrame> ITEM_FRAME =
            register("item_frame", EntityType.Builder.<ItemFrame>of(null, MobCategory.MISC).sized(0.5f, 0.5f));
    public static final EntityType<ThrownPotion> POTION =
            register("potion", EntityType.Builder.<ThrownPotion>of(null, MobCategory.MISC).sized(0.25f, 0.25f));
    public static final EntityType<Player> PLAYER =
            register("player", EntityType.Builder.<Player>of(null, MobCategory.MISC).sized(0.6f, 1.8f).eyeHeight(1.62f));

    private EntityTypes() {
    }

    private static <T extends Entity> EntityType<T> register(String name, EntityType.Builder<T> builder) {
        Identifier id = Identifier.withDefaultNamespace(name);
        EntityType<T> type = builder.build(ResourceKey.create(Registries.ENTITY_TYPE, id));
        Registry.register(BuiltInRegistries.ENTITY_TYPE, id, type);
        return type;
    }
}
