// Stand-in of the host's API for this project: not the real host.
package net.minecraft.world.level.pathfinder;

/** Kinds of ground a walker weighs; a mob's malus per kind says how much it avoids it. */
public enum PathType { LAVA, DANGER_FIRE, DAMAGE_FIRE }
