/*
 * Runs a one-hero scripted mission in the Neptune level as a state machine kept entirely in static
 * fields, while the saved SivarosData mirrors the hero, the phase ordinal, the gem state, the owed
 * gems and whether the kingdom stands. onLevelTick drives everything: it clears state for a new
 * server, auto-starts a waiting player, advances the phase clock t and hands off to one method per
 * Phase. Each phase method fires its beats at exact values of t and calls to() to move on. Every
 * transition must go through to(), because it zeroes t, step, mark and fightOver, which the phase
 * methods read. The NeoForge event handlers read the same phase and hero to protect the hero, the
 * kingdom and the gem, and reset() or the end of after() return the mission to NONE.
 */
package com.torrolor.saga.sivaros;

import com.torrolor.saga.Aoso;
import com.torrolor.saga.compat.Dmg;
import com.torrolor.saga.compat.Nbt;
import net.minecraft.world.item.component.SwingAnimation;
import com.torrolor.saga.cosmos.Cosmos;
import com.torrolor.saga.cosmos.CosmosNet;
import com.torrolor.saga.cosmos.Gandi;
import com.torrolor.saga.cosmos.world.Writer;
import com.torrolor.saga.cutscene.Cutscenes;
import com.torrolor.saga.fx.BossFx;
import com.torrolor.saga.quest.QuestServer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ColorParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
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
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The Sivaros mission on Neptune: a scripted chain of phases, each driven tick by tick
 * from the level tick while the hero is present.
 */
public final class SivarosEvent {
    /**
     * Everything here is static, so no instance is ever made.
     */
    private SivarosEvent() {
    }

    /**
     * The ordinal of each constant is saved in SivarosData.phase and reported to
     * QuestServer.reach, and jump compares ordinals (ESCAPE up to AFTER, HEIST and later).
     * Reordering or inserting constants therefore changes saved values and those range checks.
     */
    public enum Phase {
        NONE, RISE, ARREST, THRONE, CELL, ESCAPE, TUNNEL, MARKET, TOWER,
        ANNOUNCE, PALACE, HEIST, BATTALION, OUTSIDE, WRATH, KING, VANISH, AFTER
    }

    /**
     * NONE means no mission is running; most event handlers and auto-start test this before doing
     * anything.
     */
    private static Phase phase = Phase.NONE;
    /**
     * Phase clock: to() sets it to 0 and onLevelTick increments it before the phase method runs,
     * so the first call of a phase sees t == 1. Beats compare t to exact values, so each one fires
     * on a single tick only.
     */
    private static int t;
    /**
     * The hero is kept only as a UUID and looked up each tick through heroPlayer, so a logout
     * shows up as null and ends the mission.
     */
    @Nullable private static UUID hero;
    /**
     * The cast is held by UUID and looked up anew each time through folk, kingEntity or
     * level.getEntity, so a removed entity gives null instead of a stale reference.
     */
    @Nullable private static UUID ozmak;
    @Nullable private static UUID king;
    @Nullable private static UUID gandi;
    @Nullable private static UUID honoga;
    /** The shield who confronts the hero outside the palace. */
    @Nullable private static UUID soldier;
    /** The guard who walks up under the orb sphere before it blows. */
    @Nullable private static UUID swapper;
    /**
     * Shield UUIDs in spawn order; shield(level, i) indexes this list, and index 0 is the one that
     * speaks in the arrest, announce, battalion and wrath scenes. It is cleared whenever a new
     * group of shields is spawned for a scene.
     */
    private static final List<UUID> shields = new ArrayList<>();
    /**
     * Jailers and the executioner in the cell, then the escape jailers. Code that needs a single
     * speaker takes element 0, so the order of adds matters.
     */
    private static final List<UUID> foes = new ArrayList<>();
    /** Strike counts per pillar anchor: five hits bring one down. */
    private static final Map<BlockPos, Integer> pillarHits = new HashMap<>();
    /**
     * Counts pillars shattered in the battalion; four start the collapse.
     */
    private static int pillarsDown;
    /**
     * Raised by onDeath for each shield killed during WRATH and zeroed when the wrath phase
     * starts.
     */
    private static int shieldsDown;
    /**
     * Sub-stage inside the current phase, zeroed by to(); its meaning differs per phase: the
     * escape route index, the heist stages 0 to 3, the battalion collapse flag, or a one-time
     * latch in the cell and tower.
     */
    private static int step;
    /**
     * A second per-phase counter, zeroed by to(): a door latch in the cell, and the doctor scene
     * stages 1, 2, 3, 20 and 21 in the escape. It shares its name with the mark(String) method,
     * which returns a plan position instead.
     */
    private static int mark;
    /** Set on the first Neptune tick after a server start. */
    private static boolean loaded;
    /** The server the static state belongs to. */
    @Nullable private static MinecraftServer server;
    /**
     * Lets kingStruck react only once per mission; cleared by reset and at the end of after.
     */
    private static boolean insulted;
    /** Whether the gem display on the table can be taken. */
    private static boolean gemOnTable;
    /**
     * The display entity currently showing the gem; placeGem discards it before making a new one,
     * so there is at most one.
     */
    @Nullable private static Entity gemDisplay;
    /**
     * One boss bar shared by every phase: onLevelTick adds the hero each tick, objective() renames
     * it or hides it, and reset removes all players from it.
     */
    private static final ServerBossEvent OBJECTIVE = new ServerBossEvent(Component.empty(),
            BossEvent.BossBarColor.BLUE, BossEvent.BossBarOverlay.PROGRESS);
    /**
     * Length of the wrath effect from ignite: 3600 ticks is three minutes at 20 ticks a second.
     * The wrath phase gives up on its shields once fewer than 1500 ticks are left.
     */
    private static final int WRATH_TICKS = 3600;
    /** Set once the check for a leftover kingdom has run. */
    private static boolean checked;
    /** After a reset, no new mission starts before this game time. */
    private static long quietUntil;
    /**
     * The value of t at which the kingdom began to rise; 0 means it has not begun yet.
     */
    private static int riseAt;
    /**
     * The cell tick at which the execution cutscene starts; the brawl itself begins 20 ticks
     * later, at 1420.
     */
    private static final int EXEC_SCENE = 1400;
    private static final int EXEC_FIGHT = 400;
    /** Tick the execution brawl ended, or 0. */
    private static int fightOver;
    /**
     * The value of t when a sub-scene began; st = t - mt then serves as that sub-scene's own
     * clock.
     */
    private static int mt;
    /**
     * Game time of the last counted pillar strike, used to space strikes at least 4 ticks apart.
     */
    private static long lastStrike;
    /**
     * Length of the ignition cutscene, started at outside tick 420 and ending with the phase at
     * 760.
     */
    private static final int IGNITE_SCENE = 340;

    public static Phase phase() {
        return phase;
    }

    /**
     * Gives false for a null player and also when no hero is set, since equals(null) is false.
     */
    public static boolean isHero(Player player) {
        return player != null && player.getUUID().equals(hero);
    }

    /**
     * The four phases in which combat runs.
     */
    public static boolean fighting() {
        return phase == Phase.ESCAPE || phase == Phase.BATTALION
                || phase == Phase.WRATH || phase == Phase.KING;
    }

    /** {@code true} for the king and for hostile folk the mission fights against. */
    public static boolean foe(LivingEntity entity) {
        // The king is always a foe, whatever state he is in.
        if (entity instanceof KingSivaros) {
            return true;
        }
        // Since && binds tighter than ||, this reads as: an enemy folk whose role is not citizen,
        // merchant or doctor, or any enemy folk that is angry. So the doctor counts once
        // setAngry(true) is called on him, provided enemy() is true for him.
        return entity instanceof SivarosFolk folk
                && (folk.enemy() && folk.role() != SivarosFolk.CITIZEN
                && folk.role() != SivarosFolk.MERCHANT
                && folk.role() != SivarosFolk.DOCTOR)
                || entity instanceof SivarosFolk folk1 && folk1.enemy() && folk1.angry();
    }

    /** {@code true} for a block of the built kingdom while it is not fading. */
    public static boolean illusion(BlockPos pos) {
        // Kingdom blocks are keyed by BlockPos.asLong() in the plan. While the builder is fading,
        // nothing counts, so boom, shatter and collapse leave the blocks to the fade.
        return SivarosKingdom.plan().blocks.containsKey(pos.asLong())
                && SivarosBuilder.mode() != SivarosBuilder.Mode.FADING;
    }

    /** Inside the kingdom's protected area. */
    private static boolean within(BlockPos pos) {
        // A vertical cylinder of radius 162 around the world origin with y strictly between 45 and
        // 143. The squares are taken as doubles so large coordinates cannot overflow an int.
        // Example: x 100, z 120 gives 10000 + 14400 = 24400, which is under 26244, so it lies
        // inside.
        double d = 162.0;
        return (double) pos.getX() * pos.getX() + (double) pos.getZ() * pos.getZ() < d * d
                && pos.getY() > 45 && pos.getY() < 143;
    }

    /** {@code true} for a player who could start the mission now: none running, carrying the gem, not yet done. */
    public static boolean awaits(Player player) {
        // A player who has finished once keeps the "aoso_sivaros_done" flag in persistent data and
        // never waits again.
        return phase == Phase.NONE && carries(player)
                && !player.getPersistentData().getBooleanOr("aoso_sivaros_done", false);
    }

    public static boolean carries(Player player) {
        // Checks the main inventory and hotbar, then the offhand; armor slots are not searched.
        for (ItemStack stack : player.getInventory().getNonEquipmentItems()) {
            if (stack.is(Sivaros.BLUE_GEM.get())) {
                return true;
            }
        }
        return player.getOffhandItem().is(Sivaros.BLUE_GEM.get());
    }

    /**
     * Starts the mission for this player. Returns {@code false} when a mission is running,
     * the builder is busy or Neptune is not loaded.
     */
    public static boolean begin(ServerPlayer player, boolean welcome) {
        // Only one mission runs at a time, and none starts while the builder is still raising or
        // fading.
        if (phase != Phase.NONE || SivarosBuilder.busy()) {
            return false;
        }
        ServerLevel level = player.getServer().getLevel(Cosmos.NEPTUNE);
        if (level == null) {
            return false;
        }
        SivarosData data = SivarosData.get(level);
        // A kingdom still standing from before is set to fade before the new one is prepared.
        if (data.standing) {
            SivarosBuilder.fade(level, 0, null);
        }
        BlockPos mark = SivarosKingdom.plan().mark("land");
        // A hero elsewhere or more than 30 blocks from the landing mark is moved there. The chunk
        // is loaded first so the heightmap query sees its terrain and puts them on the surface,
        // facing yaw 180.
        if (player.level() != level || player.distanceToSqr(Vec3.atBottomCenterOf(mark)) > 30 * 30) {
            level.getChunk(mark);
            int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, mark.getX(), mark.getZ());
            player.teleportTo(level, mark.getX() + 0.5, y, mark.getZ() + 0.5, Set.of(), 180f, 0f, true);
        }
        // The hero goes into both the static field and the saved data, so after a restart the
        // first tick can still owe a taken gem back to them.
        hero = player.getUUID();
        data.hero = hero;
        data.gemTaken = false;
        data.setDirty();
        // The builder is prepared before the phase switches; rise calls prepare again on its first
        // tick.
        SivarosBuilder.prepare(level);

