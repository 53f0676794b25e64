// Stand-in of the host's API for this project: not the real host.
package com.mojang.renderpearl.api;

public enum GpuFormat {
    RGBA8_UNORM
}
