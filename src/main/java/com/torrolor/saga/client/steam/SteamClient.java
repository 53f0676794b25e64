/*
 * Hooks Steam City into client start-up by adding three listeners to the given mod event bus. One
 * maps each Steam City entity and block entity type to its renderer; the automaton and the brass
 * merchant share AutomatonRenderer. Another registers the model layers those renderers bake. The
 * third registers SteamEffects for the "steam_city" id through Skies.
 */
package com.torrolor.saga.client.steam;

import com.torrolor.saga.Aoso;
import com.torrolor.saga.client.compat.DimensionSpecialEffects;
import com.torrolor.saga.client.compat.Skies;
import com.torrolor.saga.steam.SteamCity;
import com.torrolor.saga.steam.SteamFolk;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterCustomEnvironmentEffectRendererEvent;

/** Client-side wiring for Steam City. */
public final class SteamClient {
    private SteamClient() {
    }

    /** Registers the Steam City client listeners. */
    public static void register(IEventBus bus) {
        bus.addListener(SteamClient::effects);
        bus.addListener(SteamClient::renderers);
        bus.addListener(SteamClient::layers);
    }

    private static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        // The raw casts drop the generic type arguments, so the registry objects and the renderer
        // constructors need not match at compile time.
        event.registerBlockEntityRenderer((BlockEntityType) SteamCity.GREAT_CLOCK_BE.get(), GreatClockRenderer::new);
        event.registerEntityRenderer((EntityType) SteamFolk.AUTOMATON.get(), AutomatonRenderer::new);
        event.registerEntityRenderer((EntityType) SteamFolk.BRASS_MERCHANT.get(), AutomatonRenderer::new);
        event.registerEntityRenderer((EntityType) SteamFolk.COGBIRD.get(), CogbirdRenderer::new);
        event.registerEntityRenderer((EntityType) SteamFolk.CITIZEN.get(), CitizenRenderer::new);
    }

    private static void layers(EntityRenderersEvent.RegisterLayerDefinitions event) {
        // CogbirdRenderer's constructor bakes CogbirdModel.LAYER, so that layer must be registered
        // here.
        event.registerLayerDefinition(AutomatonModel.LAYER, AutomatonModel::createBodyLayer);
        event.registerLayerDefinition(CogbirdModel.LAYER, CogbirdModel::createBodyLayer);
    }

    private static void effects(RegisterCustomEnvironmentEffectRendererEvent event) {
        Skies.register(event, Aoso.id("steam_city"), new SteamEffects());
    }

    /** Environment effects for the Steam City dimension. */
    public static final class SteamEffects extends DimensionSpecialEffects {
        /** Creates the Steam City effects. */
        public SteamEffects() {
            super(Float.NaN, true, DimensionSpecialEffects.SkyType.NONE, false, true);
        }

        /** Returns the fog color unchanged. */
        @Override
        public Vec3 getBrightnessDependentFogColor(Vec3 fogColor, float daylight) {
            // daylight is ignored here, so fog color does not change with time of day.
            return fogColor;
        }

        /** Returns whether this Steam City effect has foggy at the requested place. */
        @Override
        public boolean isFoggyAt(int x, int z) {
            // Returns false for every x and z, so the answer never depends on the column.
            return false;
        }

    }
}
