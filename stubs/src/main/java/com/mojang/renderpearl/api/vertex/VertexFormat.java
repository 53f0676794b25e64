// Stand-in of the host's API for this project: not the real host.
package com.mojang.renderpearl.api.vertex;

/** A named vertex layout with its size in bytes. */
public record VertexFormat(String name, int vertexSize) {
}
