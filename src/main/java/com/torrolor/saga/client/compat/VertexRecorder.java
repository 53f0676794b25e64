/*
 * Records vertices into two parallel arrays, nine floats and three ints per vertex, and replays
 * them into another consumer. addVertex(x, y, z) appends a vertex with default attributes, and the
 * setters overwrite the attributes of the latest vertex. The eleven-argument form appends a vertex
 * and then fills in every attribute at once. The open flag makes the setters do nothing until a
 * vertex has been added since the last clear.
 */
package com.torrolor.saga.client.compat;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Arrays;

import net.minecraft.client.renderer.texture.OverlayTexture;

/**
 * A {@link VertexConsumer} that remembers what it was given instead of painting it, in flat arrays
 * of floats and ints, so it can be replayed into another consumer later.
 *
 * <p>The arrays are kept between uses; {@link #clear()} only resets the count.</p>
 */
public final class VertexRecorder implements com.mojang.blaze3d.vertex.VertexConsumer {
    /**
     * Float layout per vertex: x, y, z, u, v, normal x, normal y, normal z, line width.
     */
    private static final int FLOATS_PER_VERTEX = 9;
    /**
     * Int layout per vertex: colour, overlay, light.
     */
    private static final int INTS_PER_VERTEX = 3;

    private float[] vertices = new float[FLOATS_PER_VERTEX * 64];
    private int[] ints = new int[INTS_PER_VERTEX * 64];
    private int count;
    private boolean open;

    public int vertexCount() { return count; }
    public boolean isEmpty() { return count == 0; }

    /** Forget everything, and keep the arrays. */
    public void clear() {
        count = 0;
        open = false;
    }

    public com.mojang.blaze3d.vertex.VertexConsumer addVertex(float x, float y, float z) {
        // Both arrays double together, so they always hold the same vertex capacity. For example,
        // at count 64 the next vertex needs 585 floats, more than 576, so the float array grows to
        // 1152 and the int array to 384.
        if ((count + 1) * FLOATS_PER_VERTEX > vertices.length) {
            vertices = Arrays.copyOf(vertices, vertices.length * 2);
            ints = Arrays.copyOf(ints, ints.length * 2);
        }
        int v = count * FLOATS_PER_VERTEX;
        int i = count * INTS_PER_VERTEX;
        vertices[v] = x;
        vertices[v + 1] = y;
        vertices[v + 2] = z;
        // Defaults for the attributes a caller may not set.
        vertices[v + 3] = 0f;
        vertices[v + 4] = 0f;
        vertices[v + 5] = 0f;
        // The default normal points along +y, and the default line width is 1.
        vertices[v + 6] = 1f;
        vertices[v + 7] = 0f;
        vertices[v + 8] = 1f;
        // The default colour is opaque white, with no overlay and a fixed light value.
        ints[i] = 0xFFFFFFFF;
        ints[i + 1] = OverlayTexture.NO_OVERLAY;
        ints[i + 2] = 15_728_880;
        count++;
        open = true;
        return this;
    }

    // Offsets of the most recent vertex in the float and int arrays.
    private int v() { return (count - 1) * FLOATS_PER_VERTEX; }
    private int i() { return (count - 1) * INTS_PER_VERTEX; }

    @Override
    public void addVertex(float x, float y, float z, int color, float u, float v, int overlay, int light, float nx, float ny, float nz) {
        addVertex(x, y, z);
        // The float offset is named v0 because v is the texture coordinate parameter.
        int v0 = v(), i = i();
        vertices[v0 + 3] = u;
        vertices[v0 + 4] = v;
        vertices[v0 + 5] = nx;
        vertices[v0 + 6] = ny;
        vertices[v0 + 7] = nz;
        ints[i] = color;
        ints[i + 1] = overlay;
        ints[i + 2] = light;
    }

    @Override public com.mojang.blaze3d.vertex.VertexConsumer setColor(int r, int g, int b, int a) {
        // Packs the channels into ARGB, masking each to 8 bits. For example, r=255, g=128, b=0,
        // a=255 gives 0xFFFF8000.
        if (open) ints[i()] = ((a & 0xff) << 24) | ((r & 0xff) << 16) | ((g & 0xff) << 8) | (b & 0xff);
        return this;
    }
    @Override public com.mojang.blaze3d.vertex.VertexConsumer setColor(int argb) {
        if (open) ints[i()] = argb;
        return this;
    }
    @Override public com.mojang.blaze3d.vertex.VertexConsumer setUv(float u, float v) {
        if (open) { vertices[v() + 3] = u; vertices[v() + 4] = v; }
        return this;
    }
    public com.mojang.blaze3d.vertex.VertexConsumer setUv1(int u, int v) {
        // Packs u into the low 16 bits and v into the high 16 bits. For example, u=10, v=3 gives
        // 196618.
        if (open) ints[i() + 1] = (u & 0xffff) | ((v & 0xffff) << 16);
        return this;
    }
    public com.mojang.blaze3d.vertex.VertexConsumer setUv2(int u, int v) {
        if (open) ints[i() + 2] = (u & 0xffff) | ((v & 0xffff) << 16);
        return this;
    }
    public com.mojang.blaze3d.vertex.VertexConsumer setUv3(float u, float v) {
        // Ignored: the layout has no slot for this attribute, so it is never replayed.
        return this;
    }
    public com.mojang.blaze3d.vertex.VertexConsumer setNormal(float nx, float ny, float nz) {
        if (open) { vertices[v() + 5] = nx; vertices[v() + 6] = ny; vertices[v() + 7] = nz; }
        return this;
    }
    @Override public com.mojang.blaze3d.vertex.VertexConsumer setLineWidth(float width) {
        if (open) vertices[v() + 8] = width;
        return this;
    }

    /** Write our captured state to another target. */
    public void replay(com.mojang.blaze3d.vertex.VertexConsumer target) {
        for (int i = 0; i < count; i++) {
            int v = i * FLOATS_PER_VERTEX, j = i * INTS_PER_VERTEX;
            target.addVertex(vertices[v], vertices[v + 1], vertices[v + 2],
                    ints[j], vertices[v + 3], vertices[v + 4],
                    ints[j + 1], ints[j + 2],
                    vertices[v + 5], vertices[v + 6], vertices[v + 7]);
            // The eleven-argument call has no line width parameter, so the width is set on the
            // target right after each vertex.
            target.setLineWidth(vertices[v + 8]);
        }
    }
}
