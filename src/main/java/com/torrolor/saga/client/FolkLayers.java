/*
 * Builds and names the model layers for two humanoid figures, a plain humanoid mesh and a
 * player-shaped mesh, each on a 64 by 64 texture.
 */
package com.torrolor.saga.client;

import com.torrolor.saga.Aoso;
import com.torrolor.saga.client.compat.HumanoidModel;
import com.torrolor.saga.client.compat.PlayerModel;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.LayerDefinition;

/**
 * Model layers for the folk.
 */
public final class FolkLayers {

    private FolkLayers() {}

    /**
     * Pairs with folk(); both locations use the layer name "main" and differ only in their id.
     */
    public static final ModelLayerLocation FOLK = new ModelLayerLocation(Aoso.id("folk"), "main");

    /**
     * The player model layer, for the citizen.
     */
    public static final ModelLayerLocation CITIZEN = new ModelLayerLocation(Aoso.id("citizen"), "main");

    /**
     * A plain humanoid mesh.
     */
    public static LayerDefinition folk() {
        // No cube inflation and a zero vertical offset.
        return LayerDefinition.create(HumanoidModel.createMesh(CubeDeformation.NONE, 0F), 64, 64);
    }

    /**
     * Pairs with CITIZEN; same texture size and inflation as folk(), but built from the player
     * mesh.
     */
    public static LayerDefinition citizen() {
        return LayerDefinition.create(PlayerModel.createMesh(CubeDeformation.NONE, false), 64, 64);
    }
}
