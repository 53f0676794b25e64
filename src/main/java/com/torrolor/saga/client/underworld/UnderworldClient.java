/*
 * Wires the Underworld's client-side pieces into NeoForge events. register hangs six listeners on
 * the mod bus (sky effects, particles, an item model property, setup, entity renderers, model
 * layers) and one on the game bus for lava fog. EmberAngle turns a stack's stored target and its
 * holder's position and facing into a 0–1 value for choosing an item model. Setup hands the
 * client's ScreenShake::add to hooks on TitanFx and HellMeteor.
 */
package com.torrolor.saga.client.underworld;

import com.torrolor.saga.Aoso;
import com.torrolor.saga.client.compat.Skies;
import com.torrolor.saga.client.fx.ScreenShake;
import com.torrolor.saga.registry.AosoComponents;
import com.torrolor.saga.underworld.Underworld;
import com.torrolor.saga.underworld.life.UnderworldLife;
import com.torrolor.saga.underworld.lords.HellMeteor;
import com.torrolor.saga.underworld.lords.TitanFx;
import com.torrolor.saga.underworld.lords.UnderworldLords;
import com.mojang.serialization.MapCodec;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.entity.ThrownItemRenderer;
import net.minecraft.client.renderer.item.properties.numeric.RangeSelectItemModelProperty;
import net.minecraft.core.GlobalPos;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ItemOwner;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterCustomEnvironmentEffectRendererEvent;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;
import net.neoforged.neoforge.client.event.RegisterRangeSelectItemModelPropertyEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.jspecify.annotations.Nullable;

/** Client renderer registration for the Underworld's mobs and gods. */
public final class UnderworldClient {
    private UnderworldClient() {
    }

    /**
     * Must be given the mod event bus; every registration event below is posted there once during
     * loading.
     */
    public static void register(IEventBus mod) {
        mod.addListener(UnderworldClient::effects);
        mod.addListener(UnderworldClient::particles);
        mod.addListener(UnderworldClient::rangeProperties);
        mod.addListener(UnderworldClient::setup);
        mod.addListener(UnderworldClient::renderers);
        mod.addListener(UnderworldClient::layers);
        // Fog events are posted on the game bus during rendering, so this listener goes on
        // NeoForge.EVENT_BUS rather than the mod bus.
        NeoForge.EVENT_BUS.addListener(UnderworldClient::lavaFog);
    }

    /** Wearing the horned mask thins the fog inside lava. */
    private static void lavaFog(ViewportEvent.RenderFog event) {
        // Water, powder snow and open-air fog are left as vanilla set them.
        if (event.getType() != FogType.LAVA) {
            return;
        }
        // Goes by the camera's entity, so spectating a player who wears the mask also thins the
        // fog, and a non-player camera leaves it alone.
        if (event.getCamera().entity() instanceof Player player
                && player.getItemBySlot(EquipmentSlot.HEAD)
                        .is(UnderworldLords.HORNED_MASK.get())) {
            // Replaces vanilla's lava planes outright: fog starts at the eye and is full at 18
            // blocks.
            event.setNearPlaneDistance(0.0f);
            event.setFarPlaneDistance(18.0f);
        }
    }

