/*
 * Wires up the client side of the mod when the game loads it on the client. The constructor adds
 * mod-bus listeners for the registration events: entity and block entity renderers, layer
 * definitions, armor layers, item model properties, special item renderers, blood fluid visuals,
 * particles and custom environment effects. It also starts many client subsystems and fills static
 * hooks held by shared classes such as AosoBoss, Arash, Cutscenes, GuideBook and Falkreth with
 * client behaviour. Two listeners go on the game bus instead: the energy bow FOV zoom and the
 * per-frame reset of submission state. The nested records HammerEye and BowOvercharged are item
 * model properties whose unit codecs are registered under the "eye" and "overcharged" ids.
 */
package com.torrolor.saga.client;

import com.torrolor.saga.Aoso;
import com.torrolor.saga.armor.ArmorWard;
import com.torrolor.saga.client.armor.ArmorDetailLayer;
import com.torrolor.saga.client.compat.FxTypes;
import com.torrolor.saga.client.compat.ItemSpecials;
import com.torrolor.saga.client.compat.MultiBufferSource;
import com.torrolor.saga.client.compat.Skies;
import com.torrolor.saga.client.cosmos.CosmosClient;
import com.torrolor.saga.client.cutscene.CutscenePlayer;
import com.torrolor.saga.client.everglow.EverglowClient;
import com.torrolor.saga.client.fx.ArashSky;
import com.torrolor.saga.client.fx.ArashTime;
import com.torrolor.saga.client.fx.BossFxClient;
import com.torrolor.saga.client.fx.EclipseDraw;
import com.torrolor.saga.client.fx.ForgeSky;
import com.torrolor.saga.client.fx.LoopSounds;
import com.torrolor.saga.client.fx.RoyalAura;
import com.torrolor.saga.client.fx.ScreenShake;
import com.torrolor.saga.client.fx.SlashFx;
import com.torrolor.saga.client.gui.AosoMenus;
import com.torrolor.saga.client.gui.AosoTitleScreen;
import com.torrolor.saga.client.guide.GuideScreen;
import com.torrolor.saga.client.hope.BalanceRenderer;
import com.torrolor.saga.client.hope.BlackHoleRenderer;
import com.torrolor.saga.client.hope.RendRenderer;
import com.torrolor.saga.client.item.AbyssGreatswordRenderer;
import com.torrolor.saga.client.item.EnergyBowRenderer;
import com.torrolor.saga.client.item.LastHopeRenderer;
import com.torrolor.saga.client.model.AigorthalModel;
import com.torrolor.saga.client.model.ArashModel;
import com.torrolor.saga.client.model.ArmoredWhispererModel;
import com.torrolor.saga.client.model.BloodMutantModel;
import com.torrolor.saga.client.model.BloodWolfModel;
import com.torrolor.saga.client.model.ChainedModel;
import com.torrolor.saga.client.model.EchoWhispererModel;
import com.torrolor.saga.client.model.FalkrethModel;
import com.torrolor.saga.client.model.MountainEntityModel;
import com.torrolor.saga.client.model.MountainRootModel;
import com.torrolor.saga.client.model.MountainTrunkModel;
import com.torrolor.saga.client.model.MountainVictimModel;
import com.torrolor.saga.client.model.PriestModel;
import com.torrolor.saga.client.model.RavenModel;
import com.torrolor.saga.client.model.RottenModel;
import com.torrolor.saga.client.model.RuinWhispererModel;
import com.torrolor.saga.client.model.SilentWhispererModel;
import com.torrolor.saga.client.model.ThalaghorModel;
import com.torrolor.saga.client.quest.QuestClient;
import com.torrolor.saga.client.realm.RealmClient;
import com.torrolor.saga.client.renderer.AigorthalRenderer;
import com.torrolor.saga.client.renderer.ArashMeteorRenderer;
import com.torrolor.saga.client.renderer.ArashRenderer;
import com.torrolor.saga.client.renderer.ArashRiftRenderer;
import com.torrolor.saga.client.renderer.ArmoredWhispererRenderer;
import com.torrolor.saga.client.renderer.BloodMutantRenderer;
import com.torrolor.saga.client.renderer.BloodWolfRenderer;
import com.torrolor.saga.client.renderer.CampDwellerRenderer;
import com.torrolor.saga.client.renderer.CampVictimRenderer;
import com.torrolor.saga.client.renderer.ChainedRenderer;
import com.torrolor.saga.client.renderer.EchoWhispererRenderer;
import com.torrolor.saga.client.renderer.EnergyArrowRenderer;
import com.torrolor.saga.client.renderer.FalkrethRenderer;
import com.torrolor.saga.client.renderer.MountainEntityRenderer;
import com.torrolor.saga.client.renderer.MountainRootRenderer;
import com.torrolor.saga.client.renderer.MountainVictimRenderer;
import com.torrolor.saga.client.renderer.PriestRenderer;
import com.torrolor.saga.client.renderer.RavenRenderer;
import com.torrolor.saga.client.renderer.RottenRenderer;
import com.torrolor.saga.client.renderer.RottenRootRenderer;
import com.torrolor.saga.client.renderer.RuinWhispererRenderer;
import com.torrolor.saga.client.renderer.SealSocketRenderer;
import com.torrolor.saga.client.renderer.SilentWhispererRenderer;
import com.torrolor.saga.client.renderer.ThalaghorRenderer;
import com.torrolor.saga.client.sivaros.HonogaAura;
import com.torrolor.saga.client.sivaros.KazanovKey;
import com.torrolor.saga.client.sivaros.KingSivarosLayer;
import com.torrolor.saga.client.skill.SkillClient;
import com.torrolor.saga.client.steam.SteamClient;
import com.torrolor.saga.client.underworld.HadesAura;
import com.torrolor.saga.client.underworld.PalaceAir;
import com.torrolor.saga.client.underworld.UnderworldClient;
import com.torrolor.saga.cutscene.Cutscenes;
import com.torrolor.saga.entity.AosoBoss;
import com.torrolor.saga.entity.Arash;
import com.torrolor.saga.entity.Falkreth;
import com.torrolor.saga.guide.GuideBook;
import com.torrolor.saga.hope.LastHope;
import com.torrolor.saga.item.weapon.EnergyBowItem;
import com.torrolor.saga.item.weapon.FalkrethHammerItem;
import com.torrolor.saga.registry.AosoEntities;
import com.torrolor.saga.registry.AosoFluids;
import com.torrolor.saga.registry.AosoParticles;
import com.torrolor.saga.registry.AosoSounds;
import com.torrolor.saga.registry.AosoWorld;
import com.mojang.serialization.MapCodec;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.FlameParticle;
import net.minecraft.client.renderer.block.FluidModel;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.ItemEntityRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.NoopRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.ThrownItemRenderer;
import net.minecraft.client.renderer.fog.FogData;
import net.minecraft.client.renderer.fog.environment.FogEnvironment;
import net.minecraft.client.renderer.item.properties.conditional.ConditionalItemModelProperty;
import net.minecraft.client.renderer.item.properties.numeric.RangeSelectItemModelProperty;
import net.minecraft.client.resources.model.sprite.Material;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ItemOwner;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ComputeFovModifierEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterConditionalItemModelPropertyEvent;
import net.neoforged.neoforge.client.event.RegisterCustomEnvironmentEffectRendererEvent;
import net.neoforged.neoforge.client.event.RegisterFluidModelsEvent;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;
import net.neoforged.neoforge.client.event.RegisterRangeSelectItemModelPropertyEvent;
import net.neoforged.neoforge.client.event.RegisterSpecialModelRendererEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.extensions.common.IClientFluidTypeExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;
import net.neoforged.neoforge.client.fluid.FluidTintSource;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Vector4f;
import org.jspecify.annotations.Nullable;

