// Stand-in of the host's API for this project: not the real host.
package net.minecraft.world.scores;

/** A scoreboard team; the stand-in keeps none. */
public class PlayerTeam {
}