    private static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(UnderworldLife.LEGIONNAIRE.get(), LegionnaireRenderer::new);
        event.registerEntityRenderer(UnderworldLife.EMBER_HOUND.get(), EmberHoundRenderer::new);
        event.registerEntityRenderer(UnderworldLife.ASH_WRAITH.get(), AshWraithRenderer::new);
        event.registerEntityRenderer(UnderworldLife.LOST_SOUL.get(), LostSoulRenderer::new);
        event.registerEntityRenderer(UnderworldLife.CINDER_BEETLE.get(), CinderBeetleRenderer::new);
        event.registerEntityRenderer(UnderworldLords.HEFASTOS.get(), HefastosRenderer::new);
        event.registerEntityRenderer(UnderworldLords.HADES.get(), HadesRenderer::new);
        event.registerEntityRenderer(UnderworldLords.HADES_SERPENT.get(), HadesSerpentRenderer::new);
        event.registerEntityRenderer(UnderworldLords.TITAN_ROCK.get(), TitanRockRenderer::new);
        event.registerEntityRenderer(UnderworldLords.DEBRIS.get(), DebrisRenderer::new);
        event.registerEntityRenderer(UnderworldLords.HELL_METEOR.get(), HellMeteorRenderer::new);
        // The molten glob has no model of its own; it is drawn as its item at 2.2 times scale and
        // at full brightness.
        event.registerEntityRenderer(UnderworldLords.MOLTEN_GLOB.get(),
                context -> new ThrownItemRenderer<>(context, 2.2f, true));
    }

    /**
     * Only the eight creature and god models get body layers; titan rock, debris, hell meteor and
     * molten glob are absent from this list.
     */
    private static void layers(EntityRenderersEvent.RegisterLayerDefinitions event) {
        event.registerLayerDefinition(LegionnaireModel.LAYER, LegionnaireModel::createBodyLayer);
        event.registerLayerDefinition(EmberHoundModel.LAYER, EmberHoundModel::createBodyLayer);
        event.registerLayerDefinition(AshWraithModel.LAYER, AshWraithModel::createBodyLayer);
        event.registerLayerDefinition(LostSoulModel.LAYER, LostSoulModel::createBodyLayer);
        event.registerLayerDefinition(CinderBeetleModel.LAYER, CinderBeetleModel::createBodyLayer);
        event.registerLayerDefinition(HefastosModel.LAYER, HefastosModel::createBodyLayer);
        event.registerLayerDefinition(HadesModel.LAYER, HadesModel::createBodyLayer);
        event.registerLayerDefinition(HadesSerpentModel.LAYER, HadesSerpentModel::createBodyLayer);
    }

    private static void effects(RegisterCustomEnvironmentEffectRendererEvent event) {
        // Skies receives the Nether's effects id together with an UnderworldEffects instance.
        Skies.register(event,
                Identifier.withDefaultNamespace("the_nether"),
                new UnderworldEffects());
    }

    // Item model angle pointing toward the stack's ember target; spins idly when there is none.
    public record EmberAngle() implements RangeSelectItemModelProperty {
        /**
         * The record has no fields, so the codec reads and writes nothing and always yields a new
         * EmberAngle.
         */
        public static final MapCodec<EmberAngle> CODEC =
                MapCodec.unit(new EmberAngle());

        @Override
        public float get(ItemStack stack,
                @Nullable ClientLevel level,
                @Nullable ItemOwner owner, int seed) {
            // Null when the stack carries no ember target, which sends it to the spin below.
            GlobalPos target =
                    stack.get(AosoComponents.EMBER_TARGET.get());
            long time = level == null ? 0 : level.getGameTime();
            // Also spins when the target is in another dimension or the owner stands almost
            // exactly on the block centre, where no direction exists. The seed product overflows
            // int on purpose and, divided by 2^31, lands in [-1, 1); at 0.031 per tick one turn
            // takes about 32 ticks.
            if (level == null || owner == null || target == null
                    || target.dimension() != owner.level().dimension()
                    || target.pos().distToCenterSqr(owner.position()) < 0.00001) {
                // Nothing to point at: spin, offset per seed.
                return Mth.positiveModulo(
                        time * 0.031f + seed * 1327217883 / 2_147_483_648f, 1.0f);
            }
            Vec3 to = Vec3.atCenterOf(target.pos());
            Vec3 from = owner.position();
            // Fraction of a turn from the owner to the target, in (-0.5, 0.5]: a target toward +X
            // gives 0, toward +Z gives 0.25.
            float heading = (float) (Math.atan2(to.z - from.z, to.x - from.x) / (2.0 * Math.PI));
            // Yaw as a fraction of a turn, shifted by a quarter so it can be compared with
            // heading.
            float deviation = Mth.positiveModulo(owner.getVisualRotationYInDegrees() / 360.0f, 1.0f) - 0.25f;
            // Facing the target returns 0: yaw 0 looks along +Z, so a target on +Z gives heading
            // 0.25 and deviation -0.25, and 0.5 - (-0.5) = 1.0 wraps to 0. A target directly
            // behind gives 0.5.
            return Mth.positiveModulo(0.5f - (deviation - heading), 1.0f);
        }

        @Override
        public MapCodec<EmberAngle> type() {
            // Must return the same codec that rangeProperties registers, so the property can be
            // written and read back under its id.
            return CODEC;
        }
    }

    private static void rangeProperties(RegisterRangeSelectItemModelPropertyEvent event) {
        // Item model definitions select this property by the ember_angle id.
        event.register(Aoso.id("ember_angle"), EmberAngle.CODEC);
    }

    private static void particles(RegisterParticleProvidersEvent event) {
        // The ember particle type gets a provider built from the sprite set loaded for that type.
        event.registerSpriteSet(Underworld.EMBER.get(), EmberParticle.Provider::new);
    }

    private static void setup(FMLClientSetupEvent event) {
        // Screen shake lives on the client; hand it to the common-side effects.
        TitanFx.shakeHook = ScreenShake::add;
        HellMeteor.shakeHook = ScreenShake::add;
    }
}
