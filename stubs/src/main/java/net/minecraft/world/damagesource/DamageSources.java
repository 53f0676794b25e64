// Stand-in of the host's API for this project: not the real host.
package net.minecraft.world.damagesource;

import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/** Makes the damage sources of a level from its damage type registry. */
public class DamageSources {
    private final Registry<DamageType> types;

    public DamageSources(RegistryAccess registries) {
        this.types = registries.lookupOrThrow(Registries.DAMAGE_TYPE);
    }

    /** Throws when the type is not in the registry. */
    public DamageSource source(ResourceKey<DamageType> key) {
        return new DamageSource(types.getOrThrow(key));
    }

    public DamageSource source(ResourceKey<DamageType> key, Entity direct, Entity causing) {
        return new DamageSource(types.getOrThrow(key), direct, causing);
    }

    /**
     * Each call here builds a new DamageSource, while the game's DamageSources builds the fixed
     * sources (generic, genericKill, magic, fall, inFire, onFire and others) once in its
     * constructor and returns that same object every time.
     */
    public DamageSource generic() {
        return source(DamageTypes.GENERIC);
    }

    public DamageSource genericKill() {
        return source(DamageTypes.GENERIC_KILL);
    }

    public DamageSource magic() {
        return source(DamageTypes.MAGIC);
    }

    public DamageSource fall() {
        return source(DamageTypes.FALL);
    }

    public DamageSource inFire() {
        return source(DamageTypes.IN_FIRE);
    }

    public DamageSource onFire() {
        return source(DamageTypes.ON_FIRE);
    }

    public DamageSource indirectMagic(Entity direct, Entity causing) {
        return source(DamageTypes.INDIRECT_MAGIC, direct, causing);
    }

    public DamageSource mobAttack(LivingEntity mob) {
        return source(DamageTypes.MOB_ATTACK, mob, mob);
    }

    public DamageSource playerAttack(Player player) {
        return source(DamageTypes.PLAYER_ATTACK, player, player);
    }

    public DamageSource mobProjectile(Entity projectile, LivingEntity thrower) {
        return source(DamageTypes.MOB_PROJECTILE, projectile, thrower);
    }

    public DamageSource arrow(Entity arrow, Entity shooter) {
        return source(DamageTypes.ARROW, arrow, shooter);
    }

    public DamageSource thrown(Entity projectile, Entity thrower) {
        return source(DamageTypes.THROWN, projectile, thrower);
    }

    public DamageSource explosion(Entity direct, Entity causing) {
        return source(causing instanceof Player ? DamageTypes.PLAYER_EXPLOSION : DamageTypes.EXPLOSION, direct, causing);
    }

    public DamageSource thorns(Entity causing) {
        return source(DamageTypes.THORNS, causing, causing);
    }

    public DamageSource sonicBoom(Entity causing) {
        return source(DamageTypes.SONIC_BOOM, causing, causing);
    }
}
