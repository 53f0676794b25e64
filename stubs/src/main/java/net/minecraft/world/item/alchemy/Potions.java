// Stand-in of the host's API for this project: not the real host.
package net.minecraft.world.item.alchemy;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public final class Potions {
    public static final Holder<Potion> HARMING = register("harming");
    public static final Holder<Potion> HEALING = register("healing");
    public static final Holder<Potion> LONG_FIRE_RESISTANCE = register("long_fire_resistance");
    public static final Holder<Potion> POISON = register("poison");
    public static final Holder<Potion> REGENERATION = register("regeneration");
    public static final Holder<Potion> SLOWNESS = register("slowness");
    public static final Holder<Potion> WEAKNESS = register("weakness");

    private Potions() {
    }

    private static Holder<Potion> register(String name) {
        // Potions here hold only a name; the game's potions also list the effects they give.
        return Registry.registerForHolder(BuiltInRegistries.POTION, Identifier.withDefaultNamespace(name), new Potion(name));
    }
}
