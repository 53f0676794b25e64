// Stand-in of the host's API for this project: not the real host.
package com.mojang.renderpearl.api.pipeline;

/** Source and destination factors for the colour and the alpha channel. */
public record BlendFunction(Factors color, Factors alpha) {
    public static final BlendFunction LIGHTNING = new BlendFunction(BlendFactor.SRC_ALPHA, BlendFactor.ONE);
    public static final BlendFunction TRANSLUCENT = new BlendFunction(BlendFactor.SRC_ALPHA,
            BlendFactor.ONE_MINUS_SRC_ALPHA, BlendFactor.ONE, BlendFactor.ONE_MINUS_SRC_ALPHA);

    public BlendFunction(BlendFactor source, BlendFactor dest) {
        this(source, dest, source, dest);
    }

    public BlendFunction(BlendFactor source, BlendFactor dest, BlendFactor sourceAlpha, BlendFactor destAlpha) {
        this(new Factors(source, dest), new Factors(sourceAlpha, destAlpha));
    }

    public record Factors(BlendFactor sourceFactor, BlendFactor destFactor) {
    }
}
