/*
 * Runs a server-side story quest as a static state machine: a per-player stage number kept in
 * persistent player data records long-term progress, while the static phase, tick counter and
 * entity UUIDs track the one scene currently running for a single hero. onServerTick counts ticks;
 * while the phase is NONE it scans players once a second through look to pick a hero and start a
 * phase, and otherwise dispatches to the current phase's handler. Handlers fire lines, effects and
 * spawns at exact tick counts and call to() to move on. Entity hooks (hefastosFell, onCalm,
 * hadesYielded) and the command helper also jump phases from outside the tick, and stop() despawns
 * companions, clears the shared state and returns to NONE.
 */
package com.torrolor.saga.underworld.lords;

import com.torrolor.saga.cosmos.CosmosNet;
import net.minecraft.world.item.component.SwingAnimation;
import com.torrolor.saga.cutscene.Cutscenes;
import com.torrolor.saga.fx.BossFx;
import com.torrolor.saga.sivaros.SivarosFolk;
import com.torrolor.saga.steam.SteamCity;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.Prediction;
import net.minecraft.world.BossEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * The Lords of Hell quest, driven phase by phase from the server tick.
 *
 * Persisted progress: 0 = not begun, 1 = on the way to Hefastos,
 * 2 = on the way to Hades, 3 = done.
 */
public final class LordsQuest {

    /**
     * Key under the persisted player compound that holds the stage number; a missing key reads as
     * NOT_BEGUN through stage's default of 0.
     */
    static final String KEY = "aoso_lords";

    /** Persisted stages. */
    public static final int NOT_BEGUN = 0;
    /**
     * In the story flow the stage only moves forward: allies writes 1, hefastosFell writes 2,
     * finish writes 3. The command helper can set any of them, including back to 0.
     */
    public static final int TO_HEFASTOS = 1;
    public static final int TO_HADES = 2;
    public static final int DONE = 3;

    /** The phases of the running quest. */
    public enum Phase {
        /**
         * PALACE and FURNACE are open-ended fight phases left only through stop or an outside hook
         * (hefastosFell, hadesYielded); the others are timed scenes that advance on fixed tick
         * counts.
         */
        NONE, PROLOGUE, ALLIES, PALACE, FALLEN, PULLED, FURNACE, ENDING
    }

    /**
     * Static, so one scene runs per server at a time, shared by every player; only the hero's
     * handler is ticked.
     */
    private static Phase phase = Phase.NONE;
    /**
     * Ticks since the last to(); it is reset to 0 there and incremented before dispatch, so a
     * handler's first call sees 1. Scenes schedule events by exact equality with this count.
     */
    private static int ticks;

    /**
     * Player the running scene belongs to; onServerTick stops the quest as soon as this player is
     * not in the player list.
     */
    private static UUID hero;
    /**
     * Companion entity UUIDs, resolved by level.getEntity at each use, so a discarded or unloaded
     * companion simply reads as absent.
     */
    private static UUID ozmak;
    private static UUID kudler;
    private static UUID eva;
    private static UUID honoga;
    /**
     * The rising Hades spawned during FALLEN; discarded at tick 730 of that scene or by stop.
     */
    private static UUID apparition;
    /**
     * The Hades bound to the quest in FURNACE and ENDING; finish clears it, stop does not.
     */
    @Nullable
    private static UUID hades;
    /**
     * Block the rising scene is centred on; set by hefastosFell or the fallen command, and left in
     * place by stop.
     */
    @Nullable
    private static BlockPos pool;

    /** The server the static state belongs to. */
    @Nullable
    private static MinecraftServer owner;

    private static boolean sawHefastos;
    private static int sawAt;
    /**
     * Tick count of the last bark; bark waits until ticks is at least 520 past it. It is not reset
     * by to().
     */
    private static int barkAt;

    /**
     * One red boss bar reused as the objective display; objective() renames it and shows it to the
     * hero only, stop hides it.
     */
    private static final ServerBossEvent OBJECTIVE = new ServerBossEvent(Component.empty(),
            BossEvent.BossBarColor.RED, BossEvent.BossBarOverlay.PROGRESS);

    /**
     * Holds only static members and is never instantiated.
     */
    private LordsQuest() {
    }

    // ------------------------------------------------------------------
    // Persistence
    // ------------------------------------------------------------------

    private static CompoundTag kept(Player player) {
        // getCompoundOrEmpty hands back an empty tag when the key is missing. Putting it back attaches
        // that tag, so values written through the returned tag are kept.
        CompoundTag tag = player.getPersistentData();
        CompoundTag persisted = tag.getCompoundOrEmpty("PlayerPersisted");
        tag.put("PlayerPersisted", persisted);
        return persisted;
    }

    /** The player's stage in the story. */
    public static int stage(Player player) {
        // Returns 0, NOT_BEGUN, when the key was never written.
        return kept(player).getIntOr(KEY, 0);
    }

    /** Set the player's stage directly. */
    public static void setStage(Player player, int stage) {
        // Writes through the sub-tag that kept attached, so the value stays with the player's
        // data; any int is stored without a range check.
        kept(player).putInt(KEY, stage);
    }

    /**
     * Read-only view of the running phase for other code.
     */
    public static Phase phase() {
        return phase;
    }

    /** Whether the quest calls this player — on the way to Hefastos, in survival. */
    public static boolean calls(Player player) {
        // A null player returns false before stage is read; creative and spectator players never
        // count.
        return player != null && stage(player) == TO_HEFASTOS
                && !player.isCreative() && !player.isSpectator();
    }

    // ------------------------------------------------------------------
    // Spine accessors
    // ------------------------------------------------------------------

    /** Whether {@code hades} is the quest's Hades during the ending. */
    static boolean holds(Hades hades) {
        // The UUID test keeps any other Hades in the world from counting during the ending.
        return phase == Phase.ENDING && hades.getUUID().equals(LordsQuest.hades);
    }

    /** The yield cutscene for this Hades — the quest's own if he is the quest's king. */
    static String yieldScene(Hades hades) {
        // The quest scene plays only while FURNACE runs and this is the bound Hades; any other
        // Hades, or the same one in another phase, gets the generic scene.
        return phase == Phase.FURNACE
                && hades.getUUID().equals(LordsQuest.hades) ? "lords_hades_yield" : "hades_yield";
    }

    /** Hades yielded: if he is the quest's king in the furnace, the ending begins. */
    static void hadesYielded(Hades hades) {
        // The UUID check keeps a yield by any other Hades from starting the ending; to() resets
        // ticks, so ending begins at tick 1.
        if (phase == Phase.FURNACE && hades.getUUID().equals(LordsQuest.hades)) {
            to(Phase.ENDING);
        }
    }

    /** A thing the allies may fight — lords included, the Sivaros folk and players excluded. */
    public static boolean foe(LivingEntity entity) {
        // Dead entities, players and all Sivaros folk, the allies among them, are never targets.
        if (!entity.isAlive() || entity instanceof Player || entity instanceof SivarosFolk) {
            return false;
        }
        if (entity instanceof Hefastos hefastos) {
            // Hefastos stays a foe only until he starts dying.
            return !hefastos.isDeadOrDying();
        }
        if (entity instanceof Hades hades) {
            byte pose = hades.pose();
            // Hades counts only when he is not an apparition, not calm, not beaten and not in one
            // of four excluded pose values; otherwise the allies leave him alone.
            return !hades.isApparition() && !hades.calm() && !hades.beaten()
                    && pose != 17 && pose != 16
                    && pose != 15 && pose != 1;
        }
        // Serpents always count while alive.
        if (entity instanceof HadesSerpent) {
            return true;
        }
        // Anything else is a foe only if it implements Enemy.
        return entity instanceof Enemy;
    }

