// Stand-in of the host's API for this project: not the real host.
package net.minecraft.world.entity;

public enum EntitySpawnReason {
    NATURAL, STRUCTURE, MOB_SUMMONED, SPAWN_ITEM_USE, COMMAND, TRIGGERED, EVENT, LOAD, CONVERSION
}
