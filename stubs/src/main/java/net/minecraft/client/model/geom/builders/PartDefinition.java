// Stand-in of the host's API for this project: not the real host.
package net.minecraft.client.model.geom.builders;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;

/** A part before baking: its cubes, its pose and its named children. */
public class PartDefinition {
    private final List<CubeListBuilder.CubeDefinition> cubes;
    private final PartPose pose;
    private final Map<String, PartDefinition> children = new LinkedHashMap<>();

    PartDefinition(List<CubeListBuilder.CubeDefinition> cubes, PartPose pose) {
        this.cubes = cubes;
        this.pose = pose;
    }

    public PartDefinition addOrReplaceChild(String name, CubeListBuilder cubes, PartPose pose) {
        PartDefinition child = new PartDefinition(List.copyOf(cubes.cubes()), pose);
        // Replacing a name here throws away the old child's own children. In the host, those
        // grandchildren are copied onto the new child, so re-adding a part keeps what hung below
        // it.
        children.put(name, child);
        return child;
    }

    public PartDefinition getChild(String name) {
        PartDefinition child = children.get(name);
        if (child == null) throw new NoSuchElementException("Can't find part " + name);
        return child;
    }

    public ModelPart bake(int texWidth, int texHeight) {
        Map<String, ModelPart> baked = new LinkedHashMap<>();
        children.forEach((name, child) -> baked.put(name, child.bake(texWidth, texHeight)));
        List<ModelPart.Cube> bakedCubes = cubes.stream()
                .map(c -> new ModelPart.Cube(c.texU(), c.texV(), c.x(), c.y(), c.z(), c.width(), c.height(),
                        c.depth(), c.grow(), c.mirror(), texWidth, texHeight))
                .toList();
        ModelPart part = new ModelPart(bakedCubes, baked);
        part.setInitialPose(pose);
        part.loadPose(pose);
        return part;
    }
}
