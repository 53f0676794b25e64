package com.torrolor.saga.item.weapon;

import com.torrolor.saga.compat.Dmg;
import com.torrolor.saga.fx.BossFx;
import com.torrolor.saga.registry.AosoEffects;
import com.torrolor.saga.registry.AosoSounds;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.joml.Vector3f;

/**
 * Server-side state for the priest staff, advanced on the server tick.
 *
 * Tethers bind targets to the priest with a visible thread. Targets that stray
 * beyond the tether length are dragged back toward the priest, and once per
 * second each tethered target is drained to heal the priest.
 *
 * Rites gather the offerings into slots around the priest, hold them there,
 * and end in an eclipse that damages and weakens them; the priest heals and
 * gains absorption for every offering that was hurt.
 */
final class PriestRites {
    private PriestRites() {}

    /**
     * Tether threads are drawn as a sequence of these dust particles by BossFx.thread.
     */
    static final DustParticleOptions THREAD = new DustParticleOptions(
            com.torrolor.saga.compat.Nbt.rgb(new Vector3f(0.78F, 0.05F, 0.09F)), 0.7F);
    static final DustParticleOptions BLOOD = new DustParticleOptions(
            com.torrolor.saga.compat.Nbt.rgb(new Vector3f(0.55F, 0.02F, 0.04F)), 1.4F);
    static final DustParticleOptions VOID = new DustParticleOptions(
            com.torrolor.saga.compat.Nbt.rgb(new Vector3f(0.04F, 0.02F, 0.05F)), 1.6F);
    static final DustParticleOptions CORONA = new DustParticleOptions(
            com.torrolor.saga.compat.Nbt.rgb(new Vector3f(1.0F, 0.35F, 0.08F)), 1.3F);

    /** Below this distance a tethered enemy is not pulled. */
    static final double TETHER_LENGTH = 7.0;
    /** Entities with a higher max health are not moved by tethers or rites. */
    static final float IMMOVABLE_HEALTH = 150F;

    // ---- tethers ----------------------------------------------------------

    private record Tether(ServerLevel level, int target, UUID owner, long until) {}

    /**
     * Shared by every level: each entry keeps its own level. tie() keeps at most one entry per
     * target id.
     */
    private static final List<Tether> TETHERS = new ArrayList<>();

    static void tie(ServerLevel level, Player priest, LivingEntity target, int ticks) {
        TETHERS.removeIf(t -> t.target == target.getId()); // re-tie replaces the old thread
        TETHERS.add(new Tether(level, target.getId(), priest.getUUID(), level.getGameTime() + ticks));
        // BOUND lasts exactly as long as the tether, and is cleared early whenever the tether is
        // dropped or untied.
        target.addEffect(new MobEffectInstance(AosoEffects.BOUND, ticks, 0, false, false, true), priest);
    }

    static boolean isTiedTo(LivingEntity target, Player priest) {
        for (Tether t : TETHERS) if (t.target == target.getId() && t.owner.equals(priest.getUUID())) return true;
        return false;
    }

    /** Living entities currently tied to the priest, in registry order. */
    static List<LivingEntity> tiedTo(ServerLevel level, Player priest) {
        List<LivingEntity> out = new ArrayList<>();
        for (Tether t : TETHERS) {
            if (t.level != level || !t.owner.equals(priest.getUUID())) continue;
            Entity e = level.getEntity(t.target);
            if (e instanceof LivingEntity le && le.isAlive()) out.add(le);
        }
        return out;
    }

    /** Removes the tether from a target and clears its bound effect. */
    static void untie(LivingEntity target) {
        TETHERS.removeIf(t -> t.target == target.getId());
        target.removeEffect(AosoEffects.BOUND);
    }

    // ---- rites ------------------------------------------------------------

    /**
     * Rites in progress. Each keeps a snapshot of its offerings and is dropped
     * if the priest dies, leaves or changes level.
     */
    private static final List<Rite> RITES = new ArrayList<>();

    /**
     * Offering i is paired with slot i. The offerings list is kept as given and is never pruned,
     * so dead offerings keep their slot.
     */
    private static final class Rite {
        final ServerLevel level;
        final UUID owner;
        final List<LivingEntity> offerings;
        final Vec3[] slots; // slots on a circle around the priest, the first one in front
        final Vec3 center;  // the priest's position when the rite began
        int age;

        Rite(ServerLevel level, Player priest, List<LivingEntity> offerings) {
            this.level = level;
            this.owner = priest.getUUID();
            this.offerings = offerings;
            this.slots = new Vec3[offerings.size()];
            Vec3 p = priest.position();
            this.center = p;
            // Slot 0 lies along the look direction, and the others are spread evenly around a
            // 3.2-block circle. With four offerings they sit 90 degrees apart: front, side,
            // behind, side.
            double yaw = Math.toRadians(priest.getYRot());
            for (int i = 0; i < offerings.size(); i++) {
                double a = yaw + (Math.PI * 2.0 * i / offerings.size());
                this.slots[i] = new Vec3(p.x - Math.sin(a) * 3.2, p.y + 0.6, p.z + Math.cos(a) * 3.2);
            }
        }
    }

