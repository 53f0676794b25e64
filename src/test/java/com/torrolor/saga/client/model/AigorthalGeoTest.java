package com.torrolor.saga.client.model;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import org.junit.jupiter.api.Test;

/** Aigorthal's parts and glow groups, built from the shipped .geo. */
class AigorthalGeoTest {

    @Test
    void theModelFindsItsPartsAndEachGlowGroupDrawsOnlyItsOwn() {
        // The constructor looks every part up by name and throws on the first one missing.
        AigorthalModel model = new AigorthalModel(AigorthalModel.createBodyLayer().bakeRoot());
        GeoModel geo = AigorthalModel.GEO;
        assertEquals(geo.size(), model.parts().length);
        int whole = drawn(geo.subsetOf(geo.names), model);
        // The groups AigorthalRenderer's glow layers draw.
        for (String kind : new String[] {"core", "flame", "eyes", "rot"}) {
            int n = drawn(geo.subset(kind), model);
            assertTrue(n > 0 && n < whole, kind + " draws " + n + " of " + whole);
        }
    }

    private static int drawn(GeoModel.Subset subset, AigorthalModel model) {
        int[] count = {0};
        VertexConsumer counter = new VertexConsumer() {
            @Override public VertexConsumer addVertex(float x, float y, float z) { count[0]++; return this; }
            @Override public VertexConsumer setColor(int r, int g, int b, int a) { return this; }
            @Override public VertexConsumer setUv(float u, float v) { return this; }
            @Override public VertexConsumer setUv1(int u, int v) { return this; }
            @Override public VertexConsumer setUv2(int u, int v) { return this; }
            @Override public VertexConsumer setNormal(float x, float y, float z) { return this; }
        };
        subset.render(model.root(), model.parts(), new PoseStack(), counter, 0, 0, -1);
        return count[0];
    }
}
