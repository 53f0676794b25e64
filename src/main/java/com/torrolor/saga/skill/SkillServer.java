/*
 * Server-side core of the skill system: it keeps each player's skill level, experience and learned
 * ranks, turns ranks into attribute modifiers, and provides event handlers through which learned
 * skills change combat, healing, loot and experience. Persistent state is cached per player UUID,
 * loaded lazily from the player's persisted data and written back by save after each change, then
 * sent to the client by sync. A second per-UUID map holds session-only cooldowns and counters that
 * are never saved. Changes follow the order save, apply, sync, so stored data, live attributes and
 * the client view agree. Experience enters through gain, fed by kills, a one-time quest grant at
 * login and an operator command.
 */
package com.torrolor.saga.skill;

import com.torrolor.saga.Aoso;
import com.torrolor.saga.fx.BossFx;
import com.torrolor.saga.quest.QuestServer;
import com.torrolor.saga.quest.Quests;
import com.torrolor.saga.sivaros.WrathPower;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.Commands;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingExperienceDropEvent;
import net.neoforged.neoforge.event.entity.living.LivingHealEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;
import net.neoforged.neoforge.event.entity.player.CriticalHitEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerXpEvent;
import net.neoforged.neoforge.event.level.BlockDropsEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

public final class SkillServer {

    private SkillServer() {}

    /**
     * Key of the saved skill compound inside the player's kept tag; renaming it would orphan every
     * stored skill state.
     */
    private static final String KEY = "aoso_skills";
    /**
     * In-memory cache of loaded states, filled on first access by state and cleared per player on
     * login and logout; entries are mutated in place, so the cached object is always the one that
     * save and sync write out.
     */
    private static final Map<UUID, Skills.State> STATES = new HashMap<>();

    /** Transient, per-session skill mechanics state. */
    private static final class Live {
        /**
         * Count of consecutive melee hits toward the titan stomp; onDamaged resets it when more
         * than 60 ticks pass between hits.
         */
        int titanHits;
        /**
         * Game time of the last counted titan hit, used for the 60-tick gap check.
         */
        long titanAt;
        /**
         * Game time from which arcane overflow may fire again; starting at 0 means it is ready on
         * the first hit of a session.
         */
        long overflowReady;
        /**
         * Game time from which second wind may trigger again; 0 means ready at once.
         */
        long windReady;
        /**
         * Game time from which unbreakable may cancel a death again; 0 means ready at once.
         */
        long unbreakReady;
        /**
         * Game time of the last arcane echo; an echo needs more than 4 ticks since this value.
         */
        long echoAt;
        /**
         * Fractional carry for arc_rites so that ranks yielding less than one extra cooldown tick
         * per tick still add up over time.
         */
        float ritesAcc;
        /**
         * Set by a mid-air leap and cleared by onTick whenever the player is on the ground,
         * limiting leaps to one per airtime.
         */
        boolean leapt;
    }
    /**
     * Session state is kept apart from STATES because it is never saved; it is lost on logout and
     * rebuilt with zeroed fields on next use.
     */
    private static final Map<UUID, Live> LIVE = new HashMap<>();

    /**
     * Creates the session record on first use, so callers never see null.
     */
    private static Live live(Player player) {
        return LIVE.computeIfAbsent(player.getUUID(), id -> new Live());
    }

    /** Stored in the PlayerPersisted tag so skills survive death. */
    private static CompoundTag kept(Player player) {
        // Writing the possibly fresh compound back ensures it is attached to the player's data, so
        // later puts into the returned tag are actually stored.
        CompoundTag persisted = player.getPersistentData();
        CompoundTag kept = persisted.getCompoundOrEmpty("PlayerPersisted");
        persisted.put("PlayerPersisted", kept);
        return kept;
    }

    /**
     * Loads from the kept tag only on a cache miss; afterwards the cached object is the source of
     * truth until the cache entry is removed.
     */
    public static Skills.State state(ServerPlayer player) {
        return STATES.computeIfAbsent(player.getUUID(),
                id -> Skills.State.load(kept(player).getCompoundOrEmpty(KEY)));
    }

    /**
     * Serialises the whole state into the kept tag; it must run after every change or the change
     * is lost once the cache is dropped.
     */
    private static void save(ServerPlayer player, Skills.State state) {
        kept(player).put(KEY, state.save());
    }

    /**
     * Sends the full serialised state rather than a delta, so the client view is replaced
     * wholesale each time.
     */
    private static void sync(ServerPlayer player, Skills.State state) {
        PacketDistributor.sendToPlayer(player, new SkillNet.Sync(state.save()));
    }

    /** A skill's rank for mechanics hooks; 0 for non-server players. */
    public static int rank(Player player, String id) {
        // Client-side or fake players that are not ServerPlayer count as rank 0, so every hook
        // using this is inert for them.
        return player instanceof ServerPlayer sp ? state(sp).rank(id) : 0;
    }