    static void beginRite(ServerLevel level, Player priest, List<LivingEntity> offerings) {
        RITES.add(new Rite(level, priest, offerings));
        level.playSound(null, priest.getX(), priest.getY(), priest.getZ(), AosoSounds.PRIEST_STAFF_GATHER.get(),
                net.minecraft.sounds.SoundSource.PLAYERS, 1.6F, 1.0F);
    }

    static void tick(ServerTickEvent.Post event) {
        tickTethers();
        tickRites();
    }

    private static void tickTethers() {
        if (TETHERS.isEmpty()) return;
        Iterator<Tether> it = TETHERS.iterator();
        while (it.hasNext()) {
            Tether tether = it.next();
            ServerLevel level = tether.level;
            Entity targetEntity = level.getEntity(tether.target);
            Player priest = level.getPlayerByUUID(tether.owner);
            // A tether is dropped when the target is gone or dead, the priest is absent, dead or
            // in another level, it has expired, or the two are more than 40 blocks apart.
            if (!(targetEntity instanceof LivingEntity target) || !target.isAlive()
                    || priest == null || !priest.isAlive() || priest.level() != level
                    || level.getGameTime() > tether.until
                    || target.distanceTo(priest) > 40F) {
                // The effect can only be cleared if the target still resolves to a living entity.
                // Otherwise the entry is just discarded.
                if (targetEntity instanceof LivingEntity l) l.removeEffect(AosoEffects.BOUND);
                it.remove();
                continue;
            }
            long t = level.getGameTime();
            Vec3 a = priest.position().add(0, 1.1, 0);
            Vec3 b = target.position().add(0, target.getBbHeight() * 0.6, 0);
            double dist = a.distanceTo(b);

            // ---- thread rendering (every other tick, catenary-ish sag)
            if (t % 2 == 0) {
                // The sag grows with length and is capped at 1.2 blocks. A 10-block thread sags
                // 0.8, and one of 15 blocks or more sags 1.2.
                Vec3 mid = a.lerp(b, 0.5).add(0, -Math.min(1.2, dist * 0.08), 0);
                // The id is stable for a target and owner pair, and the second half uses id + 1,
                // so the two halves and other tethers don't share an id.
                int idA = tether.target * 31 + tether.owner.hashCode();
                BossFx.thread(level, 3, a, mid, 0.05F, 5, idA);
                BossFx.thread(level, 3, mid, b, 0.05F, 5, idA + 1);
            }

            // ---- beyond the tether length, light targets are dragged back
            //      toward the priest.
            if (dist > TETHER_LENGTH && target.getMaxHealth() <= IMMOVABLE_HEALTH) {
                Vec3 pull = a.subtract(b).normalize();
                // Drag grows with the overshoot. At 8 blocks it is 0.25 + 1 * 0.18 = 0.43, and it
                // reaches the 1.1 cap at about 11.7 blocks.
                double drag = Math.min(1.1, 0.25 + (dist - TETHER_LENGTH) * 0.18);
                // Keeping 40% of the old velocity damps the target's own movement. The vertical
                // part is at least 0.05, so the target is lifted slightly rather than pressed into
                // the ground.
                target.setDeltaMovement(target.getDeltaMovement().scale(0.4)
                        .add(pull.x * drag, Math.max(0.05, pull.y * drag * 0.5), pull.z * drag));
                target.syncVelocity = true;
            }

            // ---- drain: 1.5 HP/sec, healing the priest
            if ((t - tether.until) % 20 == 0) {
                // The priest heals only when the damage actually lands.
                if (Dmg.hurt(target, level.damageSources().indirectMagic(priest, priest), 1.5F)) {
                    priest.heal(1F);
                    BossFx.arc(level, 3, b, a, 0.6F, 12);
                    BossFx.spurt(level, 3, target.position(), 0.35F);
                }
            }
        }
    }

