// Stand-in of the host's API for this project: not the real host.
package net.minecraft.client.model.geom;

import java.util.Map;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.renderer.entity.ArmorModelSet;
import net.minecraft.resources.Identifier;

/** The host's own model layers. */
public final class ModelLayers {
    public static final ArmorModelSet<ModelLayerLocation> PLAYER_ARMOR = new ArmorModelSet<>(
            armor("helmet"), armor("chestplate"), armor("leggings"), armor("boots"));
    public static final ModelLayerLocation PLAYER_SLIM =
            new ModelLayerLocation(Identifier.withDefaultNamespace("player_slim"), "main");

    private ModelLayers() {
    }

    private static ModelLayerLocation armor(String layer) {
        return new ModelLayerLocation(Identifier.withDefaultNamespace("player"), layer);
    }

    /**
     * The definitions of the layers above: armour is the humanoid mesh grown outwards, leggings less;
     * the slim player is the plain humanoid mesh on a 64x64 skin (its arms are not narrowed).
     */
    static Map<ModelLayerLocation, LayerDefinition> hostLayers() {
        LayerDefinition outer = LayerDefinition.create(HumanoidModel.createMesh(new CubeDeformation(1), 0), 64, 32);
        LayerDefinition inner = LayerDefinition.create(HumanoidModel.createMesh(new CubeDeformation(0.5F), 0), 64, 32);
        return Map.of(PLAYER_ARMOR.head(), outer, PLAYER_ARMOR.chest(), outer,
                PLAYER_ARMOR.legs(), inner, PLAYER_ARMOR.feet(), outer,
                PLAYER_SLIM, LayerDefinition.create(HumanoidModel.createMesh(CubeDeformation.NONE, 0), 64, 64));
    }
}
