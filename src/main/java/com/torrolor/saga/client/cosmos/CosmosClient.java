/*
 * Sets up the cosmos on the client. register adds four listeners to the given mod bus: entity
 * renderers, model layers, sky effects and particle sprites. It hands voyage setup to VoyageClient
 * and fills static callback slots on CosmosNet and Gandi, so messages arriving from the network
 * open the star map, run voyages or shake the screen. It also puts a mouse listener on the
 * NeoForge game bus that turns attack clicks on Neptune pillars into Strike packets. The callbacks
 * are plain static assignments, so calling register again replaces them.
 */
package com.torrolor.saga.client.cosmos;

import com.torrolor.saga.Aoso;
import com.torrolor.saga.client.compat.Skies;
import com.torrolor.saga.client.fx.ScreenShake;
import com.torrolor.saga.client.sivaros.SivarosRenderers;
import com.torrolor.saga.cosmos.Cosmos;
import com.torrolor.saga.cosmos.CosmosNet;
import com.torrolor.saga.cosmos.Gandi;
import com.torrolor.saga.sivaros.Sivaros;
import com.torrolor.saga.sivaros.SivarosKingdom;
import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.Minecraft;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.entity.NoopRenderer;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RegisterCustomEnvironmentEffectRendererEvent;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

/** Client-side setup for the cosmos: renderers, model layers, skies, particles and network hooks. */
public final class CosmosClient {
    private CosmosClient() {}

    public static void register(IEventBus bus) {
        bus.addListener(CosmosClient::renderers);
        bus.addListener(CosmosClient::layers);
        bus.addListener(CosmosClient::skies);
        bus.addListener(CosmosClient::particles);
        VoyageClient.register(bus);

        // When a map definition arrives, the current screen is replaced by a StarMapScreen built
        // from it.
        CosmosNet.openMap = definition -> Minecraft.getInstance().gui.setScreen(new StarMapScreen(definition));
        CosmosNet.onVoyage = VoyageClient::handle;
        Gandi.shake = ScreenShake::add;
        // A shake is anchored at the local player's position, so it is dropped when no player
        // exists yet.
        CosmosNet.onShake = picture -> {
            Minecraft minecraft = Minecraft.getInstance();
            if (minecraft.player != null) {
                ScreenShake.add(picture.amount(), minecraft.player.position());
            }
        };
        // The listener has HIGHEST priority and receives cancelled events (the true flag), so the
        // click is seen even if another handler cancels it.
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, true,
                InputEvent.MouseButton.Pre.class, CosmosClient::pillarBlow);
    }

    /** Attacking a Sivaros pillar on Neptune sends a strike to the server. */
    private static void pillarBlow(InputEvent.MouseButton.Pre event) {
        Minecraft minecraft = Minecraft.getInstance();
        // Only presses count, not releases, and nothing is sent while any screen is open.
        if (event.getAction() != InputConstants.PRESS || minecraft.gui.screen() != null) return;
        if (minecraft.player == null || minecraft.level == null) return;
        // The raw button is wrapped in a MouseButtonEvent with zero coordinates only so keyAttack
        // can compare it with its bound mouse button. If attack is rebound to another button, the
        // trigger follows it.
        if (!minecraft.options.keyAttack.matchesMouse(new MouseButtonEvent(0.0, 0.0, event.getMouseButtonInfo()))) return;
        if (minecraft.level.dimension() != Cosmos.NEPTUNE) return;
        if (!(minecraft.hitResult instanceof BlockHitResult hit)) return;
        // A BlockHitResult can still carry type MISS, so the type is checked after the instanceof.
        if (hit.getType() != HitResult.Type.BLOCK) return;
        // The pillar test runs on the client and the packet carries only the position. The event
        // is not cancelled, so the normal attack still goes ahead.
        if (!SivarosKingdom.isPillar(hit.getBlockPos())) return;
        ClientPacketDistributor.sendToServer(new CosmosNet.Strike(hit.getBlockPos()));
    }

    private static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(Cosmos.GANDI.get(), GandiRenderer::new);
        // The seat entity gets a NoopRenderer, so it draws nothing.
        event.registerEntityRenderer(Cosmos.SEAT.get(), NoopRenderer::new);
        event.registerEntityRenderer(Cosmos.KRICKLES_FOLK.get(), KricklesFolkRenderer::new);
        event.registerEntityRenderer(Sivaros.FOLK.get(), SivarosRenderers.Folk::new);
        event.registerEntityRenderer(Sivaros.KING.get(), SivarosRenderers.King::new);
    }

    private static void layers(EntityRenderersEvent.RegisterLayerDefinitions event) {
        // Each layer location is paired with the method that builds its mesh.
        event.registerLayerDefinition(GandiModel.LAYER, GandiModel::createBodyLayer);
        event.registerLayerDefinition(KingKricklesModel.LAYER, KingKricklesModel::createBodyLayer);
    }

    private static void skies(RegisterCustomEnvironmentEffectRendererEvent event) {
        // Each sky renderer is keyed by an id under the mod's namespace.
        Skies.register(event, Aoso.id("gandi_orb"), new OrbSky());
        Skies.register(event, Aoso.id("neptune"), new NeptuneSky());
        Skies.register(event, Aoso.id("krickles"), new KricklesSky());
    }

    private static void particles(RegisterParticleProvidersEvent event) {
        // Sparkle particles are drawn from a sprite set, so their provider receives the loaded
        // sprites.
        event.registerSpriteSet(Cosmos.SPARKLE.get(), SparkleParticle.Provider::new);
    }
}