    private static void tickRites() {
        if (RITES.isEmpty()) return;
        for (Iterator<Rite> it = RITES.iterator(); it.hasNext(); ) {
            Rite rite = it.next();
            Player priest = rite.level.getPlayerByUUID(rite.owner);
            // When the priest is lost, the rite ends without an eclipse, and offerings are left
            // where they were pinned.
            if (priest == null || !priest.isAlive() || priest.level() != rite.level) { it.remove(); continue; }
            rite.age++;
            Vec3 c = rite.center;

            // ---- gather + orbit: pin the offerings to the ritual slots and
            //      keep them there against any AI tug-of-war.
            Vec3 apex = c.add(0, 5.6, 0);
            for (int i = 0; i < rite.offerings.size(); i++) {
                LivingEntity o = rite.offerings.get(i);
                if (!o.isAlive()) continue;
                // Slots rise 0.9 blocks in total: 0.075 per tick up to age 12.
                Vec3 slot = rite.slots[i].add(0, Math.min(1.0, rite.age / 12.0) * 0.9, 0); // rises over the first 12 ticks
                // Entities above IMMOVABLE_HEALTH are never moved. Players are never teleported
                // and get only a velocity nudge during the gather.
                if (o.getMaxHealth() <= IMMOVABLE_HEALTH && !(o instanceof Player)) {
                    Vec3 p = o.position();
                    // pull toward slot during gather, then hold
                    Vec3 next = rite.age < 12 ? p.lerp(slot, 0.28) : slot;
                    o.teleportTo(next.x, next.y, next.z);
                    // Zeroing velocity and fall distance each tick means an offering released from
                    // its raised slot starts falling from zero.
                    o.setDeltaMovement(Vec3.ZERO);
                    o.fallDistance = 0F;
                } else if (o instanceof Player pp && rite.age < 12) {
                    Vec3 kick = slot.subtract(pp.position()).scale(0.25);
                    pp.setDeltaMovement(kick.x, Math.max(0.1, kick.y), kick.z);
                    pp.syncVelocity = true;
                }
                // the orbit-soul threads, every two ticks
                if (rite.age % 2 == 0) {
                    Vec3 b = o.position().add(0, o.getBbHeight() * 0.6, 0);
                    BossFx.thread(rite.level, 3, b, apex, 0.06F, 4, o.getId() * 17 + 3);
                }
            }

            // ---- act-1: the circle
            if (rite.age == 1) {
                BossFx.target(rite.level, 3, c.add(0, 0.05, 0), 3.2F, 34);
                BossFx.eclipse(rite.level, apex, 2.2F, 60, priest.getId() * 7 + 1);
            }

            // ---- act-2: the eclipse lands on tick 34
            if (rite.age == 34) {
                eclipse(rite, priest, apex);
                it.remove();
            }
        }
    }

    private static void eclipse(Rite rite, Player priest, Vec3 apex) {
        ServerLevel level = rite.level;
        // ---- bite: damage, debuffs and effects per living offering
        int n = 0;
        // Damage per offering depends on how many are still alive at the moment the eclipse lands.
        for (LivingEntity o : rite.offerings) if (o.isAlive()) n++;
        // Three living offerings take 12 each, and seven or more take the 20 cap.
        float perSoul = Math.min(20F, 6F + 2F * n);
        int dealt = 0;
        for (LivingEntity o : rite.offerings) {
            if (!o.isAlive()) continue;
            // The tether and its BOUND effect are cleared before the damage is applied.
            untie(o);
            boolean hit = Dmg.hurt(o, level.damageSources().indirectMagic(priest, priest), perSoul);
            if (hit) dealt++;
            o.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 120, 1, false, false, true), priest);
            o.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 80, 1, false, false, true), priest);
            Vec3 chest = o.position().add(0, o.getBbHeight() * 0.6, 0);
            BossFx.beam(level, 4, apex, chest, 0.45F, 10, 0, true);
            BossFx.impact(level, 4, chest, 0.8F);
            BossFx.spurt(level, 3, o.position(), 1.0F);
            BossFx.arc(level, 3, chest, priest.position().add(0, 1.2, 0), 1.4F, 16);
            Abilities.push(o, priest.position(), 0.5, 0.35);
        }
        // ---- absorb: heal and absorption scale with the number of offerings hurt
        if (dealt > 0) {
            priest.heal(2F * dealt);
            // One offering hurt gives Absorption I, and four or more give the Absorption IV cap.
            // Healing is 2 HP per offering hurt.
            priest.addEffect(new MobEffectInstance(MobEffects.ABSORPTION, 400, Mth.clamp(dealt - 1, 0, 3), false, false, true));
        }
        // ---- baptism: the eclipse crown and ground pull
        BossFx.flare(level, 4, apex, 2.6F);
        BossFx.ring(level, 4, rite.center.add(0, 0.05, 0), 0.60, 0.60, 18, 0.4F);
        BossFx.halo(level, 3, priest.getY() + 3.0, priest.position().add(0, 0.05, 0), 1.6F, 20);
        level.playSound(null, priest.getX(), priest.getY(), priest.getZ(),
                AosoSounds.PRIEST_STAFF_ECLIPSE.get(), net.minecraft.sounds.SoundSource.PLAYERS, 2.0F, 1.0F);
    }
}
