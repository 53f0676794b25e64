// Stand-in of the host's API for this project: not the real host.
package com.mojang.renderpearl.api.buffers;

/** A buffer of the given size; no memory is held. */
public class GpuBuffer implements AutoCloseable {
    private final long size;

    public GpuBuffer(long size) {
        this.size = size;
    }

    public GpuBufferSlice slice() {
        return new GpuBufferSlice(this, 0, size);
    }

    @Override
    public void close() {
    }
}
