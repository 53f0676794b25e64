/*
 * Serves as the mod's entry point: the loader builds one Aoso, passing in the mod event bus and
 * the container, and the constructor does all of the wiring. It registers content and the local
 * config. It then hooks static handlers onto two buses: the mod bus for load-time work such as
 * entity attributes, spawn placements, creative tabs and network payloads, and the NeoForge game
 * bus for runtime events. Per-player post-tick handlers are wrapped by Safe.guard, which catches a
 * RuntimeException or LinkageError, logs it rationed under the given name, and lets the tick go
 * on. Event priorities order handlers that share an event, and id builds identifiers in the mod's
 * namespace.
 */
package com.torrolor.saga;

import com.torrolor.saga.abyss.AbyssalArmorItem;
import com.torrolor.saga.armor.ArmorWard;
import com.torrolor.saga.combat.HealthCeiling;
import com.torrolor.saga.combat.SlowMo;
import com.torrolor.saga.config.AosoConfig;
import com.torrolor.saga.cosmos.Cosmos;
import com.torrolor.saga.cosmos.CosmosNet;
import com.torrolor.saga.cosmos.KricklesReset;
import com.torrolor.saga.cosmos.Voyages;
import com.torrolor.saga.cutscene.Cutscenes;
import com.torrolor.saga.entity.BloodSpray;
import com.torrolor.saga.entity.EchoWhisperer;
import com.torrolor.saga.entity.Raven;
import com.torrolor.saga.entity.SilentWhisperer;
import com.torrolor.saga.entity.boss.BossCommands;
import com.torrolor.saga.entity.boss.ShieldParry;
import com.torrolor.saga.everglow.CrownOfGlowItem;
import com.torrolor.saga.everglow.EverglowLife;
import com.torrolor.saga.fx.BossFx;
import com.torrolor.saga.fx.Slashes;
import com.torrolor.saga.guide.GuideBook;
import com.torrolor.saga.item.SwordBoost;
import com.torrolor.saga.item.armor.BloodArmorItem;
import com.torrolor.saga.item.armor.KrekelsArmorItem;
import com.torrolor.saga.item.weapon.FalkrethHammerItem;
import com.torrolor.saga.item.weapon.PriestStaffItem;
import com.torrolor.saga.quest.QuestNet;
import com.torrolor.saga.quest.QuestServer;
import com.torrolor.saga.realm.Realm;
import com.torrolor.saga.realm.RealmEvents;
import com.torrolor.saga.registry.AosoCreativeTabs;
import com.torrolor.saga.registry.AosoEntities;
import com.torrolor.saga.registry.AosoRegistries;
import com.torrolor.saga.sivaros.KazanovCall;
import com.torrolor.saga.sivaros.Sivaros;
import com.torrolor.saga.sivaros.SivarosCommands;
import com.torrolor.saga.sivaros.SivarosEvent;
import com.torrolor.saga.sivaros.SivarosKingdom;
import com.torrolor.saga.sivaros.WrathPower;
import com.torrolor.saga.skill.SkillNet;
import com.torrolor.saga.skill.SkillServer;
import com.torrolor.saga.steam.SteamCity;
import com.torrolor.saga.steam.SteamFolk;
import com.torrolor.saga.underworld.ForgePalace;
import com.torrolor.saga.underworld.SeaGates;
import com.torrolor.saga.underworld.life.UnderworldLife;
import com.torrolor.saga.underworld.lords.HadesDeals;
import com.torrolor.saga.underworld.lords.LordsArmorItem;
import com.torrolor.saga.underworld.lords.LordsQuest;
import com.torrolor.saga.underworld.lords.UnderworldLords;
import com.torrolor.saga.world.CampBeds;
import com.torrolor.saga.world.CellarRetrofit;
import com.torrolor.saga.world.EclipseWatch;
import com.torrolor.saga.world.SectorEvents;
import com.torrolor.saga.world.SectorGates;
import com.torrolor.saga.world.Shackles;
import com.mojang.logging.LogUtils;

import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import org.slf4j.Logger;