/** Client entry point: registers renderers, model layers, item properties,
 *  fluid visuals and the client-side hooks of the mod's systems. */
@Mod(value = "aoso", dist = Dist.CLIENT)
public final class AosoClient {
    /** Ticks of drawing after which the energy bow counts as overcharged. */
    private static final int OVERCHARGE_TICKS = 60;

    /**
     * The constructor only adds listeners and assigns hooks; the registration methods below run
     * later, when the mod bus fires each event. NeoForge picks the event type of each addListener
     * call from the parameter type of the method reference, so each private method here receives
     * exactly one kind of event.
     */
    public AosoClient(ModContainer mod, IEventBus bus) {
        // The config screen opened from the Mods list.
        mod.registerExtensionPoint(
                IConfigScreenFactory.class, (IConfigScreenFactory) ConfigurationScreen::new);
        // Each of these eleven method references handles one mod-bus registration event. Renaming
        // or changing a parameter type changes which event the method receives.
        bus.addListener(AosoClient::renderers);
        bus.addListener(AosoClient::layers);
        bus.addListener(AosoClient::armorLayers);
        bus.addListener(AosoClient::setup);
        bus.addListener(AosoClient::dimensionEffects);
        bus.addListener(AosoClient::clientExtensions);
        bus.addListener(AosoClient::specials);
        bus.addListener(AosoClient::fluidModels);
        bus.addListener(AosoClient::rangeProperties);
        bus.addListener(AosoClient::conditionProperties);
        bus.addListener(AosoClient::particles);

        // These subsystems are started without the mod bus argument, unlike the group further down
        // that is handed the bus.
        SilenceClient.register();
        AosoBossBars.register();
        CutscenePlayer.register(bus);
        // The shared Cutscenes class holds this handler as a static field, so cutscene calls made
        // through it end up in CutscenePlayer.handle on the client.
        Cutscenes.clientHandler = CutscenePlayer::handle;
        ScreenShake.register();
        SlashFx.register();
        BossFxClient.register();
        EclipseDraw.register();
        ForgeSky.register();
        ArashSky.register();

        // A boss's presence sound loops while its presence level is above zero.
        AosoBoss.onClientTick = boss -> {
            // Bosses whose presence() returns null have no loop at all. A presence level of zero
            // or below also starts nothing on this tick.
            SoundEvent presence = boss.presence();
            if (presence != null && boss.presenceLevel() > 0) {
                // Pitch is 1; the volume is the level, read through presenceLevel on each query
                // rather than fixed here.
                LoopSounds.keep(boss, presence, 1, AosoBoss::presenceLevel);
            }
        };

        // Arash's presence loop while he is in wrath and alive; its volume
        // follows his current state and drops to zero once that ends.
        Arash.onClientTick = arash -> {
            // The loop is requested only while Arash is in wrath and deathTime has not started
            // counting. The volume supplier below checks the same condition again because it is
            // read separately from this tick hook.
            if (arash.wrath() && arash.deathTime <= 0) {
                // Pitch is 0.84 while hour() is true, else 1; the supplier below gives the
                // changing volume.
                LoopSounds.keep(
                        arash,
                        AosoSounds.ARASH_PRESENCE.get(),
                        arash.hour() ? 0.84F : 1,
                        current -> {
                            // This is the same test as the outer one, applied to the entity passed
                            // in. Once wrath ends or death begins, the supplier yields 0.0 and the
                            // loop falls silent without waiting for the next tick hook.
                            if (current.wrath() && current.deathTime <= 0) {
                                int state = current.state();
                                // State 23 has a fixed, nearly silent volume of 0.05. It takes
                                // priority over the poise check below.
                                if (state == 23) {
                                    return 0.05;
                                }
                                if (state == 25) {
                                    // During state 25 the volume ramps linearly over 110 ticks and
                                    // then caps at 0.8. For example, stateTime 55 gives min(1,
                                    // 0.5) * 0.8 = 0.4, and any stateTime of 110 or more gives
                                    // 0.8.
                                    return Math.min(1.0, current.stateTime(0.0F) / 110.0) * 0.8;
                                }
                                // In every other state, broken poise halves the volume from 0.8 to
                                // 0.4.
                                return current.poise().broken() ? 0.4 : 0.8;
                            }
                            return 0.0;
                        });
            }
        };
        // These two aura renderers start without the mod bus, like the earlier group.
        HonogaAura.register();
        RoyalAura.register();

        // Title screen hooks are registered here; AosoTitleScreen handles what they do.
        AosoTitleScreen.register();

        // Shared boss code reaches the client's screen shake through this static function field.
        // Falkreth.shakeHook below is bound to the same ScreenShake::add.
        AosoBoss.SHAKE = ScreenShake::add;
        // Sky flashes only apply when a client world is loaded.
        AosoBoss.SKY_FLASH = time -> {
            // Minecraft.level is null while no world is loaded, for example on menu screens, so a
            // flash request then does nothing instead of failing.
            ClientLevel level = Minecraft.getInstance().level;
            if (level != null) {
                level.setSkyFlashTime(time);
            }
        };

        // From here on most subsystems receive the mod bus, so they can add their own mod-bus
        // listeners. PalaceAir, HadesAura, AigorthalAudio and ArmorWard are started without it.
        EclipseSky.register(bus);
        ArashTime.register(bus);
        AosoMenus.registerMod(bus);
        KazanovKey.register(bus);
        QuestClient.register(bus);
        SkillClient.register(bus);
        CosmosClient.register(bus);
        ShacklesClient.register(bus);
        UnderworldClient.register(bus);
        PalaceAir.register();
        HadesAura.register();
        EverglowClient.register(bus);
        SteamClient.register(bus);
        AigorthalAudio.register();
        // ArmorWard lives outside the client package and exposes a separate client registration,
        // which is called here.
        ArmorWard.registerClient();
        RealmClient.register(bus);
        // The guide book opens the guide screen.
        GuideBook.openScreen = () -> Minecraft.getInstance().gui.setScreen(new GuideScreen());

        // Falkreth has its own shake hook, bound to the same ScreenShake::add as AosoBoss.SHAKE,
        // so both bosses feed one screen shake.
        Falkreth.shakeHook = ScreenShake::add;

        // FOV zoom while drawing the energy bow.
        NeoForge.EVENT_BUS.addListener(AosoClient::bowZoom);

        // Reset per-frame submission state at the start of every frame.
        NeoForge.EVENT_BUS.addListener(
                (RenderFrameEvent.Pre pre) -> MultiBufferSource.Submitting.newFrame());
    }

