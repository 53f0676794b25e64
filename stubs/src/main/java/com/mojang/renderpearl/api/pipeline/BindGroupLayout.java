// Stand-in of the host's API for this project: not the real host.
package com.mojang.renderpearl.api.pipeline;

/** A named group of shader bindings a pipeline declares. */
public record BindGroupLayout(String name) {
}