/**
 * The main mod class. Everything AOSO adds starts here.
 */
@Mod(Aoso.MODID)
public final class Aoso {

    public static final String MODID = "aoso";
    /**
     * One logger shared through this static field; commonSetup writes its setup line here.
     */
    public static final Logger LOG = LogUtils.getLogger();

    /**
     * All listeners are attached in this constructor. The modBus calls are load-time hooks, and
     * the NeoForge.EVENT_BUS calls further down are game events.
     */
    public Aoso(IEventBus modBus, ModContainer container) {
        // Register all AOSO content.
        AosoRegistries.register(modBus);

        // AOSO's config, registered as a local config.
        container.registerConfig(ModConfig.Type.LOCAL, AosoConfig.SPEC);

        // A bound method reference, so commonSetup runs on this instance rather than as a static
        // handler.
        modBus.addListener(this::commonSetup);
        // Attribute and spawn-placement hooks for the entities behind AosoEntities; the other
        // content areas add their own hooks a little further down.
        modBus.addListener(AosoEntities::attributes);
        modBus.addListener(AosoEntities::spawnPlacements);

        // Put AOSO's items in the creative tabs where a player looks for them.
        modBus.addListener(AosoCreativeTabs::vanillaTabs);

        // Cutscenes: register the packets.
        modBus.addListener(Cutscenes::registerPayloads);
        // Each content area registers its own network payloads through its own listener, the same
        // way Cutscenes does.
        modBus.addListener(CosmosNet::register);
        modBus.addListener(QuestNet::register);
        modBus.addListener(SkillNet::register);
        modBus.addListener(Slashes::register);
        modBus.addListener(BossFx::register);
        modBus.addListener(Shackles::register);
        // Attribute and spawn-placement listeners for the remaining content areas; like the ones
        // above, they sit on the mod bus, not the game bus.
        modBus.addListener(Cosmos::attributes);
        modBus.addListener(Sivaros::attributes);
        modBus.addListener(UnderworldLife::attributes);
        modBus.addListener(UnderworldLife::spawnPlacements);
        modBus.addListener(UnderworldLords::attributes);
        modBus.addListener(EverglowLife::attributes);
        modBus.addListener(EverglowLife::spawnPlacements);
        modBus.addListener(SteamFolk::attributes);
        modBus.addListener(Realm::attributes);
        modBus.addListener(SteamFolk::spawnPlacements);
        // From here on, listeners go on the game bus, and the bus works out the event type from
        // the handler's parameter. Only the player-tick handlers below are wrapped by Safe.guard;
        // plain references like this one are not, so a throw from them is not caught or rationed
        // by Safe.
        NeoForge.EVENT_BUS.addListener(ShieldParry::onBlock);
        NeoForge.EVENT_BUS.addListener(SlowMo::onServerTick);
        NeoForge.EVENT_BUS.addListener(SlowMo::onStopping);
        // Safe.guard returns a generic Consumer, so the PlayerTickEvent.Post class is passed
        // explicitly to tell the bus which event to deliver. The name string is the key Safe
        // counts failures by. A handler that throws on every tick is logged in full on its first
        // failure, then again only on the 1000th, 2000th and so on. Two wrappers given the same
        // name would share one count.
        NeoForge.EVENT_BUS.addListener(PlayerTickEvent.Post.class,
                Safe.guard("RealmEvents tick", RealmEvents::onPlayerTick));
        NeoForge.EVENT_BUS.addListener(RealmEvents::onBreak);
        NeoForge.EVENT_BUS.addListener(RealmEvents::onLogout);
        NeoForge.EVENT_BUS.addListener(EverglowLife::onDamage);
        NeoForge.EVENT_BUS.addListener(PlayerTickEvent.Post.class,
                Safe.guard("CrownOfGlowItem tick", CrownOfGlowItem::onPlayerTick));
        NeoForge.EVENT_BUS.addListener(SteamCity::onLevelTick);
        NeoForge.EVENT_BUS.addListener(HadesDeals::registerCommands);
        NeoForge.EVENT_BUS.addListener(BossCommands::register);
        NeoForge.EVENT_BUS.addListener(SivarosCommands::register);
        NeoForge.EVENT_BUS.addListener(KricklesReset::register);
        NeoForge.EVENT_BUS.addListener(KricklesReset::onAboutToStart);
        NeoForge.EVENT_BUS.addListener(SivarosEvent::onLevelTick);
        NeoForge.EVENT_BUS.addListener(LordsQuest::onServerTick);
        // Once the server has started, the Sivaros plan runs on a
        // low-priority background daemon thread.
        NeoForge.EVENT_BUS.addListener((ServerStartedEvent e) -> {
            // A new thread is started each time ServerStartedEvent fires, so a game that starts a
            // server more than once gets one thread per start. SivarosKingdom.plan runs off the
            // server thread.
            Thread t = new Thread(
                SivarosKingdom::plan, "AOSO Sivaros plan");
            // Daemon, so the JVM can exit without waiting for the plan to finish.
            t.setDaemon(true);
            // Lowest scheduling priority, a hint for the OS to favour the server and other threads
            // over the plan.
            t.setPriority(Thread.MIN_PRIORITY);
            t.start();
        });
        NeoForge.EVENT_BUS.addListener(SivarosEvent::onDamage);
        NeoForge.EVENT_BUS.addListener(SivarosEvent::onBreak);
        NeoForge.EVENT_BUS.addListener(SivarosEvent::onPlace);
        NeoForge.EVENT_BUS.addListener(SivarosEvent::onRightClick);
        NeoForge.EVENT_BUS.addListener(SivarosEvent::onLeftClick);
        NeoForge.EVENT_BUS.addListener(SivarosEvent::onDeath);
        NeoForge.EVENT_BUS.addListener(SivarosEvent::onLogin);
        NeoForge.EVENT_BUS.addListener(SivarosEvent::onChangedDimension);
        NeoForge.EVENT_BUS.addListener(PlayerTickEvent.Post.class,
                Safe.guard("WrathPower tick", WrathPower::onPlayerTick));
        NeoForge.EVENT_BUS.addListener(WrathPower::onDamage);
        NeoForge.EVENT_BUS.addListener(WrathPower::onRightClickBlock);
        NeoForge.EVENT_BUS.addListener(WrathPower::onServerTick);
        NeoForge.EVENT_BUS.addListener(ForgePalace::onChunkLoad);
        NeoForge.EVENT_BUS.addListener(ForgePalace::onLevelTick);
        NeoForge.EVENT_BUS.addListener(PlayerTickEvent.Post.class,
                Safe.guard("HadesDeals tick", HadesDeals::onPlayerTick));
        NeoForge.EVENT_BUS.addListener(HadesDeals::onDeath);
        NeoForge.EVENT_BUS.addListener(UnderworldLords::onDamage);
        NeoForge.EVENT_BUS.addListener(PlayerTickEvent.Post.class,
                Safe.guard("LordsArmorItem tick", LordsArmorItem::onPlayerTick));
        NeoForge.EVENT_BUS.addListener(EchoWhisperer::onChat);
        NeoForge.EVENT_BUS.addListener(PlayerTickEvent.Post.class,
                Safe.guard("FalkrethHammerItem tick", FalkrethHammerItem::onPlayerTick));
        NeoForge.EVENT_BUS.addListener(FalkrethHammerItem::onServerTick);
        NeoForge.EVENT_BUS.addListener(FalkrethHammerItem::onFall);
        NeoForge.EVENT_BUS.addListener(FalkrethHammerItem::onIncomingDamage);
        NeoForge.EVENT_BUS.addListener(PlayerTickEvent.Post.class,
                Safe.guard("PriestStaffItem tick", PriestStaffItem::onPlayerTick));
        NeoForge.EVENT_BUS.addListener(PlayerTickEvent.Post.class,
                Safe.guard("KrekelsArmorItem tick", KrekelsArmorItem::onPlayerTick));
        NeoForge.EVENT_BUS.addListener(PlayerTickEvent.Post.class,
                Safe.guard("AbyssalArmorItem tick", AbyssalArmorItem::onPlayerTick));
        NeoForge.EVENT_BUS.addListener(BloodArmorItem::onDamage);
        NeoForge.EVENT_BUS.addListener(BloodArmorItem::onEffect);
        // These two classes are not passed to addListener; their register methods are called
        // directly here.
        ArmorWard.register();
        SwordBoost.register();
        NeoForge.EVENT_BUS.addListener(PriestStaffItem::onServerTick);
        NeoForge.EVENT_BUS.addListener(SilentWhisperer::onGameEvent);
        NeoForge.EVENT_BUS.addListener(BloodSpray::tick);
        NeoForge.EVENT_BUS.addListener(EclipseWatch::onLevelTick);
        NeoForge.EVENT_BUS.addListener(KazanovCall::onServerTick);
        NeoForge.EVENT_BUS.addListener(PlayerTickEvent.Post.class,
                Safe.guard("KazanovCall tick", KazanovCall::onPlayerTick));
        NeoForge.EVENT_BUS.addListener(Cutscenes::onDamage);
        NeoForge.EVENT_BUS.addListener(PlayerTickEvent.Post.class,
                Safe.guard("Cutscenes tick", Cutscenes::onPlayerTick));
        NeoForge.EVENT_BUS.addListener(Cutscenes::onLogout);
        NeoForge.EVENT_BUS.addListener(Cutscenes::onRespawn);
        NeoForge.EVENT_BUS.addListener(Cutscenes::onChangedDimension);
        // HIGHEST makes SectorEvents handle this event before every listener of the same event
        // registered at a lower priority.
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST,
                SectorEvents::onRightClickBlock);
        NeoForge.EVENT_BUS.addListener(SectorEvents::onPortalSpawn);
        NeoForge.EVENT_BUS.addListener(SectorEvents::onLevelLoad);
        NeoForge.EVENT_BUS.addListener(SectorEvents::onChangedDimension);
        NeoForge.EVENT_BUS.addListener(Raven::onLevelTick);
        NeoForge.EVENT_BUS.addListener(SectorGates::onLevelTick);
        NeoForge.EVENT_BUS.addListener(SectorGates::onTravel);
        NeoForge.EVENT_BUS.addListener(SectorGates::onDeath);
        NeoForge.EVENT_BUS.addListener(SectorGates::onRespawn);
        NeoForge.EVENT_BUS.addListener(Shackles::onServerTick);
        NeoForge.EVENT_BUS.addListener(Shackles::onLogout);
        NeoForge.EVENT_BUS.addListener(Shackles::onDeath);
        NeoForge.EVENT_BUS.addListener(Shackles::onRightClickBlock);
        NeoForge.EVENT_BUS.addListener(Shackles::onRightClickItem);
        NeoForge.EVENT_BUS.addListener(Shackles::onLeftClickBlock);
        NeoForge.EVENT_BUS.addListener(Shackles::onEntityInteract);
        NeoForge.EVENT_BUS.addListener(Shackles::onAttack);
        NeoForge.EVENT_BUS.addListener(CellarRetrofit::onLevelTick);
        NeoForge.EVENT_BUS.addListener(CampBeds::onLevelTick);
        NeoForge.EVENT_BUS.addListener(GuideBook::onLogin);
        NeoForge.EVENT_BUS.addListener(QuestServer::onLogin);
        NeoForge.EVENT_BUS.addListener(QuestServer::onLogout);
        NeoForge.EVENT_BUS.addListener(QuestServer::onClone);
        NeoForge.EVENT_BUS.addListener(QuestServer::onRespawn);
        NeoForge.EVENT_BUS.addListener(PlayerTickEvent.Post.class,
                Safe.guard("QuestServer tick", QuestServer::onPlayerTick));
        // LOWEST, so QuestServer handles this death event only after every higher-priority
        // listener of it has run.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, QuestServer::onDeath);
        NeoForge.EVENT_BUS.addListener(QuestServer::onInteract);
        NeoForge.EVENT_BUS.addListener(QuestServer::registerCommands);
        // HIGH: the one-time grant counts the quests done before this login, ahead of the quest
        // sweep, which pays the ones met now itself.
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGH, SkillServer::onLogin);
        // Both at LOWEST, so HealthCeiling handles login and respawn only after every
        // higher-priority listener of those events has run.
        NeoForge.EVENT_BUS.addListener(
            EventPriority.LOWEST, HealthCeiling::onLogin);
        NeoForge.EVENT_BUS.addListener(
            EventPriority.LOWEST, HealthCeiling::onRespawn);
        NeoForge.EVENT_BUS.addListener(PlayerTickEvent.Post.class,
                Safe.guard("HealthCeiling tick", HealthCeiling::onTick));
        NeoForge.EVENT_BUS.addListener(SkillServer::onLogout);
        NeoForge.EVENT_BUS.addListener(SkillServer::onRespawn);
        NeoForge.EVENT_BUS.addListener(SkillServer::onClone);
        // onDeath runs at LOWEST, after the higher-priority listeners of its event, while
        // onPlayerDeath on the next line runs at HIGH, ahead of the NORMAL ones.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, SkillServer::onDeath);
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGH, SkillServer::onPlayerDeath);
        NeoForge.EVENT_BUS.addListener(SkillServer::onCrit);
        NeoForge.EVENT_BUS.addListener(SkillServer::onIncoming);
        NeoForge.EVENT_BUS.addListener(SkillServer::onDamaged);
        NeoForge.EVENT_BUS.addListener(SkillServer::onHeal);
        NeoForge.EVENT_BUS.addListener(SkillServer::onEffect);
        NeoForge.EVENT_BUS.addListener(SkillServer::onDrops);
        NeoForge.EVENT_BUS.addListener(SkillServer::onExperience);
        NeoForge.EVENT_BUS.addListener(SkillServer::onBlockDrops);
        NeoForge.EVENT_BUS.addListener(SkillServer::onXp);
        NeoForge.EVENT_BUS.addListener(PlayerTickEvent.Post.class,
                Safe.guard("SkillServer tick", SkillServer::onTick));
        NeoForge.EVENT_BUS.addListener(SkillServer::registerCommands);
        NeoForge.EVENT_BUS.addListener(CampBeds::onRightClickBlock);
        NeoForge.EVENT_BUS.addListener(Voyages::onServerTick);
        NeoForge.EVENT_BUS.addListener(Voyages::onDamage);
        NeoForge.EVENT_BUS.addListener(Voyages::onMount);
        NeoForge.EVENT_BUS.addListener(Voyages::onLogout);
        NeoForge.EVENT_BUS.addListener(Voyages::onLogin);
        NeoForge.EVENT_BUS.addListener(Voyages::onBreak);
        NeoForge.EVENT_BUS.addListener(Voyages::onPlace);
        // HIGHEST for use and left click, so Voyages sees these events before any lower-priority
        // listener of them.
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, Voyages::onUse);
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, Voyages::onLeftClick);
        NeoForge.EVENT_BUS.addListener(Voyages::onBlast);
        // Like ForgePalace above, SeaGates pairs a chunk-load hook with a per-level tick hook.
        NeoForge.EVENT_BUS.addListener(SeaGates::onChunkLoad);
        NeoForge.EVENT_BUS.addListener(SeaGates::onLevelTick);
    }

    /**
     * Runs once during common setup; logging this line is all it does.
     */
    private void commonSetup(FMLCommonSetupEvent event) {
        LOG.info("AOSO: the Korz is listening.");
    }

    /** Convenience helper: an identifier in AOSO's own namespace. */
    public static Identifier id(String path) {
        // Joins MODID and path as namespace and path, so id("raven") gives aoso:raven. The path
        // must use only lower-case letters, digits and _ - . /, since fromNamespaceAndPath
        // validates it.
        return Identifier.fromNamespaceAndPath(MODID, path);
    }
}