    /** Queues the glow pipeline setup on the main thread. */
    private static void setup(FMLClientSetupEvent event) {
        // enqueueWork defers FxTypes.glowPipes until after the parallel client setup stage, when
        // it runs on the main thread.
        event.enqueueWork(FxTypes::glowPipes);
    }

    /** The {@code eye} item model property of Falkreth's hammer. */
    public record HammerEye() implements RangeSelectItemModelProperty {
        /**
         * The record has no fields, so MapCodec.unit always decodes to this one instance and
         * encodes nothing. The model JSON only needs the property's type id.
         */
        public static final MapCodec<HammerEye> CODEC = MapCodec.unit(new HammerEye());

        @Override
        public float get(
                ItemStack stack,
                @Nullable ClientLevel level,
                @Nullable ItemOwner owner,
                int seed) {
            // When the model system supplies no level, the client's current level is used instead.
            // That level can still be null when no world is loaded, and eyeOpen receives it as is.
            ClientLevel world = level != null ? level : Minecraft.getInstance().level;
            // Without an owner, or when asLivingEntity yields none, holder is null. The float
            // returned by FalkrethHammerItem.eyeOpen is the value the model's range thresholds
            // select on.
            LivingEntity holder = owner == null ? null : owner.asLivingEntity();
            return FalkrethHammerItem.eyeOpen(stack, world, holder);
        }

