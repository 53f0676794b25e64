// Stand-in of the host's API for this project: not the real host.
package net.minecraft.world.entity;

public enum MobCategory {
    MONSTER, CREATURE, AMBIENT, UNDERGROUND_WATER_CREATURE, MISC
}
