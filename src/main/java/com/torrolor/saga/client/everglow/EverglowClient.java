/*
 * Wires up the Everglow client side. register attaches four listeners to the mod event bus, and
 * each one, when its event fires, registers entity renderers, model layer definitions, the
 * "everglow" environment effects or the glow mote particle provider. register must run before
 * those registration events are posted, or none of these hooks take effect.
 */
package com.torrolor.saga.client.everglow;

import com.torrolor.saga.Aoso;
import com.torrolor.saga.client.compat.Skies;
import com.torrolor.saga.client.fx.BossFxClient;
import com.torrolor.saga.everglow.Everglow;
import com.torrolor.saga.everglow.EverglowLife;
import com.torrolor.saga.everglow.PrismShard;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.ThrownItemRenderer;
import net.minecraft.client.renderer.entity.state.ThrownItemRenderState;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.world.entity.EntityType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterCustomEnvironmentEffectRendererEvent;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;

public final class EverglowClient {
    private EverglowClient() {
    }

    public static void register(IEventBus modBus) {
        modBus.addListener(EverglowClient::effects);
        modBus.addListener(EverglowClient::particles);
        modBus.addListener(EverglowClient::renderers);
        modBus.addListener(EverglowClient::layers);
    }

    private static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(EverglowLife.GLOWMOTH.get(), GlowmothRenderer::new);
        event.registerEntityRenderer(EverglowLife.LUMEN_JELLY.get(), LumenJellyRenderer::new);
        event.registerEntityRenderer(EverglowLife.CRYSTAL_CRAWLER.get(), CrystalCrawlerRenderer::new);
        event.registerEntityRenderer(EverglowLife.DANGLER.get(), DanglerRenderer::new);
        event.registerEntityRenderer(EverglowLife.KEEPER.get(), KeeperRenderer::new);
        event.registerEntityRenderer(EverglowLife.CRYSTAL_SPIKE.get(), CrystalSpikeRenderer::new);
        // The prism shard uses an anonymous ThrownItemRenderer with scale 1.3 and full brightness
        // rather than a class of its own.
        event.registerEntityRenderer(EverglowLife.PRISM_SHARD.get(), context ->
                new ThrownItemRenderer<PrismShard>(context, 1.3F, true) {
                    @Override
                    public void extractRenderState(PrismShard shard, ThrownItemRenderState state, float partialTick) {
                        super.extractRenderState(shard, state, partialTick);
                        // Runs each time a render state is extracted, so the comet effect is fed
                        // the shard's interpolated position and current velocity on every rendered
                        // frame.
                        BossFxClient.comet(shard.getPosition(partialTick), shard.getDeltaMovement(),
                                0.22F, 2);
                    }
                });
    }

    /**
     * The renderers above bake these layers in their constructors (DanglerRenderer bakes
     * DanglerModel.LAYER), so each model's definition must be registered here to be baked.
     */
    private static void layers(EntityRenderersEvent.RegisterLayerDefinitions event) {
        event.registerLayerDefinition(GlowmothModel.LAYER, GlowmothModel::createBodyLayer);
        event.registerLayerDefinition(LumenJellyModel.LAYER, LumenJellyModel::createBodyLayer);
        event.registerLayerDefinition(CrystalCrawlerModel.LAYER, CrystalCrawlerModel::createBodyLayer);
        event.registerLayerDefinition(DanglerModel.LAYER, DanglerModel::createBodyLayer);
        event.registerLayerDefinition(KeeperModel.LAYER, KeeperModel::createBodyLayer);
        event.registerLayerDefinition(CrystalSpikeModel.LAYER, CrystalSpikeModel::createBodyLayer);
    }

    private static void effects(RegisterCustomEnvironmentEffectRendererEvent event) {
        Skies.register(event, Aoso.id("everglow"), new EverglowEffects());
    }

    private static void particles(RegisterParticleProvidersEvent event) {
        event.registerSpriteSet(Everglow.GLOW_MOTE.get(), GlowMoteParticle.Provider::new);
    }
}