        @Override
        public MapCodec<HammerEye> type() {
            return CODEC;
        }
    }

    /** True while the holder has been drawing this very stack for at least
     *  {@link #OVERCHARGE_TICKS} ticks. */
    public record BowOvercharged() implements ConditionalItemModelProperty {
        /**
         * This is a unit codec for a stateless property, the same pattern as HammerEye.CODEC.
         */
        public static final MapCodec<BowOvercharged> CODEC =
                MapCodec.unit(new BowOvercharged());

        @Override
        public boolean get(
                ItemStack stack,
                @Nullable ClientLevel level,
                @Nullable LivingEntity holder,
                int seed,
                ItemDisplayContext context) {
            // The reference comparison holds only for the exact stack being drawn, so another copy
            // of the bow, or the same bow shown elsewhere, does not count. At 20 ticks per second,
            // 60 ticks is three seconds of drawing.
            return holder != null
                    && holder.isUsingItem()
                    && holder.getUseItem() == stack
                    && holder.getTicksUsingItem() >= OVERCHARGE_TICKS;
        }

        @Override
        public MapCodec<BowOvercharged> type() {
            return CODEC;
        }
    }

    private static void rangeProperties(RegisterRangeSelectItemModelPropertyEvent event) {
        // This id must match the property type named in the hammer's item model definition, or the
        // codec will not be found when models load.
        event.register(Aoso.id("eye"), HammerEye.CODEC);
    }