    /** The nearest foe within {@code range}, or null. */
    @Nullable
    public static LivingEntity nearestFoe(LivingEntity from, double range) {
        Level level = from.level();
        LivingEntity best = null;
        // Starting from range squared drops foes inside the inflated box but beyond range in
        // straight-line distance, such as near its corners. Example: range 24 gives bestSq 576, so
        // a foe 17 blocks off on both x and z (578) is skipped.
        double bestSq = range * range;
        for (LivingEntity entity : level.getEntitiesOfClass(LivingEntity.class,
                from.getBoundingBox().inflate(range), LordsQuest::foe)) {
            double sq = from.distanceToSqr(entity);
            // Strict less-than keeps the first of equally near foes in iteration order.
            if (sq < bestSq) {
                bestSq = sq;
                best = entity;
            }
        }
        return best;
    }

    // ------------------------------------------------------------------
    // Hefastos falls
    // ------------------------------------------------------------------

    /** Hefastos is beaten for good — find the hero and bring the story up. */
    static void hefastosFell(ServerLevel level, Hefastos hefastos) {
        // The running hero is preferred; the area is searched only when no hero is online.
        ServerPlayer player = heroPlayer(level.getServer());
        if (player == null) {
            // Any player in a box 72 blocks around Hefastos at stage TO_HEFASTOS qualifies; with
            // several, the last one the search returns wins.
            for (ServerPlayer candidate : level.getEntitiesOfClass(ServerPlayer.class,
                    hefastos.getBoundingBox().inflate(72.0))) {
                if (stage(candidate) == TO_HEFASTOS) {
                    player = candidate;
                }
            }
        }
        // A hero who is not at TO_HEFASTOS, such as one already past it, returns here, so the
        // story is not advanced twice.
        if (player == null || stage(player) != TO_HEFASTOS) {
            return;
        }
        setStage(player, TO_HADES);
        hero = player.getUUID();
        // The rising scene is centred on Hefastos's home if he has one, else on where he fell.
        pool = hefastos.home() != null ? hefastos.home() : hefastos.blockPosition();
        // Jumps straight to FALLEN from whatever phase is running.
        to(Phase.FALLEN);
    }

    // ------------------------------------------------------------------
    // Hades calms
    // ------------------------------------------------------------------

    /**
     * Hades calmed in the Steam City — hand him to the quest if a hero is near.
     *
     * @return true if the story owns this moment
     */
    static boolean onCalm(Hades hades, ServerLevel level) {
        // Calms outside the Steam City are left to Hades's own handling by returning false.
        if (level.dimension() != SteamCity.STEAM_CITY) {
            return false;
        }
        // In PULLED the pulled handler picks up a calm king itself, and in ENDING he is already
        // bound, so the calm is claimed with no further action.
        if (phase == Phase.PULLED || phase == Phase.ENDING) {
            return true; // the quest already has him
        }
        // Searches a box 36 blocks across each way and 12 up or down around Hades.
        for (ServerPlayer player : level.getEntitiesOfClass(ServerPlayer.class,
                hades.getBoundingBox().inflate(36.0, 12.0, 36.0))) {
            if (player.isSpectator() || player.isCreative()
                    || stage(player) != TO_HADES) {
                continue;
            }
            // While a scene is running only its own hero can take this calm; when the quest is
            // idle any qualifying player becomes the hero.
            if (hero != null && !hero.equals(player.getUUID())
                    && phase != Phase.NONE) {
                continue;
            }
            // A player mid-cutscene still claims the moment but nothing starts, so a later calm
            // can try again.
            if (Cutscenes.isWatching(player)) {
                return true;
            }
            // Binding hero and Hades here lets onServerTick take over on the next tick even if the
            // quest was idle.
            hero = player.getUUID();
            LordsQuest.hades = hades.getUUID();
            // Re-entering FURNACE would reset ticks, so it is skipped when already there.
            if (phase != Phase.FURNACE) {
                to(Phase.FURNACE);
            }
            // The long price scene plays once per player because PRICE_SEEN is written before
            // provoking; every later calm plays the short wrath scene with a spoken line instead.
            if (!kept(player).getBooleanOr(PRICE_SEEN, false)) {
                kept(player).putBoolean(PRICE_SEEN, true);
                hades.questProvoke(player, "lords_hades_price", 200, 116);
            } else {
                hades.questProvoke(player, "hades_wrath", 80, 0);
                hadesSays(hades, "aoso.lords.hades.again");
            }
            objective("aoso.lords.obj.hades");
            return true;
        }
        // False when no eligible player was nearby, which leaves the calm to Hades.
        return false;
    }

    /**
     * Horizontal circle around the palace point x 0, z -360, plus a height band of 24 to 134
     * exclusive. Example: (50, 70, -300) gives dx 50 and dz 60, squared sum 6100, inside radius
     * 118 (13924).
     */
    private static boolean nearPalace(Player player, double radius) {
        double dx = player.getX() - 0.0;
        double dz = player.getZ() - -360.0;
        return dx * dx + dz * dz < radius * radius
                && player.getY() > 24 && player.getY() < 134;
    }

    /**
     * Horizontal circle around x 0, z -343 with no height limit. Example: radius 70 admits (40, y,
     * -300), since 1600 + 1849 = 3449 is below 4900.
     */
    private static boolean nearThrone(Player player, double radius) {
        double dx = player.getX();
        double dz = player.getZ() - -343.0;
        return dx * dx + dz * dz < radius * radius;
    }

    // ------------------------------------------------------------------
    // Spine control
    // ------------------------------------------------------------------

    static final String PRICE_SEEN = "aoso_lords_price_seen";

    /**
     * Every phase change goes through here so ticks restarts at 0; handlers that key on ticks == 1
     * depend on it.
     */
    private static void to(Phase next) {
        phase = next;
        ticks = 0;
    }

    /**
     * Companions fade with fadeAway(1) and the apparition is discarded in every loaded level, then
     * the scene UUIDs and the Hefastos flag are cleared and the objective hidden; the bound Hades
     * UUID and pool are left untouched.
     */
    private static void stop(MinecraftServer server) {
        for (ServerLevel level : server.getAllLevels()) {
            // Each level is searched because the companions may sit in another dimension than the
            // hero.
            for (UUID id : new UUID[] {ozmak, kudler, eva, honoga}) {
                if (id != null && level.getEntity(id) instanceof SivarosFolk folk) {
                    folk.fadeAway(1);
                }
            }
            if (apparition != null && level.getEntity(apparition) instanceof Hades hades) {
                hades.discard();
            }
        }
        apparition = null;
        honoga = null;
        eva = null;
        kudler = null;
        ozmak = null;
        hero = null;
        sawHefastos = false;
        // Removing viewers and hiding the bar keeps it off every screen until objective shows it
        // again.
        OBJECTIVE.removeAllPlayers();
        OBJECTIVE.setVisible(false);
        to(Phase.NONE);
    }

