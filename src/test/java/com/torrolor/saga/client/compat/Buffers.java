package com.torrolor.saga.client.compat;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.rendertype.RenderType;

/** Buffers that keep, per render type, each vertex's colour and light. */
public final class Buffers implements MultiBufferSource {
    /** {argb, light} per vertex, by render type. */
    public final Map<RenderType, List<int[]>> drawn = new LinkedHashMap<>();
    /** How many vertices were placed where a coordinate is not a number. */
    public int nan;

    @Override
    public VertexConsumer getBuffer(RenderType type) {
        List<int[]> vertices = drawn.computeIfAbsent(type, t -> new ArrayList<>());
        return new VertexConsumer() {
            int[] last;

            @Override public VertexConsumer addVertex(float x, float y, float z) {
                vertices.add(last = new int[2]);
                if (Float.isNaN(x + y + z)) nan++;
                return this;
            }

            @Override public VertexConsumer setColor(int r, int g, int b, int a) {
                last[0] = a << 24 | r << 16 | g << 8 | b;
                return this;
            }

            @Override public VertexConsumer setUv2(int u, int v) {
                last[1] = v << 16 | u;
                return this;
            }

            @Override public VertexConsumer setUv(float u, float v) { return this; }

            @Override public VertexConsumer setUv1(int u, int v) { return this; }

            @Override public VertexConsumer setNormal(float x, float y, float z) { return this; }
        };
    }

    /** The vertices drawn with that render type (none if it was never asked for). */
    public List<int[]> of(RenderType type) {
        return drawn.getOrDefault(type, List.of());
    }
}