    private static void conditionProperties(RegisterConditionalItemModelPropertyEvent event) {
        // This registers the conditional property that the energy bow's model refers to as
        // "overcharged".
        event.register(Aoso.id("overcharged"), BowOvercharged.CODEC);
    }

    /** Narrows the FOV by up to 15% as the energy bow is drawn. */
    private static void bowZoom(ComputeFovModifierEvent event) {
        // The zoom applies only while the player is using an item whose Item is an EnergyBowItem.
        // The == false check is just a negated instanceof.
        Player player = event.getPlayer();
        if (!player.isUsingItem() || player.getUseItem().getItem() instanceof EnergyBowItem == false) {
            return;
        }
        // charge is the draw time in seconds. progress rises as its square until one second, then
        // stays at 1, so the zoom starts slowly and levels off. For example, 10 ticks gives charge
        // 0.5 and progress 0.25.
        float charge = (float) player.getTicksUsingItem() / 20.0F;
        float progress = charge > 1 ? 1 : charge * charge;
        // The zoom multiplies the modifier already computed, with at most a 15% cut: progress 0.25
        // scales it by 0.9625 and full progress by 0.85. Mth.lerp then blends from 1 toward zoom
        // by the FOV effect scale. A scale of 0 gives exactly 1, a scale of 1 gives zoom, and a
        // scale of 0.5 with zoom 0.85 gives 0.925.
        float zoom = event.getFovModifier() * (1 - 0.15F * progress);
        // Scaled by the FOV effect setting, like the vanilla effects.
        event.setNewFovModifier((float) Mth.lerp(
                Minecraft.getInstance().options.fovEffectScale().get(), 1, zoom));
    }

    /** Special model renderers of the mod's weapons. */
    private static void specials(RegisterSpecialModelRendererEvent event) {
        // Each id must match the special model type named in that weapon's item model, and the
        // constructor reference builds its renderer.
        ItemSpecials.register(event, Aoso.id("energy_bow"), EnergyBowRenderer::new);
        ItemSpecials.register(
                event, Aoso.id("abyss_greatsword"), AbyssGreatswordRenderer::new);
        ItemSpecials.register(
                event, Aoso.id("last_hope"), LastHopeRenderer::new);
    }