    /** Stamina multiplier from the vit_breath rank. */
    public static float staminaFactor(Player player) {
        // Adds 15% per rank, e.g. rank 2 gives 1.3.
        return 1f + 0.15f * rank(player, "vit_breath");
    }

    /** Grants experience, levelling up as far as it reaches; plays the level-up effects. */
    public static void gain(ServerPlayer player, long amount) {
        // Non-positive amounts and players already at level 100 return before any save or sync.
        if (amount <= 0) return;
        Skills.State state = state(player);
        if (state.level >= 100) return;
        state.xp += amount;
        int risen = 0;
        // Each pass pays the cost of the current level from xp, so one large grant can climb
        // several levels; e.g. with need(5)=40 and need(6)=50, level 5 with 30 xp gaining 70
        // reaches level 7 with 10 left.
        while (state.level < 100 && state.xp >= Skills.need(state.level)) {
            state.xp -= Skills.need(state.level);
            state.level++;
            risen++;
        }
        // Leftover experience is discarded at the cap so nothing accumulates past level 100.
        if (state.level >= 100) state.xp = 0;
        save(player, state);
        sync(player, state);
        // Effects play once per grant, showing the final level even when several levels were
        // gained.
        if (risen > 0) risen(player, state);
    }

    /** Level-up effects, sounds and messages. */
    private static void risen(ServerPlayer player, Skills.State state) {
        ServerLevel level = player.level();
        Vec3 at = player.position();
        // Visuals come first, then two sounds, then the same text as an action-bar overlay and as
        // a chat line.
        BossFx.ring(level, 5, at.add(0, 0.1, 0), 0.4, 0.5, 18, 0.4f);
        BossFx.flare(level, 5, at.add(0, 1.0, 0), 1.3f);
        // a thin pillar of light, climbing
        BossFx.pillar(level, 5, at, 5.0, 0.7f, 18);
        level.playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS, 0.9f, 0.7f);
        level.playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.BEACON_POWER_SELECT, SoundSource.PLAYERS, 0.7f, 1.4f);
        player.sendOverlayMessage(Component.translatable("aoso.skill.level_up",
                state.level, state.points()).withStyle(ChatFormatting.GOLD));
        player.sendSystemMessage(Component.translatable("aoso.skill.level_up.chat",
                state.level, state.points()).withStyle(ChatFormatting.GOLD));
    }

    // ---- earning ----

    public static void onDeath(LivingDeathEvent event) {
        // Awards skill experience to the killer of any non-player mob, and for boss-sized mobs to
        // everyone nearby.
        LivingEntity victim = event.getEntity();
        if (victim.level().isClientSide() || victim instanceof Player) return;
        if (!(victim.level() instanceof ServerLevel level)) return;
        // Maximum health, not damage dealt, sets the reward; 300 or more marks a boss, and bosses
        // count as hostile even when they are not Enemy.
        float hp = victim.getMaxHealth();
        boolean boss = hp >= 300f;
        boolean hostile = victim instanceof Enemy || boss;
        // Hostile kills give max health / 3 (bosses / 2.5) with a floor of 2; others give 1. A
        // 20-health zombie gives 6, a 500-health boss 200, a passive mob 1, and the 3000 cap is
        // reached from 7500 health.
        long xp = hostile ? Math.max(2, (long) (boss ? hp / 2.5f : hp / 3f)) : 1;
        xp = Math.min(xp, 3000);

        List<ServerPlayer> winners = new ArrayList<>();
        // The direct source's owner wins first; kill credit covers deaths by fall or fire after a
        // player's hit.
        if (event.getSource().getEntity() instanceof ServerPlayer sp) winners.add(sp);
        else if (victim.getKillCredit() instanceof ServerPlayer sp) winners.add(sp);
        if (boss) { // a boss kill also counts for every player nearby
            // The box around the victim's block is inflated by 64 on every axis; contains prevents
            // the killer from being paid twice, and each listed player receives the full amount
            // rather than a share.
            for (ServerPlayer nearby : level.getEntitiesOfClass(ServerPlayer.class,
                    new AABB(victim.blockPosition()).inflate(64))) {
                if (!winners.contains(nearby)) winners.add(nearby);
            }
        }
        for (ServerPlayer winner : winners) gain(winner, xp);
    }

    // ---- learning ----

    public static void learn(ServerPlayer player, String id) {
        // Unknown ids and nodes rejected by canLearn return silently with no cost or feedback.
        Skills.Node node = Skills.get(id);
        Skills.State state = state(player);
        if (node == null || !state.canLearn(node)) return;
        // Adds one rank, starting from 1 when the id is absent.
        state.ranks.merge(id, 1, Integer::sum);
        save(player, state);
        // apply must follow the rank change so the new rank's attribute modifiers take effect
        // immediately.
        apply(player, state);
        sync(player, state);
        ServerLevel level = player.level();
        // Major nodes get a fixed low-pitched enchanting sound; minor ones chime higher with each
        // rank, e.g. rank 1 at pitch 1.3 and rank 3 at 1.5.
        boolean major = node.kind != Skills.Kind.MINOR; // keystones too
        level.playSound(null, player.getX(), player.getY(), player.getZ(),
                major ? SoundEvents.ENCHANTMENT_TABLE_USE : SoundEvents.AMETHYST_BLOCK_CHIME,
                SoundSource.PLAYERS, 1.0f, major ? 0.8f : 1.2f + 0.1f * state.rank(id));
        if (node.kind == Skills.Kind.KEYSTONE) {
            level.playSound(null, player.getX(), player.getY(), player.getZ(),
                    SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, SoundSource.PLAYERS, 0.7f, 1.0f);
            BossFx.ring(level, 5, player.position().add(0, 0.1, 0), 0.5, 0.7, 22, 0.6f);
            BossFx.flare(level, 5, player.position().add(0, 1.0, 0), 1.8f);
        }
    }

    /** The cost of a reset, in experience levels. */
    public static final int RESET_LEVELS = 15;

    /** Forgets every skill. Costs RESET_LEVELS experience levels outside creative mode. */
    public static void reset(ServerPlayer player) {
        // Only ranks are cleared; level and experience stay, so the points become available again.
        Skills.State state = state(player);
        // A player with no ranks pays nothing and gets no message.
        if (state.ranks.isEmpty()) return;
        // Creative mode (instabuild) skips both the level check and the charge.
        if (!player.getAbilities().instabuild) {
            if (player.experienceLevel < RESET_LEVELS) {
                player.sendOverlayMessage(Component.translatable("aoso.skill.reset.cost",
                        RESET_LEVELS).withStyle(ChatFormatting.RED));
                return;
            }
            // The cost is taken only after the check passes, so it never drives experience levels
            // below zero.
            player.giveExperienceLevels(-RESET_LEVELS);
        }
        state.ranks.clear();
        save(player, state);
        apply(player, state);
        sync(player, state);
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.ZOMBIE_VILLAGER_CURE, SoundSource.PLAYERS, 0.8f, 1.3f);
        player.sendOverlayMessage(Component.translatable("aoso.skill.reset.done")
                .withStyle(ChatFormatting.GOLD));
    }

    // ---- attribute modifiers ----

    private static Identifier modId(Skills.Node node, int index) {
        // One stable id per node and modifier index lets apply find and replace its own earlier
        // modifier instead of stacking a new one.
        return Aoso.id("skill." + node.id + "." + index);
    }

    /** Rebuilds every tree's attribute modifiers from the current ranks. */
    public static void apply(ServerPlayer player, Skills.State state) {
        // Max health is sampled before any change so the difference can be healed afterwards.
        float oldMax = player.getMaxHealth();
        for (Skills.Node node : Skills.all()) {
            int rank = state.rank(node.id);
            for (int i = 0; i < node.mods.size(); i++) {
                Skills.Mod mod = node.mods.get(i);
                AttributeInstance inst = player.getAttribute(mod.attr());
                if (inst == null) continue;
                Identifier id = modId(node, i);
                AttributeModifier current = inst.getModifier(id);
                // Modifier size grows linearly with rank, e.g. per 0.5 at rank 3 gives 1.5; rank 0
                // gives 0.
                double amount = rank * mod.per();
                // An existing modifier with the same amount and operation is left alone; otherwise
                // it is removed and, for ranks above 0, re-added, so forgotten skills lose their
                // modifiers.
                if (current == null || current.amount() != amount
                        || current.operation() != mod.op()) {
                    inst.removeModifier(id);
                    if (rank > 0) {
                        inst.addPermanentModifier(new AttributeModifier(id, amount, mod.op()));
                    }
                }
            }
        }
        // clamp health to a lowered max; heal by the amount a raised max gained
        if (player.getHealth() > player.getMaxHealth()) player.setHealth(player.getMaxHealth());
        else if (player.getMaxHealth() > oldMax && oldMax > 0) {
            player.heal(player.getMaxHealth() - oldMax);
        }
    }

    // ---- player lifecycle ----

    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Clearing both caches forces a fresh load from stored data and zeroes every cooldown for
        // the new session.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        STATES.remove(player.getUUID());
        LIVE.remove(player.getUUID());
        // The flag lives in the kept tag, so the quest grant happens once per player across logins
        // and deaths.
        boolean fresh = !kept(player).getBooleanOr("aoso_skills_retro", false);
        Skills.State state = state(player);
        if (fresh) {
            // one-time retroactive grant for quests already completed
            kept(player).putBoolean("aoso_skills_retro", true);
            save(player, state);
            long retro = 0;
            // Each completed quest that still resolves adds 80, a finale 600; e.g. three ordinary
            // quests and one finale give 840. Ids with no quest are skipped.
            for (String done : QuestServer.state(player).done) {
                Quests.Quest quest = Quests.get(done);
                if (quest != null) retro += quest.finale ? 600L : 80L;
            }
            if (retro > 0) gain(player, retro);
        }
        // Runs on every login so modifiers match the stored ranks.
        apply(player, state);
        sync(player, state);
    }

    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Dropping both entries frees memory; any later access reloads from the kept tag.
        STATES.remove(event.getEntity().getUUID());
        LIVE.remove(event.getEntity().getUUID());
    }

    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        // The respawned entity needs its modifiers reapplied; health is then set to the new
        // maximum so a raised max does not leave the player short.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        Skills.State state = state(player);
        apply(player, state);
        player.setHealth(player.getMaxHealth());
        sync(player, state);
    }

    public static void onClone(PlayerEvent.Clone event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // The UUID carries over to the clone, so the cached state is written into the new entity's
        // data; with no cached state nothing is written.
        Skills.State state = STATES.get(player.getUUID());
        if (state != null) save(player, state);
    }

    // ---- combat ----

    public static void onCrit(CriticalHitEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !event.isCriticalHit()) return;
        // Scales whatever multiplier the event already holds, e.g. 1.5 at rank 2 becomes 1.95.
        int keen = state(player).rank("str_crit");
        if (keen > 0) event.setDamageMultiplier(event.getDamageMultiplier() * (1f + 0.15f * keen));
    }

    private static boolean melee(DamageSource source, Player attacker) {
        // A hit counts as melee only when the player is the direct entity, so projectiles, whose
        // direct entity is the projectile, do not.
        return source.getDirectEntity() == attacker;
    }

    public static void onIncoming(LivingIncomingDamageEvent event) {
        LivingEntity victim = event.getEntity();
        DamageSource source = event.getSource();
        // Runs before armour; player attackers boost outgoing damage first, then player victims
        // reduce what arrives, so a player-versus-player hit passes through both.
        if (victim.level().isClientSide()) return;

        // --- outgoing from player attackers ---
        if (source.getEntity() instanceof ServerPlayer attacker && victim != attacker) {
            Skills.State st = state(attacker);
            if (melee(source, attacker)) {
                // execute: wounded prey falls harder
                if (st.rank("str_exec") > 0
                        && victim.getHealth() < victim.getMaxHealth() * 0.35f) {
                    event.setAmount(event.getAmount() * 1.35f);
                }
            } else if (!source.is(DamageTypes.THORNS)) {
                // non-melee damage scales with arc_mind
                int reason = st.rank("arc_mind");
                // Adds 6% per rank, e.g. rank 3 multiplies by 1.18.
                if (reason > 0) event.setAmount(event.getAmount() * (1f + 0.06f * reason));
                // arcane echo: chance to amplify a non-melee hit by half, with a short cooldown
                int echo = st.rank("arc_echo");
                Live live = live(attacker);
                long now = attacker.level().getGameTime();
                // Each rank adds 12% chance, and an echo needs more than 4 ticks since the last
                // one; the 1.5 factor applies on top of arc_mind.
                if (echo > 0 && now - live.echoAt > 4 && attacker.getRandom().nextFloat() < 0.12f * echo) {
                    live.echoAt = now;
                    event.setAmount(event.getAmount() * 1.5f);
                    BossFx.strike(attacker.level(), 7, victim.position(), 18, 0.6f);
                }
            }
        }

        // --- defense for player victims ---
        if (victim instanceof ServerPlayer vic && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            Skills.State st = state(vic);
            Entity from = source.getEntity();
            // evade: a chance to slip the blow entirely
            int evade = st.rank("agi_evade");
            // Only attacks with a living source other than the player can be evaded, at 5% per
            // rank; environmental damage always lands.
            if (evade > 0 && from instanceof LivingEntity && from != vic
                    && vic.getRandom().nextFloat() < 0.05f * evade) {
                event.setCanceled(true);
                ServerLevel lvl = vic.level();
                lvl.sendParticles(ParticleTypes.CLOUD, vic.getX(), vic.getY() + 1, vic.getZ(),
                        12, 0.4, 0.5, 0.4, 0.02);
                lvl.playSound(null, vic.getX(), vic.getY(), vic.getZ(),
                        SoundEvents.BREEZE_JUMP, SoundSource.PLAYERS, 0.8f, 1.4f);
                vic.sendOverlayMessage(Component.translatable("aoso.skill.evaded")
                        .withStyle(ChatFormatting.AQUA));
                // Returning skips bulwark and thorns, since the hit is cancelled.
                return;
            }
            int bulwark = st.rank("def_bulwark");
            // Takes 5% per rank, e.g. rank 3 leaves 85%.
            if (bulwark > 0) event.setAmount(event.getAmount() * (1f - 0.05f * bulwark));
            // thorns: reflect a share of melee blows back at the attacker
            int thorns = st.rank("def_thorns");
            // Reflection needs a direct hit from a living attacker and skips thorns damage, so two
            // players with thorns cannot bounce damage back and forth.
            if (thorns > 0 && from instanceof LivingEntity attacker2 && attacker2 != vic
                    && source.getDirectEntity() == from && !source.is(DamageTypes.THORNS)) {
                // Uses the amount after bulwark, e.g. 10 reduced to 9 by bulwark 2 and thorns rank
                // 2 reflects 2.7; amounts of 0.1 or less are not sent.
                float reflect = event.getAmount() * 0.15f * thorns;
                if (reflect > 0.1f) attacker2.hurt(vic.damageSources().thorns(vic), reflect);
            }
        }
    }

    public static void onDamaged(LivingDamageEvent.Post event) {
        LivingEntity victim = event.getEntity();
        DamageSource source = event.getSource();
        if (victim.level().isClientSide() || !(victim.level() instanceof ServerLevel level)) return;
        // The amount actually inflicted after armour and other reductions drives lifesteal and the
        // area effects.
        float dealt = event.getInflictedDamage();

        if (source.getEntity() instanceof ServerPlayer attacker && victim != attacker
                && melee(source, attacker) && dealt > 0) {
            Skills.State st = state(attacker);
            long now = level.getGameTime();
            Live live = live(attacker);
            int blood = st.rank("str_blood");
            if (blood > 0) {
                // Heals 4% of the damage per rank, capped at 4 per hit; e.g. 20 damage at rank 2
                // heals 1.6.
                attacker.heal(Math.min(4f, dealt * 0.04f * blood));
            }
            if (st.rank("str_titan") > 0) {
                // A gap of more than 60 ticks restarts the chain; the counter resets after firing,
                // so every fourth hit in a chain triggers.
                if (now - live.titanAt > 60) live.titanHits = 0;
                live.titanAt = now;
                live.titanHits++;
                if (live.titanHits >= 4) {
                    live.titanHits = 0;
                    // the fourth blow shakes the ground
                    titan(level, attacker, victim, dealt);
                }
            }
            if (st.rank("arc_overflow") > 0 && now >= live.overflowReady) {
                // The cooldown is set before the burst runs, so the burst's own hits cannot
                // trigger it again within 300 ticks.
                live.overflowReady = now + 300;
                overflow(level, attacker, victim, dealt);
            }
        }

        if (victim instanceof ServerPlayer vic) {
            Skills.State st = state(vic);
            // second wind: below 30% health, regeneration and absorption (with cooldown)
            if (st.rank("vit_wind") > 0 && vic.isAlive()
                    && vic.getHealth() < vic.getMaxHealth() * 0.3f) {
                Live live = live(vic);
                long now = level.getGameTime();
                // Triggers at most once per 1200 ticks; regeneration amplifier 2 lasts 100 ticks
                // and absorption 200.
                if (now >= live.windReady) {
                    live.windReady = now + 1200;
                    vic.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 100, 2));
                    vic.addEffect(new MobEffectInstance(MobEffects.ABSORPTION, 200, 0));
                    BossFx.ring(level, 2, vic.position().add(0, 0.1, 0), 0.4, 0.5, 16, 0.4f);
                    level.playSound(null, vic.getX(), vic.getY(), vic.getZ(),
                            SoundEvents.PLAYER_BREATH, SoundSource.PLAYERS, 1f, 0.8f);
                    vic.sendOverlayMessage(Component.translatable("aoso.skill.second_wind")
                            .withStyle(ChatFormatting.GREEN));
                }
            }
        }
    }

    /** Damage source for skill-triggered area damage. */
    private static DamageSource power(ServerLevel level, Player player) {
        // All skill area damage is attributed to the player through this single source.
        return WrathPower.burn(level, player);
    }

    /** The titan's blow: a ground stomp that damages and throws nearby prey. */
    private static void titan(ServerLevel level, ServerPlayer player, LivingEntity victim,
                              float dealt) {
        Vec3 at = victim.position().add(0, 0.05, 0);
        BossFx.impact(level, 3, at.add(0, 0.6, 0), 1.4f);
        BossFx.ring(level, 3, at, 0.6, 0.7, 16, 0.5f);
        WrathPower.cracks(level, at, 6, 4f, level.getRandom().nextFloat() * 6.2831855f);
        BossFx.shake(level, at, 20, 0.5f);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.GENERIC_EXPLODE.value(),
                SoundSource.PLAYERS, 1f, 0.7f);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.ANVIL_LAND,
                SoundSource.PLAYERS, 0.7f, 0.6f);
        // Splash is 60% of the triggering hit with a floor of 4, e.g. 5 damage gives 4 and 10
        // gives 6.
        float splash = Math.max(4f, dealt * 0.6f);
        // The victim is excluded, having already taken the triggering hit, and WrathPower.prey
        // filters the candidates.
        for (LivingEntity other : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(at, at).inflate(4.0, 2.0, 4.0),
                candidate -> candidate != victim && WrathPower.prey(player, candidate))) {
            // The box is 4 by 2 by 4; the distance check narrows it to within 4 blocks of the
            // impact point.
            if (other.distanceToSqr(at) > 16) continue;
            other.hurt(power(level, player), splash);
            Vec3 away = other.position().subtract(at).multiply(1, 0, 1);
            // A target standing at the centre has no direction, so it is pushed along +z instead
            // of normalising a zero vector.
            Vec3 push = away.lengthSqr() < 1.0E-4 ? new Vec3(0, 0, 1) : away.normalize();
            other.setDeltaMovement(other.getDeltaMovement().add(push.x * 1.1, 0.45, push.z * 1.1));
            // Marks the velocity change for sending to clients so the throw is visible.
            other.syncVelocity = true;
        }
    }

    /** Arcane overflow: a burst around the prey that damages and slows. */
    private static void overflow(ServerLevel level, ServerPlayer player, LivingEntity victim,
                                 float dealt) {
        // Centred at the victim's mid-height, and unlike titan the victim itself is not excluded
        // and can be hit again.
        Vec3 at = victim.position().add(0, victim.getBbHeight() * 0.5, 0);
        BossFx.flare(level, 7, at, 2.2f);
        BossFx.impact(level, 7, at, 1.6f);
        BossFx.ring(level, 7, victim.position().add(0, 0.1, 0), 0.6, 0.9, 18, 0.6f);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.EVOKER_CAST_SPELL,
                SoundSource.PLAYERS, 1.2f, 0.8f);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.AMETHYST_BLOCK_RESONATE,
                SoundSource.PLAYERS, 1.5f, 0.6f);
        // Deals 12 plus half the triggering hit, e.g. 8 damage gives 16.
        float splash = 12f + dealt * 0.5f;
        for (LivingEntity other : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(at, at).inflate(6.0), candidate -> WrathPower.prey(player, candidate))) {
            // Limits the 6-block box to a 6-block sphere.
            if (other.distanceToSqr(at) > 36) continue;
            other.hurt(power(level, player), splash);
            other.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 60, 1), player);
        }
    }

    /** Unbreakable: cancels a death, at most once per cooldown. */
    public static void onPlayerDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Damage that bypasses invulnerability always kills.
        if (event.getSource().is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return;
        if (state(player).rank("def_unbreak") <= 0) return;
        Live live = live(player);
        ServerLevel level = player.level();
        long now = level.getGameTime();
        if (now < live.unbreakReady) return;
        live.unbreakReady = now + 3600; // three minutes between refusals
        event.setCanceled(true);
        // Revives at 15% of max health with a floor of 1, e.g. 20 max gives 3.
        player.setHealth(Math.max(1f, player.getMaxHealth() * 0.15f));
        // Resistance amplifier 3 for 80 ticks, absorption amplifier 1 for 200, fire resistance for
        // 200.
        player.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, 80, 3));
        player.addEffect(new MobEffectInstance(MobEffects.ABSORPTION, 200, 1));
        player.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, 200, 0));
        BossFx.pillar(level, 6, player.position(), 10, 1.2f, 24);
        BossFx.ring(level, 6, player.position().add(0, 0.1, 0), 0.5, 0.8, 20, 0.8f);
        BossFx.flare(level, 6, player.position().add(0, 1.0, 0), 2.0f);
        level.playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.TOTEM_USE, SoundSource.PLAYERS, 1f, 0.8f);
        player.sendOverlayMessage(Component.translatable("aoso.skill.unbreakable")
                .withStyle(ChatFormatting.AQUA));
    }

    public static void onHeal(LivingHealEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // A flat 25% bonus on every heal once the skill is learned, regardless of rank.
        if (state(player).rank("vit_mountain") > 0) event.setAmount(event.getAmount() * 1.25f);
    }

    // ---- effects, loot & fortune ----

    public static void onEffect(MobEffectEvent.Applicable event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        MobEffectInstance effect = event.getEffectInstance();
        if (effect == null) return;
        // Only harmful effects can be resisted, at 12% per rank.
        if (effect.getEffect().value().getCategory() != MobEffectCategory.HARMFUL) return;
        int fortification = state(player).rank("for_chance");
        if (fortification > 0
                && player.getRandom().nextFloat() < 0.12f * fortification) {
            event.setResult(MobEffectEvent.Applicable.Result.DO_NOT_APPLY);
        }
    }

    /** Spoils may duplicate the drops; treasure and fate may add a bonus item from hostile kills. */
    public static void onDrops(LivingDropsEvent event) {
        LivingEntity victim = event.getEntity();
        // Only a player who is the damage source's entity counts; kill credit is ignored here.
        if (!(event.getSource().getEntity() instanceof ServerPlayer player)) return;
        if (victim instanceof Player || !(victim.level() instanceof ServerLevel level)) return;
        Skills.State state = state(player);
        boolean boss = victim.getMaxHealth() >= 300f; // boss drops are never duplicated
        int spoils = state.rank("for_spoils");
        // Copies are collected into a separate list before adding, so the drop collection is not
        // modified while it is iterated.
        if (spoils > 0 && !boss && player.getRandom().nextFloat() < 0.1f * spoils) {
            List<ItemEntity> doubles = new ArrayList<>();
            for (ItemEntity drop : event.getDrops()) {
                doubles.add(new ItemEntity(level,
                        drop.getX(), drop.getY(), drop.getZ(), drop.getItem().copy()));
            }
            event.getDrops().addAll(doubles);
        }
        // Treasure gives 4% per rank and fate a flat 5%, e.g. treasure 2 with fate gives 13%.
        float luck = 0.04f * state.rank("for_treasure")
                + (state.rank("for_fate") > 0 ? 0.05f : 0f);
        // Bonus items require an Enemy victim; spoils above applies to any non-player, non-boss
        // kill.
        if (luck <= 0f || !(victim instanceof Enemy)) return;
        if (player.getRandom().nextFloat() >= luck) return;
        // Every stack is built with its random count before one is picked: emeralds 1 to 3, gold 2
        // to 4, pearls 1 to 2, bottles 2 to 4.
        ItemStack[] fortune = {
                new ItemStack(Items.EMERALD, 1 + player.getRandom().nextInt(3)),
                new ItemStack(Items.DIAMOND),
                new ItemStack(Items.GOLD_INGOT, 2 + player.getRandom().nextInt(3)),
                new ItemStack(Items.GOLDEN_APPLE),
                new ItemStack(Items.ENDER_PEARL, 1 + player.getRandom().nextInt(2)),
                new ItemStack(Items.EXPERIENCE_BOTTLE, 2 + player.getRandom().nextInt(3)),
        };
        ItemStack chosen = fortune[player.getRandom().nextInt(fortune.length)];
        event.getDrops().add(new ItemEntity(level,
                victim.getX(), victim.getY() + 0.5, victim.getZ(), chosen));
        level.sendParticles(ParticleTypes.HAPPY_VILLAGER,
                victim.getX(), victim.getY() + 0.8, victim.getZ(), 10, 0.3, 0.4, 0.3, 0);
        level.playSound(null, victim.getX(), victim.getY(), victim.getZ(),
                SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 1f, 1.6f);
    }

    /** Fate doubles the experience dropped by the player's kills. */
    public static void onExperience(LivingExperienceDropEvent event) {
        if (!(event.getAttackingPlayer() instanceof ServerPlayer player)) return;
        if (state(player).rank("for_fate") > 0) {
            // Doubles whatever amount the event holds when it reaches this handler.
            event.setDroppedExperience(event.getDroppedExperience() * 2);
        }
    }

    /** Prospect: mined ores may drop their items twice. */
    public static void onBlockDrops(BlockDropsEvent event) {
        if (!(event.getBreaker() instanceof ServerPlayer player)) return;
        if (!event.getState().is(Tags.Blocks.ORES)) return;
        int prospect = state(player).rank("for_prospect");
        // The chance is 10% per rank.
        if (prospect <= 0 || player.getRandom().nextFloat() >= 0.1f * prospect) return;
        // ores that drop themselves are not doubled
        Item ore = event.getState().getBlock().asItem();
        List<ItemEntity> extra = new ArrayList<>();
        for (ItemEntity drop : event.getDrops()) {
            // One drop matching the block's own item cancels the whole bonus, even if some copies
            // were already collected.
            if (drop.getItem().is(ore)) return;
            extra.add(new ItemEntity(event.getLevel(),
                    drop.getX(), drop.getY(), drop.getZ(), drop.getItem().copy()));
        }
        event.getDrops().addAll(extra);
    }

    /** Wisdom raises gained experience. */
    public static void onXp(PlayerXpEvent.XpChange event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || event.getAmount() <= 0) return;
        int wisdom = state(player).rank("arc_wisdom");
        if (wisdom > 0) {
            // Adds 12% per rank with rounding, e.g. 5 experience at rank 2 becomes round(6.2) = 6.
            event.setAmount(Math.round(event.getAmount() * (1f + 0.12f * wisdom)));
        }
    }

    // ---- ticking effects ----

    public static void onTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !player.isAlive()) return;
        Skills.State state = state(player);
        Live live = live(player);
        // Landing re-arms the mid-air leap.
        if (player.onGround()) live.leapt = false;
        // Intervals use the player's tick count, so they are counted from that player's own ticks
        // rather than shared world time.
        int t = player.tickCount;
        int mend = state.rank("vit_regen");
        // Every 80 ticks heals 0.5 per rank, only when hurt and with at least 6 food.
        if (mend > 0 && t % 80 == 0 && player.getHealth() < player.getMaxHealth()
                && player.getFoodData().getFoodLevel() >= 6) {
            player.heal(0.5f * mend);
        }
        int stomach = state.rank("vit_stomach");
        // Every 800 ticks feeds food equal to the rank with saturation modifier 0.2 while not
        // full.
        if (stomach > 0 && t % 800 == 0 && player.getFoodData().getFoodLevel() < 20) {
            player.getFoodData().eat(stomach, 0.2f);
        }
        // Every 500 ticks tops absorption up to 6; higher absorption is left alone.
        if (state.rank("arc_ward") > 0 && t % 500 == 0 && player.getAbsorptionAmount() < 6) {
            player.setAbsorptionAmount(6);
        }
        int rites = state.rank("arc_rites");
        if (rites > 0) {
            // extra cooldown ticks through a fractional accumulator
            live.ritesAcc += 0.1f * rites;
            while (live.ritesAcc >= 1f) {
                live.ritesAcc -= 1f;
                player.getCooldowns().tick();
            }
        }
    }

    /** Wind leap: one mid-air leap until the player lands again. */
    public static void leap(ServerPlayer player) {
        // Requires the skill, being airborne, not flying, not in water and not riding.
        if (state(player).rank("agi_wind") <= 0) return;
        if (player.onGround() || player.getAbilities().flying || player.isInWater()
                || player.isPassenger()) return;
        Live live = live(player);
        if (live.leapt) return;
        live.leapt = true;
        // Clearing fall distance spares the player fall damage accumulated before the leap.
        player.fallDistance = 0;
        ServerLevel level = player.level();
        level.sendParticles(ParticleTypes.GUST, player.getX(), player.getY(), player.getZ(),
                1, 0, 0, 0, 0);
        level.sendParticles(ParticleTypes.CLOUD, player.getX(), player.getY(), player.getZ(),
                8, 0.3, 0.05, 0.3, 0.02);
        level.playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.BREEZE_JUMP, SoundSource.PLAYERS, 0.8f, 1.2f);
    }

    // ---- command (for testing/admin) ----

    public static void registerCommands(RegisterCommandsEvent event) {
        // Operator-only tools; each subcommand acts on the executing player and fails outside a
        // player context.
        event.getDispatcher().register(
                Commands.literal("aososkill")
                        .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                        .then(Commands.literal("power")
                                .then(Commands.argument("amount", IntegerArgumentType.integer(1))
                                        .executes(ctx -> {
                                            // Goes through gain, so the level cap, level-ups and
                                            // effects apply as for normal experience.
                                            gain(ctx.getSource().getPlayerOrException(),
                                                    IntegerArgumentType.getInteger(ctx, "amount"));
                                            return 1;
                                        })))
                        .then(Commands.literal("level")
                                .then(Commands.argument("level", IntegerArgumentType.integer(0, 100))
                                        .executes(ctx -> {
                                            ServerPlayer player = ctx.getSource().getPlayerOrException();
                                            Skills.State state = state(player);
                                            // Sets the level directly with no level-up effects,
                                            // discarding progress toward the next level.
                                            state.level = IntegerArgumentType.getInteger(ctx, "level");
                                            state.xp = 0;
                                            // strip ranks that no longer fit the new budget
                                            while (state.points() < 0) state.ranks.clear();
                                            save(player, state);
                                            apply(player, state);
                                            sync(player, state);
                                            return 1;
                                        })))
                        .then(Commands.literal("learn")
                                .then(Commands.argument("id", StringArgumentType.word())
                                        .executes(ctx -> {
                                            // Uses the normal learn path, so canLearn still
                                            // applies.
                                            learn(ctx.getSource().getPlayerOrException(),
                                                    StringArgumentType.getString(ctx, "id"));
                                            return 1;
                                        })))
                        .then(Commands.literal("forget").executes(ctx -> {
                            // Clears ranks like reset but without the cost, the empty check or the
                            // feedback message.
                            ServerPlayer player = ctx.getSource().getPlayerOrException();
                            Skills.State state = state(player);
                            state.ranks.clear();
                            save(player, state);
                            apply(player, state);
                            sync(player, state);
                            return 1;
                        })));
    }
}
