// Stand-in of the host's API for this project: not the real host.
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.function.Function;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.resources.Identifier;

/** A model of a part tree, posed from a render state. */
public abstract class EntityModel<S extends EntityRenderState> {
    protected final ModelPart root;

    protected EntityModel(ModelPart root, Function<Identifier, RenderType> renderType) {
        this.root = root;
    }

    public ModelPart root() {
        return root;
    }

    /** Starts from the baked pose; subclasses pose their parts on top. */
    public void setupAnim(S state) {
        root.getAllParts().forEach(ModelPart::resetPose);
    }

    public void renderToBuffer(PoseStack pose, VertexConsumer buffer, int light, int overlay, int color) {
        root.render(pose, buffer, light, overlay, color);
    }
}
