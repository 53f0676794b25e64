package com.torrolor.saga.cosmos;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/**
 * The planets Gandi travels between, with their orbit number, dimension and
 * sky colour.
 */
public enum Planet {
    /**
     * Declaration order is the index used by byIndex.
     */
    EARTH("earth", 3, Level.OVERWORLD, 0x3F86D8),
    NEPTUNE("neptune", 8, Cosmos.NEPTUNE, 0x2F6FFF),
    KRICKLES("krickles", 9, Cosmos.KRICKLES, 0xFFF1C8);

    public final String id;
    public final int orbit;
    public final ResourceKey<Level> level;
    /** Sky colour (RGB). */
    public final int sky;

    Planet(String id, int orbit, ResourceKey<Level> level, int sky) {
        this.id = id;
        this.orbit = orbit;
        this.level = level;
        this.sky = sky;
    }

    @Nullable
    public static Planet of(ResourceKey<Level> dimension) {
        // The result is null for dimensions that are not planets.
        for (Planet planet : values()) if (planet.level == dimension) return planet;
        return null;
    }

    public static Planet byIndex(int index) {
        Planet[] all = values();
        // Indexes wrap both ways: -1 gives KRICKLES and 3 gives EARTH.
        return all[Math.floorMod(index, all.length)];
    }

    /** Ticks of the crossing: a base time plus more for each orbit between the planets. */
    public static int cruiseTicks(Planet from, Planet to) {
        // For example, Earth to Krickles is 220 + 40 × 6 = 460 ticks, and the same planet takes
        // 220.
        return 220 + 40 * Math.abs(from.orbit - to.orbit);
    }

    public String key() {
        return "aoso.planet." + id;
    }
}
