/*
 * Tests the skill system through its command, its client payloads, the event hooks that bend
 * combat and gains, the first-login grant for quests already done, and the tree's rules on points,
 * reach and saving. The command and payload tests work on the launcher's shared player, whose
 * ranks are wiped before and after each test. The others build players of their own with fresh,
 * never joined to the server, and post login and logout events for them by hand.
 */
package com.torrolor.saga.skill;

import static org.junit.jupiter.api.Assertions.*;

import com.torrolor.saga.quest.QuestServer;

import host.Launcher;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingExperienceDropEvent;
import net.neoforged.neoforge.event.entity.living.LivingHealEvent;
import net.neoforged.neoforge.event.entity.player.CriticalHitEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerXpEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SkillServerTest {

    static Launcher launcher;

    @BeforeAll
    static void start() throws Exception {
        launcher = Launcher.running();
    }

    /** Level 0 strips every rank the level can no longer pay for: all of them. */
    @BeforeEach
    @AfterEach
    void forget() {
        launcher.command("/aososkill level 0");
    }

    private static ServerPlayer fresh(String name) {
        // The UUID comes from the name's bytes, so a given name maps to the same UUID on every
        // run; the player is made but never added to the level.
        ServerPlayer p = new ServerPlayer(launcher.server.overworld(),
                new GameProfile(UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)), name));
        // Placed far from the other tests' floors, by setting position rather than teleporting.
        p.snapTo(-4000.5, 64, 4000.5, 0f, 0f);
        return p;
    }

    @Test
    void theCommandRaisesLevelsLearnsAndForgets() {
        ServerPlayer p = launcher.player;
        Consumer<SkillNet.Sync> client = SkillNet.onSync;
        List<Skills.State> synced = new ArrayList<>();
        // Each sync is kept as a state loaded from its tag and still passed on to the handler it
        // replaces, which the finally block puts back.
        SkillNet.onSync = s -> { synced.add(Skills.State.load(s.state())); client.accept(s); };
        try {
            launcher.command("/aososkill power 330");   // 80 + 110 + 140: three levels at once
            Skills.State s = SkillServer.state(p);
            // 330 covers exactly the needs of levels 0, 1 and 2, so the third level is reached
            // with nothing carried over.
            assertEquals(3, s.level);
            assertEquals(0, s.xp);
            assertEquals(3, synced.getLast().level, "the client was sent the state");
            // The last chat line is the level-up message, read here as its key.
            assertEquals("aoso.skill.level_up.chat", p.receivedMessages().getLast().getString());

            launcher.command("/aososkill level 10");
            // Baseline taken before any rank, at level 10 where there are points to spend.
            float health = p.getMaxHealth();
            launcher.command("/aososkill learn vit_vigor");
            launcher.command("/aososkill learn vit_vigor");
            assertEquals(2, s.rank("vit_vigor"));
            // Two ranks of vit_vigor raise max health by 4 in all.
            assertEquals(health + 4, p.getMaxHealth(), 1e-6);
            // an unknown id is refused as a locked one is: no change, and no reply
            assertEquals(List.of(), launcher.command("/aososkill learn nothing"));
            // Still only the two vit_vigor ranks: the refused id added nothing.
            assertEquals(2, s.ranks.values().stream().mapToInt(Integer::intValue).sum());

            launcher.command("/aososkill level 0");   // the spent points no longer fit
            assertTrue(s.ranks.isEmpty());
            // Losing the ranks takes their health bonus with them.
            assertEquals(health, p.getMaxHealth(), 1e-6);
            launcher.command("/aososkill level 10");
            launcher.command("/aososkill learn vit_vigor");
            // forget clears the ranks even though level 10 could still pay for them.
            launcher.command("/aososkill forget");
            assertTrue(s.ranks.isEmpty());
            assertEquals(health, p.getMaxHealth(), 1e-6);
        } finally {
            SkillNet.onSync = client;
        }
    }

    @Test
    void learnResetAndLeapArriveAsPayloads() {
        ServerPlayer p = launcher.player;
        launcher.command("/aososkill level 10");
        Skills.State s = SkillServer.state(p);
        ClientPacketDistributor.sendToServer(new SkillNet.Learn(Skills.WIND));
        assertEquals(0, s.rank(Skills.WIND), "a keystone out of reach");
        // SWIFT, HANDS and EVADE go first; then the same WIND request is sent again and now takes.
        for (String id : List.of(Skills.SWIFT, Skills.HANDS, Skills.EVADE, Skills.WIND))
            ClientPacketDistributor.sendToServer(new SkillNet.Learn(id));
        assertEquals(1, s.rank(Skills.WIND));

        double x = p.getX(), y = p.getY(), z = p.getZ();
        // Lifted 20 blocks and ticked once so the player is in the air when the leap arrives.
        p.snapTo(x, y + 20, z, 0f, 0f);
        launcher.tick(1);
        p.fallDistance = 4;
        ClientPacketDistributor.sendToServer(new SkillNet.Leap());
        // A leap wipes the fall so far, taking fallDistance from 4 to 0.
        assertEquals(0, p.fallDistance);
        p.fallDistance = 4;
        ClientPacketDistributor.sendToServer(new SkillNet.Leap());
        assertEquals(4, p.fallDistance, "one leap an airtime");
        p.snapTo(x, y, z, 0f, 0f);

        // A reset costs 15 levels: 14 is one short, and 20 leaves the 5 checked below.
        p.experienceLevel = 14;
        ClientPacketDistributor.sendToServer(new SkillNet.Reset());
        assertEquals(1, s.rank(Skills.WIND), "too few levels to pay");
        assertEquals("aoso.skill.reset.cost", p.receivedMessages().getLast().getString());
        p.experienceLevel = 20;
        ClientPacketDistributor.sendToServer(new SkillNet.Reset());
        assertTrue(s.ranks.isEmpty());
        assertEquals(5, p.experienceLevel);
    }

    @Test
    void ranksShapeTheFightAndTheGains() {
        ServerPlayer p = fresh("Skilled");
        Skills.State s = SkillServer.state(p);
        // Level 100 pays for the seven nodes at rank 2, which go straight into the ranks map
        // rather than being learned.
        s.level = 100;
        for (String id : List.of("str_exec", "str_crit", "def_bulwark", "vit_mountain", "arc_wisdom", "for_fate", "def_unbreak"))
            s.ranks.put(id, 2);
        // The legionnaire is created but never added to the level; it serves only as a victim and
        // as the source of dropped experience.
        LivingEntity mob = (LivingEntity) BuiltInRegistries.ENTITY_TYPE.getValue(Identifier.parse("aoso:legionnaire"))
                .create(p.level(), EntitySpawnReason.COMMAND);

        assertEquals(4f, taken(mob, p.damageSources().playerAttack(p), 4f), 1e-4, "execute needs wounded prey");
        mob.setHealth(mob.getMaxHealth() * 0.3f);
        // At 30% health the same 4 becomes 5.4, a 35% gain.
        assertEquals(5.4f, taken(mob, p.damageSources().playerAttack(p), 4f), 1e-4);
        assertEquals(9f, taken(p, p.damageSources().generic(), 10f), 1e-4, "bulwark");
        // The hooks are checked by posting their events straight to the bus: a critical 1.0
        // becomes 1.3, a heal of 4 becomes 5, a gain of 5 experience becomes 6, and a drop of 7
        // doubles to 14.
        assertEquals(1.3f, NeoForge.EVENT_BUS.post(new CriticalHitEvent(p, true, 1f)).getDamageMultiplier(), 1e-4);
        assertEquals(5f, NeoForge.EVENT_BUS.post(new LivingHealEvent(p, 4f)).getAmount(), 1e-4);
        assertEquals(6, NeoForge.EVENT_BUS.post(new PlayerXpEvent.XpChange(p, 5)).getAmount());
        assertEquals(14, NeoForge.EVENT_BUS.post(new LivingExperienceDropEvent(mob, p, 7)).getDroppedExperience());

        // unbreakable refuses one death, then waits out its cooldown
        taken(p, p.damageSources().generic(), 100f);
        // The killing blow of 100 leaves the player at 3 health instead.
        assertEquals(3f, p.getHealth(), 1e-4);
        taken(p, p.damageSources().generic(), 100f);
        // Straight after, the cooldown is still running, so the same blow kills.
        assertTrue(p.isDeadOrDying());
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(p));
    }

    /** What a blow takes from the entity, past the frames of the one before. */
    private static float taken(LivingEntity victim, DamageSource source, float blow) {
        float health = victim.getHealth();
        // Zeroing the invulnerable frames keeps a blow from being cut to whatever exceeds the last
        // one, so the full effect is measured.
        victim.setInvulnerableTime(0);
        victim.hurtServer((ServerLevel) victim.level(), source, blow);
        // Health actually lost, not the amount passed in, so reductions and refusals both show in
        // it.
        return health - victim.getHealth();
    }

    /** All the experience a state holds: each level's need, then what carries over. */
    private static long total(Skills.State s) {
        long xp = s.xp;
        // For example, level 3 with 0 xp sums the needs 80, 110 and 140 to 330.
        for (int level = 0; level < s.level; level++) xp += Skills.need(level);
        return xp;
    }

    @Test
    void aFirstLoginPaysForQuestsAlreadyDone() {
        ServerPlayer p = fresh("Veteran");
        CompoundTag quests = new CompoundTag();
        ListTag done = new ListTag();
        for (String id : List.of("c1_ember", "c1_final")) done.add(StringTag.valueOf(id));
        quests.put("Done", done);
        CompoundTag kept = new CompoundTag();
        kept.put("aoso_quests", quests);
        // The test expects the login to find the done list under PlayerPersisted, then
        // aoso_quests, then Done.
        p.getPersistentData().put("PlayerPersisted", kept);

        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(p));
        // 80 + 600 = 680 for the two done before; a quest the world already meets (a gate other
        // tests opened) is paid by the quest sweep once, not again by the grant
        long paid = 680 + 80L * (QuestServer.state(p).done.size() - 2);
        assertEquals(paid, total(SkillServer.state(p)));
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(p));
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(p));
        assertEquals(paid, total(SkillServer.state(p)), "paid once");
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(p));
    }

    @Test
    void theTreeRulesPointsReachAndSavedRanks() {
        assertEquals(14, Skills.earned(12));
        Skills.State s = new Skills.State();
        s.level = 12;
        Skills.Node might = Skills.get(Skills.MIGHT), mountain = Skills.get(Skills.MOUNTAIN);
        s.ranks.put(Skills.MIGHT, might.ranks);
        assertFalse(s.canLearn(might), "maxed");
        assertFalse(s.reachable(mountain));
        s.ranks.put(Skills.STOMACH, 1);   // the tier-4 parent alone opens the keystone
        // At level 12, 14 earned less 7 spent leaves 7, enough for the keystone.
        assertTrue(s.canLearn(mountain));
        // STOMACH's single rank counts as 2 points in spent.
        assertEquals(might.ranks + 2, s.spent());
        s.level = 8;   // 9 earned, 7 spent: the keystone costs 3
        assertFalse(s.canLearn(mountain));

        // A zero rank is dropped on save rather than written.
        s.ranks.put(Skills.REGEN, 0);
        CompoundTag saved = s.save();
        assertFalse(saved.getCompoundOrEmpty("Ranks").contains(Skills.REGEN));
        // The saved tag is tampered with, an overlarge rank and an unknown id, to see what load
        // accepts.
        saved.getCompoundOrEmpty("Ranks").putInt(Skills.MIGHT, 99);
        saved.getCompoundOrEmpty("Ranks").putInt("gone", 1);
        Skills.State back = Skills.State.load(saved);
        assertEquals(8, back.level);
        assertEquals(might.ranks, back.rank(Skills.MIGHT), "clamped to the node's ranks");
        assertFalse(back.ranks.containsKey("gone"));
    }
}
