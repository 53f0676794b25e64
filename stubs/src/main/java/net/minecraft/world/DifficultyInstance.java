// Stand-in of the host's API for this project: not the real host.
package net.minecraft.world;

/** How hard the game is at one place. */
public class DifficultyInstance {
}
