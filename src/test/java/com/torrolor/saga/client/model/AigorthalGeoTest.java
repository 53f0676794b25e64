package com.torrolor.saga.client.model;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.blaze3d.vertex.PoseStack;
import com.torrolor.saga.client.compat.Buffers;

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
        Buffers out = new Buffers();
        subset.render(model.root(), model.parts(), new PoseStack(), out.getBuffer(null), 0, 0, -1);
        return out.of(null).size();
    }
}
