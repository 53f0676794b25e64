// Stand-in of the host's API for this project: not the real host.
package com.mojang.renderpearl.api.textures;

public class GpuTextureView implements AutoCloseable {
    @Override
    public void close() {
    }
}
