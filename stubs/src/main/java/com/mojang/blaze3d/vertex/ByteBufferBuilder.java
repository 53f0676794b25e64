// Stand-in of the host's API for this project: not the real host.
package com.mojang.blaze3d.vertex;

/** An arena that vertex builders write into; here each builder keeps its own positions. */
public class ByteBufferBuilder {
    public ByteBufferBuilder(int capacity) {
    }
}