        to(level, Phase.RISE);
        Aoso.LOG.info("AOSO: the Krekels mission begins for {}", player.getName().getString());
        return true;
    }

    /**
     * Ends the mission: a taken gem goes back to the hero (or is owed to them),
     * the hero is calmed, the cast is removed and the kingdom fades.
     */
    public static void reset(ServerLevel level, String cause) {
        // Order matters: the gem and the hero are handled while the hero UUID is still set, and
        // only then is the static state cleared.
        Aoso.LOG.info("AOSO: the Krekels mission ends ({})", cause);
        SivarosData data = SivarosData.get(level);
        ServerPlayer player = heroPlayer(level);
        // A taken gem goes straight to an online hero; an offline hero is added once to owed, and
        // onLogin pays it later.
        if (data.gemTaken && data.hero != null) {
            if (player != null) {
                give(player, new ItemStack(Sivaros.BLUE_GEM.get()));
            } else if (!data.owed.contains(data.hero)) {
                data.owed.add(data.hero);
            }
            data.gemTaken = false;
        }
        if (player != null) {
            calm(player);
        }
        // Removes all mission entities in the level, not just the ones tracked by UUID.
        clearPeople(level);
        if (data.standing) {
            SivarosBuilder.fade(level, 60, null);
        }
        phase = Phase.NONE;
        t = 0;
        hero = null;
        insulted = false;
        data.hero = null;
        // Blocks auto-start for 1200 ticks (one minute). Example: a reset at game time 5000 keeps
        // the mission quiet until 6200.
        quietUntil = level.getGameTime() + 1200;
        data.phase = 0;
        data.setDirty();
        OBJECTIVE.removeAllPlayers();
    }

    /**
     * Discards every SivarosFolk and KingSivaros in the level, plus item displays tagged
     * "aoso_sivaros", then forgets all cast UUIDs. Gandi is only sent away if she is still
     * waiting, and is otherwise left alone.
     */
    private static void clearPeople(ServerLevel level) {
        for (SivarosFolk folk : level.getEntities(EntityTypeTest.forClass(SivarosFolk.class), f -> true)) {
            folk.discard();
        }
        for (KingSivaros king : level.getEntities(EntityTypeTest.forClass(KingSivaros.class), k -> true)) {
            king.discard();
        }
        if (gemDisplay != null) {
            gemDisplay.discard();
        }
        gemDisplay = null;
        gemOnTable = false;
        for (Display.ItemDisplay shelf : level.getEntities(EntityTypeTest.forClass(Display.ItemDisplay.class),
                d -> d.getTags().contains("aoso_sivaros"))) {
            shelf.discard();
        }
        shields.clear();
        foes.clear();
        swapper = null;
        soldier = null;
        honoga = null;
        king = null;
        ozmak = null;
        if (gandi != null && level.getEntity(gandi) instanceof Gandi g && g.isWaiting()) {
            g.leave();
        }
        gandi = null;
    }

    private static void calm(ServerPlayer player) {
        release(player);
    }

    /** Takes the mission's effects off a player: wrath, short invisibility, the sigil, flight, the aura. */
    public static void release(ServerPlayer player) {
        // Invisibility is only removed when it has at most 900 ticks left and hides its particles,
        // which matches the one given in announce, so a longer potion the player drank stays.
        // clearOrCountMatchingItems with -1 removes every sigil, including any in the crafting
        // grid. Flight is only revoked outside creative and spectator.
        player.removeEffect(Sivaros.WRATH);
        MobEffectInstance invisible = player.getEffect(MobEffects.INVISIBILITY);
        if (invisible != null && invisible.getDuration() <= 900 && !invisible.isVisible()) {
            player.removeEffect(MobEffects.INVISIBILITY);
        }
        player.getInventory().clearOrCountMatchingItems(
                item -> item.is(Sivaros.SIGIL.get()), -1, player.inventoryMenu.getCraftSlots());
        if (!player.isCreative() && !player.isSpectator()) {
            player.getAbilities().mayfly = false;
            player.getAbilities().flying = false;
            player.onUpdateAbilities();
        }
        player.setInvisible(false);
        BossFx.auraOff(player);
    }

    /**
     * Leaving Neptune releases anyone but the hero of a running mission; for that hero,
     * onLevelTick notices the level change and resets.
     */
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player && event.getFrom() == Cosmos.NEPTUNE
                && (phase == Phase.NONE || !isHero(player))) {
            release(player);
        }
    }

    /**
     * Jumps straight into a phase, optionally at a tick ({@code "phase@tick"}):
     * the kingdom is raised, the cast placed and the hero moved to the phase's mark.
     */
    public static boolean jump(ServerPlayer player, String name) {
        // Parses "phase@tick". Example: "escape@200" gives start 200 and name "escape", which
        // uppercases to Phase.ESCAPE. A bad number or an unknown phase name returns false without
        // changing anything.
        int start = 0;
        if (name.contains("@")) {
            try {
                start = Integer.parseInt(name.substring(name.indexOf('@') + 1));
            } catch (NumberFormatException e) {
                return false;
            }
            name = name.substring(0, name.indexOf('@'));
        }
        Phase target;
        try {
            target = Phase.valueOf(name.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return false;
        }
        ServerLevel level = player.getServer().getLevel(Cosmos.NEPTUNE);
        if (level == null) {
            return false;
        }
        // A running mission keeps its hero; only an idle one takes the caller as hero.
        if (phase == Phase.NONE) {
            hero = player.getUUID();
            SivarosData.get(level).hero = hero;
        }
        // The kingdom is raised at once if it is not standing, so later positions and marks exist.
        if (!SivarosData.get(level).standing) {
            SivarosBuilder.rise(level, 0, null);
        }
        // Old people are cleared before repopulating; RISE is skipped because rise populates the
        // kingdom itself when it finishes.
        clearPeople(level);

        if (target != Phase.RISE) {
            populate(level);
        }
        // Ozmak is spawned with id 1 for every phase from ESCAPE up to but not including AFTER,
        // and with 0 otherwise.
        Vec3 at = at(player, 1.5);
        SivarosFolk me = spawn(level, SivarosFolk.OZMAK,
                target.ordinal() >= Phase.ESCAPE.ordinal() && target.ordinal() < Phase.AFTER.ordinal() ? 1 : 0, at, 0f);
        me.follow(player);
        ozmak = me.getUUID();
        king = throneKing(level).getUUID();

        // Each phase has the mark where its first beat expects the hero; any phase not listed
        // starts at the landing.
        BlockPos stand = switch (target) {
            case CELL -> mark("cell");
            case ESCAPE -> mark("cell_out");
            case TUNNEL -> mark("tunnel");
            case MARKET, TOWER -> mark("hut_out");
            case ANNOUNCE -> mark("gate");
            case PALACE -> mark("palace_gate");
            case HEIST, BATTALION -> mark("before_throne");
            case OUTSIDE, WRATH, KING -> mark("forecourt");
            default -> mark("land");
        };
        player.teleportTo(level, stand.getX() + 0.5, stand.getY(), stand.getZ() + 0.5, Set.of(), player.getYRot(), 0f, true);
        me.teleportTo(stand.getX() + 1.5, stand.getY(), stand.getZ() + 0.5);

        // From HEIST on, the gem is shown on the table but cannot be taken (onTable is false), so
        // the heist's take step is skipped.
        if (target.ordinal() >= Phase.HEIST.ordinal()) {
            placeGem(level, false);
        }
        // CELL starts as if the throne scene had run: Ozmak lying in his cell unless the jump
        // passes his wake-up, the door shut, and the gem taken and on the table.
        if (target == Phase.CELL) {
            me.teleportTo(mark("cell_ozmak").getX() + 0.5, mark("cell_ozmak").getY(), mark("cell_ozmak").getZ() + 0.5);
            if (start <= 90) {
                me.lie(0);
            }
            door(level, mark("cell_door"), false);
            SivarosData.get(level).gemTaken = true;
            placeGem(level, true);
        }
        // to() zeroes t, so start must be applied after it. Since onLevelTick adds one before the
        // first phase call, the first beat seen is at start + 1.
        to(level, target);
        if (start > 0) {
            t = start;
        }
        // Jumping into the escape past its start skips the walk: both stand at the end of the route.
        if (target == Phase.ESCAPE && start > 1) {
            // The last route point is the gate. step equal to the route size marks the walk as
            // done, mark 1 opens the doctor scene, and mt 0 makes its clock st equal t, so
            // "escape@300" enters that scene near st 301.
            List<BlockPos> escape = SivarosKingdom.plan().list("escape");
            BlockPos gate = escape.get(escape.size() - 1);
            player.teleportTo(level, gate.getX() + 0.5, gate.getY(), gate.getZ() + 1.5, Set.of(), player.getYRot(), 0f, true);
            me.follow(null);
            me.teleportTo(gate.getX() + 1.5, gate.getY(), gate.getZ() + 0.5);
            step = escape.size();
            mark = 1;
            mt = 0;
        }
        return true;
    }

    /** One of the five ambush lines, with its sound. */
    public static void ambush(ServerPlayer player, int n) {
        String[] lines = {"aoso.sivaros.ambush.1", "aoso.sivaros.ambush.2", "aoso.sivaros.ambush.3",
                "aoso.sivaros.ambush.4", "aoso.sivaros.ambush.5"};
        if (n < lines.length) {
            ChatFormatting color = n == 0 ? ChatFormatting.AQUA : n == 4 ? ChatFormatting.GRAY
                    : ChatFormatting.WHITE;
            player.sendSystemMessage(Component.translatable(lines[n]).withStyle(color));
            player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                    n == 3 ? SoundEvents.ANVIL_LAND : SoundEvents.AMETHYST_BLOCK_RESONATE,
                    SoundSource.PLAYERS, 1f, 0.6f);
            if (n == 3) {
                player.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 80, 0, false, false));
            }
        }
    }

    /** The landing mark for a player who awaits the mission, otherwise {@code null}. */
    @Nullable public static BlockPos landing(Player player) {
        // Returns a position only for players who could start the mission right now.
        return awaits(player) ? SivarosKingdom.plan().mark("land") : null;
    }

    /** Arriving on Neptune while awaiting the mission starts it. */
    public static void arrived(ServerPlayer player) {
        if (player.level().dimension() == Cosmos.NEPTUNE && awaits(player)) {
            begin(player, false);
        }
    }

    /**
     * Each Neptune tick runs, in order: new-server reset, the first-load cleanup, the
     * leftover-kingdom check, the builder tick, then either auto-start or one tick of the current
     * phase.
     */
    public static void onLevelTick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level) || level.dimension() != Cosmos.NEPTUNE) {
            return;
        }
        // A new server in the same game session starts from fresh static state.
        if (level.getServer() != server) {
            // Static fields outlive a server inside the same process, so a change in server
            // identity is the cue to wipe every field back to its start value.
            server = level.getServer();
            loaded = false;
            checked = false;
            phase = Phase.NONE;
            t = 0;
            hero = null;
            ozmak = null;
            king = null;
            gandi = null;
            honoga = null;
            soldier = null;
            swapper = null;
            shields.clear();
            foes.clear();
            pillarHits.clear();
            gemDisplay = null;
            gemOnTable = false;
            insulted = false;
            quietUntil = 0;
            lastStrike = 0;
            OBJECTIVE.removeAllPlayers();
            SivarosBuilder.forget();
        }
        // Missions do not survive a restart: whatever kingdom stood fades over the given time, and
        // a gem taken during the lost mission is owed back to its hero.
        if (!loaded) {
            // First tick after a server start: a standing kingdom fades and a taken gem is owed back.
            loaded = true;
            SivarosData data = SivarosData.get(level);
            if (data.standing && !SivarosBuilder.busy()) {
                SivarosBuilder.fade(level, 200, null);
            }
            if (data.gemTaken && data.hero != null && !data.owed.contains(data.hero)) {
                data.owed.add(data.hero);
            }
            data.gemTaken = false;
            data.hero = null;
            data.setDirty();
        }

        // Runs once, on the first tick with players present, no builder work and no mission.
        if (!checked && !level.players().isEmpty() && !SivarosBuilder.busy() && phase == Phase.NONE) {
            checked = true;
            // Blocks left behind by a kingdom that should not stand are purged.
            if (!SivarosData.get(level).standing && SivarosBuilder.present(level)) {
                SivarosBuilder.purge(level);
            }
        }
        // The builder advances every Neptune tick, whether a mission is running or not.
        SivarosBuilder.tick(level);
        if (phase == Phase.NONE) {
            // Auto-start checks only once a second. The quiet window applies only while quietUntil
            // lies at most 1200 ticks ahead, so a larger gap (for example after game time is set
            // back) does not block starts. Example: quietUntil 6200 blocks at 6000 but not at
            // 6220.
            if (level.getGameTime() % 20 != 0
                    || level.getGameTime() <= quietUntil
                            && quietUntil - level.getGameTime() <= 1200
                    || SivarosBuilder.busy()) {
                return;
            }
            // Only players within 170 blocks of the origin on x and z are considered; the first
            // for whom begin succeeds becomes the hero and the loop stops.
            for (ServerPlayer player : level.players()) {
                if (!player.isSpectator() && awaits(player)
                        && player.getX() * player.getX() + player.getZ() * player.getZ() <= 170 * 170
                        && begin(player, false)) {
                    break;
                }
            }
            return;
        }
        // heroPlayer searches the whole server, so a hero in another dimension is found and has to
        // be checked against this level.
        ServerPlayer player = heroPlayer(level);
        if (player == null || player.level() != level || !player.isAlive()) {
            reset(level, player == null ? "the hero left" : "the hero is elsewhere");
            return;
        }
        if (!player.isCreative() && player.isSpectator()) {
            reset(level, "spectator");
            return;
        }
        // The bar holds its players as a set, so adding the hero every tick does not duplicate
        // them.
        OBJECTIVE.addPlayer(player);
        t++;
        // Any runtime exception in a scene ends the mission instead of recurring every tick.
        try {
            tick(level, player);
        } catch (RuntimeException e) {
            Aoso.LOG.error("AOSO: the Krekels mission failed", e);
            reset(level, "error");
        }
        // Runs after the phase, so flight is restored on the same tick even if the phase took it
        // away.
        wrathTick(level, player);
    }

    /**
     * The one way to switch phases: the shared counters are zeroed, the ordinal is saved, the
     * objective bar is hidden until the new phase sets it, and quest progress is reported with the
     * ordinal.
     */
    private static void to(ServerLevel level, Phase next) {
        phase = next;
        t = 0;
        step = 0;
        mark = 0;
        fightOver = 0;
        SivarosData data = SivarosData.get(level);
        data.phase = next.ordinal();
        data.setDirty();
        objective(null, 0f);
        QuestServer.reach(heroPlayer(level), "sivaros", next.ordinal());
    }

    private static void tick(ServerLevel level, ServerPlayer player) {
        switch (phase) {
            case RISE -> rise(level, player);
            case ARREST -> arrest(level, player);
            case THRONE -> throne(level, player);
            case CELL -> cell(level, player);
            case ESCAPE -> escape(level, player);
            case TUNNEL -> tunnel(level, player);
            case MARKET -> market(level, player);
            case TOWER -> tower(level, player);
            case ANNOUNCE -> announce(level, player);
            case PALACE -> palace(level, player);
            case HEIST -> heist(level, player);
            case BATTALION -> battalion(level, player);
            case OUTSIDE -> outside(level, player);
            case WRATH -> wrath(level, player);
            case KING -> kingFight(level, player);
            case VANISH -> vanish(level, player);
            case AFTER -> after(level, player);
            default -> {
            }
        }
    }

    /**
     * The rising cutscene begins once the builder is ready, or after 700 ticks regardless.
     * Example: ready at t 120 sets riseAt 120, hums follow at t 150, 180 up to 450, and the phase
     * ends at t 500 or later once the builder is idle.
     */
    private static void rise(ServerLevel level, ServerPlayer player) {
        // Ozmak is reused if he still exists, otherwise spawned beside the hero.
        if (t == 1) {
            SivarosFolk me = folk(level, ozmak);
            if (me == null) {
                me = spawn(level, SivarosFolk.OZMAK, 0, at(player, 1.6), player.getYRot());
            }
            me.follow(player);
            ozmak = me.getUUID();
            narrate(level, "aoso.sivaros.rise.1");
            level.playSound(null, player.getX(), player.getY(), player.getZ(),
                    SoundEvents.AMBIENT_CAVE.value(), SoundSource.AMBIENT, 2f, 0.6f);
            SivarosBuilder.prepare(level);
            riseAt = 0;
        }
        // The 50-tick minimum gives the opening line and sound time before the kingdom rises.
        if (riseAt == 0 && t >= 50 && (SivarosBuilder.ready(level) || t >= 700)) {
            riseAt = t;
            SivarosFolk lilim = folk(level, ozmak);
            if (lilim != null) {
                Cutscenes.scene(lilim, "sivaros_rise", 380, 160, lilim.position().add(0, 0, -20));
            }
            SivarosBuilder.rise(level, 340, null);
            narrate(level, "aoso.sivaros.rise.2");
        }
        // risen is -1 until the rise starts, so the hum and end checks below stay off until then.
        int risen = riseAt == 0 ? -1 : t - riseAt;
        // While the kingdom rises: a rising hum and a screen shake every 30 ticks.
        if (risen > 0 && risen < 340 && risen % 30 == 0) {
            // Pitch climbs with progress: 0.4 + 30/700 ≈ 0.44 at the first hum up to ≈ 0.87 at
            // risen 330.
            level.playSound(null, 0, 78.0, 20, SoundEvents.AMETHYST_BLOCK_RESONATE,
                    SoundSource.AMBIENT, 16f, 0.4f + risen / 700f);
            for (ServerPlayer shaken : level.players()) {
                shake(shaken, 0.25f);
            }
        }
        // The hero is kept within 4 blocks of the landing for the whole rise.
        hold(player, mark("land"), 4);
        // The ground rose beneath them, so hero and Ozmak are set to the landing height before the
        // kingdom is populated.
        if (risen >= 380 && !SivarosBuilder.busy()) {
            BlockPos land = mark("land");
            player.teleportTo(level, player.getX(), land.getY(), player.getZ(), Set.of(),
                    player.getYRot(), player.getXRot(), true);
            SivarosFolk lilim = folk(level, ozmak);
            if (lilim != null) {
                lilim.teleportTo(lilim.getX(), land.getY(), lilim.getZ());
            }
            populate(level);
            to(level, Phase.ARREST);
        }
    }

    private static void arrest(ServerLevel level, ServerPlayer player) {
        // The hero is kept within 5 blocks of the landing for the whole arrest.
        hold(player, mark("land"), 5);
        SivarosFolk lilim = folk(level, ozmak);
        if (t == 1) {
            // Turn the hero toward the gate.
            {
                BlockPos gateMark = mark("gate");
                // atan2 gives radians, the constant turns them into degrees, and subtracting 90
                // converts to Minecraft yaw, where 0 faces +Z. Example: a gate straight along +Z
                // gives atan2 = 90°, so yaw is 0.
                float yaw = (float) (Mth.atan2(gateMark.getZ() + 0.5 - player.getZ(),
                        gateMark.getX() + 0.5 - player.getX()) * 57.2957763671875) - 90f;
                player.connection.teleport(player.getX(), player.getY(), player.getZ(), yaw, 0f);
            }
            // Twelve shields on a circle of radius 5.5 around the hero, starting at -90° and 30°
            // apart, each yawed by the same formula to face the hero.
            int ring = 12;
            for (int i = 0; i < ring; i++) {
                float angle = -Mth.HALF_PI + Mth.TWO_PI * i / ring;
                Vec3 at = player.position().add(Mth.cos(angle) * 5.5, 0, Mth.sin(angle) * 5.5);
                SivarosFolk shield = spawn(level, SivarosFolk.SHIELD, 0, at,
                        (float) (Mth.atan2(player.getZ() - at.z, player.getX() - at.x) * 57.2957763671875) - 90f);
                shields.add(shield.getUUID());
                level.sendParticles(ParticleTypes.SONIC_BOOM, at.x, at.y + 1, at.z, 1, 0, 0, 0, 0);
            }
            level.playSound(null, player.getX(), player.getY(), player.getZ(),
                    SoundEvents.ENDERMAN_TELEPORT, SoundSource.HOSTILE, 2f, 0.6f);
            // Any Gandi nearby vanishes with a flash.
            for (Gandi kept : level.getEntities(EntityTypeTest.forClass(Gandi.class),
                    g -> g.distanceToSqr(player) < 40 * 40)) {
                level.sendParticles(ColorParticleOption.create(ParticleTypes.FLASH, -1), kept.getX(), kept.getY() + 1, kept.getZ(),
                        1, 0, 0, 0, 0);
                kept.discard();
            }
        }
        // Turn the hero toward the gate again.
        if (t == 12 || t == 30) {
            BlockPos gateMark = mark("gate");
            float yaw = (float) (Mth.atan2(gateMark.getZ() + 0.5 - player.getZ(),
                    gateMark.getX() + 0.5 - player.getX()) * 57.2957763671875) - 90f;
            player.connection.teleport(player.getX(), player.getY(), player.getZ(), yaw, 0f);
        }
        // Index 0 is the first shield spawned in the ring and speaks for the group.
        SivarosFolk shield = shield(level, 0);
        if (shield != null) {
            shield.getLookControl().setLookAt(player);
        }
        line(level, 20, shield, "aoso.sivaros.arrest.1");
        line(level, 110, shield, "aoso.sivaros.arrest.2");
        line(level, 160, lilim, "aoso.sivaros.arrest.3");
        line(level, 210, shield, "aoso.sivaros.arrest.4");
        line(level, 290, lilim, "aoso.sivaros.arrest.5");
        line(level, 370, shield, "aoso.sivaros.arrest.6");
        line(level, 430, lilim, "aoso.sivaros.arrest.7");
        // Shield index 3 steps beside Ozmak, swings, and Ozmak is knocked down.
        if (t == 460 && lilim != null) {
            SivarosFolk guard = shield(level, 3);
            if (guard != null) {
                guard.teleportTo(lilim.getX() + 1, lilim.getY(), lilim.getZ());
                guard.swing(InteractionHand.MAIN_HAND, SwingAnimation.DEFAULT, false);
            }
            lilim.down(0);
            level.playSound(null, lilim.getX(), lilim.getY(), lilim.getZ(),
                    SoundEvents.PLAYER_ATTACK_CRIT, SoundSource.HOSTILE, 2f, 0.6f);
        }
        line(level, 480, shield, "aoso.sivaros.arrest.8");
        heroLine(level, player, 540, "aoso.sivaros.arrest.9");
        line(level, 600, shield, "aoso.sivaros.arrest.10");
        heroLine(level, player, 660, "aoso.sivaros.arrest.11");
        // Blindness and darkness cover the cut to the throne hall 30 ticks later.
        if (t == 700) {
            title(player, "aoso.sivaros.title.shield", "aoso.sivaros.title.shield.sub");
            player.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 70, 0, false, false));
            player.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 90, 0, false, false));
        }
        if (t == 730) {
            // The king is stood up (mode 0) in front of the throne at y 75, facing yaw 0.
            KingSivaros king = throneKing(level);
            king.setMode((byte) 0);
            BlockPos throne = mark("throne");
            king.teleportTo(throne.getX() + 0.5, 75, throne.getZ() + 2.5);
            king.setYRot(0f);
            king.setYHeadRot(0f);
            king.yBodyRot = 0f;
            BlockPos ante = mark("before_throne");
            player.teleportTo(level, ante.getX() + 0.5, ante.getY(), ante.getZ() + 0.5, Set.of(), 180f, -5f, true);
            if (lilim != null) {
                lilim.teleportTo(ante.getX() + 2.5, ante.getY(), ante.getZ() + 0.5);
                lilim.lie(0);
            }
            // The shields form two lines of kneeling guards: even indexes at x -4.5 and odd at x
            // 4.5, in world coordinates rather than relative to the hall mark, with z falling 1.6
            // per pair. Integer division gives pairs: i 5 is row +1, i/2 is 2, so z = ante z + 2 -
            // 3.2.
            for (int i = 0; i < shields.size(); i++) {
                SivarosFolk guard = folk(level, shields.get(i));
                if (guard != null) {
                    int row = i % 2 == 0 ? -1 : 1;
                    double z = ante.getZ() + 2 - i / 2 * 1.6;
                    guard.teleportTo(row * 4.5, ante.getY(), z);
                    guard.setYRot(row < 0 ? -90f : 90f);
                    guard.yBodyRot = guard.getYRot();
                    guard.setPose((byte) 1);
                }
            }
            to(level, Phase.THRONE);
        }
    }

    private static void throne(ServerLevel level, ServerPlayer player) {
        // The hero is kept within 2.5 blocks of the spot before the throne.
        hold(player, mark("before_throne"), 2.5);
        KingSivaros king = kingEntity(level);
        SivarosFolk shield = shield(level, 0);
        if (king != null) {
            king.getLookControl().setLookAt(player);
        }
        kingLine(level, 30, king, "aoso.sivaros.throne.1");
        line(level, 100, shield, "aoso.sivaros.throne.2");
        kingLine(level, 200, king, "aoso.sivaros.throne.3");
        heroLine(level, player, 270, "aoso.sivaros.throne.4");
        kingLine(level, 360, king, "aoso.sivaros.throne.5");
        heroLine(level, player, 420, "aoso.sivaros.throne.6");
        kingLine(level, 480, king, "aoso.sivaros.throne.7");
        heroLine(level, player, 540, "aoso.sivaros.throne.8");
        kingLine(level, 590, king, "aoso.sivaros.throne.9");
        kingLine(level, 670, king, "aoso.sivaros.throne.10");
        // One gem is taken from the inventory if there is one; the table display is placed either
        // way and marked as takable.
        if (t == 720) {
            if (takeGem(player)) {
                SivarosData.get(level).gemTaken = true;
                SivarosData.get(level).setDirty();
                narrateTo(player, "aoso.sivaros.gem_taken");
            }
            placeGem(level, true);
        }
        if (t == 780) {
            player.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 70, 0, false, false));
            player.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 100, 0, false, false));
        }
        // The cut to the cell: hero and Ozmak move into place, the door shuts, the throne shields
        // are removed and the king returns to his seat before CELL begins.
        if (t == 810) {
            BlockPos cell = mark("cell");
            player.teleportTo(level, cell.getX() + 0.5, cell.getY(), cell.getZ() + 0.5, Set.of(), 90f, 0f, true);
            SivarosFolk lilim = folk(level, ozmak);
            BlockPos cellMark = mark("cell_ozmak");
            if (lilim != null) {
                lilim.teleportTo(cellMark.getX() + 0.5, cellMark.getY(), cellMark.getZ() + 0.5);
                lilim.lie(0);
            }
            door(level, mark("cell_door"), false);
            for (UUID id : shields) {
                SivarosFolk guard = folk(level, id);
                if (guard != null) {
                    guard.discard();
                }
            }
            shields.clear();
            if (king != null) {
                king.setMode((byte) 1);
            }
            seatKing(level);
            to(level, Phase.CELL);
        }
    }

    /** Striking the king in the throne scene: he reacts once, with smoke and two lines. */
    public static void kingStruck(KingSivaros king, @Nullable Entity by) {
        // Works only in the throne scene and only once per mission, because insulted stays set
        // until the mission ends.
        if (phase != Phase.THRONE || insulted || !(king.level() instanceof ServerLevel level)) {
            return;
        }
        insulted = true;
        level.sendParticles(ParticleTypes.LARGE_SMOKE, king.getX(), king.getY() + 1.9, king.getZ(),
                12, 0.2, 0.1, 0.2, 0.02);
        level.sendParticles(ParticleTypes.FLAME, king.getX(), king.getY() + 1.9, king.getZ(),
                8, 0.2, 0.1, 0.2, 0.02);
        king.say("aoso.sivaros.throne.struck.1");
        king.say("aoso.sivaros.throne.struck.2");
    }

    private static void cell(ServerLevel level, ServerPlayer player) {
        // If Ozmak is missing he is respawned lying in his cell, so the lines below always have a
        // speaker.
        SivarosFolk lilim = folk(level, ozmak);
        if (lilim == null) {
            lilim = spawn(level, SivarosFolk.OZMAK, 0, Vec3.atBottomCenterOf(mark("cell_ozmak")), 0f);
            ozmak = lilim.getUUID();
            lilim.lie(0);
        }
        if (t == 2) {
            objective(Component.translatable("aoso.sivaros.obj.cell"), 0f);
            narrate(level, "aoso.sivaros.cell.0");
        }
        if (t == 90) {
            lilim.up();
        }
        line(level, 100, lilim, "aoso.sivaros.cell.1");
        heroLine(level, player, 160, "aoso.sivaros.cell.2");
        line(level, 230, lilim, "aoso.sivaros.cell.3");
        line(level, 300, lilim, "aoso.sivaros.cell.4");
        heroLine(level, player, 360, "aoso.sivaros.cell.5");
        line(level, 410, lilim, "aoso.sivaros.cell.6");
        // A jailer walks from an offset of the "l2" mark to the cell; mark goes back to 0 to
        // re-arm the door latch used later.
        if (t == 470) {
            // A jailer walks up to the cell.
            SivarosFolk relief = spawn(level, SivarosFolk.JAILER, 0,
                    Vec3.atBottomCenterOf(mark("l2")).add(-14, 0, -11), 0f);
            relief.walkTo(mark("cell_out"), 0.8);
            foes.add(relief.getUUID());
            mark = 0;
        }
        // The first foe is the jailer who brought the meal, and he speaks the guard lines.
        SivarosFolk relief = foes.isEmpty() ? null : folk(level, foes.get(0));
        if (t == 560 && relief != null) {
            relief.lookAt(EntityAnchorArgument.Anchor.EYES, player.getEyePosition());
            relief.say("aoso.sivaros.cell.meal");
            give(player, new ItemStack(Sivaros.ROAST.get()));
            give(player, new ItemStack(Sivaros.RICE.get()));
            give(player, new ItemStack(Sivaros.JUICE.get()));
        }
        line(level, 610, lilim, "aoso.sivaros.cell.7");
        line(level, 690, lilim, "aoso.sivaros.cell.8");
        line(level, 790, lilim, "aoso.sivaros.cell.9");
        heroLine(level, player, 850, "aoso.sivaros.cell.10");
        line(level, 900, lilim, "aoso.sivaros.cell.11");
        if (t == 960 && relief != null) {
            lilim.swing(InteractionHand.MAIN_HAND, SwingAnimation.DEFAULT, false);
            level.playSound(null, relief.getX(), relief.getY(), relief.getZ(),
                    SoundEvents.ITEM_BREAK, SoundSource.HOSTILE, 1.5f, 0.8f);
            level.playSound(null, relief.getX(), relief.getY(), relief.getZ(),
                    SoundEvents.GLASS_BREAK, SoundSource.HOSTILE, 1f, 1.2f);
            relief.say("aoso.sivaros.cell.guard.1");
        }
        line(level, 1000, lilim, "aoso.sivaros.cell.12");
        // A second jailer with id 1 comes in and the cell door opens.
        if (t == 1040) {
            // A second jailer arrives and the cell door opens.
            SivarosFolk back = spawn(level, SivarosFolk.JAILER, 1,
                    Vec3.atBottomCenterOf(mark("cell_out")).add(0, 0, 6), 180f);
            foes.add(back.getUUID());
            door(level, mark("cell_door"), true);
            if (relief != null) {
                relief.say("aoso.sivaros.cell.guard.2");
            }
        }
        line(level, 1100, lilim, "aoso.sivaros.cell.13");
        if (t == 1120) {
            // Ozmak and the jailers walk to the execution spot.
            door(level, mark("exec_door"), true);
            if (!(level.getBlockState(mark("cell_door")).getBlock() instanceof DoorBlock)
                    || !level.getBlockState(mark("cell_door")).getValue(DoorBlock.OPEN)) {
                door(level, mark("cell_door"), true);
            }
            lilim.follow(null);
            lilim.walkTo(mark("exec"), 0.75);
            for (UUID id : foes) {
                SivarosFolk guard = folk(level, id);
                if (guard != null) {
                    guard.walkTo(mark("exec"), 0.75);
                }
            }
        }
        // Once Ozmak is clear of the cell door, it closes behind him.
        if (t > 1120 && t < 1300 && mark == 0
                && lilim.distanceToSqr(Vec3.atBottomCenterOf(mark("cell_door"))) > 16) {
            mark = 1;
            door(level, mark("cell_door"), false);
            objective(Component.translatable("aoso.sivaros.obj.wait"), 0f);
        }

        // At 1320 the walk is cut short: Ozmak farther than 6 blocks and jailers farther than 7
        // are placed at the spot. The first living jailer goes to x -1.5 and the second to +1.5.
        // Jailers are then spawned until there are two: with none left, at stays 0 and ids 0 and 1
        // are spawned.
        if (t == 1320) {
            // Whoever has not arrived at the execution spot is placed there; missing jailers are spawned.
            Vec3 spot = Vec3.atBottomCenterOf(mark("exec"));
            if (lilim.position().distanceToSqr(spot) > 36) {
                lilim.getNavigation().stop();
                lilim.walkTo(null, 1.0);
                lilim.teleportTo(spot.x, spot.y, spot.z);
            }
            int at = 0;
            for (UUID id : foes) {
                SivarosFolk guard = folk(level, id);
                if (guard == null) {
                    continue;
                }
                at++;
                if (guard.position().distanceToSqr(spot) > 7 * 7) {
                    guard.getNavigation().stop();
                    guard.walkTo(null, 1.0);
                    Vec3 slot = spot.add(at == 1 ? -1.5 : 1.5, 0, 1.2);
                    guard.teleportTo(slot.x, slot.y, slot.z);
                }
            }
            for (; at < 2; at++) {
                SivarosFolk back = spawn(level, SivarosFolk.JAILER, at,
                        spot.add(at == 0 ? -1.5 : 1.5, 0, 1.2), 180f);
                foes.add(back.getUUID());
            }
            // The executioner joins 3 blocks east and 3 north of the spot and is set to brawl from
            // the start.
            SivarosFolk brawl = spawn(level, SivarosFolk.EXECUTIONER, 0,
                    Vec3.atBottomCenterOf(mark("exec")).add(3, 0, -3), 90f);
            brawl.setBrawl(true);
            foes.add(brawl.getUUID());
            brawl.say("aoso.sivaros.exec.1");
            fightOver = 0;
        }
        line(level, 1380, lilim, "aoso.sivaros.exec.2");
        // At 1400 Ozmak is snapped to within half a block of the spot; the 440-tick fight cutscene
        // runs only if the executioner is there.
        if (t == EXEC_SCENE) {
            SivarosFolk brawl = execu(level);
            Vec3 spot = Vec3.atBottomCenterOf(mark("exec"));
            if (lilim.position().distanceToSqr(spot) > 0.25) {
                lilim.teleportTo(spot.x, spot.y, spot.z);
            }
            if (brawl != null) {
                Cutscenes.scene(lilim, "sivaros_exec_fight", 440, 96,
                        spot.add(0, 0, -3));
            }
        }

        // Escort duties end: Ozmak stops following or walking and is healed to full, every foe is
        // made angry at him, and he goes for the executioner.
        if (t == EXEC_SCENE + 20) {
            // The brawl starts: every jailer goes for Ozmak, Ozmak goes for the executioner.
            lilim.follow(null);
            lilim.walkTo(null, 1.0);
            lilim.setBrawl(true);
            lilim.setHealth(lilim.getMaxHealth());
            for (UUID id : foes) {
                SivarosFolk guard = folk(level, id);
                if (guard != null) {
                    guard.walkTo(null, 1.0);
                    guard.setBrawl(true);
                    guard.setAngry(true);
                    guard.setTarget(lilim);
                }
            }
            SivarosFolk brawl = execu(level);
            if (brawl != null) {
                lilim.setTarget(brawl);
            }
            level.playSound(null, lilim.getX(), lilim.getY(), lilim.getZ(),
                    SoundEvents.RAVAGER_ROAR, SoundSource.HOSTILE, 1.6f, 0.8f);
        }
        // fight counts from 1 on tick 1421. guards counts standing foes, the executioner included,
        // and each standing foe is pointed back at Ozmak if it lost him.
        if (t > EXEC_SCENE + 20 && fightOver == 0) {
            int fight = t - EXEC_SCENE - 20;
            int guards = 0;
            for (UUID id : foes) {
                SivarosFolk guard = folk(level, id);
                if (guard != null && guard.pose() == 0) {
                    guards++;
                    if (guard.getTarget() != lilim) {
                        guard.setTarget(lilim);
                    }
                }
            }
            // Every second Ozmak retargets, preferring standing jailers and the nearest of them.
            if (fight % 20 == 0) {
                var prey = lilim.getTarget();
                boolean engaged = prey instanceof SivarosFolk p
                        && p.role() == SivarosFolk.JAILER
                        && p.pose() == 0;
                if (!engaged) {
                    SivarosFolk guard = null;
                    for (UUID id : foes) {
                        SivarosFolk who = folk(level, id);
                        if (who != null && who.pose() == 0
                                && (guard == null || who.role() == SivarosFolk.JAILER
                                        && (guard.role() != SivarosFolk.JAILER
                                                || lilim.distanceToSqr(who) < lilim.distanceToSqr(guard)))) {
                            guard = who;
                        }
                    }
                    if (guard != null && guard != prey) {
                        lilim.setTarget(guard);
                    }
                }
            }
            // Late in the fight Ozmak finishes one standing foe every 30 ticks.
            if (fight >= 340 && fight % 30 == 0 && guards > 0) {
                SivarosFolk victim = null;
                for (UUID id : foes) {
                    SivarosFolk who = folk(level, id);
                    if (who != null && who.pose() == 0
                            && (victim == null || who.role() != SivarosFolk.EXECUTIONER)) {
                        victim = who;
                    }
                }
                if (victim != null) {
                    finisher(level, lilim, victim);
                }
            }
            // The fight ends when nothing stands or after 420 fight ticks (t 1841 at the latest);
            // anyone still standing is knocked down so the scene always finishes.
            if (guards == 0 || fight > 420) {
                fightOver = t;
                // Whoever is still standing goes down.
                for (UUID id : foes) {
                    SivarosFolk guard = folk(level, id);
                    if (guard != null && guard.pose() == 0) {
                        guard.down(0);
                    }
                }
                lilim.setTarget(null);
                lilim.setBrawl(false);
                lilim.say("aoso.sivaros.exec.won");
                BlockPos at = mark("exec");
                level.playSound(null, at.getX(), at.getY(), at.getZ(),
                        SoundEvents.IRON_GOLEM_DEATH, SoundSource.HOSTILE, 1.8f, 0.5f);
            }
        }
        // Seventy ticks after the fight, Ozmak changes skin and walks back to the cell door.
        if (fightOver > 0 && t == fightOver + 70) {
            foes.clear();
            lilim.setSkin(1);
            lilim.walkTo(mark("cell_out"), 0.9);
        }
        // He goes on when he arrives or after 490 more ticks; step 1 stops this from firing twice
        // before to() runs.
        if (fightOver > 0 && t > fightOver + 70
                && (lilim.arrived() || t > fightOver + 560) && step == 0) {
            step = 1;
            door(level, mark("cell_door"), true);
            lilim.say("aoso.sivaros.cell.out.1");
            lilim.follow(player);
            to(level, Phase.ESCAPE);
        }
    }

    /** The living executioner among the foes, if any. */
    @Nullable
    private static SivarosFolk execu(ServerLevel level) {
        // Returns the first living executioner in foe order, or null.
        for (UUID id : foes) {
            SivarosFolk who = folk(level, id);
            if (who != null && who.role() == SivarosFolk.EXECUTIONER) {
                return who;
            }
        }
        return null;
    }

    /** One finishing blow: Ozmak closes in, swings, and the victim is knocked down. */
    private static void finisher(ServerLevel level, SivarosFolk lilim, SivarosFolk victim) {
        // Only the horizontal gap counts. Beyond 3 blocks Ozmak is sent to a point 1.4 blocks
        // short of the victim.
        Vec3 apart = victim.position().subtract(lilim.position()).multiply(1, 0, 1);
        if (apart.lengthSqr() > 3 * 3) {
            Vec3 close = victim.position().subtract(apart.normalize().scale(1.4));
            lilim.getNavigation().moveTo(close.x, close.y, close.z, 1.3);
        }
        lilim.getLookControl().setLookAt(victim);
        lilim.swing(InteractionHand.MAIN_HAND, SwingAnimation.DEFAULT, false);
        BossFx.impact(level, 5, victim.position().add(0, victim.getBbHeight() * 0.6, 0),
                victim.role() == SivarosFolk.EXECUTIONER ? 1.6f : 0.9f);
        BossFx.ring(level, 5, victim.position().add(0, 0.1, 0), 0.4, 0.5, 14, 0.2f);
        BossFx.shake(level, victim.position(), 64, victim.role() == SivarosFolk.EXECUTIONER ? 1.1f : 0.5f);
        level.playSound(null, victim.getX(), victim.getY(), victim.getZ(),
                SoundEvents.PLAYER_ATTACK_CRIT, SoundSource.HOSTILE, 2f, 0.6f);
        level.playSound(null, victim.getX(), victim.getY(), victim.getZ(),
                SoundEvents.ANVIL_LAND, SoundSource.HOSTILE, 1f, 0.5f);
        // The victim is thrown along that gap, or toward +Z when the two stand on the same spot,
        // since a zero vector cannot be normalized.
        Vec3 shove = apart.lengthSqr() < 1.0E-4 ? new Vec3(0, 0, 1) : apart.normalize();
        victim.setDeltaMovement(shove.x * 1.1, 0.35, shove.z * 1.1);
        // syncVelocity makes the server send the new velocity to clients.
        victim.syncVelocity = true;
        // Health 1 and a knockdown leave the victim down but alive.
        victim.setHealth(1);
        victim.down(0);
    }

    /**
     * A route walk, then a scene with the doctor run by mark and a clock st = t - mt, then a
     * jailer fight. mark counts up through 1 (talk), 2 (doctor fight), 3 (after the fight), 20
     * (jailer fight) and 21 (done).
     */
    private static void escape(ServerLevel level, ServerPlayer player) {
        SivarosFolk lilim = folk(level, ozmak);
        if (lilim == null) {
            return;
        }
        List<BlockPos> route = SivarosKingdom.plan().list("escape");
        if (t == 1) {
            objective(Component.translatable("aoso.sivaros.obj.follow"), 0f);
            lilim.follow(null);
            step = 1;
            // The walk starts at route index 1; index 0 is where they stand.
            lilim.walkTo(route.get(1), 0.9);
            heroLine(level, player, 1, "aoso.sivaros.cell.out.2");
        }
        // Ozmak walks the route point by point, waiting for the hero to keep up.
        if (step >= 1 && step < route.size() && lilim.arrived()
                && player.distanceToSqr(lilim) < 10 * 10) {
            step++;
            if (step < route.size()) {
                lilim.walkTo(route.get(step), 0.9);
            }
        }
        SivarosFolk doctor = role(level, SivarosFolk.DOCTOR);
        // Once every point is reached, the doctor scene starts with mt set to now.
        if (step >= route.size() && mark == 0) {
            mark = 1;
            mt = t;
            if (doctor != null) {
                doctor.getLookControl().setLookAt(lilim);
            }
        }
        if (mark >= 1 && mark < 20) {
            int st = t - mt;
            // During the doctor fight the scene clock stays put.
            if (mark == 2) {
                st = Math.min(st, 511);
            }
            if (st == 10 && doctor != null) {
                doctor.say("aoso.sivaros.doctor.1");
            }
            if (st == 70) {
                lilim.say("aoso.sivaros.doctor.2");
            }
            if (st == 120 && doctor != null) {
                doctor.say("aoso.sivaros.doctor.3");
            }
            if (st == 180) {
                lilim.say("aoso.sivaros.doctor.4");
            }
            if (st == 250 && doctor != null) {
                doctor.say("aoso.sivaros.doctor.5");
            }
            if (st == 320) {
                lilim.say("aoso.sivaros.doctor.6");
            }
            if (st == 380 && doctor != null) {
                doctor.say("aoso.sivaros.doctor.7");
            }
            if (st == 430 && mark == 1 && doctor != null) {
                doctor.say("aoso.sivaros.doctor.found");
            }
            if (st == 470 && mark == 1) {
                lilim.say("aoso.sivaros.doctor.found.2");
            }
            // At st 510 the doctor becomes a fighter: 140 health, 6 armor, shears, angry at the
            // hero; Ozmak brawls him and the bar shows the doctor.
            if (st == 510 && doctor != null && mark < 2) {
                mark = 2;
                doctor.say("aoso.sivaros.doctor.fight");
                // The doctor turns into a fighter with shears.
                AttributeInstance health = doctor.getAttribute(Attributes.MAX_HEALTH);
                if (health != null) {
                    health.setBaseValue(140);
                }
                AttributeInstance armor = doctor.getAttribute(Attributes.ARMOR);
                if (armor != null) {
                    armor.setBaseValue(6);
                }
                doctor.setHealth(140);
                doctor.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.SHEARS));
                doctor.setAngry(true);
                doctor.setTarget(player);
                lilim.setBrawl(true);
                lilim.setTarget(doctor);
                objective(Component.translatable("aoso.sivaros.obj.doctor"), 1f);
                level.playSound(null, doctor.getX(), doctor.getY(), doctor.getZ(),
                        SoundEvents.EVOKER_PREPARE_ATTACK, SoundSource.HOSTILE, 1.2f, 0.7f);
            }
            if (mark == 2 && doctor != null) {
                objective(Component.translatable("aoso.sivaros.obj.doctor"),
                        doctor.getHealth() / doctor.getMaxHealth());
                // A standing doctor who lost his target is pointed back at the hero.
                if (doctor.pose() == 0 && doctor.getTarget() == null) {
                    doctor.setTarget(player);
                }
            }
            // The doctor gone or down ends the fight. mt is set 440 ticks back so the clock
            // resumes at st 440, and the later jailer beats at 500, 560, 610 and 660 follow 60,
            // 120, 170 and 220 ticks on.
            if (mark == 2 && (doctor == null || doctor.pose() != 0)) {
                mark = 3;
                mt = t - 22 * 20;
                lilim.setBrawl(false);
                lilim.setTarget(null);
                lilim.follow(player);
                lilim.say("aoso.sivaros.doctor.8");
                objective(Component.translatable("aoso.sivaros.obj.follow"), 0f);
            }
            // Without a doctor the scene skips straight past the fight.
            if (st >= 510 && mark == 1 && doctor == null) {
                mark = 3;
                mt = t - 22 * 20;
            }
            // Math.max keeps the index at 0 on a route shorter than three points.
            if (st == 500 && mark == 3) {
                SivarosFolk jailer = spawn(level, SivarosFolk.JAILER, 0,
                        Vec3.atBottomCenterOf(route.get(Math.max(0, route.size() - 3))), 0f);
                jailer.getLookControl().setLookAt(player);
                jailer.say("aoso.sivaros.doctor.9");
                foes.add(jailer.getUUID());
            }
            if (st == 560 && mark == 3) {
                lilim.say("aoso.sivaros.doctor.10");
            }
            if (st == 610 && mark == 3) {
                SivarosFolk jailer = foes.isEmpty() ? null : folk(level, foes.get(0));
                if (jailer != null) {
                    jailer.say("aoso.sivaros.doctor.11");
                }
            }
            // Two jailers join at the fourth-to-last route point. All foes, including the one from
            // st 500, get 60 health and attack the hero, and the bar shows 0 of 3.
            if (st == 660 && mark == 3) {
                // Two more jailers join, and all of them attack the hero.
                lilim.say("aoso.sivaros.doctor.12");
                BlockPos pass = route.get(Math.max(0, route.size() - 4));
                for (int i = 0; i < 2; i++) {
                    SivarosFolk guard = spawn(level, SivarosFolk.JAILER, i,
                            Vec3.atBottomCenterOf(pass).add(i * 0.8, 0, 0), 0f);
                    foes.add(guard.getUUID());
                }
                for (UUID id : foes) {
                    SivarosFolk guard = folk(level, id);
                    if (guard != null) {
                        AttributeInstance health = guard.getAttribute(Attributes.MAX_HEALTH);
                        if (health != null) {
                            health.setBaseValue(60);
                        }
                        guard.setHealth(60);
                        guard.setBrawl(true);
                        guard.setAngry(true);
                        guard.setTarget(player);
                    }
                }
                lilim.follow(player);
                mark = 20;
                objective(Component.translatable("aoso.sivaros.obj.guards", 0, 3), 0f);
            }
        }
        // A foe counts as fallen when missing, dead or down. Example: 2 of 3 down shows "2/3" at
        // 0.67. When all are down the black door opens and Ozmak leads into the tunnel.
        if (mark == 20) {
            int fallen = 0;
            for (UUID id : foes) {
                SivarosFolk guard = folk(level, id);
                if (guard == null || !guard.isAlive() || guard.pose() != 0) {
                    fallen++;
                }
            }
            objective(Component.translatable("aoso.sivaros.obj.guards", fallen, foes.size()),
                    (float) fallen / Math.max(1, foes.size()));
            if (fallen >= foes.size()) {
                foes.clear();
                mark = 21;
                door(level, mark("black_door"), true);
                lilim.say("aoso.sivaros.escape.1");
                lilim.follow(null);
                lilim.walkTo(mark("tunnel"), 1.0);
                to(level, Phase.TUNNEL);
            }
        }
    }

    private static void tunnel(ServerLevel level, ServerPlayer player) {
        SivarosFolk lilim = folk(level, ozmak);
        if (t == 1) {
            objective(Component.translatable("aoso.sivaros.obj.tunnel"), 0f);
        }
        // Once Ozmak reaches the tunnel mark he keeps heading for the hut; the first 20 ticks give
        // him time to leave.
        if (lilim != null && lilim.arrived() && t > 20) {
            lilim.walkTo(mark("hut_in"), 1.0);
        }
        // Reaching either end of the hut ends the tunnel; Ozmak is brought beside the hero if he
        // is more than 8 blocks behind.
        if (player.distanceToSqr(Vec3.atBottomCenterOf(mark("hut_in"))) < 4 * 4
                || player.distanceToSqr(Vec3.atBottomCenterOf(mark("hut_out"))) < 4 * 4) {
            if (lilim != null) {
                lilim.walkTo(null, 1.0);
                lilim.follow(player);
                if (lilim.distanceToSqr(player) > 8 * 8) {
                    lilim.teleportTo(player.getX() + 1, player.getY(), player.getZ());
                }
            }
            to(level, Phase.MARKET);
        }
    }

    private static void market(ServerLevel level, ServerPlayer player) {
        SivarosFolk lilim = folk(level, ozmak);
        if (t == 1) {
            narrate(level, "aoso.sivaros.market.0");
            objective(Component.translatable("aoso.sivaros.obj.market"), 0f);
        }
        line(level, 40, lilim, "aoso.sivaros.market.1");
        heroLine(level, player, 90, "aoso.sivaros.market.2");
        line(level, 140, lilim, "aoso.sivaros.market.3");
        heroLine(level, player, 220, "aoso.sivaros.market.4");
        // Gandi is spawned waiting for the hero, with three tagged guards on a 1.5-block circle at
        // 0, 2.1 and 4.2 radians, shifted half a block in z.
        if (t == 240) {
            objective(Component.translatable("aoso.sivaros.obj.gate"), 0f);
            BlockPos gate = mark("gandi");
            Gandi lady = new Gandi(Cosmos.GANDI.get(), level);
            lady.snapTo(gate.getX() + 0.5, gate.getY(), gate.getZ() + 0.5, 90f, 0f);
            level.addFreshEntity(lady);
            lady.waitFor(player);
            gandi = lady.getUUID();
            // Three guards stand around Gandi.
            for (int i = 0; i < 3; i++) {
                SivarosFolk guard = spawn(level, SivarosFolk.GUARD, i,
                        Vec3.atBottomCenterOf(gate).add(1.5 * Math.cos(i * 2.1), 0, 1.5 * Math.sin(i * 2.1) + 0.5), 0f);
                guard.getLookControl().setLookAt(lady);
                guard.addTag("aoso_gandi_guard");
            }
        }
        keepGandi(level, player);
        // The gate counts only after Gandi has appeared at 240, within 14 blocks.
        if (t > 240 && player.distanceToSqr(Vec3.atBottomCenterOf(mark("gate"))) < 14 * 14) {
            to(level, Phase.TOWER);
        }
    }

    /**
     * The talk at the gate, then the conversation with Gandi and Honoga once
     * Ozmak reaches Gandi.
     */
    private static void tower(ServerLevel level, ServerPlayer player) {
        SivarosFolk lilim = folk(level, ozmak);
        // The gate talk comes from the nearest standing, calm guard; if none exists, its lines are
        // skipped.
        SivarosFolk guard = nearest(level, SivarosFolk.GUARD, mark("gate"));
        keepGandi(level, player);
        if (t == 1 && lilim != null) {
            lilim.walkTo(mark("gate"), 0.9);
        }
        line(level, 30, lilim, "aoso.sivaros.gate.1");
        line(level, 100, guard, "aoso.sivaros.gate.2");
        line(level, 150, guard, "aoso.sivaros.gate.3");
        line(level, 210, lilim, "aoso.sivaros.gate.4");
        line(level, 270, guard, "aoso.sivaros.gate.5");
        line(level, 330, lilim, "aoso.sivaros.gate.6");
        line(level, 390, guard, "aoso.sivaros.gate.7");
        if (t == 420) {
            objective(Component.translatable("aoso.sivaros.obj.gandi"), 0f);
            if (lilim != null) {
                lilim.walkTo(mark("tower_gate"), 0.9);
            }
        }
        Entity ladyEntity = gandi == null ? null : level.getEntity(gandi);
        // The Gandi talk starts once Ozmak comes within 5 blocks of her after t 420, and its own
        // clock st begins then.
        if (t > 420 && step == 0 && lilim != null && ladyEntity != null
                && lilim.distanceToSqr(ladyEntity) < 5 * 5) {
            step = 1;
            mt = t;
        }
        if (step == 1) {
            int st = t - mt;
            SivarosFolk last = null;
            for (SivarosFolk g : level.getEntities(EntityTypeTest.forClass(SivarosFolk.class),
                    g -> g.getTags().contains("aoso_gandi_guard"))) {
                last = g;
            }
            if (st == 5 && lilim != null) {
                lilim.say("aoso.sivaros.tower.1");
            }
            // The guards around Gandi walk 6 blocks off in +x and -z to leave her alone with
            // Ozmak.
            if (st == 60) {
                for (SivarosFolk g : level.getEntities(EntityTypeTest.forClass(SivarosFolk.class),
                        g -> g.getTags().contains("aoso_gandi_guard"))) {
                    g.walkTo(g.blockPosition().offset(6, 0, -6), 0.6);
                }
            }
            if (st == 90 && lilim != null) {
                lilim.say("aoso.sivaros.tower.2");
            }
            if (st == 140) {
                gandiSays(level, "aoso.sivaros.tower.3");
            }
            if (st == 200 && lilim != null) {
                lilim.say("aoso.sivaros.tower.4");
            }
            if (st == 250) {
                gandiSays(level, "aoso.sivaros.tower.5");
            }
            if (st == 300 && lilim != null) {
                lilim.say("aoso.sivaros.tower.6");
            }
            if (st == 350) {
                heroSay(level, player, "aoso.sivaros.tower.7");
            }
            if (st == 400 && lilim != null) {
                lilim.say("aoso.sivaros.tower.8");
            }
            if (st == 470) {
                heroSay(level, player, "aoso.sivaros.tower.9");
            }
            if (st == 520 && lilim != null) {
                lilim.say("aoso.sivaros.tower.10");
            }
            if (st == 600 && lilim != null) {
                lilim.say("aoso.sivaros.tower.11");
            }
            if (st == 660) {
                honogaSays(level, "aoso.sivaros.tele.1");
            }
            if (st == 720 && lilim != null) {
                lilim.say("aoso.sivaros.tele.2");
            }
            if (st == 790) {
                honogaSays(level, "aoso.sivaros.tele.3");
            }
            if (st == 870) {
                honogaSays(level, "aoso.sivaros.tele.4");
            }
            if (st == 950 && lilim != null) {
                lilim.say("aoso.sivaros.tele.5");
            }
            if (st == 1010) {
                honogaSays(level, "aoso.sivaros.tele.6");
            }
            if (st == 1100) {
                heroSay(level, player, "aoso.sivaros.tele.7");
            }
            if (st == 1160 && lilim != null) {
                lilim.say("aoso.sivaros.tele.8");
            }
            // ANNOUNCE begins 1230 ticks after the talk started.
            if (st >= 1230) {
                to(level, Phase.ANNOUNCE);
            }
        }
    }

    /**
     * The announcement in the forecourt: horns, shouted decrees from the platform,
     * then Gandi's lines while the hero is invisible.
     */
    private static void announce(ServerLevel level, ServerPlayer player) {
        keepGandi(level, player);
        SivarosFolk lilim = folk(level, ozmak);
        // Three horn blasts, 25 ticks apart.
        if (t == 1 || t == 26 || t == 51) {
            // Played at volume 64 from a fixed point so the whole kingdom hears it.
            level.playSound(null, 0, 79, -10,
                    SoundEvents.RAID_HORN.value(), SoundSource.HOSTILE, 64f, 1f);
        }
        if (t == 1) {
            SivarosFolk citizen = nearest(level, SivarosFolk.CITIZEN, player.blockPosition());
            if (citizen != null) {
                citizen.say("aoso.sivaros.announce.0");
            }
            // A hero far from the forecourt is brought there, with Ozmak and Gandi.
            BlockPos forecourt = mark("forecourt");
            // A hero more than 14 blocks from the forecourt is moved there, briefly blinded, with
            // Ozmak and Gandi beside them.
            if (player.distanceToSqr(Vec3.atBottomCenterOf(forecourt)) > 14 * 14) {
                player.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 30, 0, false, false));
                player.teleportTo(level, forecourt.getX() + 5.5, forecourt.getY(), forecourt.getZ() + 9.5, Set.of(),
                        160f, -8f, true);
                if (lilim != null) {
                    lilim.teleportTo(forecourt.getX() + 7, forecourt.getY(), forecourt.getZ() + 9.5);
                }
                Entity ladyEntity = gandi == null ? null : level.getEntity(gandi);
                if (ladyEntity != null) {
                    ladyEntity.teleportTo(forecourt.getX() + 4, forecourt.getY(), forecourt.getZ() + 10.5);
                }
            }
            // Four shields line up on the platform.
            BlockPos deck = mark("platform");
            // Four shields at x offsets -3, -1, 1 and 3 across the platform; index 0 is the
            // captain who shouts.
            for (int i = 0; i < 4; i++) {
                SivarosFolk shield = spawn(level, SivarosFolk.SHIELD, 0,
                        Vec3.atBottomCenterOf(deck).add(-3 + i * 2, 0, 0), 0f);
                shields.add(shield.getUUID());
            }
            // Every other citizen gathers in the forecourt.
            int n = 0;
            // n is incremented before the test passes on, so the first, third, fifth citizen and
            // so on walk. The offset uses the new n: n%9-4 in -4 to 4 and n%5-1 in -1 to 3; the
            // first citizen, with n 1, goes to (-3, 0, 0).
            for (SivarosFolk who : level.getEntities(EntityTypeTest.forClass(SivarosFolk.class),
                    f -> f.role() == SivarosFolk.CITIZEN)) {
                if (n++ % 2 == 0) {
                    who.walkTo(mark("forecourt").offset(n % 9 - 4, 0, n % 5 - 1), 0.9);
                }
            }
        }
        SivarosFolk captain = shield(level, 0);
        if (t == 60 && captain != null) {
            shout(level, captain, "aoso.sivaros.announce.1");
        }
        if (t == 140 && captain != null) {
            shout(level, captain, "aoso.sivaros.announce.2");
        }
        if (t == 210 && captain != null) {
            shout(level, captain, "aoso.sivaros.announce.3");
        }
        if (t == 280 && captain != null) {
            shout(level, captain, "aoso.sivaros.announce.4");
        }
        if (t == 340 && captain != null) {
            shout(level, captain, "aoso.sivaros.announce.5");
        }
        line(level, 400, lilim, "aoso.sivaros.announce.6");
        // Each citizen flees to a random point up to 25 blocks away on each axis.
        if (t == 450) {
            // The crowd scatters, the shields vanish, and hero and Ozmak turn invisible.
            for (SivarosFolk who : level.getEntities(EntityTypeTest.forClass(SivarosFolk.class),
                    f -> f.role() == SivarosFolk.CITIZEN)) {
                who.walkTo(BlockPos.containing(who.getX() + (level.getRandom().nextDouble() - 0.5) * 50,
                        who.getY(), who.getZ() + (level.getRandom().nextDouble() - 0.5) * 50), 1.3);
            }
            for (UUID id : shields) {
                SivarosFolk shield = folk(level, id);
                if (shield != null) {
                    level.sendParticles(ParticleTypes.SONIC_BOOM, shield.getX(), shield.getY() + 1,
                            shield.getZ(), 1, 0, 0, 0, 0);
                    shield.discard();
                }
            }
            shields.clear();
            gandiSays(level, "aoso.sivaros.orb.1");
            // 900 ticks with hidden particles, which is exactly what release() treats as the
            // mission's own invisibility.
            player.addEffect(new MobEffectInstance(MobEffects.INVISIBILITY, 900, 0, false, false));
            if (lilim != null) {
                lilim.setInvisible(true);
            }
        }
        line(level, 520, lilim, "aoso.sivaros.orb.2");
        if (t == 580) {
            gandiSays(level, "aoso.sivaros.orb.3");
        }
        line(level, 640, lilim, "aoso.sivaros.orb.4");
        if (t == 700) {
            gandiSays(level, "aoso.sivaros.orb.5");
        }
        line(level, 770, lilim, "aoso.sivaros.orb.6");
        if (t == 820) {
            gandiSays(level, "aoso.sivaros.orb.7");
        }
        if (t == 900) {
            gandiSays(level, "aoso.sivaros.orb.8");
        }
        if (t == 980) {
            gandiSays(level, "aoso.sivaros.orb.9");
        }
        line(level, 1050, lilim, "aoso.sivaros.orb.10");
        if (t == 1110) {
            gandiSays(level, "aoso.sivaros.orb.11");
        }
        // The scene ends: Ozmak becomes visible again and follows, and the hero's invisibility is
        // removed.
        if (t == 1170) {
            objective(Component.translatable("aoso.sivaros.obj.palace"), 0f);
            if (lilim != null) {
                lilim.follow(player);
                lilim.setInvisible(false);
            }
            player.removeEffect(MobEffects.INVISIBILITY);
        }
        if (t > 1170 && player.distanceToSqr(Vec3.atBottomCenterOf(mark("palace_gate"))) < 7 * 7) {
            to(level, Phase.PALACE);
        }
    }

    /** The talk at the palace gate; Gandi moves to the washroom and the king is seated. */
    private static void palace(ServerLevel level, ServerPlayer player) {
        keepGandi(level, player);
        SivarosFolk lilim = folk(level, ozmak);
        SivarosFolk guard = nearest(level, SivarosFolk.GUARD, mark("palace_gate"));
        line(level, 10, guard, "aoso.sivaros.palace.1");
        if (t == 60) {
            gandiSays(level, "aoso.sivaros.palace.2");
        }
        line(level, 110, guard, "aoso.sivaros.palace.3");
        line(level, 170, lilim, "aoso.sivaros.palace.4");
        // Gandi is moved to the washroom mark with a particle burst, and the king is seated before
        // the hero reaches the hall.
        if (t == 220) {
            objective(Component.translatable("aoso.sivaros.obj.hall"), 0f);
            Entity ladyEntity = gandi == null ? null : level.getEntity(gandi);
            BlockPos hall = mark("washroom");
            if (ladyEntity != null) {
                level.sendParticles(ParticleTypes.END_ROD, ladyEntity.getX(), ladyEntity.getY() + 1,
                        ladyEntity.getZ(), 20, 0.3, 0.6, 0.3, 0.05);
                ladyEntity.teleportTo(hall.getX() + 0.5, hall.getY(), hall.getZ() + 0.5);
            }
            seatKing(level);
        }
        // Within 9 blocks of the throne, Ozmak is brought beside the hero and the heist begins.
        if (t > 220 && player.distanceToSqr(Vec3.atBottomCenterOf(mark("before_throne"))) < 9 * 9) {
            if (lilim != null) {
                lilim.teleportTo(player.getX() + 1, player.getY(), player.getZ());
            }
            to(level, Phase.HEIST);
        }
    }

    /**
     * The throne hall: talk with the king, the orb sphere blows, Ozmak strikes the king,
     * and the hero takes the gem from the table.
     */
    private static void heist(ServerLevel level, ServerPlayer player) {
        // step runs four stages: 0 talk until the sphere blows, 1 Ozmak strikes the king, 2
        // waiting for the gem to be taken, 3 closing talk. Stages 1 and 3 use st = t - mt.
        SivarosFolk lilim = folk(level, ozmak);
        KingSivaros king = kingEntity(level);
        // A king is made on the throne if none exists, so every stage has a speaker.
        if (king == null) {
            king = throneKing(level);
        }
        if (step == 0) {
            line(level, 10, lilim, "aoso.sivaros.heist.1");
            heroLine(level, player, 60, "aoso.sivaros.heist.2");
            line(level, 110, lilim, "aoso.sivaros.heist.3");
            if (t == 160) {
                king.setMode((byte) 0);
                BlockPos throne = mark("throne");
                king.teleportTo(throne.getX() + 0.5, 75, throne.getZ() + 2.5);
            }
            kingLine(level, 170, king, "aoso.sivaros.heist.4");
            kingLine(level, 250, king, "aoso.sivaros.heist.5");
            kingLine(level, 320, king, "aoso.sivaros.heist.6");
            if (t == 200) {
                gandiSays(level, "aoso.sivaros.heist.gandi.1");
            }
            // A guard walks up under the sphere.
            if (t == 280) {
                BlockPos sphere = mark("orb_sphere");
                SivarosFolk suit = spawn(level, SivarosFolk.GUARD, 1,
                        Vec3.atBottomCenterOf(sphere).add(1, -4, 1), 0f);
                suit.walkTo(sphere.below(4).offset(1, 0, 0), 0.6);
                swapper = suit.getUUID();
            }
            if (t == 360) {
                BlockPos sphere = mark("orb_sphere");
                level.sendParticles(ParticleTypes.END_ROD, sphere.getX() + 0.5, sphere.getY() + 0.5,
                        sphere.getZ() + 0.5, 20, 0.3, 0.3, 0.3, 0.05);
                level.playSound(null, sphere, SoundEvents.AMETHYST_BLOCK_CHIME,
                        SoundSource.NEUTRAL, 1.5f, 1.2f);
                gandiSays(level, "aoso.sivaros.heist.gandi.2");
            }
            if (t == 440) {
                SivarosFolk suit = folk(level, swapper);
                if (suit != null) {
                    suit.say("aoso.sivaros.heist.guard");
                }
            }
            if (t == 480) {
                boom(level, Vec3.atCenterOf(mark("orb_sphere")));
                step = 1;
                mt = t;
            }
        } else if (step == 1) {
            int st = t - mt;
            if (st == 30 && lilim != null) {
                lilim.say("aoso.sivaros.heist.7");
            }
            if (st == 70) {
                king.say("aoso.sivaros.heist.8");
            }
            if (st == 110 && lilim != null) {
                lilim.say("aoso.sivaros.heist.9");
            }
            // Ozmak strikes the king off the throne.
            if (st == 140 && lilim != null) {
                lilim.teleportTo(king.getX(), king.getY(), king.getZ() + 1.2);
                lilim.swing(InteractionHand.MAIN_HAND, SwingAnimation.DEFAULT, false);
                king.teleportTo(king.getX() + 4.5, 74, king.getZ() - 1);
                king.setMode((byte) 2);
                level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, SPlan.cbr()),
                        king.getX() + 1, king.getY() + 1.5, king.getZ(), 40, 0.5, 0.8, 0.5, 0.2);
                level.playSound(null, king.getX(), king.getY(), king.getZ(),
                        SoundEvents.ZOMBIE_ATTACK_WOODEN_DOOR, SoundSource.HOSTILE, 2f, 0.6f);
                for (ServerPlayer viewer : level.players()) {
                    shake(viewer, 0.5f);
                }
                objective(Component.translatable("aoso.sivaros.obj.gem"), 0f);
                step = 2;
            }
        } else if (step == 2) {
            // The hero takes the gem by walking up to the table.
            if (gemOnTable && player.distanceToSqr(Vec3.atCenterOf(mark("gem"))) < 2.2 * 2.2) {
                takeFromTable(level, player);
            }
            // Stage 3 also starts when the gem was never takable, as after a jump.
            if (!gemOnTable) {
                step = 3;
                mt = t;
            }
        } else if (step == 3) {
            int st = t - mt;
            if (st == 20 && lilim != null) {
                lilim.teleportTo(king.getX() - 1.5, king.getY(), king.getZ());
                lilim.say("aoso.sivaros.heist.10");
            }
            if (st == 90 && lilim != null) {
                lilim.say("aoso.sivaros.heist.11");
            }
            if (st == 160) {
                king.say("aoso.sivaros.heist.12");
            }
            if (st == 210) {
                king.say("aoso.sivaros.heist.13");
                level.sendParticles(SivarosBuilder.MIST, king.getX(), king.getY() + 1.2, king.getZ(),
                        40, 0.4, 0.4, 0.4, 0.2);
                level.sendParticles(ColorParticleOption.create(ParticleTypes.FLASH, -1), king.getX(), king.getY() + 1.2, king.getZ(),
                        1, 0, 0, 0, 0);
                level.playSound(null, king.getX(), king.getY(), king.getZ(),
                        SoundEvents.BEACON_POWER_SELECT, SoundSource.HOSTILE, 2f, 1.6f);
            }
            if (st == 260 && lilim != null) {
                lilim.say("aoso.sivaros.heist.14");
            }
            // BATTALION begins 300 ticks after the gem was taken.
            if (st >= 300) {
                to(level, Phase.BATTALION);
            }
        }
    }

    /**
     * The orb sphere explodes: particles, sounds and shaking, a noisy ball of kingdom
     * blocks cleared around the sphere, half the sphere's own blocks removed, and the
     * guard beneath it gone.
     */
    private static void boom(ServerLevel level, Vec3 at) {
        // Particles and sound use the at argument, but the carving is centred on the fixed point
        // core.
        level.sendParticles(ParticleTypes.EXPLOSION_EMITTER, at.x, at.y, at.z, 3, 2, 2, 2, 0);
        level.sendParticles(ParticleTypes.LARGE_SMOKE, at.x, at.y, at.z, 120, 4, 3, 4, 0.10);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.GENERIC_EXPLODE.value(),
                SoundSource.HOSTILE, 8f, 0.6f);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.DRAGON_FIREBALL_EXPLODE,
                SoundSource.HOSTILE, 6f, 0.7f);
        for (ServerPlayer viewer : level.players()) {
            shake(viewer, 1f);
        }
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        Vec3 core = new Vec3(17.0, 77.0, -21.0);
        // Within the box x 8 to 25, y 74 to 91, z -30 to -17, the distance counts y differences
        // 1.4 times, which flattens the ball. Its limit is 7.5 plus 2.5 times the noise. Example:
        // a block 3 above the core measures sqrt(9 × 1.4) ≈ 3.55.
        for (int x = 8; x <= 25; x++) {
            for (int y = 74; y <= 91; y++) {
                for (int z = -30; z <= -17; z++) {
                    double dd = Math.sqrt((x - core.x) * (x - core.x)
                            + (y - core.y) * (y - core.y) * 1.4
                            + (z - core.z) * (z - core.z));
                    if (dd > 7.5 + Noise.noise(x, y, z) * 2.5) {
                        continue;
                    }
                    cursor.set(x, y, z);
                    // Only non-air kingdom blocks are removed; one in five leaves a burst of its
                    // own particles.
                    if (illusion(cursor) && !level.getBlockState(cursor).isAir()) {
                        if (level.getRandom().nextInt(5) == 0) {
                            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, level.getBlockState(cursor)),
                                    x + 0.5, y + 0.5, z + 0.5, 6, 0.4, 0.4, 0.4, 0.3);
                        }
                        level.setBlock(cursor, Blocks.AIR.defaultBlockState(), 50);
                    }
                }
            }
        }
        // Each block of the sphere list is removed with even odds, kingdom or not.
        for (BlockPos trace : SivarosKingdom.plan().list("sphere")) {
            if (level.getRandom().nextBoolean()) {
                level.setBlock(trace, Blocks.AIR.defaultBlockState(), 50);
            }
        }
        SivarosFolk suit = folk(level, swapper);
        if (suit != null) {
            suit.discard();
        }
    }

    private static void battalion(ServerLevel level, ServerPlayer player) {
        SivarosFolk lilim = folk(level, ozmak);
        // Twelve shields on a 4-block ring around Ozmak, or around the hero if Ozmak is missing,
        // all angry at Ozmak. The king stands, and the pillar counts start over.
        if (t == 1) {
            KingSivaros king = kingEntity(level);
            Vec3 around = lilim != null ? lilim.position() : player.position();
            // A ring of twelve shields around Ozmak, all attacking him.
            int ring = 12;
            for (int i = 0; i < ring; i++) {
                float angle = Mth.TWO_PI * i / ring;
                Vec3 at = around.add(Mth.cos(angle) * 4, 0, Mth.sin(angle) * 4);
                SivarosFolk shield = spawn(level, SivarosFolk.SHIELD, 0, at, 0f);
                shield.setAngry(true);
                if (lilim != null) {
                    shield.setTarget(lilim);
                }
                shields.add(shield.getUUID());
                level.sendParticles(ParticleTypes.SONIC_BOOM, at.x, at.y + 1, at.z, 1, 0, 0, 0, 0);
            }
            {
                SivarosFolk captain = shield(level, 0);
                if (captain != null) {
                    captain.say("aoso.sivaros.battalion.1");
                }
            }
            if (king != null) {
                king.setMode((byte) 0);
            }
            pillarHits.clear();
            pillarsDown = 0;
        }
        line(level, 40, lilim, "aoso.sivaros.battalion.2");
        if (t == 90) {
            honogaSays(level, "aoso.sivaros.battalion.3");
        }
        if (t == 130) {
            narrateTo(player, "aoso.sivaros.battalion.4");
            heroSay(level, player, "aoso.sivaros.battalion.5");
            objective(Component.translatable("aoso.sivaros.obj.pillars", 0, 4), 0f);
        }
        // Once a second, shields with no target go back to a standing Ozmak.
        if (lilim != null && t % 20 == 0 && lilim.pose() == 0) {
            // Idle shields go back to attacking a standing Ozmak.
            for (UUID id : shields) {
                SivarosFolk shield = folk(level, id);
                if (shield != null && shield.getTarget() == null) {
                    shield.setTarget(lilim);
                }
            }
        }
        // Ozmak goes down at tick 500.
        if (lilim != null && t == 25 * 20 && lilim.pose() == 0) {
            lilim.down(0);
        }
        if (lilim != null && lilim.pose() == 2) {
            // A downed Ozmak is no longer attacked.
            for (UUID id : shields) {
                SivarosFolk shield = folk(level, id);
                if (shield != null && shield.getTarget() == lilim) {
                    shield.setTarget(null);
                }
            }
        }
        // Four shattered pillars start the collapse; since collapse runs in the same call, its
        // first tick is 0.
        if (step == 0 && pillarsDown >= 4) {
            step = 1;
            mt = t;
            narrateTo(player, "aoso.sivaros.collapse.0");
        }
        if (step == 1) {
            collapse(level, player, t - mt);
        }
    }

    /** During the battalion, the hero cannot mine the pillars; strikes count instead. */
    public static void onLeftClick(PlayerInteractEvent.LeftClickBlock event) {
        // Cancelling the click stops the hero from mining a pillar; strike() does the counting
        // instead.
        if (phase == Phase.BATTALION && event.getEntity() instanceof ServerPlayer player
                && isHero(player) && SivarosKingdom.isPillar(event.getPos())) {
            event.setCanceled(true);
        }
    }

    /** The hero strikes a pillar: five hits on the same pillar shatter it. */
    public static void strike(ServerPlayer player, BlockPos pos) {
        // Only the hero, during the battalion before the collapse, on Neptune, within 7 blocks of
        // a pillar block.
        if (phase != Phase.BATTALION || !isHero(player) || step != 0
                || player.level().dimension() != Cosmos.NEPTUNE
                || player.distanceToSqr(Vec3.atCenterOf(pos)) > 7 * 7 || !SivarosKingdom.isPillar(pos)) {
            return;
        }
        ServerLevel level = (ServerLevel) player.level();
        // At most one strike every 4 ticks.
        if (level.getGameTime() - lastStrike < 4) {
            return;
        }
        lastStrike = level.getGameTime();
        // A struck block belongs to an anchor when it lies in the 3×3 column around it and from
        // the anchor up to 11 blocks above.
        for (BlockPos anchor : SivarosKingdom.plan().list("pillar")) {
            if (Math.abs(pos.getX() - anchor.getX()) <= 1 && Math.abs(pos.getZ() - anchor.getZ()) <= 1
                    && pos.getY() >= anchor.getY() && pos.getY() <= anchor.getY() + 11) {
                // A pillar already broken does not count again.
                if (level.getBlockState(anchor.above(3)).isAir()) {
                    return;
                }
                // merge starts a new anchor at 1 and adds 1 on each strike; each hit raises the
                // pitch by 0.1.
                int hits = pillarHits.merge(anchor, 1, Integer::sum);
                level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, SPlan.cbr()),
                        pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, 20, 0.4, 0.4, 0.4, 0.2);
                level.sendParticles(ParticleTypes.CRIT, pos.getX() + 0.5, pos.getY() + 0.5,
                        pos.getZ() + 0.5, 8, 0.3, 0.3, 0.3, 0.3);
                level.playSound(null, pos, SoundEvents.AMETHYST_BLOCK_BREAK,
                        SoundSource.BLOCKS, 1.5f, 0.6f + hits * 0.1f);
                level.playSound(null, pos, SoundEvents.ANVIL_LAND,
                        SoundSource.BLOCKS, 0.5f, 0.5f + hits * 0.1f);
                // Progress as filled and empty stars above the hotbar.
                player.sendOverlayMessage(Component.literal("\u2726".repeat(Math.min(5, hits))
                        + "\u2727".repeat(Math.max(0, 5 - hits))).withStyle(ChatFormatting.AQUA));
                // The fifth hit shatters the pillar and counts it; the bar is capped at 4 of 4.
                if (hits >= 5) {
                    shatter(level, anchor);
                    pillarsDown++;
                    objective(Component.translatable("aoso.sivaros.obj.pillars",
                            Math.min(4, pillarsDown), 4), Math.min(1f, pillarsDown / 4f));
                }
                return;
            }
        }
    }

    /** Removes a pillar's kingdom blocks, with particles, sounds and shaking. */
    private static void shatter(ServerLevel level, BlockPos anchor) {
        // Clears the whole 3×3, 12-tall column of kingdom blocks above the anchor; one in three
        // leaves particles.
        for (int x = -1; x <= 1; x++) {
            for (int z = -1; z <= 1; z++) {
                for (int y = 0; y <= 11; y++) {
                    BlockPos target = anchor.offset(x, y, z);
                    if (illusion(target)) {
                        if (level.getRandom().nextInt(3) == 0) {
                            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, level.getBlockState(target)),
                                    target.getX() + 0.5, target.getY() + 0.5, target.getZ() + 0.5, 8, 0.4, 0.4, 0.4, 0.3);
                        }
                        level.setBlock(target, Blocks.AIR.defaultBlockState(), 50);
                    }
                }
            }
        }
        level.playSound(null, anchor, SoundEvents.GLASS_BREAK, SoundSource.BLOCKS, 4f, 0.5f);
        level.playSound(null, anchor, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.BLOCKS, 2f, 0.8f);
        for (ServerPlayer viewer : level.players()) {
            shake(viewer, 0.6f);
        }
    }

    /** The hall collapses from the top down over 60 ticks; then the hero is thrown out to the forecourt. */
    private static void collapse(ServerLevel level, ServerPlayer player, int ca) {
        // Each tick clears a thin band from y 123 down: top = 123 - ca × 45/60 in integer
        // arithmetic. Example: ca 0 and 1 both clear y 123, ca 2 clears 122, and ca 59 reaches 79.
        // Only the hall footprint x -18 to 18, z -43 to -12 is touched, and never below y 78.
        if (ca >= 0 && ca < 60) {
            BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
            int top = 123 - ca * 45 / 60;
            int low = 123 - (ca + 1) * 45 / 60 + 1;
            for (int x = -18; x <= 18; x++) {
                for (int z = -43; z <= -12; z++) {
                    for (int y = Math.min(low, top); y <= top; y++) {
                        if (y < 78) {
                            continue;
                        }
                        cursor.set(x, y, z);
                        if (!illusion(cursor) || level.getBlockState(cursor).isAir()) {
                            continue;
                        }
                        if (level.getRandom().nextInt(9) == 0) {
                            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, level.getBlockState(cursor)),
                                    x + 0.5, y, z + 0.5, 4, 0.5, 0.5, 0.5, 0.4);
                        }
                        level.setBlock(cursor, Blocks.AIR.defaultBlockState(), 50);
                    }
                }
            }
            // Every 6 ticks, a blast sound, smoke at a random spot and a screen shake.
            if (ca % 6 == 0) {
                level.playSound(null, 0, 81.0, -27.0,
                        SoundEvents.GENERIC_EXPLODE.value(), SoundSource.BLOCKS, 6f, 0.5f + level.getRandom().nextFloat() * 0.3f);
                level.sendParticles(ParticleTypes.CAMPFIRE_COSY_SMOKE,
                        level.getRandom().nextInt(30) - 15, 77,
                        -27 + level.getRandom().nextInt(24) - 12, 12, 2, 2, 2, 0.05);
                for (ServerPlayer viewer : level.players()) {
                    shake(viewer, 0.7f);
                }
            }
        }
        // At 20 ticks Ozmak is laid down, made invisible and placed under the hall, where after
        // brings him back.
        if (ca == 20) {
            SivarosFolk lilim = folk(level, ozmak);
            if (lilim != null) {
                // Ozmak is hidden under the rubble.
                lilim.lie(0);
                lilim.setInvisible(true);
                lilim.teleportTo(0.5, 74.0, -30.5);
            }
        }
        // At 40 ticks a guard appears beside the hero, swings and is removed at once; the hero is
        // placed 6 blocks up over the forecourt and thrown with an upward push.
        if (ca == 40) {
            SivarosFolk big = spawn(level, SivarosFolk.GUARD, 0, player.position().add(1, 0, 0), player.getYRot());
            big.swing(InteractionHand.MAIN_HAND, SwingAnimation.DEFAULT, false);
            narrateTo(player, "aoso.sivaros.collapse.1");
            BlockPos home = mark("forecourt");
            player.teleportTo(home.getX() + 0.5, home.getY() + 6, home.getZ() + 8.5);
            player.setDeltaMovement(0, 0.6, 0.8);
            player.syncVelocity = true;
            big.discard();
        }
        // The last 20 ticks let the hero land before OUTSIDE.
        if (ca >= 80) {
            to(level, Phase.OUTSIDE);
        }
    }

    /** Outside the palace: a shield confronts the hero, and the hero is ignited with wrath. */
    private static void outside(ServerLevel level, ServerPlayer player) {
        if (t == 20) {
            Entity ladyEntity = gandi == null ? null : level.getEntity(gandi);
            if (ladyEntity != null) {
                ladyEntity.teleportTo(player.getX() + 2, player.getY(), player.getZ() + 1);
            }
            gandiSays(level, "aoso.sivaros.outside.1");
        }
        heroLine(level, player, 70, "aoso.sivaros.outside.2");
        if (t == 120) {
            gandiSays(level, "aoso.sivaros.outside.3");
        }
        heroLine(level, player, 170, "aoso.sivaros.outside.4");
        if (t == 230) {
            // multiply(3, 0, 3) keeps only the horizontal part of the look vector without
            // renormalizing, so a hero looking 45° down gets the shield about 2.1 blocks ahead
            // instead of 3.
            Vec3 spot = player.position().add(player.getLookAngle().multiply(3, 0, 3));
            SivarosFolk roar = spawn(level, SivarosFolk.SHIELD, 0, spot, player.getYRot() + 180);
            soldier = roar.getUUID();
            level.sendParticles(ParticleTypes.SONIC_BOOM, spot.x, spot.y + 1, spot.z, 1, 0, 0, 0, 0);
            roar.getLookControl().setLookAt(player);
            Dmg.knockback(player, 1.0, player.getX() - spot.x, player.getZ() - spot.z);
            player.syncVelocity = true;
            roar.say("aoso.sivaros.outside.5");
        }
        SivarosFolk roar = folk(level, soldier);
        if (roar != null) {
            roar.getLookControl().setLookAt(player);
        }
        heroLine(level, player, 320, "aoso.sivaros.outside.6");
        line(level, 370, roar, "aoso.sivaros.outside.7");
        // The cutscene is centred on the shield if he exists, otherwise on the hero.
        if (t == 420) {
            // The cutscene runs IGNITE_SCENE (340) ticks, from 420 to 760, when the
            // phase moves on. The ignition at 616 falls inside it.
            Cutscenes.scene(roar != null ? roar : player, "sivaros_ignite", IGNITE_SCENE, 64, player.position());
        }
        if (t == 616) {
            // The ignition strike on the hero's spot.
            Vec3 fire = player.position();
            BossFx.pillar(level, 6, fire, 60, 1.6f, 34);
            BossFx.beam(level, 6, fire.add(0, 90, 0), fire.add(0, 0.5, 0), 1.4f, 26, 0, false);
            BossFx.impact(level, 6, fire.add(0, 0.4, 0), 2.6f);
            for (int i = 0; i < 3; i++) {
                BossFx.ring(level, 6, fire.add(0, 0.05, 0), 0.6 + i * 0.5, 0.8 + i * 0.3, 22 + i * 6, 0.6f);
            }
            WrathPower.cracks(level, fire.add(0, 0.05, 0), 10, 9f, level.getRandom().nextFloat() * Mth.TWO_PI);
            ignite(level, player);
        }
        // The shield is thrown 30 blocks away from the hero with an impact, then removed, and
        // WRATH begins.
        if (t == 760) {
            if (roar != null) {
                Vec3 away = roar.position().subtract(player.position()).normalize();
                BossFx.impact(level, 6, roar.position().add(0, 1, 0), 1.4f);
                roar.teleportTo(roar.getX() + away.x * 30, roar.getY() + 3, roar.getZ() + away.z * 30);
                roar.discard();
            }
            to(level, Phase.WRATH);
        }
    }

    /** Gives the hero wrath: the effect, full health, the sigil in hand, flight, and a push on nearby enemies. */
    private static void ignite(ServerLevel level, ServerPlayer player) {
        // Wrath with a visible icon, level 3 regeneration (amplifier 2) for 10 seconds, and full
        // health.
        player.addEffect(new MobEffectInstance(Sivaros.WRATH, WRATH_TICKS, 0, false, true, true));
        player.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 200, 2, false, false));
        player.setHealth(player.getMaxHealth());
        // The held item moves to the inventory (or drops) to make room for the sigil.
        ItemStack sigil = new ItemStack(Sivaros.SIGIL.get());
        // A held item is copied, the hand cleared and the copy added to the inventory, or dropped
        // if the inventory is full; then the sigil goes into the emptied hand.
        ItemStack held = player.getMainHandItem();
        if (held.isEmpty()) {
            player.setItemInHand(InteractionHand.MAIN_HAND, sigil);
        } else {
            ItemStack moved = held.copy();
            player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            if (!player.getInventory().add(moved)) {
                player.drop(moved, false, Prediction.SERVER_ONLY);
            }
            player.setItemInHand(InteractionHand.MAIN_HAND, sigil);
        }
        // mayfly lets the hero fly but does not start flight.
        player.getAbilities().mayfly = true;
        player.onUpdateAbilities();
        BossFx.aura(level, player, 0, 1f, 40);
        BossFx.flare(level, 6, player.position().add(0, 1, 0), 3f);
        level.playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.WARDEN_ROAR, SoundSource.PLAYERS, 4f, 1.6f);
        level.playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.LIGHTNING_BOLT_THUNDER, SoundSource.PLAYERS, 6f, 0.8f);
        for (ServerPlayer viewer : level.players()) {
            shake(viewer, 1.2f);
        }
        // Each enemy folk inside the hero's box grown by 28 blocks is pushed away horizontally
        // with double speed and lifted 0.7.
        for (SivarosFolk folk : level.getEntitiesOfClass(SivarosFolk.class,
                player.getBoundingBox().inflate(28), SivarosFolk::enemy)) {
            Vec3 from = folk.position().subtract(player.position()).normalize();
            folk.setDeltaMovement(from.x * 2.0, 0.7, from.z * 2.0);
            folk.syncVelocity = true;
        }
        heroSay(level, player, "aoso.sivaros.wrath.1");
    }

    /** Keeps wrath running during the king fight and gives back a lost sigil. */
    private static void rekindle(ServerPlayer player) {
        // Tops wrath back up to 1200 ticks whenever fewer than 200 remain, so it never runs out
        // during the king fight.
        MobEffectInstance effect = player.getEffect(Sivaros.WRATH);
        if (effect == null || effect.getDuration() < 200) {
            player.addEffect(new MobEffectInstance(Sivaros.WRATH, 20 * 60, 0, false, true, true));
        }
        // The sigil check runs only once a second of the player's own age.
        if (player.tickCount % 20 != 0) {
            return;
        }
        for (ItemStack stack : player.getInventory().getNonEquipmentItems()) {
            if (stack.is(Sivaros.SIGIL.get())) {
                return;
            }
        }
        if (player.getOffhandItem().is(Sivaros.SIGIL.get())) {
            return;
        }
        // A missing sigil goes into an empty main hand, else into the inventory, else on the
        // ground.
        ItemStack sigil = new ItemStack(Sivaros.SIGIL.get());
        if (player.getMainHandItem().isEmpty()) {
            player.setItemInHand(InteractionHand.MAIN_HAND, sigil);
        } else if (!player.getInventory().add(sigil)) {
            player.drop(sigil, false, Prediction.SERVER_ONLY);
        }
    }

    /**
     * Twelve shields attack the wrathful hero. Once wrath runs low, any still standing burn;
     * when none are left the king fight begins.
     */
    private static void wrath(ServerLevel level, ServerPlayer player) {
        if (t == 1) {
            shields.clear();
            shieldsDown = 0;
            BlockPos forecourt = mark("forecourt");
            // Twelve shields on an ellipse around the forecourt, 14 blocks wide in x and 9 in z,
            // shifted 2 blocks toward -z, all angry at the hero.
            int count = 12;
            for (int i = 0; i < count; i++) {
                float angle = Mth.TWO_PI * i / count;
                Vec3 at = Vec3.atBottomCenterOf(forecourt)
                        .add(Mth.cos(angle) * 14f, 0, Mth.sin(angle) * 9f - 2f);
                SivarosFolk shield = spawn(level, SivarosFolk.SHIELD, 0, at, 0f);
                shield.setAngry(true);
                shield.setTarget(player);
                shields.add(shield.getUUID());
                level.sendParticles(ParticleTypes.SONIC_BOOM, at.x, at.y + 1, at.z, 1, 0, 0, 0, 0);
            }
            SivarosFolk captain = shield(level, 0);
            if (captain != null) {
                captain.say("aoso.sivaros.wrath.2");
            }
        }
        heroLine(level, player, 80, "aoso.sivaros.wrath.3");
        heroLine(level, player, 160, "aoso.sivaros.wrath.4");
        // A shield counts as up while it exists and lives; idle ones are pointed at the hero
        // again.
        int up = 0;
        for (UUID id : shields) {
            SivarosFolk shield = folk(level, id);
            if (shield != null && shield.isAlive()) {
                up++;
                if (shield.getTarget() == null) {
                    shield.setTarget(player);
                }
            }
        }
        int down = shields.size() - up;
        objective(Component.translatable("aoso.sivaros.obj.shields", down, shields.size()),
                (float) down / Math.max(1, shields.size()));
        // Wrath is counted as running low under 1500 ticks. Started at 3600 at outside tick 616,
        // it has lost about 144 ticks by the time this phase begins, so this turns false roughly
        // 1950 ticks into the phase.
        boolean wrathed = player.hasEffect(Sivaros.WRATH)
                && player.getEffect(Sivaros.WRATH).getDuration() >= 30 * 50;
        // After t 200 with wrath low, the remaining shields are burned and counted as down, so the
        // phase always ends.
        if (up > 0 && !wrathed && t > 200) {
            for (UUID id : shields) {
                SivarosFolk shield = folk(level, id);
                if (shield != null && shield.isAlive()) {
                    burn(level, shield);
                }
            }
            up = 0;
        }
        // t above 40 keeps the phase from ending before the first count.
        if (up == 0 && t > 40) {
            narrate(level, "aoso.sivaros.wrath.5");
            to(level, Phase.KING);
        }
    }

    /** Burns an entity away with smoke, flame and coal particles. */
    static void burn(ServerLevel level, LivingEntity who) {
        level.sendParticles(ParticleTypes.LARGE_SMOKE, who.getX(), who.getY() + 1, who.getZ(),
                30, 0.3, 0.6, 0.3, 0.03);
        level.sendParticles(ParticleTypes.FLAME, who.getX(), who.getY() + 1, who.getZ(),
                30, 0.3, 0.6, 0.3, 0.05);
        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.COAL_BLOCK.defaultBlockState()),
                who.getX(), who.getY() + 0.5, who.getZ(), 30, 0.3, 0.3, 0.3, 0.1);
        level.playSound(null, who.getX(), who.getY(), who.getZ(),
                SoundEvents.BLAZE_DEATH, SoundSource.HOSTILE, 1f, 0.6f);
        // discard removes the entity without a death, so onDeath does not count burned shields.
        who.discard();
    }

    /** The king fight on the platform, with four guards; wrath is kept topped up. */
    private static void kingFight(ServerLevel level, ServerPlayer player) {
        KingSivaros king = kingEntity(level);
        if (t == 1) {
            // A missing or dead king is replaced; he is moved to the platform, healed to full and
            // set standing.
            if (king == null || !king.isAlive()) {
                king = throneKing(level);
            }
            BlockPos square = mark("platform");
            king.teleportTo(square.getX() + 0.5, square.getY(), square.getZ() + 0.5);
            king.setHealth(king.getMaxHealth());
            king.setMode((byte) 0);
            level.sendParticles(SivarosBuilder.MIST, king.getX(), king.getY() + 1, king.getZ(),
                    40, 0.4, 0.8, 0.4, 0.05);
            king.say("aoso.sivaros.king.1");
            // Four angry guards 2 blocks below and 3 blocks south of the platform, spaced 2 apart;
            // they are not tracked in any list.
            for (int i = 0; i < 4; i++) {
                SivarosFolk soldier = spawn(level, SivarosFolk.GUARD, i,
                        Vec3.atBottomCenterOf(square).add(-3 + i * 2, -2, 3), 0f);
                soldier.setAngry(true);
                soldier.setTarget(player);
            }
            objective(Component.translatable("aoso.sivaros.obj.king"), 1f);
        }
        // After 60 ticks the king switches to mode 3 and goes for the hero.
        if (t == 60 && king != null) {
            king.say("aoso.sivaros.king.2");
            king.setMode((byte) 3);
            king.setTarget(player);
        }
        if (king != null && king.isAlive()) {
            objective(Component.translatable("aoso.sivaros.obj.king"),
                    king.getHealth() / king.getMaxHealth());
        }
        rekindle(player);
        // A king no longer found after t 80 ends the fight; kingGone does the same when told
        // directly.
        if (king == null && t > 80) {
            to(level, Phase.VANISH);
        }
    }

    /** The king is gone: the mission moves on to the vanishing. */
    public static void kingGone(ServerLevel level, KingSivaros king) {
        if (phase == Phase.KING || phase == Phase.WRATH) {
            to(level, Phase.VANISH);
        }
    }

    /** Wrath ends, the enemies fade at staggered times, and the kingdom fades away. */
    private static void vanish(ServerLevel level, ServerPlayer player) {
        // The first tick clears the bar and wrath, prepares the builder, and makes every enemy
        // folk fade after a random delay by role number: 2, 3 and 5 after 20 to 59 ticks, 6 and 9
        // after 1 to 10, others after 60 to 139. Every king is removed.
        if (t == 1) {
            objective(null, 0f);
            calmWrath(player);
            SivarosBuilder.prepare(level);
            narrate(level, "aoso.sivaros.vanish.1");
            for (SivarosFolk folk : level.getEntities(EntityTypeTest.forClass(SivarosFolk.class), SivarosFolk::enemy)) {
                int delay = switch (folk.role()) {
                    case 2, 3, 5 -> 20 + level.getRandom().nextInt(40);
                    case 6, 9 -> 1 + level.getRandom().nextInt(10);
                    default -> 60 + level.getRandom().nextInt(80);
                };
                folk.fadeAway(delay);
            }
            for (KingSivaros king : level.getEntities(EntityTypeTest.forClass(KingSivaros.class), k -> true)) {
                king.discard();
            }
            Cutscenes.scene(player, "sivaros_vanish", 360, 160, player.position().add(0, 0, -20));
        }
        if (t == 60) {
            narrate(level, "aoso.sivaros.vanish.2");
        }
        // The kingdom fades from tick 100; AFTER begins once the builder is idle after t 110.
        if (t == 100) {
            SivarosBuilder.fade(level, 300, null);
        }
        if (t == 200) {
            narrate(level, "aoso.sivaros.vanish.3");
        }
        if (t > 110 && !SivarosBuilder.busy()) {
            to(level, Phase.AFTER);
        }
    }

    /**
     * The epilogue: Ozmak rises from the rubble, Honoga appears, the gem is returned
     * if needed, and the mission is marked done for the hero.
     */
    private static void after(ServerLevel level, ServerPlayer player) {
        SivarosFolk lilim = folk(level, ozmak);
        if (t == 1) {
            if (lilim == null) {
                lilim = spawn(level, SivarosFolk.OZMAK, 0, player.position().add(4, 0, -6), 0f);
                ozmak = lilim.getUUID();
            }
            lilim.setInvisible(false);
            lilim.setSkin(0);
            // The ground has changed, so Ozmak is placed on the heightmap surface 3 blocks along x
            // and 4 back along z from the hero.
            int gy = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    Mth.floor(player.getX() + 3), Mth.floor(player.getZ() - 4));
            lilim.teleportTo(player.getX() + 3, gy, player.getZ() - 4);
            lilim.lie(0);
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, SPlan.cbr()),
                    lilim.getX(), lilim.getY() + 0.5, lilim.getZ(), 40, 0.6, 0.3, 0.6, 0.2);
            level.playSound(null, lilim.getX(), lilim.getY(), lilim.getZ(),
                    SoundEvents.STONE_BREAK, SoundSource.NEUTRAL, 1.5f, 0.6f);
            heroSay(level, player, "aoso.sivaros.after.1");
        }
        if (t == 50 && lilim != null) {
            lilim.up();
            lilim.say("aoso.sivaros.after.2");
        }
        heroLine(level, player, 120, "aoso.sivaros.after.3");
        line(level, 180, lilim, "aoso.sivaros.after.4");
        // Gandi arrives only if she is not already present; Honoga appears 5 blocks ahead, in the
        // horizontal part of the look vector, facing the hero.
        if (t == 230) {
            // Gandi arrives if absent, and Honoga appears in front of the hero.
            BlockPos seat = BlockPos.containing(player.getX() - 3, player.getY(), player.getZ() + 2);
            if (gandi == null || level.getEntity(gandi) == null) {
                gandi = Gandi.arrive(level, Vec3.atBottomCenterOf(seat), player, false, 40).getUUID();
            }
            Vec3 honogaAt = player.position().add(player.getLookAngle().multiply(5, 0, 5));
            SivarosFolk honoga = spawn(level, SivarosFolk.HONOGA, 0, honogaAt, player.getYRot() + 180);
            SivarosEvent.honoga = honoga.getUUID();
            level.sendParticles(ParticleTypes.SQUID_INK, honogaAt.x, honogaAt.y + 1.5, honogaAt.z,
                    120, 1.2, 1.6, 1.2, 0.05);
            level.sendParticles(ParticleTypes.SONIC_BOOM, honogaAt.x, honogaAt.y + 1.5, honogaAt.z,
                    1, 0, 0, 0, 0);
            level.playSound(null, honogaAt.x, honogaAt.y, honogaAt.z,
                    SoundEvents.WARDEN_SONIC_BOOM, SoundSource.NEUTRAL, 3f, 0.5f);
            for (ServerPlayer viewer : level.players()) {
                shake(viewer, 0.8f);
            }
            Cutscenes.scene(honoga, "sivaros_honoga", 140, 64, player.position());
        }
        SivarosFolk honoga = folk(level, SivarosEvent.honoga);
        // Ink drifts from Honoga every third tick until t 300.
        if (honoga != null && t < 900 && t % 3 == 0 && t < 300) {
            level.sendParticles(ParticleTypes.SQUID_INK, honoga.getX(), honoga.getY() + 1.8, honoga.getZ(),
                    6, 0.6, 1.2, 0.6, 0.01);
        }
        line(level, 260, lilim, "aoso.sivaros.after.5");
        line(level, 300, honoga, "aoso.sivaros.after.6");
        line(level, 380, honoga, "aoso.sivaros.after.7");
        line(level, 440, lilim, "aoso.sivaros.after.8");
        if (t == 500) {
            gandiSays(level, "aoso.sivaros.after.9");
        }
        line(level, 580, honoga, "aoso.sivaros.after.10");
        line(level, 650, lilim, "aoso.sivaros.after.11");
        line(level, 720, honoga, "aoso.sivaros.after.12");
        // The hero gets a gem back only if they hold none, so it is never doubled.
        if (t == 760 && !carries(player)) {
            give(player, new ItemStack(Sivaros.BLUE_GEM.get()));
        }
        line(level, 820, honoga, "aoso.sivaros.after.13");
        line(level, 900, honoga, "aoso.sivaros.after.14");
        // A blank title with 5 ticks in, 50 shown and 30 out darkens every viewer's screen while
        // Honoga and Ozmak fade.
        if (t == 980) {
            // Blindness and a blank title while Honoga and Ozmak fade.
            player.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 60, 0, false, false));
            for (ServerPlayer viewer : level.players()) {
                viewer.connection.send(new ClientboundSetTitlesAnimationPacket(5, 50, 30));
                viewer.connection.send(new ClientboundSetTitleTextPacket(Component.literal("")));
            }
            if (honoga != null) {
                honoga.fadeAway(1);
            }
            if (lilim != null) {
                lilim.fadeAway(10);
            }
            level.playSound(null, player.getX(), player.getY(), player.getZ(),
                    SoundEvents.BEACON_DEACTIVATE, SoundSource.NEUTRAL, 2f, 0.5f);
        }
        // The done flag is what awaits() checks, so this hero never starts the mission again.
        if (t == 1040) {
            narrate(level, "aoso.sivaros.after.15");
            title(player, "aoso.sivaros.title.end", "aoso.sivaros.title.end.sub");
            SivarosData data = SivarosData.get(level);
            data.undone++;
            data.setDirty();
            player.getPersistentData().putBoolean("aoso_sivaros_done", true);
        }
        // The mission ends here without reset(): the kingdom has already faded and the gem is
        // settled, so only the state is cleared, the folk fade and Gandi stays to wait for the
        // hero.
        if (t == 1120) {
            narrateTo(player, "aoso.sivaros.after.16");
            // The mission ends; Gandi waits for the hero.
            phase = Phase.NONE;
            t = 0;
            hero = null;
            SivarosData data = SivarosData.get(level);
            data.hero = null;
            data.phase = 0;
            data.gemTaken = false;
            data.setDirty();
            OBJECTIVE.removeAllPlayers();
            calm(player);
            shields.clear();
            foes.clear();
            step = 0;
            mark = 0;
            insulted = false;
            fightOver = 0;
            for (SivarosFolk folk : level.getEntities(EntityTypeTest.forClass(SivarosFolk.class), f -> true)) {
                folk.fadeAway(1);
            }
            if (gandi != null && level.getEntity(gandi) instanceof Gandi g && g.isAlive()) {
                g.waitFor(player);
            } else {
                gandi = Gandi.arrive(level, player.position().add(player.getLookAngle().multiply(4, 0, 4)),
                        player, false, 40).getUUID();
            }
        }
    }

    /**
     * Like release, minus the invisibility and aura, plus 10 seconds of slow falling for a hero
     * who loses flight in mid-air.
     */
    private static void calmWrath(ServerPlayer player) {
        player.removeEffect(Sivaros.WRATH);
        player.getInventory().clearOrCountMatchingItems(
                item -> item.is(Sivaros.SIGIL.get()), -1, player.inventoryMenu.getCraftSlots());
        if (!player.isCreative() && !player.isSpectator()) {
            player.getAbilities().mayfly = false;
            player.getAbilities().flying = false;
            player.onUpdateAbilities();
        }
        player.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 200, 0, false, false));
    }

    /** While wrath lasts, the hero may fly. */
    private static void wrathTick(ServerLevel level, ServerPlayer player) {
        // Grants flight again whenever something cleared mayfly while the wrath effect remains.
        if (!player.hasEffect(Sivaros.WRATH)) {
            return;
        }
        if (!player.getAbilities().mayfly) {
            player.getAbilities().mayfly = true;
            player.onUpdateAbilities();
        }
    }

    /** The hero cannot die during the mission: a fatal hit is cancelled and leaves them beaten instead. */
    public static void onDamage(LivingIncomingDamageEvent event) {
        // Only for the non-creative hero of a running mission.
        if (phase == Phase.NONE || !(event.getEntity() instanceof ServerPlayer player) || !isHero(player)) {
            return;
        }
        if (player.isCreative()) {
            return;
        }
        // A hit is stopped when health plus absorption minus the amount would be 1 or less.
        // Example: 6 health, no absorption and 5 damage leave 1, so the hit is cancelled and a
        // 20-health hero is set to max(4, 8) = 8.
        if (player.getHealth() + player.getAbsorptionAmount() - event.getAmount() > 1f) {
            return;
        }
        event.setCanceled(true);
        player.setHealth(Math.max(4f, player.getMaxHealth() * 0.4f));
        player.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 30, 0, false, false));
        player.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 60, 2, false, false));
        player.sendOverlayMessage(Component.translatable("aoso.sivaros.beaten").withStyle(ChatFormatting.GOLD));
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.PLAYER_HURT, SoundSource.PLAYERS, 1f, 0.6f);
    }

    /** Non-creative players cannot break blocks inside a standing kingdom. */
    public static void onBreak(BreakBlockEvent event) {
        // instabuild is true for creative players, so only they can break blocks; the check uses
        // the protected cylinder in within, not the plan.
        if (event.getLevel() instanceof ServerLevel level && level.dimension() == Cosmos.NEPTUNE
                && event.getPlayer() != null && !event.getPlayer().getAbilities().instabuild
                && SivarosData.get(level).standing
                && within(event.getPos())) {
            event.setCanceled(true);
        }
    }

    /** Non-creative players cannot place blocks inside a standing kingdom. */
    public static void onPlace(BlockEvent.EntityPlaceEvent event) {
        // Same test as onBreak, for any player placing a block.
        if (event.getLevel() instanceof ServerLevel level && level.dimension() == Cosmos.NEPTUNE
                && event.getEntity() instanceof Player player && !player.getAbilities().instabuild
                && SivarosData.get(level).standing
                && within(event.getPos())) {
            event.setCanceled(true);
        }
    }

    /** During the heist, the hero can also take the gem by right-clicking near the table. */
    public static void onRightClick(PlayerInteractEvent.RightClickBlock event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !(player.level() instanceof ServerLevel level)
                || level.dimension() != Cosmos.NEPTUNE || !gemOnTable) {
            return;
        }
        if (phase == Phase.HEIST && step == 2 && isHero(player)) {
            // distSqr at most 4 means within 2 blocks of the gem mark; the click is cancelled so
            // the block does not also react.
            if (event.getPos().distSqr(mark("gem")) <= 4) {
                takeFromTable(level, player);
                event.setCanceled(true);
            }
        }
    }

    /** A shield dying during the wrath phase leaves smoke and coal, and is counted. */
    public static void onDeath(LivingDeathEvent event) {
        // Counts only shields killed during WRATH; those burned by wrath() are discarded instead
        // and never come here.
        if (event.getEntity() instanceof SivarosFolk folk && folk.role() == SivarosFolk.SHIELD
                && folk.level() instanceof ServerLevel level && phase == Phase.WRATH) {
            level.sendParticles(ParticleTypes.LARGE_SMOKE, folk.getX(), folk.getY() + 1, folk.getZ(),
                    30, 0.3, 0.6, 0.3, 0.03);
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.COAL_BLOCK.defaultBlockState()),
                    folk.getX(), folk.getY() + 0.5, folk.getZ(), 30, 0.3, 0.3, 0.3, 0.1);
            shieldsDown++;
        }
    }

    /** On login: an owed gem is returned, and anyone but the running mission's hero is released. */
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        ServerLevel level = player.getServer().getLevel(Cosmos.NEPTUNE);
        if (level == null) {
            return;
        }
        SivarosData data = SivarosData.get(level);
        // remove returns true only when the player was owed, so the gem is paid once and the list
        // shrinks.
        if (data.owed.remove(player.getUUID())) {
            give(player, new ItemStack(Sivaros.BLUE_GEM.get()));
            player.sendSystemMessage(Component.translatable("aoso.sivaros.gem_back")
                    .withStyle(ChatFormatting.AQUA));
            data.setDirty();
        }
        // Everyone but the hero of a running mission loses any leftover mission effects.
        if (phase != Phase.NONE && isHero(player)) {
            return;
        }
        release(player);
    }

    public static boolean talk(ServerPlayer player, SivarosFolk folk) {
        return false;
    }

    /** Fills the kingdom with people: citizens, the market crowd, merchants, guards, jailers, the doctor and the king. */
    private static void populate(ServerLevel level) {
        // Every other door gets a citizen (indexes 0, 2, 4 and so on), and the id uses the
        // incremented n, so the first gets n % 6 = 1. Twenty-two more citizens scatter 3 to 12
        // blocks around the market, with offsets truncated to whole blocks.
        SPlan plan = SivarosKingdom.plan();
        int n = 0;
        for (BlockPos inn : plan.list("door")) {
            if (n++ % 2 != 0) {
                continue;
            }
            SivarosFolk who = spawn(level, SivarosFolk.CITIZEN, n % 6, Vec3.atBottomCenterOf(inn),
                    level.getRandom().nextFloat() * 360f);
            who.setHomeTo(inn, 14);
        }
        for (int i = 0; i < 22; i++) {
            double a = level.getRandom().nextDouble() * Mth.TWO_PI;
            double d = 3 + level.getRandom().nextDouble() * 9;
            BlockPos spot = mark("market").offset((int) (Math.cos(a) * d), 0, (int) (Math.sin(a) * d));
            SivarosFolk who = spawn(level, SivarosFolk.CITIZEN, i % 6, Vec3.atBottomCenterOf(spot),
                    level.getRandom().nextFloat() * 360f);
            who.setHomeTo(mark("market"), 16);
        }
        // Merchants face the market centre.
        n = 0;
        for (BlockPos pitch : plan.list("merchant")) {
            // Merchants use the same atan2-to-yaw conversion as arrest, aimed at the market mark.
            SivarosFolk sales = spawn(level, SivarosFolk.MERCHANT, n++, Vec3.atBottomCenterOf(pitch),
                    (float) (Math.atan2(mark("market").getZ() - pitch.getZ(),
                            mark("market").getX() - pitch.getX()) * 57.2957763671875) - 90f);
            sales.setHomeTo(pitch, 1);
        }
        n = 0;
        for (BlockPos post : plan.list("guard")) {
            // Guards posted beyond z 40 face yaw 0, all others 180.
            SivarosFolk guard = spawn(level, SivarosFolk.GUARD, n++, Vec3.atBottomCenterOf(post),
                    post.getZ() > 40 ? 0f : 180f);
            guard.setHomeTo(post, 2);
        }
        n = 0;
        for (BlockPos cage : plan.list("jailer")) {
            SivarosFolk jailer = spawn(level, SivarosFolk.JAILER, n++, Vec3.atBottomCenterOf(cage), 0f);
            jailer.setHomeTo(cage, 3);
        }
        SivarosFolk doctor = spawn(level, SivarosFolk.DOCTOR, 0, Vec3.atBottomCenterOf(mark("doctor")), 90f);
        doctor.setHomeTo(mark("doctor"), 2);
        // A guard in pose 2 lies beside the doctor.
        SivarosFolk badge = spawn(level, SivarosFolk.GUARD, 0,
                Vec3.atBottomCenterOf(mark("doctor")).add(2, 0, -1), 0f);
        badge.setPose((byte) 2);
        throneKing(level);
        // Mist is sent only to players within 330 blocks of the kingdom centre, with the
        // long-distance flag set.
        for (ServerPlayer player : level.players()) {
            if (player.distanceToSqr(0.0, 73.0, 0.0) < 330 * 330) {
                level.sendParticles(player, SivarosBuilder.MIST, true, 0.0,
                        75.0, 0.0, 400, 40, 2, 40, 0);
            }
        }
    }

    /** The living king if there is one, otherwise a new one seated on the throne. */
    private static KingSivaros throneKing(ServerLevel level) {
        // Only this helper and kingEntity set and read the king field; a new king sits on the
        // throne in mode 1.
        KingSivaros found = kingEntity(level);
        if (found != null && found.isAlive()) {
            return found;
        }
        BlockPos seat = mark("throne");
        KingSivaros king = KingSivaros.make(level,
                new Vec3(seat.getX() + 0.5, seat.getY() + 0.05, seat.getZ() + 0.5), 0f);
        king.setMode((byte) 1);
        level.addFreshEntity(king);
        SivarosEvent.king = king.getUUID();
        return king;
    }

    /** Puts the king back on his throne, seated. */
    private static void seatKing(ServerLevel level) {
        KingSivaros king = throneKing(level);
        BlockPos seat = mark("throne");
        king.teleportTo(seat.getX() + 0.5, seat.getY() + 0.05, seat.getZ() + 0.5);
        king.setYRot(0f);
        king.setYHeadRot(0f);
        king.yBodyRot = 0f;
        king.setMode((byte) 1);
    }

    /**
     * Takes one gem from the first matching slot across the whole container and reports whether
     * one was found.
     */
    private static boolean takeGem(ServerPlayer player) {
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            ItemStack stack = player.getInventory().getItem(i);
            if (stack.is(Sivaros.BLUE_GEM.get())) {
                stack.shrink(1);
                return true;
            }
        }
        return false;
    }

    /**
     * The display is built by loading NBT over the new entity: the gem item, a vertical billboard,
     * 0.55 scale, identity rotations and full sky and block light. The "aoso_sivaros" tag lets
     * clearPeople find it even after gemDisplay is lost.
     */
    private static void placeGem(ServerLevel level, boolean onTable) {
        if (gemDisplay != null) {
            gemDisplay.discard();
        }
        BlockPos table = mark("gem");
        Display.ItemDisplay shelf = new Display.ItemDisplay(EntityTypes.ITEM_DISPLAY, level);
        shelf.setPos(table.getX() + 0.5, table.getY() + 0.30, table.getZ() + 0.5);
        CompoundTag tag = new CompoundTag();
        tag.put("item", Nbt.saveStack(new ItemStack(Sivaros.BLUE_GEM.get()), level.registryAccess()));
        tag.putString("billboard", "vertical");
        tag.putInt("brightness_override_dummy", 0);
        CompoundTag transform = new CompoundTag();
        transform.put("scale", floats(0.55f, 0.55f, 0.55f));
        transform.put("translation", floats(0, 0, 0));
        transform.put("left_rotation", floats(0, 0, 0, 1));
        transform.put("right_rotation", floats(0, 0, 0, 1));
        tag.put("transformation", transform);
        CompoundTag brightness = new CompoundTag();
        brightness.putInt("sky", 15);
        brightness.putInt("block", 15);
        tag.put("brightness", brightness);
        Nbt.loadEntity(shelf, withPos(tag, shelf));
        shelf.addTag("aoso_sivaros");
        level.addFreshEntity(shelf);
        gemDisplay = shelf;
        gemOnTable = onTable;
    }

    /**
     * Starts from the entity's own saved data so its position and identity survive, then lays the
     * display fields over them.
     */
    private static CompoundTag withPos(CompoundTag tag, Entity entity) {
        CompoundTag own = Nbt.saveEntity(entity);
        own.merge(tag);
        return own;
    }

    private static ListTag floats(float... values) {
        ListTag list = new ListTag();
        for (float value : values) {
            list.add(FloatTag.valueOf(value));
        }
        return list;
    }

    /**
     * Safe to call twice, because gemOnTable is cleared first. gemTaken is cleared so reset does
     * not return a second gem.
     */
    private static void takeFromTable(ServerLevel level, ServerPlayer player) {
        if (!gemOnTable) {
            return;
        }
        gemOnTable = false;
        if (gemDisplay != null) {
            gemDisplay.discard();
        }
        gemDisplay = null;
        give(player, new ItemStack(Sivaros.BLUE_GEM.get()));
        SivarosData data = SivarosData.get(level);
        data.gemTaken = false;
        data.setDirty();
        BlockPos table = mark("gem");
        level.sendParticles(ParticleTypes.END_ROD, table.getX() + 0.5, table.getY() + 0.5, table.getZ() + 0.5,
                30, 0.2, 0.3, 0.2, 0.08);
        level.playSound(null, table, SoundEvents.AMETHYST_CLUSTER_PLACE,
                SoundSource.PLAYERS, 1.5f, 1.4f);
        narrateTo(player, "aoso.sivaros.gem_got");
    }

    /** Keeps Gandi waiting for the hero; in the announce and palace phases she is brought along behind them. */
    private static void keepGandi(ServerLevel level, ServerPlayer player) {
        // Every 100 ticks Gandi is told again to wait for the hero. In ANNOUNCE and PALACE she is
        // also moved 3 blocks behind the hero, checked every 20 ticks, once she is more than 8
        // blocks away.
        Entity body = gandi == null ? null : level.getEntity(gandi);
        if (body instanceof Gandi g && t % 100 == 0) {
            g.waitFor(player);
        }
        if (body != null && (phase == Phase.ANNOUNCE || phase == Phase.PALACE) && body.distanceToSqr(player) > 64
                && t % 20 == 0) {
            Vec3 behind = player.position().subtract(player.getLookAngle().multiply(3, 0, 3));
            level.sendParticles(ParticleTypes.END_ROD, body.getX(), body.getY() + 1, body.getZ(), 8, 0.3, 0.6, 0.3, 0.05);
            body.teleportTo(behind.x, player.getY(), behind.z);
        }
    }

    /**
     * The folk is added to the level before being returned, so callers can give it orders at once.
     */
    private static SivarosFolk spawn(ServerLevel level, byte role, int id, Vec3 at, float yaw) {
        SivarosFolk folk = SivarosFolk.make(level, role, id, at, yaw);
        level.addFreshEntity(folk);
        return folk;
    }

    @Nullable
    private static SivarosFolk folk(ServerLevel level, @Nullable UUID id) {
        if (id == null) {
            return null;
        }
        return level.getEntity(id) instanceof SivarosFolk folk && folk.isAlive() ? folk : null;
    }

    @Nullable
    private static KingSivaros kingEntity(ServerLevel level) {
        if (king == null) {
            return null;
        }
        return level.getEntity(king) instanceof KingSivaros k ? k : null;
    }

    @Nullable
    private static SivarosFolk shield(ServerLevel level, int id) {
        return id < shields.size() ? folk(level, shields.get(id)) : null;
    }

    @Nullable
    private static SivarosFolk role(ServerLevel level, byte role) {
        for (SivarosFolk folk : level.getEntities(EntityTypeTest.forClass(SivarosFolk.class),
                f -> f.role() == role && f.pose() == 0)) {
            return folk;
        }
        return null;
    }

    @Nullable
    private static SivarosFolk nearest(ServerLevel level, byte role, BlockPos to) {
        SivarosFolk best = null;
        double bestd = Double.MAX_VALUE;
        for (SivarosFolk folk : level.getEntities(EntityTypeTest.forClass(SivarosFolk.class),
                f -> f.role() == role && f.pose() == 0 && !f.angry())) {
            double d = folk.distanceToSqr(Vec3.atBottomCenterOf(to));
            if (d < bestd) {
                bestd = d;
                best = folk;
            }
        }
        return best;
    }

    @Nullable
    private static ServerPlayer heroPlayer(ServerLevel level) {
        return hero == null ? null : level.getServer().getPlayerList().getPlayer(hero);
    }

    private static BlockPos mark(String key) {
        return SivarosKingdom.plan().mark(key);
    }

    /** A point beside the player, 70 degrees off their facing. */
    private static Vec3 at(Player player, double side) {
        float yaw = (player.getYRot() + 70f) * Mth.DEG_TO_RAD;
        return player.position().add(-Mth.sin(yaw) * side, 0, Mth.cos(yaw) * side);
    }

    /** Pulls the player back inside a radius around a point. */
    private static void hold(ServerPlayer player, BlockPos point, double radius) {
        // A player outside the radius is put back at 80% of it along the same direction, never
        // lower than they stand. Example: radius 5 with the player 8 blocks east puts them 4
        // blocks east.
        Vec3 centre = Vec3.atBottomCenterOf(point);
        if (player.position().distanceToSqr(centre) > radius * radius) {
            Vec3 outward = player.position().subtract(centre).normalize().scale(radius * 0.8);
            player.teleportTo(centre.x + outward.x, Math.max(player.getY(), centre.y), centre.z + outward.z);
        }
    }

    /**
     * Sets both halves of a door, lower then upper; anything that is not a door is left alone
     * without a sound.
     */
    private static void door(ServerLevel level, BlockPos pos, boolean open) {
        BlockState state = level.getBlockState(pos);
        if (!(state.getBlock() instanceof DoorBlock)) {
            return;
        }
        level.setBlock(pos, state.setValue(DoorBlock.OPEN, open), 10);
        BlockState top = level.getBlockState(pos.above());
        if (top.getBlock() instanceof DoorBlock) {
            level.setBlock(pos.above(), top.setValue(DoorBlock.OPEN, open), 10);
        }
        level.playSound(null, pos, open ? SoundEvents.IRON_DOOR_OPEN : SoundEvents.IRON_DOOR_CLOSE,
                SoundSource.BLOCKS, 1f, 0.8f);
    }

    /**
     * The stack is dropped at the player's feet when the inventory cannot take it.
     */
    private static void give(ServerPlayer player, ItemStack stack) {
        if (!player.getInventory().add(stack)) {
            player.drop(stack, false, Prediction.SERVER_ONLY);
        }
    }

    /**
     * A beat fires only on the exact tick, and a null speaker makes it silent instead of failing.
     */
    private static void line(ServerLevel level, int at, @Nullable SivarosFolk who, String key) {
        if (t == at && who != null) {
            who.say(key);
        }
    }

    private static void kingLine(ServerLevel level, int at, @Nullable KingSivaros who, String key) {
        if (t == at && who != null) {
            who.say(key);
        }
    }

    private static void heroLine(ServerLevel level, ServerPlayer player, int at, String key) {
        if (t == at) {
            heroSay(level, player, key);
        }
    }

    /** A line in the hero's name, sent to players within 48 blocks. */
    private static void heroSay(ServerLevel level, ServerPlayer player, String key) {
        // Uses the same "aoso.gandi.says" name-and-line format as the other speakers, heard within
        // 48 blocks of the hero.
        MutableComponent message = Component.translatable("aoso.gandi.says",
                player.getDisplayName().copy().withStyle(ChatFormatting.YELLOW),
                Component.translatable(key).withStyle(ChatFormatting.WHITE));
        for (ServerPlayer viewer : level.players()) {
            if (viewer.distanceToSqr(player) < 48 * 48) {
                viewer.sendSystemMessage(message);
            }
        }
    }

    /** A line from Gandi: her name in aqua, the line in white. */
    private static void gandiSays(ServerLevel level, String key) {
        // Heard within 330 blocks of the kingdom centre rather than near Gandi, so her lines play
        // even when she is absent.
        MutableComponent message = Component.translatable("aoso.gandi.says",
                Component.translatable("entity.aoso.gandi").withStyle(ChatFormatting.AQUA),
                Component.translatable(key).withStyle(ChatFormatting.WHITE));
        for (ServerPlayer viewer : level.players()) {
            if (viewer.distanceToSqr(0.0, 73.0, 0.0) < 330 * 330) {
                viewer.sendSystemMessage(message);
            }
        }
    }

    /** A line from Honoga's mind, in purple italics. */
    private static void honogaSays(ServerLevel level, String key) {
        MutableComponent message = Component.translatable("aoso.gandi.says",
                Component.translatable("aoso.sivaros.honoga_mind").withStyle(ChatFormatting.DARK_PURPLE),
                Component.translatable(key).withStyle(ChatFormatting.LIGHT_PURPLE, ChatFormatting.ITALIC));
        for (ServerPlayer viewer : level.players()) {
            if (viewer.distanceToSqr(0.0, 73.0, 0.0) < 330 * 330) {
                viewer.sendSystemMessage(message);
            }
        }
    }

    /** A shouted line from a shield, in bold. */
    private static void shout(ServerLevel level, SivarosFolk captain, String key) {
        MutableComponent message = Component.translatable("aoso.gandi.says",
                captain.getDisplayName().copy().withStyle(ChatFormatting.AQUA),
                Component.translatable(key).withStyle(ChatFormatting.WHITE, ChatFormatting.BOLD));
        for (ServerPlayer viewer : level.players()) {
            if (viewer.distanceToSqr(0.0, 73.0, 0.0) < 330 * 330) {
                viewer.sendSystemMessage(message);
            }
        }
    }

    /** Italic narration for players near the kingdom. */
    private static void narrate(ServerLevel level, String key) {
        // Sent to everyone within 330 blocks of the kingdom centre; narrateTo reaches the hero
        // alone.
        MutableComponent message = Component.translatable(key).withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC);
        for (ServerPlayer viewer : level.players()) {
            if (viewer.distanceToSqr(0.0, 73.0, 0.0) < 330 * 330) {
                viewer.sendSystemMessage(message);
            }
        }
    }

    private static void narrateTo(ServerPlayer player, String key) {
        player.sendSystemMessage(Component.translatable(key).withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));
    }

    private static void title(ServerPlayer player, String title, String sub) {
        // Timing is 10 ticks in, 70 shown and 20 out; the subtitle goes before the title so the
        // client has it when the title appears.
        player.connection.send(new ClientboundSetTitlesAnimationPacket(10, 70, 20));
        player.connection.send(new ClientboundSetSubtitleTextPacket(
                Component.translatable(sub).withStyle(ChatFormatting.GRAY)));
        player.connection.send(new ClientboundSetTitleTextPacket(
                Component.translatable(title).withStyle(ChatFormatting.AQUA)));
    }

    private static void shake(ServerPlayer player, float v) {
        // The shake itself is carried out on the client when this packet arrives.
        PacketDistributor.sendToPlayer(player, new CosmosNet.Shake(v));
    }

    private static void objective(@Nullable Component name, float progress) {
        // A null name hides the bar; any other name is wrapped in "aoso.sivaros.obj" and progress
        // is clamped, so 1.3 shows as full.
        if (name == null) {
            OBJECTIVE.setVisible(false);
            return;
        }
        OBJECTIVE.setName(Component.translatable("aoso.sivaros.obj", name));
        OBJECTIVE.setProgress(Mth.clamp(progress, 0f, 1f));
        OBJECTIVE.setVisible(true);
    }

    /** Position-seeded noise that roughens the edge of the blast. */
    static final class Noise {
        /**
         * Mixes x and y into one long, x × 31 + y, and passes it with z and a fixed seed to
         * Writer.unit.
         */
        static double noise(int x, int y, int z) {
            return Writer.unit(x * 31L + y, z, 4441L);
        }
    }
}
