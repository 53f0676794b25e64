// Stand-in of the host's API for this project: not the real host.
package com.mojang.blaze3d.platform;

public class GlStateManager {
    public static class DestFactor {
    }
    public static class SourceFactor {
    }
}
