// Stand-in of the host's API for this project: not the real host.
package net.minecraft.core.particles;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;

/** The host's particle types, registered under minecraft:<name>. */
public final class ParticleTypes {
    /**
     * Each simple type passes false, and the stub's SimpleParticleType ignores the flag anyway; in
     * the host some types, such as explosion_emitter, pass true to bypass the client's particle
     * limit.
     */
    public static final SimpleParticleType ASH = Registry.register(BuiltInRegistries.PARTICLE_TYPE, "ash", new SimpleParticleType(false));
    /**
     * The option-carrying types are bare ParticleType objects with no codec, so nothing can read
     * or write their options through them; the host's block and item types carry codecs for their
     * options.
     */
    public static final ParticleType<BlockParticleOption> BLOCK = Registry.register(BuiltInRegistries.PARTICLE_TYPE, "block", new ParticleType<>());
    public static final SimpleParticleType BUBBLE = Registry.register(BuiltInRegistries.PARTICLE_TYPE, "bubble", new SimpleParticleType(false));
    public static final SimpleParticleType BUBBLE_COLUMN_UP = Registry.register(BuiltInRegistries.PARTICLE_TYPE, "bubble_column_up", new SimpleParticleType(false));
    public static final SimpleParticleType BUBBLE_POP = Registry.register(BuiltInRegistries.PARTICLE_TYPE, "bubble_pop", new SimpleParticleType(false));
    public static final SimpleParticleType CAMPFIRE_COSY_SMOKE = Registry.register(BuiltInRegistries.PARTICLE_TYPE, "campfire_cosy_smoke", new SimpleParticleType(false));
    public static final SimpleParticleType CAMPFIRE_SIGNAL_SMOKE = Registry.register(BuiltInRegistries.PARTICLE_TYPE, "campfire_signal_smoke", new SimpleParticleType(false));
    public static final SimpleParticleType CLOUD = Registry.register(BuiltInRegistries.PARTICLE_TYPE, "cloud", new SimpleParticleType(false));
    public static final SimpleParticleType CRIT = Registry.register(BuiltInRegistries.PARTICLE_TYPE, "crit", new SimpleParticleType(false));
    public static final SimpleParticleType DAMAGE_INDICATOR = Registry.register(BuiltInRegistries.PARTICLE_TYPE, "damage_indicator", new SimpleParticleType(false));
    public static final SimpleParticleType DRIPPING_LAVA = Registry.register(BuiltInRegistries.PARTICLE_TYPE, "dripping_lava", new SimpleParticleType(false));
    public static final SimpleParticleType ELECTRIC_SPARK = Registry.register(BuiltInRegistries.PARTICLE_TYPE, "electric_spark", new SimpleParticleType(false));
    public static final SimpleParticleType ENCHANT = Registry.register(BuiltInRegistries.PARTICLE_TYPE, "enchant", new SimpleParticleType(false));
    public static final SimpleParticleType ENCHANTED_HIT = Registry.register(BuiltInRegistries.PARTICLE_TYPE, "enchanted_hit", new SimpleParticleType(false));
    public static final SimpleParticleType END_ROD = Registry.register(BuiltInRegistries.PARTICLE_TYPE, "end_rod", new SimpleParticleType(false));
    public static final SimpleParticleType EXPLOSION = Registry.register(BuiltInRegistries.PARTICLE_TYPE, "explosion", new SimpleParticleType(false));
    public static final SimpleParticleType EXPLOSION_EMITTER = Registry.register(BuiltInRegistries.PARTICLE_TYPE, "explosion_emitter", new SimpleParticleType(false));
    public static final SimpleParticleType FLAME = Registry.register(BuiltInRegistries.PARTICLE_TYPE, "flame", new SimpleParticleType(false));
    public static final ParticleType<ColorParticleOption> FLASH = Registry.register(BuiltInRegistries.PARTICLE_TYPE, "flash", new ParticleType<>());
    public static final SimpleParticleType GUST = Registry.register(BuiltInRegistries.PARTICLE_TYPE, "gust", new SimpleParticleType(false));
    public static final SimpleParticleType HAPPY_VILLAGER = Registry.register(BuiltInRegistries.PARTICLE_TYPE, "happy_villager", new SimpleParticleType(false));
    public static final SimpleParticleType HEART = Registry.register(BuiltInRegistries.PARTICLE_TYPE, "heart", new SimpleParticleType(false));
    public static final ParticleType<ItemParticleOption> ITEM = Registry.register(BuiltInRegistries.PARTICLE_TYPE, "item", new ParticleType<>());
    public static final SimpleParticleType LARGE_SMOKE = Registry.register(BuiltInRegistries.PARTICLE_TYPE, "large_smoke", new SimpleParticleType(false));
    public static final SimpleParticleType LAVA = Registry.register(BuiltInRegistries.PARTICLE_TYPE, "lava", new SimpleParticleType(false));
    public static final SimpleParticleType POOF = Registry.register(BuiltInRegistries.PARTICLE_TYPE, "poof", new SimpleParticleType(false));
    public static final SimpleParticleType REVERSE_PORTAL = Registry.register(BuiltInRegistries.PARTICLE_TYPE, "reverse_portal", new SimpleParticleType(false));
    public static final SimpleParticleType SCULK_SOUL = Registry.register(BuiltInRegistries.PARTICLE_TYPE, "sculk_soul", new SimpleParticleType(false));
    public static final SimpleParticleType SMALL_FLAME = Registry.register(BuiltInRegistries.PARTICLE_TYPE, "small_flame", new SimpleParticleType(false));
    public static final SimpleParticleType SMOKE = Registry.register(BuiltInRegistries.PARTICLE_TYPE, "smoke", new SimpleParticleType(false));
    public static final SimpleParticleType SNOWFLAKE = Registry.register(BuiltInRegistries.PARTICLE_TYPE, "snowflake", new SimpleParticleType(false));
    public static final SimpleParticleType SONIC_BOOM = Registry.register(BuiltInRegistries.PARTICLE_TYPE, "sonic_boom", new SimpleParticleType(false));
    public static final SimpleParticleType SOUL = Registry.register(BuiltInRegistries.PARTICLE_TYPE, "soul", new SimpleParticleType(false));
    public static final SimpleParticleType SOUL_FIRE_FLAME = Registry.register(BuiltInRegistries.PARTICLE_TYPE, "soul_fire_flame", new SimpleParticleType(false));
    public static final SimpleParticleType SPLASH = Registry.register(BuiltInRegistries.PARTICLE_TYPE, "splash", new SimpleParticleType(false));
    public static final SimpleParticleType SQUID_INK = Registry.register(BuiltInRegistries.PARTICLE_TYPE, "squid_ink", new SimpleParticleType(false));
    public static final SimpleParticleType SWEEP_ATTACK = Registry.register(BuiltInRegistries.PARTICLE_TYPE, "sweep_attack", new SimpleParticleType(false));
    public static final SimpleParticleType WHITE_ASH = Registry.register(BuiltInRegistries.PARTICLE_TYPE, "white_ash", new SimpleParticleType(false));
    public static final SimpleParticleType WHITE_SMOKE = Registry.register(BuiltInRegistries.PARTICLE_TYPE, "white_smoke", new SimpleParticleType(false));

    private ParticleTypes() {
    }
}
