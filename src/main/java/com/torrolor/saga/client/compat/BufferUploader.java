package com.torrolor.saga.client.compat;

import com.mojang.blaze3d.vertex.MeshData;

/**
 * Stand-in for Mojang's {@code BufferUploader}, drawing through {@link Gl}.
 */
public final class BufferUploader {
    private BufferUploader() {}

    /**
     * @param buffer The data of the buffer to draw
     */
    public static void drawWithShader(MeshData buffer) {
        // Drawing is left entirely to Gl.draw.
        Gl.draw(buffer);
    }
}
