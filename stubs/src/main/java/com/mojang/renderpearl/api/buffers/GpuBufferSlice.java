// Stand-in of the host's API for this project: not the real host.
package com.mojang.renderpearl.api.buffers;

public record GpuBufferSlice(GpuBuffer buffer, long offset, long length) {
}
