// Stand-in of the host's API for this project: not the real host.
package net.minecraft.client.renderer.rendertype;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

/** The host's render types; each texture (and setting) gets one type, made on first use. */
public final class RenderTypes {
    private static final Map<String, RenderType> TYPES = new HashMap<>();

    private RenderTypes() {
    }

    public static RenderType entityCutout(Identifier texture) {
        return textured("entity_cutout", texture);
    }

    public static RenderType entityCutoutNoCull(Identifier texture) {
        return textured("entity_cutout_no_cull", texture);
    }

    public static RenderType entityTranslucent(Identifier texture) {
        return textured("entity_translucent", texture);
    }

    public static RenderType entityTranslucentEmissive(Identifier texture) {
        return textured("entity_translucent_emissive", texture);
    }

    public static RenderType armorCutoutNoCull(Identifier texture) {
        return textured("armor_cutout_no_cull", texture);
    }

    /** Scrolls the texture by u and v offsets. */
    public static RenderType energySwirl(Identifier texture, float u, float v) {
        return textured("energy_swirl_" + u + "_" + v, texture);
    }

    public static RenderType trimmedArmorGlint() {
        return plain("armor_entity_glint");
    }

    public static RenderType lightning() {
        return plain("lightning");
    }

    public static RenderType debugQuads() {
        return plain("debug_quads");
    }

    private static RenderType textured(String name, Identifier texture) {
        return TYPES.computeIfAbsent(name + " " + texture, key -> RenderType.create(name,
                RenderSetup.builder(pipeline(name)).withTexture("Sampler0", texture).createRenderSetup()));
    }

    private static RenderType plain(String name) {
        return TYPES.computeIfAbsent(name, key -> RenderType.create(name,
                RenderSetup.builder(pipeline(name)).createRenderSetup()));
    }

    /**
     * Every pipeline here binds the ENTITY vertex format, whatever its name; in Minecraft,
     * lightning and debug quads draw with a position-and-colour format instead.
     */
    private static RenderPipeline pipeline(String name) {
        return RenderPipeline.builder().withLocation(Identifier.withDefaultNamespace("pipeline/" + name))
                .withVertexBinding(0, DefaultVertexFormat.ENTITY).build();
    }
}
