// Stand-in of the host's API for this project: not the real host.
package net.neoforged.neoforge.client.gui;

import net.minecraft.resources.Identifier;

/** The ids of the game's own GUI layers. */
public final class VanillaGuiLayers {
    public static final Identifier HOTBAR = id("hotbar");
    public static final Identifier PLAYER_HEALTH = id("player_health");
    public static final Identifier FOOD_LEVEL = id("food_level");
    public static final Identifier EXPERIENCE_BAR = id("experience_bar");
    public static final Identifier CROSSHAIR = id("crosshair");
    public static final Identifier ARMOR_LEVEL = id("armor_level");
    public static final Identifier EXPERIENCE_LEVEL = id("experience_level");

    private VanillaGuiLayers() {}

    private static Identifier id(String path) {
        return Identifier.withDefaultNamespace(path);
    }
}