    /** Blood fog: dark red and very short-ranged while submerged. */
    private static void clientExtensions(RegisterClientExtensionsEvent event) {
        // The extensions are attached only to AosoFluids.BLOOD_TYPE, so other fluids keep their
        // normal fog.
        event.registerFluidType(
                new IClientFluidTypeExtensions() {
                    @Override
                    public void modifyFogColor(
                            Camera camera,
                            float darkenWorldAmount,
                            ClientLevel level,
                            int renderDistance,
                            float partialTick,
                            Vector4f color) {
                        // Only the RGB channels are replaced; the incoming alpha in color.w() is
                        // kept.
                        color.set(0.32F, 0, 0.02F, color.w());
                    }

                    @Override
                    public void modifyFogRender(
                            Camera camera,
                            @Nullable FogEnvironment environment,
                            float partialTick,
                            float renderDistance,
                            FogData data) {
                        // Both the environmental pair and the render-distance pair get the same
                        // range, so the fog is the same at any render distance. A start of -2 puts
                        // fog already at the camera, and it becomes fully dense at 3.5 blocks.
                        data.environmentalStart = -2;
                        data.environmentalEnd = 3.5F;
                        data.renderDistanceStart = -2;
                        data.renderDistanceEnd = 3.5F;
                    }
                },
                AosoFluids.BLOOD_TYPE.get());
    }

    /** Still and flowing textures of blood, without a tint. */
    private static void fluidModels(RegisterFluidModelsEvent event) {
        // One unbaked model serves both the still and the flowing blood fluid. The first material
        // is the still texture and the second is the flowing one, while the third argument and the
        // tint source are null.
        event.register(
                new FluidModel.Unbaked(
                        new Material(Aoso.id("block/blood_still")),
                        new Material(Aoso.id("block/blood_flow")),
                        null,
                        (FluidTintSource) null),
                AosoFluids.BLOOD,
                AosoFluids.FLOWING_BLOOD);
    }

    /** The blood flame uses vanilla's flame particle provider. */
    private static void particles(RegisterParticleProvidersEvent event) {
        // The raw ParticleType cast lets the blood flame type fit the generic signature of
        // registerSpriteSet. FlameParticle.Provider then builds vanilla flame particles from the
        // sprite set registered for BLOOD_FLAME.
        event.registerSpriteSet((ParticleType) AosoParticles.BLOOD_FLAME.get(), FlameParticle.Provider::new);
    }

    /** Sky and environment effects of the whisper and blood sectors. */
    private static void dimensionEffects(RegisterCustomEnvironmentEffectRendererEvent event) {
        // Each id must match the environment effects id that the corresponding dimension refers
        // to, so the whisper and blood sector skies reach their effect classes.
        Skies.register(event, Aoso.id("whisper_sector"), new WhisperSectorEffects());
        Skies.register(event, Aoso.id("blood_sector"), new BloodSectorEffects());
    }

