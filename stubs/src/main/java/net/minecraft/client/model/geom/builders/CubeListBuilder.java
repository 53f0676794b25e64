// Stand-in of the host's API for this project: not the real host.
package net.minecraft.client.model.geom.builders;

import java.util.ArrayList;
import java.util.List;

/** The cubes of one part; each takes the texture offset and mirror flag current when it is added. */
public class CubeListBuilder {
    private final List<CubeDefinition> cubes = new ArrayList<>();
    private int texU;
    private int texV;
    private boolean mirror;

    public static CubeListBuilder create() {
        return new CubeListBuilder();
    }

    public CubeListBuilder texOffs(int u, int v) {
        texU = u;
        texV = v;
        return this;
    }

    public CubeListBuilder mirror() {
        return mirror(true);
    }

    public CubeListBuilder mirror(boolean mirror) {
        this.mirror = mirror;
        return this;
    }

    public CubeListBuilder addBox(float x, float y, float z, float width, float height, float depth) {
        return addBox(x, y, z, width, height, depth, CubeDeformation.NONE);
    }

    public CubeListBuilder addBox(float x, float y, float z, float width, float height, float depth,
                                  CubeDeformation grow) {
        cubes.add(new CubeDefinition(texU, texV, x, y, z, width, height, depth, grow.grow(), mirror));
        return this;
    }

    List<CubeDefinition> cubes() {
        return cubes;
    }

    record CubeDefinition(int texU, int texV, float x, float y, float z, float width, float height, float depth,
                          float grow, boolean mirror) {
    }
}