    // ==================================================================
    // THE SPINE
    // ==================================================================

    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        // A new server in the same game session starts from fresh static state.
        if (server != owner) {
            owner = server;
            // On the first tick owner is null, so this also runs once at startup and leaves the
            // phase at NONE.
            stop(server);
        }
        // Incremented before dispatch so the first handler call after to() sees ticks == 1.
        ticks++;
        if (phase == Phase.NONE) {
            // While idle the player scan runs once every 20 server ticks.
            if (server.getTickCount() % 20 == 0) {
                look(server);
            }
            return;
        }
        ServerPlayer player = heroPlayer(server);
        // A hero who logged out ends the scene at once.
        if (player == null) {
            stop(server);
            return;
        }
        // Handlers get the hero's current level, so their dimension checks follow the hero across
        // teleports.
        ServerLevel level = player.level();
        switch (phase) {
            case PROLOGUE -> prologue(level, player);
            case ALLIES -> allies(level, player);
            case PALACE -> palace(level, player);
            case FALLEN -> fallen(level, player);
            case PULLED -> pulled(level, player);
            case FURNACE -> furnace(level, player);
            case ENDING -> ending(level, player);
            default -> {
            }
        }
    }

    /** Recognise a would-be hero arriving, or one who has earned the hells. */
    private static void look(MinecraftServer server) {
        // The first matching player in list order wins and the scan returns; everyone else waits
        // until the quest is idle again.
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (player.isSpectator() || player.isCreative() || !player.isAlive()) {
                continue;
            }
            int stage = stage(player);
            if (stage == DONE) {
                continue;
            }
            ServerLevel level = player.level();
            // Arrivals in the Nether within 118 blocks of the palace start the story: stage 0
            // plays the prologue, stage 1 resumes at the allies' arrival.
            if (level.dimension() == Level.NETHER && nearPalace(player, 118.0)) {
                if (stage == NOT_BEGUN) {
                    hero = player.getUUID();
                    to(Phase.PROLOGUE);
                    return;
                }
                if (stage == TO_HEFASTOS) {
                    hero = player.getUUID();
                    to(Phase.ALLIES);
                    // With ticks at 300, the next call sees 301: the tick-1 spawn and the lines at
                    // 30 to 290 never fire, and the ticks >= 300 branch runs at once, so
                    // ensureAllies spawns the companions instead.
                    ticks = 300; // skip the introductions
                    return;
                }
            }
            // Stage 2 players near the throne go straight to FURNACE, where furnace binds
            // whichever Hades its throne scan finds.
            if (stage == TO_HADES && level.dimension() == SteamCity.STEAM_CITY
                    && nearThrone(player, 70.0)) {
                hero = player.getUUID();
                to(Phase.FURNACE);
                objective("aoso.lords.obj.hades");
                return;
            }
        }
    }

    // ------------------------------------------------------------------
    // PROLOGUE
    // ------------------------------------------------------------------

    private static void prologue(ServerLevel level, ServerPlayer player) {
        // The scene point is 6 blocks from the player on the side away from the point (0.5,
        // -359.5), flattened to horizontal. Example: a player at (10, 70, -359.5) gets side (9.5,
        // 0, 0), normalized to (1, 0, 0), so the point is (16, 70, -359.5).
        if (ticks == 1) {
            Vec3 side = player.position().subtract(0.5, player.getY(), -359.5);
            side = side.multiply(1, 0, 1);
            // A player standing on that point gives a near-zero vector; a fixed +z direction
            // avoids normalizing it.
            Vec3 to = side.lengthSqr() < 1.0E-3 ? new Vec3(0, 0, 1) : side.normalize();
            Cutscenes.scene(player, "lords_prologue", 270, 6.0,
                    player.position().add(to.scale(6.0)));
        }
        // Moves on 10 ticks after the 270-tick length given to the cutscene.
        if (ticks >= 280) {
            to(Phase.ALLIES);
        }
    }

    // ------------------------------------------------------------------
    // ALLIES APPEAR
    // ------------------------------------------------------------------

    private static void allies(ServerLevel level, ServerPlayer player) {
        // Gate and trio are placed 4 blocks ahead of where the player looks, flattened to
        // horizontal; right is forward turned a quarter turn in the horizontal plane.
        if (ticks == 1) {
            Vec3 look = player.getLookAngle().multiply(1, 0, 1);
            Vec3 forward = look.lengthSqr() < 1.0E-3 ? new Vec3(0, 0, 1) : look.normalize();
            Vec3 raised = ground(level, player.position().add(forward.scale(4.0)), player.getY());
            frostGate(level, raised);
            Vec3 right = new Vec3(-forward.z, 0, forward.x);
            // Yaw that faces the folk back toward the player: atan2(-x, z) is the yaw of forward
            // and 180 turns it round. Example: forward (0, 0, 1) gives 0 + 180, so they face -z,
            // toward the player.
            float face = (float) (Mth.atan2(-forward.x, forward.z) * Mth.RAD_TO_DEG) + 180.0f;
            kudler = spawn(level, SivarosFolk.KUDLER, raised, face).getUUID();
            // Ozmak stands 1.6 blocks to the right, Eva 1.4 to the left and 0.6 back; each spot is
            // re-grounded using the centre's height as hint.
            ozmak = spawn(level, SivarosFolk.OZMAK,
                    ground(level, raised.add(right.scale(1.6)), raised.y), face).getUUID();
            eva = spawn(level, SivarosFolk.EVA,
                    ground(level, raised.add(right.scale(-1.4)).add(forward.scale(-0.6)), raised.y),
                    face).getUUID();
        }
        // Each line fires only on its exact tick, and only if that companion is loaded and alive.
        line(level, 30, ozmak, "aoso.lords.allies.1");
        line(level, 95, kudler, "aoso.lords.allies.2");
        line(level, 165, eva, "aoso.lords.allies.3");
        line(level, 225, kudler, "aoso.lords.allies.4");
        line(level, 290, ozmak, "aoso.lords.allies.5");
        // ensureAllies replaces any of the three that failed to appear or died before the stage is
        // written.
        if (ticks >= 300) {
            ensureAllies(level, player);
            // Stage 1 is persisted here, so a player who leaves and later returns near the palace
            // resumes through look with the introductions skipped.
            setStage(player, TO_HEFASTOS);
            objective("aoso.lords.obj.hefastos");
            // Cleared so the palace handler searches for Hefastos afresh.
            sawHefastos = false;
            to(Phase.PALACE);
        }
    }

    // ------------------------------------------------------------------
    // THE PALACE — the fight with Hefastos
    // ------------------------------------------------------------------

    private static void palace(ServerLevel level, ServerPlayer player) {
        // Once a second the scene ends if the hero left the Nether, moved more than 142 blocks
        // from the palace point or out of its height band, or died.
        if (ticks % 20 == 0) {
            if (level.dimension() != Level.NETHER || !nearPalace(player, 142.0)
                    || !player.isAlive()) {
                stop(level.getServer());
                return;
            }
        }
        // Every 40 ticks companions are respawned or brought back to the hero.
        if (ticks % 40 == 0) {
            ensureAllies(level, player);
        }
        // Runs every 10 ticks until Hefastos is found: the first loop tags untagged ones in a box
        // 48 blocks around the hero, the second sees every tagged one, those just tagged included,
        // so a single pass both marks and detects.
        if (!sawHefastos && ticks % 10 == 0) {
            // Mark any nearby Hefastos as the quest's own.
            for (Hefastos part : level.getEntitiesOfClass(Hefastos.class,
                    player.getBoundingBox().inflate(48.0),
                    part -> part.isAlive() && !part.quest())) {
                part.setQuest(true);
            }
            for (Hefastos part : level.getEntitiesOfClass(Hefastos.class,
                    player.getBoundingBox().inflate(48.0),
                    part -> part.isAlive() && part.quest())) {
                // With several tagged, each pass writes the same values, so the outcome matches a
                // single one.
                sawHefastos = true;
                sawAt = ticks;
                objective("aoso.lords.obj.fight");
            }
        }
        if (sawHefastos) {
            // Ticks since Hefastos was seen; the equality tests fire each line once, and none fire
            // after hefastosFell changes the phase.
            int a = ticks - sawAt;
            if (a == 270) {
                say(level, ozmak, "aoso.lords.hefastos.1");
            }
            if (a == 340) {
                say(level, kudler, "aoso.lords.hefastos.2");
            }
            if (a == 410) {
                say(level, eva, "aoso.lords.hefastos.3");
            }
        }
        bark(level, player);
    }

    // ------------------------------------------------------------------
    // FALLEN — Hefastos falls, Hades rises
    // ------------------------------------------------------------------

    private static void fallen(ServerLevel level, ServerPlayer player) {
        // Without a pool, or outside the Nether, there is nothing to stage, so the scene ends.
        if (pool == null || level.dimension() != Level.NETHER) {
            stop(level.getServer());
            return;
        }
        Vec3 at = Vec3.atBottomCenterOf(pool);
        if (ticks == 1) {
            narrate(level, player, "aoso.lords.fallen.1");
            level.playSound(null, at.x, at.y, at.z, UnderworldLords.HEFASTOS_RUMBLE.get(),
                    SoundSource.HOSTILE, 5.0f, 0.45f);
            // Companions drop their targets and halt at the start of the scene.
            for (SivarosFolk folk : allies(level)) {
                folk.setTarget(null);
                folk.getNavigation().stop();
            }
        }
        // Flames pulse every 4 ticks from tick 4 to 396, with souls on every 12th tick.
        if (ticks > 1 && ticks < 400 && ticks % 4 == 0) {
            level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, at.x, at.y + 0.2, at.z,
                    14, 3.5, 0.2, 3.5, 0.02);
            if (ticks % 12 == 0) {
                level.sendParticles(ParticleTypes.SOUL, at.x, at.y + 0.4, at.z,
                        4, 3.0, 0.3, 3.0, 0.03);
            }
        }
        if (ticks == 30) {
            BossFx.pillar(level, 0, at, 16.0, 3.6f, 60);
        }
        if (ticks == 40) {
            // create may return null; then no apparition exists and every king-dependent step
            // below is skipped, while the ally lines, effects and teleport still run.
            Hades king = UnderworldLords.HADES.get().create(level, EntitySpawnReason.EVENT);
            if (king != null) {
                // Yaw from the point toward the player: atan2(dz, dx) is the maths angle and minus
                // 90 turns it into entity yaw. Example: a player straight along +z gives 90
                // degrees, yaw 0, facing +z.
                float face = (float) (Mth.atan2(player.getZ() - at.z, player.getX() - at.x)
                        * Mth.RAD_TO_DEG) - 90.0f;
                king.apparition(at, at.y - 11.0, face);
                king.setPos(at.x, at.y, at.z);
                level.addFreshEntity(king);
                apparition = king.getUUID();
                Cutscenes.scene(king, "lords_hades_rises", 330, 80.0, player.position());
            }
        }
        // Looked up by UUID each tick, so a discarded or unloaded apparition reads as null.
        Hades king = apparition == null ? null
                : level.getEntity(apparition) instanceof Hades h ? h : null;
        // From tick 140 on he turns toward the player once a second.
        if (king != null && ticks > 140 && ticks % 20 == 0) {
            king.faceToward(player.position());
        }
        line(level, 380, ozmak, "aoso.lords.fallen.2");
        line(level, 440, kudler, "aoso.lords.fallen.3");
        line(level, 510, eva, "aoso.lords.fallen.4");
        if (ticks == 560 && king != null) {
            hadesSays(king, "aoso.lords.fallen.5");
        }
        if (ticks == 640 && king != null) {
            hadesSays(king, "aoso.lords.fallen.6");
        }
        // At 700 comes the roar, a ring and a screen shake for every player in a box 48 blocks
        // around the hero.
        if (ticks == 700) {
            if (king != null) {
                king.say();
                level.playSound(null, king.getX(), king.getY(), king.getZ(),
                        UnderworldLords.HADES_WRATH.get(), SoundSource.HOSTILE, 6.0f, 0.6f);
            }
            BossFx.ring(level, 0, at, 2.0, 0.9, 30, 3.0f);
            for (ServerPlayer near : level.getEntitiesOfClass(ServerPlayer.class,
                    player.getBoundingBox().inflate(48.0))) {
                shake(near, 1.6f);
            }
        }
        // At 712 pillars mark the hero and each companion, and darkness and blindness cover the
        // hand-over.
        if (ticks == 712) {
            BossFx.pillar(level, 0, player.position(), 9.0, 1.6f, 26);
            for (SivarosFolk folk : allies(level)) {
                BossFx.pillar(level, 0, folk.position(), 6.0, 1.0f, 22);
            }
            player.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 80, 0, false, false));
            player.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 30, 0, false, false));
        }
        // If the Steam City level is not loaded the scene ends instead of teleporting.
        if (ticks == 730) {
            ServerLevel city = level.getServer().getLevel(SteamCity.STEAM_CITY);
            if (city == null) {
                stop(level.getServer());
                return;
            }
            // The Nether companions are discarded rather than faded; clearing their UUIDs makes
            // ensureAllies in PULLED spawn new ones beside the hero.
            for (SivarosFolk folk : allies(level)) {
                folk.discard();
            }
            eva = null;
            kudler = null;
            ozmak = null;
            if (king != null) {
                king.discard();
            }
            apparition = null;
            OBJECTIVE.removeAllPlayers();
            // Lands at (0.5, 65, -317.5) facing yaw 180; later ticks run in the city level because
            // heroPlayer is read again each tick.
            player.teleportTo(city, 0.5, 65, -317.5, Set.of(), 180.0f, 0.0f, true);
            to(Phase.PULLED);
        }
    }

    // ------------------------------------------------------------------
    // THE PULL — into the Steam City
    // ------------------------------------------------------------------

    private static void pulled(ServerLevel level, ServerPlayer player) {
        // Until the hero's level is the Steam City the handler only waits; after 100 ticks
        // elsewhere the scene ends.
        if (level.dimension() != SteamCity.STEAM_CITY) {
            if (ticks > 100) {
                stop(level.getServer());
            }
            return;
        }
        if (ticks == 2) {
            level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, player.getX(),
                    player.getY() + 0.5, player.getZ(), 60, 1.2, 0.8, 1.2, 0.05);
            level.playSound(null, player.getX(), player.getY(), player.getZ(),
                    SoundEvents.SOUL_ESCAPE.value(), SoundSource.HOSTILE, 2.0f, 0.6f);
        }
        // At tick 12 companions are spawned or recalled near the hero and the objective, removed
        // in FALLEN, is shown again.
        if (ticks == 12) {
            ensureAllies(level, player);
            objective("aoso.lords.obj.hades");
            for (SivarosFolk folk : allies(level)) {
                level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, folk.getX(),
                        folk.getY() + 0.5, folk.getZ(), 30, 0.6, 0.8, 0.6, 0.04);
            }
        }
        line(level, 30, eva, "aoso.lords.pulled.1");
        line(level, 90, kudler, "aoso.lords.pulled.2");

        // From tick 150, every 10 ticks, a calm king on the throne is bound, marked as having
        // shown his price and provoked, unless the hero is watching a cutscene; after 900 ticks
        // FURNACE starts without him.
        if (ticks >= 150 && ticks % 10 == 0) {
            Hades king = throneKing(level);
            if (king != null && king.calm() && !Cutscenes.isWatching(player)) {
                hades = king.getUUID();
                kept(player).putBoolean(PRICE_SEEN, true);
                king.questProvoke(player, "lords_hades_price", 200, 116);
                objective("aoso.lords.obj.hades");
                to(Phase.FURNACE);
            } else if (ticks > 900) {
                // Stop waiting for a calm Hades on the throne.
                to(Phase.FURNACE);
            }
        }
    }

    // ------------------------------------------------------------------
    // THE FURNACE
    // ------------------------------------------------------------------

    private static void furnace(ServerLevel level, ServerPlayer player) {
        // Once a second the scene ends if the hero left the city, went more than 110 blocks from
        // the throne point or died.
        if (ticks % 20 == 0) {
            if (level.dimension() != SteamCity.STEAM_CITY || !nearThrone(player, 110.0)
                    || !player.isAlive()) {
                stop(level.getServer());
                return;
            }
        }
        // Every 40 ticks companions are respawned or recalled.
        if (ticks % 40 == 0) {
            ensureAllies(level, player);
        }
        // With no Hades bound, as after look enters FURNACE, the first Hades the throne scan
        // returns is bound.
        if (hades == null && ticks % 20 == 0) {
            Hades king = throneKing(level);
            if (king != null) {
                hades = king.getUUID();
            }
        }
        // FURNACE only ends through hadesYielded or stop; this handler keeps companions and banter
        // going.
        bark(level, player);
    }

    // ==================================================================
    // THE ENDING
    // ==================================================================

    private static void ending(ServerLevel level, ServerPlayer player) {
        // If the bound Hades cannot be found, the ending waits 20 ticks and then finishes without
        // him, still writing DONE.
        Hades king = hades == null ? null
                : level.getEntity(hades) instanceof Hades h ? h : null;
        if (king == null) {
            if (ticks > 20) {
                finish(level, player, null);
            }
            return;
        }
        // Companions stop fighting and moving as the ending opens.
        if (ticks == 1) {
            for (SivarosFolk folk : allies(level)) {
                folk.setTarget(null);
                folk.getNavigation().stop();
            }
        }
        if (ticks == 40) {
            narrate(level, player, "aoso.lords.end.1");
        }
        // At 100 Honoga appears between hero and king: up to 5 blocks toward the king (45% of the
        // distance when closer), then 2 blocks sideways. Example: king 6 blocks along -z gives
        // forward (0, 0, -1), a step of min(5, 2.7) = 2.7, then an offset of (2, 0, 0).
        if (ticks == 100) {
            Vec3 to = king.position().subtract(player.position()).multiply(1, 0, 1);
            double length = to.length();
            // At zero distance forward falls back to -z, which avoids dividing by zero.
            Vec3 forward = length < 1.0E-3 ? new Vec3(0, 0, -1) : to.scale(1.0 / length);
            Vec3 foot = player.position().add(forward.scale(Math.min(5.0, length * 0.45)))
                    .add(-forward.z * 2.0, 0, forward.x * 2.0);
            foot = ground(level, foot, player.getY());
            // The local shadows the UUID field, so the field is written through the class name.
            SivarosFolk honoga = spawn(level, SivarosFolk.HONOGA, foot,
                    (float) (Mth.atan2(player.getZ() - foot.z, player.getX() - foot.x)
                            * Mth.RAD_TO_DEG) - 90.0f);
            LordsQuest.honoga = honoga.getUUID();
            level.sendParticles(ParticleTypes.SQUID_INK, foot.x, foot.y + 1.5, foot.z,
                    140, 1.2, 1.8, 1.2, 0.05);
            level.sendParticles(ParticleTypes.SONIC_BOOM, foot.x, foot.y + 1.5, foot.z,
                    1, 0, 0, 0, 0);
            level.playSound(null, foot.x, foot.y, foot.z, SoundEvents.WARDEN_SONIC_BOOM,
                    SoundSource.NEUTRAL, 3.0f, 0.5f);
            for (ServerPlayer near : level.getEntitiesOfClass(ServerPlayer.class,
                    player.getBoundingBox().inflate(64.0))) {
                shake(near, 0.9f);
            }
            Cutscenes.scene(honoga, "lords_honoga", 170, 72.0, player.position());
        }
        // Resolved each tick; the lines below pass the field UUID so say does its own lookup.
        SivarosFolk honoga = LordsQuest.honoga == null ? null
                : level.getEntity(LordsQuest.honoga) instanceof SivarosFolk h ? h : null;
        // Ink trails every 4 ticks while Honoga exists, until tick 1300.
        if (honoga != null && ticks > 100 && ticks < 1300) {
            if (ticks % 4 == 0) {
                level.sendParticles(ParticleTypes.SQUID_INK, honoga.getX(),
                        honoga.getY() + 1.8, honoga.getZ(), 4, 0.6, 1.2, 0.6, 0.01);
            }
        }
        line(level, 290, LordsQuest.honoga, "aoso.lords.end.2");
        if (ticks == 360) {
            hadesSays(king, "aoso.lords.end.3");
        }
        line(level, 470, LordsQuest.honoga, "aoso.lords.end.4");
        if (ticks == 570) {
            hadesSays(king, "aoso.lords.end.5");
        }
        if (ticks == 630) {
            hadesSays(king, "aoso.lords.end.6");
        }
        line(level, 720, LordsQuest.honoga, "aoso.lords.end.7");
        // At 800, if Honoga exists, Hades is sent to stand 5.5 blocks to Honoga's left as seen
        // facing the hero, turned toward the hero.
        if (ticks == 800) {
            hadesSays(king, "aoso.lords.end.8");
            if (honoga != null) {
                Vec3 to = player.position().subtract(honoga.position()).multiply(1, 0, 1);
                Vec3 forward = to.lengthSqr() < 1.0E-3 ? new Vec3(0, 0, 1) : to.normalize();
                Vec3 right = new Vec3(-forward.z, 0, forward.x);
                Vec3 berth = ground(level, honoga.position().subtract(right.scale(5.5)),
                        honoga.getY());
                king.questStand(berth,
                        (float) (Mth.atan2(player.getZ() - berth.z, player.getX() - berth.x)
                                * Mth.RAD_TO_DEG) - 90.0f);
            }
        }
        if (ticks == 880) {
            hadesSays(king, "aoso.lords.end.9");
        }
        if (ticks == 980) {
            Cutscenes.scene(king, "lords_side_by_side", 190, 72.0, player.position());
        }
        // Reward at 1190, 20 ticks after the 190-tick scene started at 980 would run out at 1170.
        if (ticks == 1190) {
            hadesSays(king, "aoso.lords.end.10");
            reward(level, player, king);
        }
        line(level, 1270, ozmak, "aoso.lords.end.11");
        line(level, 1330, kudler, "aoso.lords.end.12");
        line(level, 1400, LordsQuest.honoga, "aoso.lords.end.13");
        // Every companion fades; Honoga passes 1 to fadeAway and the others 12.
        if (ticks == 1440) {
            for (SivarosFolk folk : allies(level)) {
                folk.fadeAway(folk.role() == SivarosFolk.HONOGA ? 1 : 12);
            }
            if (honoga != null) {
                level.sendParticles(ParticleTypes.SQUID_INK, honoga.getX(),
                        honoga.getY() + 1.5, honoga.getZ(), 120, 1.0, 1.6, 1.0, 0.05);
            }
            level.playSound(null, player.getX(), player.getY(), player.getZ(),
                    SoundEvents.BEACON_DEACTIVATE, SoundSource.NEUTRAL, 2.0f, 0.5f);
        }
        // finish at 1500 ends the quest.
        if (ticks == 1500) {
            finish(level, player, king);
        }
    }

    /**
     * Writes DONE, releases a non-null king from quest control and clears the bound UUID before
     * stop, since stop leaves that UUID alone.
     */
    private static void finish(ServerLevel level, ServerPlayer player, @Nullable Hades king) {
        narrate(level, player, "aoso.lords.end.14");
        title(player, "aoso.lords.title", "aoso.lords.title.done");
        setStage(player, DONE);
        if (king != null) {
            king.questRelease();
        }
        hades = null;
        stop(level.getServer());
    }

    /**
     * Crown first, then an obol into the inventory; if add returns false the stack is dropped at
     * the player instead.
     */
    private static void reward(ServerLevel level, ServerPlayer player, Hades king) {
        HadesDeals.grantCrown(player);
        ItemStack obol = new ItemStack(UnderworldLords.HADES_OBOL.get());
        if (!player.getInventory().add(obol)) {
            player.drop(obol, false, Prediction.SERVER_ONLY);
        }
        level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, player.getX(), player.getY() + 1.0,
                player.getZ(), 50, 0.5, 0.9, 0.5, 0.04);
        level.sendParticles(ParticleTypes.FLAME, player.getX(), player.getY() + 2.1,
                player.getZ(), 30, 0.35, 0.1, 0.35, 0.01);
        level.playSound(null, player.getX(), player.getY(), player.getZ(),
                UnderworldLords.HADES_DEAL.get(), SoundSource.PLAYERS, 2.0f, 0.9f);
        player.sendSystemMessage(Component.translatable("aoso.lords.reward")
                .withStyle(ChatFormatting.GOLD, ChatFormatting.ITALIC));
    }

    // ==================================================================
    // ALLIES
    // ==================================================================

    /** Spawn one of the Sivaros folk at {@code pos}. */
    private static SivarosFolk spawn(ServerLevel level, byte role, Vec3 pos, float facing) {
        // Every quest companion carries the lords tag; role and facing are handed to
        // SivarosFolk.make.
        SivarosFolk folk = SivarosFolk.make(level, role, 0, pos, facing);
        folk.addTag("lords");
        level.addFreshEntity(folk);
        return folk;
    }

    /**
     * Lists whichever of the four companions are loaded in this level and alive; the list may be
     * empty.
     */
    private static List<SivarosFolk> allies(ServerLevel level) {
        List<SivarosFolk> folk = new ArrayList<>();
        for (UUID id : new UUID[] {ozmak, kudler, eva, honoga}) {
            if (id != null && level.getEntity(id) instanceof SivarosFolk candidate
                    && candidate.isAlive()) {
                folk.add(candidate);
            }
        }
        return folk;
    }

    /** Spawn missing companions behind the hero, bring stranded ones back, and have all follow. */
    private static void ensureAllies(ServerLevel level, ServerPlayer player) {
        // Uses the opposite of the look direction, so spots are 2.5 blocks behind the hero and 1.8
        // blocks apart sideways: index 0 at -1.8, 1 in line, 2 at +1.8.
        Vec3 look = player.getLookAngle().multiply(-1, 0, -1);
        Vec3 forward = look.lengthSqr() < 1.0E-3 ? new Vec3(0, 0, 1) : look.normalize();
        Vec3 right = new Vec3(-forward.z, 0, forward.x);
        // Role bytes in the same order as the ozmak, kudler and eva fields; index i picks both the
        // field and the role.
        byte[] roles = {7, 10, 11};
        for (int i = 0; i < roles.length; i++) {
            UUID id = i == 0 ? ozmak : i == 1 ? kudler : eva;
            SivarosFolk folk = id == null ? null
                    : level.getEntity(id) instanceof SivarosFolk f && f.isAlive() ? f : null;
            Vec3 spot = ground(level,
                    player.position().add(forward.scale(2.5)).add(right.scale((i - 1) * 1.8)),
                    player.getY());
            if (folk == null) {
                // A missing or dead companion is spawned at its spot with the hero's yaw and a
                // snowflake puff, and its new UUID replaces the old one.
                folk = spawn(level, roles[i], spot, player.getYRot());
                level.sendParticles(ParticleTypes.SNOWFLAKE, spot.x, spot.y + 1.0, spot.z,
                        30, 0.4, 0.8, 0.4, 0.05);
                if (i == 0) {
                    ozmak = folk.getUUID();
                } else if (i == 1) {
                    kudler = folk.getUUID();
                } else {
                    eva = folk.getUUID();
                }
            } else if (folk.distanceToSqr(player) > 40.0 * 40.0) {
                // Companions more than 40 blocks away are teleported to their spot.
                folk.teleportTo(spot.x, spot.y, spot.z);
            }
            // All three are told to follow the hero on every call, new or not.
            folk.follow(player);
        }
    }

    /** Per-tick behaviour of a quest ally — Kudler's frost, Eva's ward. */
    public static void allyTick(SivarosFolk folk) {
        // Skips client-side copies, companions whose pose is not 0, and the FALLEN and ENDING
        // scenes, where allies hold still for the story.
        if (!(folk.level() instanceof ServerLevel level) || folk.pose() != 0
                || phase == Phase.ENDING || phase == Phase.FALLEN) {
            return;
        }
        // Roles without a case do nothing.
        switch (folk.role()) {
            case 10 -> kudlerTick(level, folk);
            case 11 -> evaTick(level, folk);
            default -> {
            }
        }
    }

    private static void kudlerTick(ServerLevel level, SivarosFolk kudler) {
        // Acts only with a foe within 24 blocks.
        LivingEntity foe = nearestFoe(kudler, 24.0);
        if (foe == null) {
            return;
        }
        // Once a second, a foe closer than 6 blocks plus half its width sends Kudler 7 blocks
        // straight away from it at speed 1.1.
        if (kudler.distanceTo(foe) < 6.0 + foe.getBbWidth() * 0.5 && kudler.tickCount % 20 == 0) {
            // Back away from a foe that gets too close.
            Vec3 to = kudler.position().subtract(foe.position()).multiply(1, 0, 1);
            if (to.lengthSqr() > 1.0E-3) {
                Vec3 safe = kudler.position().add(to.normalize().scale(7.0));
                kudler.getNavigation().moveTo(safe.x, safe.y, safe.z, 1.1);
            }
        }
        // 180-tick cycle shifted by entity id times 13 so several casters fire on different ticks;
        // slot 0 casts the beam, slot 90 the spikes. Example: tickCount 167 and id 1 give (167 +
        // 13) mod 180 = 0, a beam tick.
        int cycle = Math.floorMod(kudler.tickCount + kudler.getId() * 13, 180);
        if (cycle != 0 && cycle != 90) {
            return;
        }
        // Without line of sight the slot passes with no cast.
        if (!kudler.hasLineOfSight(foe)) {
            return;
        }
        kudler.getLookControl().setLookAt(foe, 60.0f, 60.0f);
        kudler.swing(InteractionHand.MAIN_HAND, SwingAnimation.DEFAULT, false);
        Vec3 center = foe.getBoundingBox().getCenter();
        // Foes taller than 4 blocks always get the beam, even on the spikes slot.
        if (cycle == 0 || foe.getBbHeight() > 4.0f) {
            // A frost beam at the single target.
            BossFx.beam(level, 2,
                    kudler.getEyePosition().add(kudler.getLookAngle().scale(0.6))
                            .add(0, -0.3, 0),
                    center, 0.42f, 10, 0, true);
            BossFx.flare(level, 2, center, 2.2f);
            level.sendParticles(ParticleTypes.SNOWFLAKE, center.x, center.y, center.z,
                    40, 0.6, 0.8, 0.6, 0.08);
            level.playSound(null, kudler.getX(), kudler.getY(), kudler.getZ(),
                    SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.NEUTRAL, 2.0f, 0.5f);
            level.playSound(null, center.x, center.y, center.z, SoundEvents.GLASS_BREAK,
                    SoundSource.NEUTRAL, 1.2f, 1.6f);
            // Beam: 14 indirect magic damage with Kudler as both source and cause, plus 80 ticks
            // of Slowness at amplifier 2.
            foe.hurt(level.damageSources().indirectMagic(kudler, kudler), 14.0f);
            foe.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 80, 2), kudler);
        } else {
            Vec3 at = foe.position();
            // Frost spikes hitting every foe around the target
            BossFx.spikes(level, 2, at, 2.6f, 30);
            BossFx.ring(level, 2, at, 0.5, 0.3, 12, 0.8f);
            level.sendParticles(ParticleTypes.SNOWFLAKE, at.x, at.y + 0.5, at.z,
                    60, 1.6, 0.6, 1.6, 0.06);
            level.playSound(null, at.x, at.y, at.z, SoundEvents.POWDER_SNOW_BREAK,
                    SoundSource.NEUTRAL, 2.0f, 0.6f);
            level.playSound(null, at.x, at.y, at.z, SoundEvents.GLASS_BREAK,
                    SoundSource.NEUTRAL, 1.5f, 0.7f);
            // Spikes hit every foe within 3 blocks sideways and 2 up or down of the target's feet
            // for 10 damage and 100 ticks of Slowness at amplifier 3.
            for (LivingEntity living : level.getEntitiesOfClass(LivingEntity.class,
                    new AABB(at, at).inflate(3.0, 2.0, 3.0), LordsQuest::foe)) {
                living.hurt(level.damageSources().indirectMagic(kudler, kudler), 10.0f);
                living.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 100, 3),
                        kudler);
            }
        }
    }

    private static void evaTick(ServerLevel level, SivarosFolk eva) {
        // Keep a safe distance from the nearest foe.
        LivingEntity foe = nearestFoe(eva, 10.0);
        // Once a second, a foe within 10 blocks closer than 6 plus half its width sends Eva 6
        // blocks away at speed 1.2.
        if (foe != null && eva.tickCount % 20 == 0 && eva.distanceTo(foe) < 6.0 + foe.getBbWidth() * 0.5) {
            Vec3 to = eva.position().subtract(foe.position()).multiply(1, 0, 1);
            if (to.lengthSqr() > 1.0E-3) {
                Vec3 safe = eva.position().add(to.normalize().scale(6.0));
                eva.getNavigation().moveTo(safe.x, safe.y, safe.z, 1.2);
            }
        }
        // The ward is cast once per 200-tick cycle, shifted by id times 7, and only while a hero
        // is set.
        if (Math.floorMod(eva.tickCount + eva.getId() * 7, 200) != 0 || hero == null) {
            return;
        }
        Player player = level.getPlayerByUUID(hero);
        // The hero must be online in this level, alive and within 20 blocks (400 squared).
        if (player == null || !player.isAlive() || player.distanceToSqr(eva) > 400.0) {
            return;
        }
        // No ward unless a foe is within 32 blocks of the hero.
        if (nearestFoe(player, 32.0) == null) {
            return; // no fight to be in
        }
        eva.getLookControl().setLookAt(player, 60.0f, 60.0f);
        eva.swing(InteractionHand.MAIN_HAND, SwingAnimation.DEFAULT, false);
        // Ward: 13 seconds of fire resistance, 6 seconds of Resistance at amplifier 0, 4 health
        // healed and fire put out.
        player.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, 260, 0));
        player.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, 120, 0));
        player.heal(4.0f);
        player.clearFire();
        BossFx.ring(level, 2, player.position(), 0.4, 0.22, 16, 1.2f);
        level.sendParticles(ParticleTypes.SNOWFLAKE, player.getX(), player.getY() + 1.0,
                player.getZ(), 50, 0.5, 0.9, 0.5, 0.04);
        level.playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.NEUTRAL, 1.6f, 1.5f);
        // One chance in three to speak one of three ward lines, numbered 1 to 3.
        if (eva.getRandom().nextInt(3) == 0) {
            eva.say("aoso.lords.eva.ward." + (1 + eva.getRandom().nextInt(3)));
        }
    }

    /** Occasional banter from a companion while a foe is near the hero. */
    private static void bark(ServerLevel level, ServerPlayer player) {
        // Speaks at most once per 520 ticks, checked once a second, and only with a foe within 28
        // blocks of the hero.
        if (ticks - barkAt < 520 || ticks % 20 != 0) {
            return;
        }
        if (nearestFoe(player, 28.0) == null) {
            return;
        }
        barkAt = ticks;
        // One random pick chooses both the speaker and the key's name part, a second the variant 1
        // to 3. Example: pick 1 and variant 2 make Kudler say aoso.lords.bark.kudler.2.
        int pick = level.getRandom().nextInt(3);
        say(level, pick == 0 ? ozmak : pick == 1 ? kudler : eva,
                "aoso.lords.bark." + (pick == 0 ? "ozmak" : pick == 1 ? "kudler" : "eva")
                        + "." + (1 + level.getRandom().nextInt(3)));
    }

    // ==================================================================
    // HELPERS
    // ==================================================================

    @Nullable
    private static ServerPlayer heroPlayer(MinecraftServer server) {
        // Null when no hero is set or that player is not online.
        return hero == null ? null : server.getPlayerList().getPlayer(hero);
    }

    /** The throne's current occupant, if any. */
    @Nullable
    private static Hades throneKing(ServerLevel steamcity) {
        // Box spans x -60 to 60, y 44 to 104 and z -403 to -263; dead Hades and apparitions are
        // excluded, and with several the first in the list wins.
        List<Hades> on = steamcity.getEntitiesOfClass(Hades.class,
                new AABB(-60, 44, -403, 60, 104, -263),
                hades -> hades.isAlive() && !hades.isApparition());
        return on.isEmpty() ? null : on.get(0);
    }

    /** Find a dry foothold near {@code want}, body-sized, scanning down from above. */
    private static Vec3 ground(ServerLevel level, Vec3 want, double yHint) {
        // Scans 10 blocks, from 3 above the hint down to 6 below, for a solid block with no fluid
        // and two passable blocks above it, the lower one fluid-free. Example: hint 64.4 starts at
        // y 67 and checks down to 58; solid at 63 with room at 64 and 65 returns y 64.
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos(
                Mth.floor(want.x), Mth.floor(yHint) + 3, Mth.floor(want.z));
        for (int i = 0; i < 10; i++) {
            BlockState below = level.getBlockState(at);
            if (!below.isAir() && below.getFluidState().isEmpty()
                    && !below.getCollisionShape(level, at).isEmpty()
                    && level.getBlockState(at.above()).getCollisionShape(level, at.above()).isEmpty()
                    && level.getBlockState(at.above()).getFluidState().isEmpty()
                    && level.getBlockState(at.above(2)).getCollisionShape(level, at.above(2)).isEmpty()) {
                // Keeps the wanted x and z; only the height changes.
                return new Vec3(want.x, at.getY() + 1.0, want.z);
            }
            at.move(0, -1, 0);
        }
        // With no foothold found the hint height is used as is.
        return new Vec3(want.x, yHint, want.z);
    }

    /** A pulse of frost where the trio's gate opens. */
    private static void frostGate(ServerLevel level, Vec3 at) {
        // Particles and sounds only; no entity or block is changed.
        BossFx.pillar(level, 2, at, 7.0, 1.6f, 24);
        BossFx.ring(level, 2, at, 0.6, 0.35, 18, 1.4f);
        BossFx.flare(level, 2, at.add(0, 1.2, 0), 3.0f);
        level.sendParticles(ParticleTypes.SNOWFLAKE, at.x, at.y + 1.2, at.z,
                220, 1.4, 1.4, 1.4, 0.12);
        level.sendParticles(ParticleTypes.CLOUD, at.x, at.y + 0.4, at.z,
                40, 1.2, 0.3, 1.2, 0.04);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.GLASS_BREAK,
                SoundSource.NEUTRAL, 2.5f, 0.55f);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.AMETHYST_CLUSTER_BREAK,
                SoundSource.NEUTRAL, 2.5f, 0.6f);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.POWDER_SNOW_BREAK,
                SoundSource.NEUTRAL, 2.5f, 0.5f);
    }

    /**
     * Fires only when ticks equals at exactly, so each scheduled line plays once per phase run,
     * and a tick that is skipped, as when ticks starts at 300, never plays.
     */
    private static void line(ServerLevel level, int at, @Nullable UUID who, String id) {
        if (ticks == at) {
            say(level, who, id);
        }
    }

    /**
     * Null, absent, dead or non-folk entities are skipped without a message.
     */
    private static void say(ServerLevel level, @Nullable UUID who, String id) {
        if (who != null && level.getEntity(who) instanceof SivarosFolk folk && folk.isAlive()) {
            folk.say(id);
        }
    }

    /**
     * Plays Hades's voice, then sends the formatted line to every player in his level within 72
     * blocks, not only the hero.
     */
    private static void hadesSays(Hades king, String id) {
        if (!(king.level() instanceof ServerLevel level)) {
            return;
        }
        king.say();
        MutableComponent line = Component.translatable("aoso.gandi.says",
                Component.translatable("entity.aoso.hades").withStyle(ChatFormatting.DARK_PURPLE),
                Component.translatable(id).withStyle(ChatFormatting.LIGHT_PURPLE));
        for (ServerPlayer player : level.players()) {
            if (player.distanceToSqr(king) < 72.0 * 72.0) {
                player.sendSystemMessage(line);
            }
        }
    }

    /**
     * Gray italic narration for every player in the hero's level within 72 blocks, the hero
     * included.
     */
    private static void narrate(ServerLevel level, ServerPlayer player, String line) {
        MutableComponent text = Component.translatable(line)
                .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC);
        for (ServerPlayer near : level.players()) {
            if (near.distanceToSqr(player) < 72.0 * 72.0) {
                near.sendSystemMessage(text);
            }
        }
    }

    private static void title(ServerPlayer player, String title, String subtitle) {
        // Fade-in 10, stay 80 and fade-out 25 ticks, sent before the subtitle and title texts.
        player.connection.send(new ClientboundSetTitlesAnimationPacket(10, 80, 25));
        player.connection.send(new ClientboundSetSubtitleTextPacket(
                Component.translatable(subtitle).withStyle(ChatFormatting.GRAY)));
        player.connection.send(new ClientboundSetTitleTextPacket(
                Component.translatable(title).withStyle(ChatFormatting.RED)));
    }

    /**
     * The Shake payload goes to this one player only.
     */
    private static void shake(ServerPlayer player, float intensity) {
        PacketDistributor.sendToPlayer(player, new CosmosNet.Shake(intensity));
    }

    private static void objective(String line) {
        // Clearing all viewers first means only the hero sees the bar; progress stays full. The
        // server comes from the global lifecycle hook since no server is passed in, and with no
        // hero online the bar is visible to nobody.
        OBJECTIVE.removeAllPlayers();
        OBJECTIVE.setName(Component.translatable("aoso.lords.obj",
                Component.translatable(line)));
        OBJECTIVE.setProgress(1.0f);
        OBJECTIVE.setVisible(true);
        if (hero != null && ServerLifecycleHooks.getCurrentServer() != null) {
            ServerPlayer player = ServerLifecycleHooks
                    .getCurrentServer().getPlayerList().getPlayer(hero);
            if (player != null) {
                OBJECTIVE.addPlayer(player);
            }
        }
    }

    // ==================================================================
    // COMMAND helper
    // ==================================================================

    /** Quest state changes behind the command; returns the reply text. */
    public static String command(ServerPlayer player, String verb) {
        // The player's server may be null, in which case the running scene is left as it is and
        // only the stage changes.
        MinecraftServer server = player.getServer();
        // Every verb except the status default and an ending with no Hades first stops any running
        // scene, even one owned by another hero.
        return switch (verb) {
            case "reset" -> {
                if (server != null) {
                    stop(server);
                }
                setStage(player, NOT_BEGUN);
                // Reset also forgets PRICE_SEEN, so the price scene plays again.
                kept(player).remove(PRICE_SEEN);
                yield "the Lords of Hell: not begun";
            }
            case "hefastos" -> {
                if (server != null) {
                    stop(server);
                }
                setStage(player, TO_HEFASTOS);
                yield "the Lords of Hell: to Hefastos";
            }
            case "hades" -> {
                if (server != null) {
                    stop(server);
                }
                setStage(player, TO_HADES);
                yield "the Lords of Hell: to Hades";
            }
            case "done" -> {
                if (server != null) {
                    stop(server);
                }
                setStage(player, DONE);
                yield "the Lords of Hell: done";
            }
            case "fallen" -> {
                if (server != null) {
                    stop(server);
                }
                setStage(player, TO_HADES);
                hero = player.getUUID();
                // In the Nether near the palace the pool is the fixed point (0, 64, -370);
                // elsewhere it is where the player stands.
                pool = player.level().dimension() == Level.NETHER
                        && nearPalace(player, 112.0) ? new BlockPos(0, 64, -370)
                        : player.blockPosition();
                ensureAllies(player.level(), player);
                to(Phase.FALLEN);
                yield "the Lords of Hell: Hades rises";
            }
            case "ending" -> {
                // Needs a Hades in the throne box of the player's current level; without one
                // nothing is changed.
                Hades king = throneKing(player.level());
                if (king == null) {
                    yield "no Hades here";
                }
                if (server != null) {
                    stop(server);
                }
                hero = player.getUUID();
                LordsQuest.hades = king.getUUID();
                setStage(player, TO_HADES);
                ensureAllies(player.level(), player);
                // Enters FURNACE and asks the king to yield; the ending itself starts when
                // hadesYielded is called for the bound king.
                to(Phase.FURNACE);
                king.questYield();
                yield "the Lords of Hell: the ending";
            }
            // Any other verb only reports the caller's stage and the running phase.
            default -> "stage " + stage(player) + ", phase " + phase;
        };
    }
}
