/*
 * Declares the mod's settings on a NeoForge config spec. Each public static field adds one entry
 * to a shared builder, with its key, file comment, translation key and default. The last field
 * builds the finished spec from that builder, and the spec is what gets registered with the game.
 */
package com.torrolor.saga.config;

import net.neoforged.neoforge.common.ModConfigSpec;

public final class AosoConfig {
    /**
     * Never instantiated; the class only holds static config values.
     */
    private AosoConfig() {
    }

    /** When to play a boss's introduction cutscene. */
    public enum IntroMode {
        FIRST_TIME,
        ALWAYS,
        NEVER
    }

    /**
     * Every define call adds an entry to this one builder, in the order the fields are declared.
     */
    private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();

    public static final ModConfigSpec.BooleanValue SIGIL_EFFECTS = BUILDER
            .comment("Show the ring of light when the royal sigil is raised.")
            .translation("aoso.configuration.sigilEffects")
            .define("sigilEffects", true);

    /**
     * defineEnum accepts only the IntroMode constants and falls back to FIRST_TIME.
     */
    public static final ModConfigSpec.EnumValue<IntroMode> INTRO_CUTSCENES = BUILDER
            .comment("When a boss's introduction cutscene plays: FIRST_TIME (once per player per boss), ALWAYS, or NEVER.")
            .translation("aoso.configuration.introCutscenes")
            .defineEnum("introCutscenes", IntroMode.FIRST_TIME);

    public static final ModConfigSpec.BooleanValue DEATH_CUTSCENES = BUILDER
            .comment("Play each boss's death cutscene for the players who see it fall.")
            .translation("aoso.configuration.deathCutscenes")
            .define("deathCutscenes", true);

    /**
     * The entry's key is aosoMenus, not the field name, so config files and translations use
     * aosoMenus.
     */
    public static final ModConfigSpec.BooleanValue MENU_STYLE = BUILDER
            .comment("Draw the menus outside a world in AOSO's own style — the night sky, the buttons edged in gold — and change from one screen to the next with a dissolve. False: the game's own menus (AOSO's title stays).")
            .translation("aoso.configuration.aosoMenus")
            .define("aosoMenus", true);

    public static final ModConfigSpec.BooleanValue CINEMATIC_SLOW_MOTION = BUILDER
            .comment("Slow the world for an instant at the great moments of a fight (a boss broken, a counter, a death). Only when every player online is there to see it.")
            .translation("aoso.configuration.cinematicSlowMotion")
            .define("cinematicSlowMotion", true);

    public static final ModConfigSpec.BooleanValue BOSS_MEMORY = BUILDER
            .comment("Bosses remember the players who fought them: each encounter after the first is harder, and opens differently.")
            .translation("aoso.configuration.bossMemory")
            .define("bossMemory", true);

    /**
     * This must stay the last field: static fields are set up in textual order, so any entry
     * declared below this line would be left out of the spec.
     */
    public static final ModConfigSpec SPEC = BUILDER.build();
}
