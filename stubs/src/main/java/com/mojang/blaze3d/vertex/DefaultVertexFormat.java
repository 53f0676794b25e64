// Stand-in of the host's API for this project: not the real host.
package com.mojang.blaze3d.vertex;

import com.mojang.renderpearl.api.vertex.VertexFormat;

public final class DefaultVertexFormat {
    public static final VertexFormat POSITION_COLOR = new VertexFormat("position_color", 16);
    public static final VertexFormat POSITION_TEX = new VertexFormat("position_tex", 20);
    public static final VertexFormat POSITION_TEX_COLOR = new VertexFormat("position_tex_color", 24);
    /** Position, colour, texture, overlay, light and normal. */
    public static final VertexFormat ENTITY = new VertexFormat("entity", 36);

    private DefaultVertexFormat() {
    }
}
