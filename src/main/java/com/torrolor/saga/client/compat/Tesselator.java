package com.torrolor.saga.client.compat;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.vertex.VertexFormat;

/** Compat shim for the old {@code Tesselator}: its builders are {@link Gl#begin}'s. */
public final class Tesselator {
    private static final Tesselator INSTANCE = new Tesselator();

    private Tesselator() {}

    public static Tesselator getInstance() {
        return INSTANCE;
    }

    /** Starts the one shared builder; an unfinished earlier one is discarded. */
    public BufferBuilder begin(PrimitiveTopology topology, VertexFormat format) {
        return Gl.begin(topology, format);
    }
}
