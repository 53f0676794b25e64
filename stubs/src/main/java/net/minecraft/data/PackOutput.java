// Stand-in of the host's API for this project: not the real host.
package net.minecraft.data;

/** Where data generation writes a pack: the stand-in runs no data generation. */
public class PackOutput {
}