    /**
     * Binds every entity type and block entity type to the factory that builds its renderer. The
     * raw EntityType and BlockEntityType casts let registry types with differing generic
     * parameters accept these constructor references.
     */
    private static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        // The dagger is drawn as its item at 1.2 times the normal size, and the true flag renders
        // it at full brightness whatever the light level.
        event.registerEntityRenderer(
                (EntityType) AosoEntities.ENERGY_DAGGER.get(),
                context -> new ThrownItemRenderer<>(context, 1.2F, true));
        event.registerEntityRenderer(
                (EntityType) AosoEntities.ENERGY_ARROW.get(),
                EnergyArrowRenderer::new);
        event.registerEntityRenderer(
                (EntityType) LastHope.REND.get(),
                RendRenderer::new);
        event.registerEntityRenderer(
                (EntityType) LastHope.BLACK_HOLE.get(),
                BlackHoleRenderer::new);
        // The undying item uses the vanilla item entity renderer, so it looks like a dropped item.
        event.registerEntityRenderer(
                (EntityType) LastHope.UNDYING_ITEM.get(),
                ItemEntityRenderer::new);
        event.registerEntityRenderer(
                (EntityType) AosoEntities.BLOOD_WOLF.get(),
                BloodWolfRenderer::new);
        event.registerEntityRenderer(
                (EntityType) AosoEntities.RUIN_WHISPERER.get(),
                RuinWhispererRenderer::new);
        event.registerEntityRenderer(
                (EntityType) AosoEntities.ARMORED_WHISPERER.get(),
                ArmoredWhispererRenderer::new);
        event.registerEntityRenderer(
                (EntityType) AosoEntities.ECHO_WHISPERER.get(),
                EchoWhispererRenderer::new);
        event.registerEntityRenderer(
                (EntityType) AosoEntities.SILENT_WHISPERER.get(),
                SilentWhispererRenderer::new);
        event.registerEntityRenderer(
                (EntityType) AosoEntities.THALAGHOR.get(),
                ThalaghorRenderer::new);
        event.registerEntityRenderer(
                (EntityType) AosoEntities.BLOOD_MUTANT.get(),
                BloodMutantRenderer::new);
        event.registerEntityRenderer(
                (EntityType) AosoEntities.MOUNTAIN_ENTITY.get(),
                MountainEntityRenderer::new);
        event.registerEntityRenderer(
                (EntityType) AosoEntities.MOUNTAIN_ROOT.get(),
                MountainRootRenderer::new);
        event.registerEntityRenderer(
                (EntityType) AosoEntities.MOUNTAIN_VICTIM.get(),
                MountainVictimRenderer::new);
        event.registerEntityRenderer(
                (EntityType) AosoEntities.FALKRETH.get(),
                FalkrethRenderer::new);
        event.registerEntityRenderer(
                (EntityType) AosoEntities.PRIEST.get(),
                PriestRenderer::new);
        event.registerEntityRenderer(
                (EntityType) AosoEntities.ARASH.get(),
                ArashRenderer::new);
        event.registerEntityRenderer(
                (EntityType) AosoEntities.ARASH_RIFT.get(),
                ArashRiftRenderer::new);
        // NoopRenderer draws nothing, so the galaxy entity has no visual of its own here.
        event.registerEntityRenderer(
                (EntityType) AosoEntities.ARASH_GALAXY.get(),
                NoopRenderer::new);
        event.registerEntityRenderer(
                (EntityType) AosoEntities.ARASH_METEOR.get(),
                ArashMeteorRenderer::new);
        event.registerEntityRenderer(
                (EntityType) AosoEntities.CHAINED_SMILE.get(),
                ChainedRenderer::new);
        event.registerEntityRenderer(
                (EntityType) AosoEntities.ROTTEN.get(),
                RottenRenderer::new);
        event.registerEntityRenderer(
                (EntityType) AosoEntities.ROTTEN_ROOT.get(),
                RottenRootRenderer::new);
        event.registerEntityRenderer(
                (EntityType) AosoEntities.AIGORTHAL.get(),
                AigorthalRenderer::new);
        event.registerEntityRenderer(
                (EntityType) AosoEntities.RAVEN.get(),
                RavenRenderer::new);
        event.registerEntityRenderer(
                (EntityType) AosoEntities.CAMP_DWELLER.get(),
                CampDwellerRenderer::new);
        event.registerEntityRenderer(
                (EntityType) AosoEntities.CAMP_VICTIM.get(),
                CampVictimRenderer::new);
        // The camp stone uses the default ThrownItemRenderer constructor, at normal size and
        // without the full brightness flag that the dagger uses.
        event.registerEntityRenderer(
                (EntityType) AosoEntities.CAMP_STONE.get(),
                ThrownItemRenderer::new);

