/*
 * Base for models whose geometry hangs off one root part supplied by the subclass. Rendering draws
 * that whole tree, and name lookup searches its parts.
 */
package com.torrolor.saga.client.compat;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Optional;
import java.util.function.Function;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;

/** 兼容层:旧 HierarchicalModel,由抽象根部件 root() 渲染 */
public abstract class HierarchicalModel<E extends Entity> extends EntityModel<E> {
    public HierarchicalModel() {
        // Defaults to the entity-cutout render type.
        this(RenderTypes::entityCutout);
    }

    public HierarchicalModel(Function<Identifier, RenderType> renderType) {
        super(renderType);
    }

    @Override
    public void renderToBuffer(PoseStack poseStack, VertexConsumer buffer, int packedLight,
                               int packedOverlay, int color) {
        // Rendering the root draws every child part under its transforms.
        root().render(poseStack, buffer, packedLight, packedOverlay, color);
    }

    /** 模型根部件 */
    public abstract ModelPart root();

    /** 按名取后代部件;"root" 返回根部件 */
    public Optional<ModelPart> getAnyDescendantWithName(String name) {
        // "root" is special-cased; any other name returns the child of the first part that has
        // such a child, or empty if none does. The first match depends on getAllParts order. A
        // null name throws at equals.
        if (name.equals("root")) return Optional.of(root());
        return root().getAllParts().stream()
                .filter(part -> part.hasChild(name))
                .findFirst()
                .map(part -> part.getChild(name));
    }
}
