// Stand-in of the host's API for this project: not the real host.
package net.minecraft.client.renderer.fog;

/** Where fog starts and ends, in blocks, for the environment and for the render distance. */
public class FogData {
    public float environmentalStart;
    public float environmentalEnd;
    public float renderDistanceStart;
    public float renderDistanceEnd;
}
