/*
 * Draws camp dwellers on the shared folk humanoid layer and picks one of five skins from each
 * mob's skin value.
 */
package com.torrolor.saga.client.renderer;

import com.torrolor.saga.Aoso;
import com.torrolor.saga.client.FolkLayers;
import com.torrolor.saga.client.compat.HumanoidMobRenderer;
import com.torrolor.saga.client.compat.HumanoidModel;
import com.torrolor.saga.entity.CampDweller;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.Identifier;

public class CampDwellerRenderer extends HumanoidMobRenderer<CampDweller, HumanoidModel<CampDweller>> {
    /**
     * Five textures, camp_dweller_0 to camp_dweller_4.
     */
    private static final Identifier[] SKINS = new Identifier[5];
    static {
        for (int i = 0; i < SKINS.length; i++) {
            SKINS[i] = Aoso.id("textures/entity/camp/camp_dweller_" + i + ".png");
        }
    }

    public CampDwellerRenderer(EntityRendererProvider.Context context) {
        super(context, new HumanoidModel<>(context.bakeLayer(FolkLayers.FOLK)), 0.5f);
    }

    @Override
    public Identifier getTextureLocation(CampDweller mob) {
        // floorMod keeps the index in 0..4 even for negative or large skin values: 7 gives 2 and
        // -1 gives 4.
        return SKINS[Math.floorMod(mob.getSkin(), SKINS.length)];
    }
}
