// Stand-in of the host's API for this project: not the real host.
package com.mojang.blaze3d.vertex;

import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.vertex.VertexFormat;

import java.nio.ByteBuffer;

/** A built mesh: its draw state and its vertex positions. */
public class MeshData implements AutoCloseable {
    private final DrawState drawState;
    private final ByteBuffer vertexBuffer;

    public MeshData(DrawState drawState, ByteBuffer vertexBuffer) {
        this.drawState = drawState;
        this.vertexBuffer = vertexBuffer;
    }

    public DrawState drawState() {
        return drawState;
    }

    public ByteBuffer vertexBuffer() {
        return vertexBuffer;
    }

    @Override
    public void close() {
    }

    public record DrawState(VertexFormat format, int vertexCount, int indexCount, PrimitiveTopology primitiveTopology) {
    }
}
