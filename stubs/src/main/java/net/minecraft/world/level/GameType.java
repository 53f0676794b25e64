// Stand-in of the host's API for this project: not the real host.
package net.minecraft.world.level;

/** A player's game mode. */
public enum GameType { SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR }
