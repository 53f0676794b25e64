// Stand-in of the host's API for this project: not the real host.
package com.mojang.blaze3d.vertex;

import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.vertex.VertexFormat;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import org.jspecify.annotations.Nullable;

/** Builds a mesh: keeps each vertex's position; the other attributes are dropped. */
public class BufferBuilder implements VertexConsumer {
    private final PrimitiveTopology topology;
    private final VertexFormat format;
    private float[] positions = new float[3 * 64];
    private int vertices;

    /**
     * The arena is ignored here, while the game's builder writes the vertex bytes into it.
     */
    public BufferBuilder(ByteBufferBuilder arena, PrimitiveTopology topology, VertexFormat format) {
        this.topology = topology;
        this.format = format;
    }

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        if (vertices * 3 + 3 > positions.length) positions = Arrays.copyOf(positions, positions.length * 2);
        positions[vertices * 3] = x;
        positions[vertices * 3 + 1] = y;
        positions[vertices * 3 + 2] = z;
        vertices++;
        return this;
    }

    /**
     * These attribute setters store nothing in this stub, whereas the game's builder records
     * colour, UV, overlay, light and normal.
     */
    @Override
    public VertexConsumer setColor(int r, int g, int b, int a) {
        return this;
    }

    @Override
    public VertexConsumer setUv(float u, float v) {
        return this;
    }

    @Override
    public VertexConsumer setUv1(int u, int v) {
        return this;
    }

    @Override
    public VertexConsumer setUv2(int u, int v) {
        return this;
    }

    @Override
    public VertexConsumer setNormal(float x, float y, float z) {
        return this;
    }

    /** The mesh built so far, or null when no vertex was added. */
    public @Nullable MeshData build() {
        if (vertices == 0) return null;
        // Positions only, 12 bytes per vertex, whatever size the format gives.
        ByteBuffer data = ByteBuffer.allocate(vertices * 12).order(ByteOrder.nativeOrder());
        for (int i = 0; i < vertices * 3; i++) data.putFloat(positions[i]);
        data.flip();
        int indices = topology == PrimitiveTopology.QUADS ? vertices / 4 * 6 : vertices;
        return new MeshData(new MeshData.DrawState(format, vertices, indices, topology), data);
    }

    public MeshData buildOrThrow() {
        MeshData mesh = build();
        if (mesh == null) throw new IllegalStateException("BufferBuilder was empty");
        return mesh;
    }
}
