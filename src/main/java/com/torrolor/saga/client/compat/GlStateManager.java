/*
 * Maps GL-style source and destination blend factor names onto BlendFactor, one constant per name,
 * with each enum storing its match in a package-private field. Code in this package reads that
 * field to turn a named factor into the value that Gl's blendFunc() and blendFuncSeparate() take.
 */
package com.torrolor.saga.client.compat;

import com.mojang.renderpearl.api.pipeline.BlendFactor;

// GL-style source/dest blend factor names mapped to BlendFactor.
public final class GlStateManager {
    private GlStateManager() {}

    /**
     * Each constant has the same name as the BlendFactor it wraps.
     */
    public enum SourceFactor {
        CONSTANT_ALPHA(BlendFactor.CONSTANT_ALPHA),
        CONSTANT_COLOR(BlendFactor.CONSTANT_COLOR),
        DST_ALPHA(BlendFactor.DST_ALPHA),
        DST_COLOR(BlendFactor.DST_COLOR),
        ONE(BlendFactor.ONE),
        ONE_MINUS_CONSTANT_ALPHA(BlendFactor.ONE_MINUS_CONSTANT_ALPHA),
        ONE_MINUS_CONSTANT_COLOR(BlendFactor.ONE_MINUS_CONSTANT_COLOR),
        ONE_MINUS_DST_ALPHA(BlendFactor.ONE_MINUS_DST_ALPHA),
        ONE_MINUS_DST_COLOR(BlendFactor.ONE_MINUS_DST_COLOR),
        ONE_MINUS_SRC_ALPHA(BlendFactor.ONE_MINUS_SRC_ALPHA),
        ONE_MINUS_SRC_COLOR(BlendFactor.ONE_MINUS_SRC_COLOR),
        SRC_ALPHA(BlendFactor.SRC_ALPHA),
        SRC_ALPHA_SATURATE(BlendFactor.SRC_ALPHA_SATURATE),
        SRC_COLOR(BlendFactor.SRC_COLOR),
        ZERO(BlendFactor.ZERO);

        /**
         * Package-private, so only code in this package can read the mapped factor.
         */
        final BlendFactor f;

        SourceFactor(BlendFactor f) {
            this.f = f;
        }
    }

    /**
     * Holds every SourceFactor name except SRC_ALPHA_SATURATE, which has no destination
     * counterpart here.
     */
    public enum DestFactor {
        CONSTANT_ALPHA(BlendFactor.CONSTANT_ALPHA),
        CONSTANT_COLOR(BlendFactor.CONSTANT_COLOR),
        DST_ALPHA(BlendFactor.DST_ALPHA),
        DST_COLOR(BlendFactor.DST_COLOR),
        ONE(BlendFactor.ONE),
        ONE_MINUS_CONSTANT_ALPHA(BlendFactor.ONE_MINUS_CONSTANT_ALPHA),
        ONE_MINUS_CONSTANT_COLOR(BlendFactor.ONE_MINUS_CONSTANT_COLOR),
        ONE_MINUS_DST_ALPHA(BlendFactor.ONE_MINUS_DST_ALPHA),
        ONE_MINUS_DST_COLOR(BlendFactor.ONE_MINUS_DST_COLOR),
        ONE_MINUS_SRC_ALPHA(BlendFactor.ONE_MINUS_SRC_ALPHA),
        ONE_MINUS_SRC_COLOR(BlendFactor.ONE_MINUS_SRC_COLOR),
        SRC_ALPHA(BlendFactor.SRC_ALPHA),
        SRC_COLOR(BlendFactor.SRC_COLOR),
        ZERO(BlendFactor.ZERO);

        /**
         * Holds the mapped factor, readable only from this package, like SourceFactor's field.
         */
        final BlendFactor f;

        DestFactor(BlendFactor f) {
            this.f = f;
        }
    }
}
