// Stand-in of the host's API for this project: not the real host.
package net.minecraft.world.damagesource;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;

/** The host's damage type keys; each type is put into the damage type registry here, with its tags. */
public final class DamageTypes {
    public static final ResourceKey<DamageType> IN_FIRE = register("in_fire", "inFire", DamageTypeTags.IS_FIRE);
    public static final ResourceKey<DamageType> ON_FIRE = register("on_fire", "onFire", DamageTypeTags.IS_FIRE, DamageTypeTags.BYPASSES_ARMOR);
    public static final ResourceKey<DamageType> IN_WALL = register("in_wall", "inWall", DamageTypeTags.BYPASSES_ARMOR, DamageTypeTags.BYPASSES_SHIELD);
    public static final ResourceKey<DamageType> CRAMMING = register("cramming", "cramming", DamageTypeTags.BYPASSES_ARMOR, DamageTypeTags.BYPASSES_SHIELD);
    public static final ResourceKey<DamageType> FALL = register("fall", "fall", DamageTypeTags.IS_FALL, DamageTypeTags.BYPASSES_ARMOR, DamageTypeTags.BYPASSES_SHIELD);
    public static final ResourceKey<DamageType> GENERIC = register("generic", "generic", DamageTypeTags.BYPASSES_ARMOR);
    public static final ResourceKey<DamageType> GENERIC_KILL = register("generic_kill", "genericKill", DamageTypeTags.BYPASSES_INVULNERABILITY, DamageTypeTags.BYPASSES_ARMOR, DamageTypeTags.BYPASSES_SHIELD);
    public static final ResourceKey<DamageType> MAGIC = register("magic", "magic", DamageTypeTags.BYPASSES_ARMOR);
    public static final ResourceKey<DamageType> INDIRECT_MAGIC = register("indirect_magic", "indirectMagic", DamageTypeTags.BYPASSES_ARMOR);
    public static final ResourceKey<DamageType> MOB_ATTACK = register("mob_attack", "mob");
    public static final ResourceKey<DamageType> PLAYER_ATTACK = register("player_attack", "player");
    public static final ResourceKey<DamageType> MOB_PROJECTILE = register("mob_projectile", "mob", DamageTypeTags.IS_PROJECTILE);
    public static final ResourceKey<DamageType> ARROW = register("arrow", "arrow", DamageTypeTags.IS_PROJECTILE);
    public static final ResourceKey<DamageType> THROWN = register("thrown", "thrown", DamageTypeTags.IS_PROJECTILE);
    public static final ResourceKey<DamageType> EXPLOSION = register("explosion", "explosion", DamageTypeTags.IS_EXPLOSION);
    public static final ResourceKey<DamageType> PLAYER_EXPLOSION = register("player_explosion", "explosion.player", DamageTypeTags.IS_EXPLOSION);
    public static final ResourceKey<DamageType> THORNS = register("thorns", "thorns");
    public static final ResourceKey<DamageType> SONIC_BOOM = register("sonic_boom", "sonic_boom", DamageTypeTags.BYPASSES_ARMOR);

    private DamageTypes() {
    }

    @SafeVarargs
    private static ResourceKey<DamageType> register(String name, String msgId, TagKey<DamageType>... tags) {
        // Unlike the host, where these constants are only resource keys and each type and its tags
        // come from data, this stub builds every type from its message id alone and registers the
        // type and its tag memberships when the class loads.
        Registry<DamageType> registry = BuiltInRegistries.ACCESS.lookupOrThrow(Registries.DAMAGE_TYPE);
        Holder.Reference<DamageType> type = registry.add(Identifier.withDefaultNamespace(name), new DamageType(msgId));
        for (TagKey<DamageType> tag : tags) {
            registry.getOrThrow(tag).contents().add(type);
        }
        return type.key();
    }
}
