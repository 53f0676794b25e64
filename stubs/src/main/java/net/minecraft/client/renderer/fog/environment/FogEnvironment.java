// Stand-in of the host's API for this project: not the real host.
package net.minecraft.client.renderer.fog.environment;

/** A kind of surroundings that brings its own fog. */
public abstract class FogEnvironment {
}
