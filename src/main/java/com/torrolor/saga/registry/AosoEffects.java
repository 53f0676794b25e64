/*
 * Registers seven mob effects under the "aoso" namespace through one deferred register. Each
 * effect class is given as a constructor reference, so an instance is only created when the
 * register fires. Each effect can then be reached through its holder field.
 */
package com.torrolor.saga.registry;

import com.torrolor.saga.effect.BleedingEffect;
import com.torrolor.saga.effect.BoundEffect;
import com.torrolor.saga.effect.CondemnedEffect;
import com.torrolor.saga.effect.ExposedEffect;
import com.torrolor.saga.effect.GrippedEffect;
import com.torrolor.saga.effect.SilencedEffect;
import com.torrolor.saga.effect.TimeRotEffect;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.effect.MobEffect;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class AosoEffects {
    private AosoEffects() {
    }

    /**
     * The "aoso" namespace matches the tab register, so the ids come out as aoso:exposed,
     * aoso:gripped and so on.
     */
    public static final DeferredRegister<MobEffect> EFFECTS = DeferredRegister.create(Registries.MOB_EFFECT, "aoso");

    /**
     * The holder cannot be resolved until registration has run, so calling get() before then
     * fails.
     */
    public static final DeferredHolder<MobEffect, MobEffect> EXPOSED = EFFECTS.register("exposed", ExposedEffect::new);
    public static final DeferredHolder<MobEffect, MobEffect> GRIPPED = EFFECTS.register("gripped", GrippedEffect::new);
    public static final DeferredHolder<MobEffect, MobEffect> CONDEMNED = EFFECTS.register("condemned", CondemnedEffect::new);
    public static final DeferredHolder<MobEffect, MobEffect> BOUND = EFFECTS.register("bound", BoundEffect::new);
    public static final DeferredHolder<MobEffect, MobEffect> SILENCED = EFFECTS.register("silenced", SilencedEffect::new);
    public static final DeferredHolder<MobEffect, MobEffect> BLEEDING = EFFECTS.register("bleeding", BleedingEffect::new);
    public static final DeferredHolder<MobEffect, MobEffect> TIME_ROT = EFFECTS.register("time_rot", TimeRotEffect::new);
}