        // Block entity renderers for the seal socket and the balance block are registered in the
        // same event as the entity renderers.
        event.registerBlockEntityRenderer(
                (BlockEntityType) AosoWorld.SEAL_SOCKET_BE.get(),
                SealSocketRenderer::new);
        event.registerBlockEntityRenderer(
                (BlockEntityType) LastHope.BALANCE_BE.get(),
                BalanceRenderer::new);
    }

    /** Adds the armor detail layer to players, mannequins and every renderer
     *  with a humanoid model. */
    private static void armorLayers(EntityRenderersEvent.AddLayers event) {
        // One EntityModelSet is shared by every armor detail layer created below.
        EntityModelSet models = event.getEntityModels();
        // Players and mannequins have one renderer per skin model type. A type without a renderer
        // returns null and is skipped.
        for (PlayerModelType skin : event.getSkins()) {
            LivingEntityRenderer player = event.getPlayerRenderer(skin);
            if (player != null) {
                player.addLayer(new ArmorDetailLayer<>((RenderLayerParent) player, models));
            }
            LivingEntityRenderer mannequin = event.getMannequinRenderer(skin);
            if (mannequin != null) {
                mannequin.addLayer(new ArmorDetailLayer<>((RenderLayerParent) mannequin, models));
            }
        }
        // Every other entity renderer is checked once. Renderers whose model is not humanoid get
        // no armor detail layer.
        for (EntityType<?> type : event.getEntityTypes()) {
            EntityRenderer renderer = event.getRenderer(type);
            // Humanoid renderers of either the vanilla or the compat hierarchy
            // get the layer.
            if (renderer instanceof LivingEntityRenderer living
                    && living.getModel() instanceof HumanoidModel) {
                // The raw RenderLayerParent cast lets the generic layer attach to a renderer whose
                // entity and state types are unknown here.
                living.addLayer(new ArmorDetailLayer<>((RenderLayerParent) living, models));
            } else if (renderer instanceof com.torrolor.saga.client.compat.LivingEntityRenderer compat
                    && compat.getModel() instanceof com.torrolor.saga.client.compat.HumanoidModel) {
                // Renderers from the compat hierarchy take the Legacy variant of the layer, built
                // straight from the compat renderer, with no cast needed.
                compat.addLayer(new ArmorDetailLayer.Legacy<>(compat, models));
            }
        }
    }

    /**
     * Each model layer location is paired with the factory that builds its mesh. Renderers that
     * bake a layer need its location registered here. The meteor's layer is owned by its renderer,
     * and the folk and king layers come from classes outside the model package.
     */
    private static void layers(EntityRenderersEvent.RegisterLayerDefinitions event) {
        event.registerLayerDefinition(FolkLayers.FOLK, FolkLayers::folk);
        event.registerLayerDefinition(KingSivarosLayer.LAYER, KingSivarosLayer::create);
        event.registerLayerDefinition(FolkLayers.CITIZEN, FolkLayers::citizen);
        event.registerLayerDefinition(BloodWolfModel.LAYER, BloodWolfModel::createBodyLayer);
        event.registerLayerDefinition(RuinWhispererModel.LAYER, RuinWhispererModel::createBodyLayer);
        event.registerLayerDefinition(ArmoredWhispererModel.LAYER, ArmoredWhispererModel::createBodyLayer);
        event.registerLayerDefinition(EchoWhispererModel.LAYER, EchoWhispererModel::createBodyLayer);
        event.registerLayerDefinition(SilentWhispererModel.LAYER, SilentWhispererModel::createBodyLayer);
        event.registerLayerDefinition(ThalaghorModel.LAYER, ThalaghorModel::createBodyLayer);
        event.registerLayerDefinition(BloodMutantModel.LAYER, BloodMutantModel::createBodyLayer);
        event.registerLayerDefinition(MountainEntityModel.LAYER, MountainEntityModel::createBodyLayer);
        event.registerLayerDefinition(MountainRootModel.LAYER, MountainRootModel::createBodyLayer);
        event.registerLayerDefinition(MountainVictimModel.LAYER, MountainVictimModel::createBodyLayer);
        event.registerLayerDefinition(MountainTrunkModel.LAYER, MountainTrunkModel::createBodyLayer);
        event.registerLayerDefinition(FalkrethModel.LAYER, FalkrethModel::createBodyLayer);
        event.registerLayerDefinition(PriestModel.LAYER, PriestModel::createBodyLayer);
        event.registerLayerDefinition(ArashModel.LAYER, ArashModel::createBodyLayer);
        event.registerLayerDefinition(ArashMeteorRenderer.LAYER, ArashMeteorRenderer::createLayer);
        event.registerLayerDefinition(ChainedModel.LAYER, ChainedModel::createBodyLayer);
        event.registerLayerDefinition(RottenModel.LAYER, RottenModel::createBodyLayer);
        event.registerLayerDefinition(AigorthalModel.LAYER, AigorthalModel::createBodyLayer);
        event.registerLayerDefinition(RavenModel.LAYER, RavenModel::createBodyLayer);
    }
}
