/*
 * Holds every cutscene as a Script built in code and hands them out by string id. A call to get
 * fills the shared static map by running build, which calls one private factory per id. Each
 * factory makes a new Script from a length and a tint. It lays out camera shots with eye, look and
 * fov calls, then chains timed lines, sounds, shakes, flashes, fades, bursts and title cards onto
 * it. In every factory the shots run back to back, from 0 to the length passed to the constructor.
 * The helpers vec, soundOf, sound and dirt wrap construction and defer registry and particle reads
 * into suppliers.
 */
package com.torrolor.saga.client.cutscene;

import com.torrolor.saga.everglow.EverglowLife;
import com.torrolor.saga.registry.AosoSounds;
import com.torrolor.saga.underworld.lords.UnderworldLords;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.registries.DeferredHolder;

/**
 * Every cutscene in the game, by id. The table is built on the first lookup.
 *
 * <p>Authoring helpers: {@link #vec} sugar, {@link #soundOf},
 * {@link #dirt} for ground-burst particles. Camera positions are offsets in
 * the frame each shot names.
 */
public final class Scripts {

    /**
     * The private constructor with no body means no instance is ever made; every member of the
     * class is static.
     */
    private Scripts() {}

    /**
     * Filled only by build and never cleared. get treats an empty map as not built yet. Once built
     * it holds 63 entries, each under a distinct key. Each value is its own Script object,
     * including the three arash_return entries, which come from three separate arashReturn calls.
     */
    private static final Map<String, Script> ALL = new HashMap<>();

    /** Tint colours, one RGB each. */
    static final int MOUNTAIN = 0xC8382E;
    static final int FALKRETH = 0xFF6A2A;
    static final int PRIEST = 0xE8DCCB;
    static final int CHAINED = 0xE6E0D4;
    static final int ROTTEN = 0xD8DCC4;
    /**
     * Also passed as the flash colour in aigorthal_phase3, so changing it alters that flash as
     * well as the tint of all four aigorthal scripts.
     */
    static final int AIGORTHAL = 0xC8141E;
    static final int RUIN = 0xE0453A;
    static final int ARMORED = 0xC8382B;
    static final int ECHO_GREEN = 0x8CFF6A;
    static final int SILENT = 0xE6E9F2;
    static final int BLOOD = 0xD8172A;
    /**
     * Shared by the three hefastos scripts and by lords_hefastos_intro and lords_hefastos_death.
     */
    static final int HEFASTOS = 0xFF8A1A;
    /**
     * Tints the five hades scripts and four of the lords scripts: the rises, price, yield and
     * side-by-side scenes.
     */
    static final int HADES = 0xE8EEFF;
    /**
     * Used only as the tint of lords_prologue.
     */
    static final int DETH = 0xC23A48;
    /**
     * Used only by lords_honoga; sivaros_honoga passes its own literal colour instead.
     */
    static final int HONOGA_C = 0xB58CFF;
    static final int KEEPER = 0x7AD8FF;
    /**
     * Tints sivaros_rise, sivaros_ignite, kazanov_gift, sivaros_death and sivaros_vanish. The exec
     * fight and the sivaros honoga scene pass literal colours.
     */
    static final int SIVAROS = 0x6FB4FF;
    static final int ARASH = 0xF2C24A;

    /** Script by id; unknown ids return null. */
    public static @Nullable Script get(String id) {
        // Emptiness is the only sign that the table is built. The first call finds the map empty
        // and runs build; later calls skip it, because build always adds entries.
        if (ALL.isEmpty()) {
            build();
        }
        // Plain HashMap lookup. A null id also gives null, since no entry is stored under a null
        // key.
        return ALL.get(id);
    }

    // ===== authoring sugar =====

    private static Vec3 vec(double x, double y, double z) {
        // Only wraps the Vec3 constructor. The offsets written with it are read in whatever frame
        // the surrounding eye or look call names.
        return new Vec3(x, y, z);
    }

    private static Supplier<SoundEvent> soundOf(DeferredHolder<SoundEvent, SoundEvent> holder) {
        // The method reference binds the holder but does not call get now. The SoundEvent is read
        // from the holder each time the supplier is invoked, not while build runs.
        return holder::get;
    }

    /**
     * Runs each factory once and stores its Script under the id. A new cutscene needs a put here
     * as well as its factory; without it, get returns null for that id.
     */
    private static void build() {
        ALL.put("ruin_intro", ruinIntro());
        ALL.put("ruin_death", ruinDeath());

        ALL.put("armored_intro", armoredIntro());
        ALL.put("armored_death", armoredDeath());

        ALL.put("echo_intro", echoIntro());
        ALL.put("echo_death", echoDeath());

        ALL.put("silent_intro", silentIntro());
        ALL.put("silent_death", silentDeath());

        ALL.put("thalaghor_intro", thalaghorIntro());
        ALL.put("thalaghor_death", thalaghorDeath());

        ALL.put("mountain_intro", mountainIntro());
        ALL.put("mountain_phase2", mountainPhaseTwo());
        ALL.put("priest_intro", priestIntro());
        ALL.put("priest_phase2", priestPhaseTwo());
        ALL.put("priest_death", priestDeath());
        ALL.put("chained_intro", chainedIntro());
        ALL.put("chained_phase2", chainedPhaseTwo());
        ALL.put("chained_death", chainedDeath());
        ALL.put("rotten_intro", rottenIntro());
        ALL.put("rotten_phase2", rottenPhaseTwo());
        ALL.put("rotten_death", rottenDeath());
        ALL.put("aigorthal_intro", aigorthalIntro());
        ALL.put("aigorthal_phase2", aigorthalPhaseTwo());
        ALL.put("aigorthal_phase3", aigorthalPhaseThree());
        ALL.put("aigorthal_death", aigorthalDeath());
        ALL.put("falkreth_intro", falkrethIntro());
        ALL.put("falkreth_phase2", falkrethPhaseTwo());
        ALL.put("falkreth_death", falkrethDeath());
        ALL.put("falkreth_vapor", falkrethVapor());

        // ===== sivaros =====
        ALL.put("sivaros_rise", sivarosRise());
        ALL.put("sivaros_ignite", sivarosIgnite());
        ALL.put("sivaros_exec_fight", sivarosExecFight());
        ALL.put("kazanov_gift", kazanovGift());
        ALL.put("sivaros_death", sivarosDeath());
        ALL.put("sivaros_vanish", sivarosVanish());
        ALL.put("sivaros_honoga", sivarosHonoga());
        // These two ids sit with the sivaros group, but their factories are the mountain ones
        // further down.
        ALL.put("mountain_death", mountainDeath());
        ALL.put("mountain_death_body", mountainDeathBody());

        // ===== arash, hefastos, hades =====
        ALL.put("arash_reveal", arashReveal());
        ALL.put("arash_hour", arashHour());
        // One factory gives three entries. Its argument becomes the key of the voiced line, and
        // the shots, fades and sounds are identical across the three.
        ALL.put("arash_return", arashReturn("aoso.arash.return1"));
        ALL.put("arash_return2", arashReturn("aoso.arash.return2"));
        ALL.put("arash_return3", arashReturn("aoso.arash.return3"));
        ALL.put("arash_end", arashEnd());
        ALL.put("hefastos_intro", hefastosIntro());
        ALL.put("hefastos_phase2", hefastosPhaseTwo());
        ALL.put("hefastos_death", hefastosDeath());
        ALL.put("hades_intro", hadesIntro());
        ALL.put("hades_wrath", hadesWrath());
        ALL.put("hades_yield", hadesYield());
        ALL.put("hades_unbound", hadesUnbound());
        ALL.put("hades_serpent_end", hadesSerpentEnd());

        // ===== the lords =====
        ALL.put("lords_prologue", lordsPrologue());
        ALL.put("lords_hefastos_intro", lordsHefastosIntro());
        ALL.put("lords_hefastos_death", lordsHefastosDeath());
        ALL.put("lords_hades_rises", lordsHadesRises());
        ALL.put("lords_hades_price", lordsHadesPrice());
        ALL.put("lords_hades_yield", lordsHadesYield());
        ALL.put("lords_honoga", lordsHonoga());
        ALL.put("lords_side_by_side", lordsSideBySide());

        // ===== the keeper =====
        ALL.put("keeper_intro", keeperIntro());
        ALL.put("keeper_phase2", keeperPhaseTwo());
        ALL.put("keeper_death", keeperDeath());
    }

    /**
     * Behaves exactly like soundOf and returns holder::get. The hefastos, hades, lords and keeper
     * factories call this one. The whisperer, thalaghor, mountain, priest and aigorthal factories
     * call soundOf.
     */
    private static Supplier<SoundEvent> sound(DeferredHolder<SoundEvent, SoundEvent> holder) {
        return holder::get;
    }

    // ===== hefastos =====

    private static Script hefastosIntro() {
        // ground is added to every boss-frame y in this method: camera, lava burst and roar
        // position alike. Changing it lifts the whole scene together. At 0.0, ground + 5.46 is
        // simply 5.46.
        double ground = 0.0;
        // Shots take a start and an end time, while line, title and flash take a start and a
        // length. For example, line(9.6f, 2.2f) runs to 11.8, which is also where the title at 9.2
        // for 2.6 ends, inside the 12.0 length.
        Script s = new Script(12.0f, HEFASTOS);
        // The eye drifts from (13.2, 5.46, 26.4) to (11.0, 4.62, 22.0) in the boss frame while the
        // aim rises from 0.42 to 4.2, and fov goes 62 to 58. The later shots pass null as the look
        // end.
        s.shot(0.0f, 3.6f)
                .eye(Script.Frame.BOSS, vec(13.2, ground + 5.46, 26.4), vec(11.0, ground + 4.62, 22.0))
                .look(Script.Frame.BOSS, vec(0, ground + 0.42, 0), vec(0, ground + 4.2, 0))
                .fov(62, 58);
        // This shot is the closest of the four, with the eye about 10 out on z, aiming high at
        // 9.03.
        s.shot(3.6f, 6.8f)
                .eye(Script.Frame.BOSS, vec(3.96, ground + 2.10, 10.12), vec(3.3, ground + 1.89, 8.8))
                .look(Script.Frame.BOSS, vec(0, ground + 9.03, 0), null).fov(58, 54);
        s.shot(6.8f, 9.0f)
                .eye(Script.Frame.BOSS, vec(-13.2, ground + 6.3, 13.2), vec(-14.52, ground + 5.88, 15.4))
                .look(Script.Frame.BOSS, vec(0, ground + 5.04, 4.4), null).fov(64, 66);
        s.shot(9.0f, 12.0f)
                .eye(Script.Frame.BOSS, vec(6.6, ground + 2.94, 24.2), vec(7.92, ground + 3.78, 27.5))
                .look(Script.Frame.BOSS, vec(0, ground + 6.72, 0), null).fov(60, 60);
        // The rumble at 0.2 uses the four-argument sound with no position. The roar at 4.0 adds
        // the boss frame and an offset 4.0 above the origin. The lava particle is wrapped in a
        // lambda, so ParticleTypes.LAVA is read only when the supplier is called.
        s.sound(0.2f, sound(UnderworldLords.HEFASTOS_RUMBLE), 3.0f, 0.7f)
                .line(0.6f, 2.6f, "aoso.cutscene.hefastos.intro.1", Script.Style.NARRATION)
                .shake(0.4f, 3.6f, 0.25f)
                .burst(1.0f, () -> ParticleTypes.LAVA, Script.Frame.BOSS, 0, ground + 0.2, 0, 25, 1.4, 0.3, 1.4, 0)
                .sound(4.0f, sound(UnderworldLords.HEFASTOS_ROAR), 4.0f, 0.9f, Script.Frame.BOSS, 0, ground + 4.0, 0)
                .shake(4.0f, 6.0f, 0.6f)
                .line(4.4f, 2.4f, "aoso.cutscene.hefastos.intro.2", Script.Style.VOICE)
                .flash(7.5f, 0.3f, 0xFFB060).shake(7.5f, 8.8f, 1.4f)
                .title(9.2f, 2.6f, "entity.aoso.hefastos", "aoso.cutscene.hefastos.title")
                .line(9.6f, 2.2f, "aoso.cutscene.hefastos.intro.3", Script.Style.VOICE);
        return s;
    }

    private static Script hefastosPhaseTwo() {
        // The flash at 7.5 in hefastos_intro and the one at 5.0 here differ in colour. The tint
        // for both scenes is HEFASTOS.
        Script s = new Script(7.0f, HEFASTOS);
        s.shot(0.0f, 2.2f)
                .eye(Script.Frame.BOSS, vec(8.8, 6.0, 17.6), vec(7.7, 6.4, 15.4))
                .look(Script.Frame.BOSS, vec(0, 6.0, 2.2), null).fov(60, 56);
        s.shot(2.2f, 4.8f)
                .eye(Script.Frame.BOSS, vec(5.28, 2.0, 10.12), vec(4.4, 1.8, 8.8))
                .look(Script.Frame.BOSS, vec(0, 1.2, 4.84), null).fov(55, 50);
        s.shot(4.8f, 7.0f)
                .eye(Script.Frame.BOSS, vec(1.32, 1.4, 14.3), vec(0.88, 1.2, 16.72))
                .look(Script.Frame.BOSS, vec(0, 9.2, 0), null).fov(62, 66);
        // The orange fade ramps 0 to 0.35 over 2.2-4.6, then from 0.35 back to 0 over 5.0-6.0. The
        // second ramp starts with the 5.0 flash and the 5.0-6.5 shake.
        s.shake(2.0f, 2.8f, 1.0f)
                .fade(2.2f, 4.6f, 0xFF6A1A, 0.0f, 0.35f)
                .line(2.5f, 2.2f, "aoso.cutscene.hefastos.phase2.1", Script.Style.NARRATION)
                .flash(5.0f, 0.4f, 0xFFF0C0)
                .fade(5.0f, 6.0f, 0xFF6A1A, 0.35f, 0.0f).shake(5.0f, 6.5f, 0.8f)
                .line(5.3f, 1.7f, "aoso.cutscene.hefastos.phase2.2", Script.Style.VOICE);
        return s;
    }

    private static Script hefastosDeath() {
        // lords_hefastos_death repeats these shots and effects with only its two line keys
        // changed. A camera edit here is not shared with that scene.
        Script s = new Script(8.5f, HEFASTOS);
        s.shot(0.0f, 2.5f)
                .eye(Script.Frame.BOSS, vec(7.7, 4.42, 13.2), vec(6.6, 3.74, 11.0))
                .look(Script.Frame.BOSS, vec(0, 5.1, 0), vec(0, 4.08, 0)).fov(58, 54);
        s.shot(2.5f, 5.0f)
                .eye(Script.Frame.BOSS, vec(-11.0, 2.72, 6.6), vec(-9.9, 2.38, 7.7))
                .look(Script.Frame.BOSS, vec(0, 3.4, 0), null).fov(60, 58);
        s.shot(5.0f, 8.5f)
                .eye(Script.Frame.BOSS, vec(4.4, 10.2, 22.0), vec(4.4, 11.9, 26.4))
                .look(Script.Frame.BOSS, vec(0, 2.55, 0), null).fov(64, 66);
        // grey covers 5.0-8.5, exactly the third shot. The epitaph at 6.6 for 1.9 ends at 8.5, so
        // it plays entirely greyed.
        s.line(0.5f, 2.0f, "aoso.cutscene.hefastos.death.1", Script.Style.VOICE)
                .shake(3.4f, 4.2f, 1.0f)
                .grey(5.0f, 8.5f)
                .line(5.4f, 2.0f, "aoso.cutscene.hefastos.death.2", Script.Style.NARRATION)
                .title(6.6f, 1.9f, "entity.aoso.hefastos", "aoso.cutscene.hefastos.epitaph");
        return s;
    }

    // ===== hades =====

    private static Script hadesIntro() {
        // Shot two is the tightest, with fov 50 to 44 and the eye about 6 out at y 7.17, aiming at
        // y 7.09.
        Script s = new Script(13.0f, HADES);
        s.shot(0.0f, 3.0f)
                .eye(Script.Frame.BOSS, vec(0, 5.25, 24.2), vec(0, 5.6, 19.8))
                .look(Script.Frame.BOSS, vec(0, 5.95, 0), null).fov(60, 56);
        s.shot(3.0f, 6.0f)
                .eye(Script.Frame.BOSS, vec(0.55, 7.17, 6.16), vec(0.26, 7.09, 5.06))
                .look(Script.Frame.BOSS, vec(0, 7.09, 0), null).fov(50, 44);
        s.shot(6.0f, 9.5f)
                .eye(Script.Frame.BOSS, vec(5.72, 1.05, 11.0), vec(4.84, 1.4, 9.9))
                .look(Script.Frame.BOSS, vec(0, 6.65, 0), null).fov(62, 60);
        s.shot(9.5f, 13.0f)
                .eye(Script.Frame.BOSS, vec(-13.2, 4.2, 17.6), vec(-14.52, 5.25, 19.8))
                .look(Script.Frame.BOSS, vec(0, 4.55, 0), null).fov(62, 62);
        // The speech sound at 3.0 is placed 4.0 above the boss origin and leads the 3.3 voice
        // line. The last line, at 11.0 for 1.9, ends at 12.9, inside 13.0.
        s.line(0.5f, 2.4f, "aoso.cutscene.hades.intro.1", Script.Style.NARRATION)
                .sound(3.0f, sound(UnderworldLords.HADES_SPEAK), 2.5f, 0.9f, Script.Frame.BOSS, 0, 4.0, 0)
                .line(3.3f, 2.6f, "aoso.cutscene.hades.intro.2", Script.Style.VOICE)
                .line(6.3f, 3.0f, "aoso.cutscene.hades.intro.3", Script.Style.VOICE)
                .sound(9.5f, sound(UnderworldLords.HADES_DEAL), 2.0f, 0.8f)
                .title(9.7f, 2.6f, "entity.aoso.hades", "aoso.cutscene.hades.title")
                .line(11.0f, 1.9f, "aoso.cutscene.hades.intro.4", Script.Style.VOICE);
        return s;
    }

    private static Script hadesWrath() {
        // Short 4.0 s scene, with a cut at 1.7. The second shot's eye pulls out from z 18.24 to
        // 21.12 and fov widens 62 to 66.
        Script s = new Script(4.0f, HADES);
        s.shot(0.0f, 1.7f)
                .eye(Script.Frame.BOSS, vec(3.84, 2.0, 13.2), vec(3.36, 1.8, 12.0))
                .look(Script.Frame.BOSS, vec(0, 8.0, 0), null).fov(62, 58);
        s.shot(1.7f, 4.0f)
                .eye(Script.Frame.BOSS, vec(3.36, 3.2, 18.24), vec(3.84, 3.8, 21.12))
                .look(Script.Frame.BOSS, vec(0, 4.4, 1.2), null).fov(62, 66);
        // Flash, the 1.4 shake, slam sound and soul-fire burst all start within 2.25-2.3. The
        // sound and burst share a boss-frame spot near (0, 0.2-0.3, 1.5). The slam is
        // HEFASTOS_SLAM from UnderworldLords.
        s.line(0.2f, 1.6f, "aoso.cutscene.hades.wrath.1", Script.Style.VOICE)
                .shake(0.4f, 2.1f, 0.35f)
                .flash(2.25f, 0.3f, 0xD8C8FF).shake(2.25f, 3.2f, 1.4f)
                .sound(2.25f, sound(UnderworldLords.HEFASTOS_SLAM), 4.0f, 0.6f, Script.Frame.BOSS, 0, 0.2, 1.5)
                .burst(2.3f, () -> ParticleTypes.SOUL_FIRE_FLAME, Script.Frame.BOSS, 0, 0.3, 1.5, 60, 2.0, 0.2, 2.0, 0.12)
                .line(2.4f, 1.5f, "aoso.cutscene.hades.wrath.2", Script.Style.VOICE);
        return s;
    }

    private static Script hadesYield() {
        // Its shots, timing and effects are the same as lords_hades_yield; only the line keys
        // differ. An edit made here has to be made there too if they should stay alike.
        Script s = new Script(8.0f, HADES);
        s.shot(0.0f, 2.6f)
                .eye(Script.Frame.BOSS, vec(8.8, 5.1, 17.6), vec(7.48, 4.42, 15.4))
                .look(Script.Frame.BOSS, vec(0, 4.08, 0), null).fov(60, 56);
        s.shot(2.6f, 5.4f)
                .eye(Script.Frame.BOSS, vec(5.72, 3.57, 12.32), vec(4.84, 3.74, 11.0))
                .look(Script.Frame.BOSS, vec(0, 4.25, 1.32), null).fov(56, 52);
        s.shot(5.4f, 8.0f)
                .eye(Script.Frame.BOSS, vec(-5.72, 5.78, 13.64), vec(-6.6, 6.63, 15.4))
                .look(Script.Frame.BOSS, vec(0, 3.06, 0), null).fov(62, 64);
        // The soul burst at 3.0 sits at (0, 1.0, 1.0) in the boss frame, 0.2 after the speech
        // sound placed 3.0 up. The shake at 0.6 is listed before the 0.4 line it follows.
        s.shake(0.6f, 1.4f, 0.8f)
                .line(0.4f, 2.1f, "aoso.cutscene.hades.yield.1", Script.Style.NARRATION)
                .sound(2.8f, sound(UnderworldLords.HADES_SPEAK), 2.5f, 0.8f, Script.Frame.BOSS, 0, 3.0, 0)
                .line(2.9f, 2.3f, "aoso.cutscene.hades.yield.2", Script.Style.VOICE)
                .burst(3.0f, () -> ParticleTypes.SOUL, Script.Frame.BOSS, 0, 1.0, 1.0, 30, 1.0, 0.6, 1.0, 0.05)
                .line(5.6f, 2.2f, "aoso.cutscene.hades.yield.3", Script.Style.VOICE);
        return s;
    }

    private static Script hadesUnbound() {
        // The shortest of the five shots is 1.8-2.7. Shakes follow the shot bounds: 0.4 over
        // 0.3-1.6, 1.6 from the 1.82 flash, 0.5 and 0.8 over shots three and four, then 2.0 from
        // the 6.75 flash to 8.0.
        Script s = new Script(10.0f, HADES);
        s.shot(0.0f, 1.8f)
                .eye(Script.Frame.BOSS, vec(6.0, 6.0, 16.0), vec(5.2, 6.6, 14.0))
                .look(Script.Frame.BOSS, vec(0, 7.5, 0), null).fov(60, 54);
        s.shot(1.8f, 2.7f)
                .eye(Script.Frame.BOSS, vec(4.0, 1.2, 9.0), vec(4.4, 1.0, 10.0))
                .look(Script.Frame.BOSS, vec(0, 4.0, 1.5), null).fov(64, 68);
        s.shot(2.7f, 5.3f)
                .eye(Script.Frame.BOSS, vec(16.0, 15.0, 22.0), vec(13.0, 12.0, 19.0))
                .look(Script.Frame.BOSS, vec(0, 0, 5), null).fov(66, 62);
        s.shot(5.3f, 6.7f)
                .eye(Script.Frame.BOSS, vec(-14.0, 2.5, 27.0), vec(-13.0, 2.2, 25.0))
                .look(Script.Frame.BOSS, vec(0, 0.5, 14), null).fov(62, 58);
        // The final shot pulls the eye out from (-24, 2, 38) to (-28, 4, 44) while the aim rises
        // from y 12 to 18 at z 14. fov widens 68 to 72.
        s.shot(6.7f, 10.0f)
                .eye(Script.Frame.BOSS, vec(-24.0, 2.0, 38.0), vec(-28.0, 4.0, 44.0))
                .look(Script.Frame.BOSS, vec(0, 12.0, 14), vec(0, 18.0, 14)).fov(68, 72);

        s.line(0.3f, 1.6f, "aoso.cutscene.hades.unbound.1", Script.Style.VOICE)
                .shake(0.3f, 1.6f, 0.4f)
                .flash(1.82f, 0.3f, 0xD8C8FF).shake(1.82f, 2.6f, 1.6f)
                .burst(1.85f, () -> ParticleTypes.SOUL_FIRE_FLAME, Script.Frame.BOSS, 0, 0.3, 3.0, 80, 2.4, 0.3, 2.4, 0.15)
                .line(2.9f, 2.3f, "aoso.cutscene.hades.unbound.2", Script.Style.NARRATION)
                .shake(2.7f, 5.3f, 0.5f)
                .line(5.4f, 1.6f, "aoso.cutscene.hades.unbound.3", Script.Style.NARRATION)
                .shake(5.3f, 6.7f, 0.8f)
                .flash(6.75f, 0.35f, 0xFFB060).shake(6.75f, 8.0f, 2.0f)
                // the serpent takes the title card
                .title(7.6f, 2.4f, "entity.aoso.hades_serpent", "aoso.cutscene.hades_serpent.title")
                .line(8.4f, 1.6f, "aoso.cutscene.hades.unbound.4", Script.Style.VOICE);
        return s;
    }

    private static Script hadesSerpentEnd() {
        // Every offset sits below the boss origin, with y from -6 to -11.2, so the camera frames
        // points beneath it. The narration lines run 0.5-2.9 and 3.2-5.4.
        Script s = new Script(5.5f, HADES);
        s.shot(0.0f, 1.1f)
                .eye(Script.Frame.BOSS, vec(14.0, -6.0, 22.0), vec(13.0, -7.0, 21.0))
                .look(Script.Frame.BOSS, vec(0, -6.0, 0), vec(0, -10.0, 0)).fov(66, 66);
        s.shot(1.1f, 3.2f)
                .eye(Script.Frame.BOSS, vec(-11.0, -9.5, 17.0), vec(-13.0, -9.0, 20.0))
                .look(Script.Frame.BOSS, vec(0, -11.0, 0), null).fov(64, 68);
        s.shot(3.2f, 5.5f)
                .eye(Script.Frame.BOSS, vec(5.0, -10.4, 9.5), vec(4.2, -10.2, 8.2))
                .look(Script.Frame.BOSS, vec(0, -11.2, 0), null).fov(58, 52);
        s.shake(0.5f, 1.4f, 1.6f)
                .line(0.5f, 2.4f, "aoso.cutscene.hades_serpent.end.1", Script.Style.NARRATION)
                .line(3.2f, 2.2f, "aoso.cutscene.hades_serpent.end.2", Script.Style.NARRATION);
        return s;
    }

    // ===== the lords =====

    private static Script lordsPrologue() {
        // The first shot holds a fixed eye at (0, 1.7, 0.4) aiming toward z -10. Its four lines,
        // ending at 2.4, 4.3, 6.2 and 7.6, all fall inside the 0-7.6 black hold.
        Script s = new Script(13.5f, DETH);
        s.shot(0.0f, 7.6f)
                .eye(Script.Frame.BOSS, vec(0, 1.7, 0.4), null)
                .look(Script.Frame.BOSS, vec(0, 1.7, -10), null).fov(70, 70);
        // Starts at 7.6, the moment the black hold ends and the 1.0 to 0.0 fade begins. The aim
        // runs out from z -30 to -42.
        s.shot(7.6f, 13.5f)
                .eye(Script.Frame.BOSS, vec(1.4, 2.4, 4.6), vec(2.6, 4.8, 8.2))
                .look(Script.Frame.BOSS, vec(0, 3.0, -30), vec(0, 7.0, -42)).fov(66, 62);
        // black screen and muted world for the first shot, then fade in
        s.fade(0.0f, 7.6f, 0x000000, 1.0f, 1.0f).fade(7.6f, 9.4f, 0x000000, 1.0f, 0.0f).mute(0.0f, 7.6f).sound(0.3f, sound(UnderworldLords.HEFASTOS_RUMBLE), 2.0f, 0.45f)
                .line(0.6f, 1.8f, "aoso.cutscene.lords.prologue.1", Script.Style.NARRATION)
                .line(2.5f, 1.8f, "aoso.cutscene.lords.prologue.2", Script.Style.VOICE)
                .line(4.3f, 1.9f, "aoso.cutscene.lords.prologue.3", Script.Style.VOICE)
                .sound(6.1f, sound(UnderworldLords.HEFASTOS_ROAR), 1.6f, 0.6f)
                .line(6.2f, 1.4f, "aoso.cutscene.lords.prologue.4", Script.Style.ECHO)
                .line(8.2f, 1.8f, "aoso.cutscene.lords.prologue.5", Script.Style.NARRATION)
                .line(10.1f, 1.5f, "aoso.cutscene.lords.prologue.6", Script.Style.NARRATION)
                .title(10.4f, 2.9f, "aoso.lords.title", "aoso.lords.title.sub");
        return s;
    }

    private static Script lordsHefastosIntro() {
        // Copies hefastos_intro's ground value, four shots, rumble, lava burst, roar, flash and
        // title. It uses lords line keys and adds a fourth line at 6.9 for 2.0. The title keys are
        // shared with hefastos_intro.
        double ground = 0.0;
        Script s = new Script(12.0f, HEFASTOS);
        s.shot(0.0f, 3.6f)
                .eye(Script.Frame.BOSS, vec(13.2, ground + 5.46, 26.4), vec(11.0, ground + 4.62, 22.0))
                .look(Script.Frame.BOSS, vec(0, ground + 0.42, 0), vec(0, ground + 4.2, 0))
                .fov(62, 58);
        s.shot(3.6f, 6.8f)
                .eye(Script.Frame.BOSS, vec(3.96, ground + 2.10, 10.12), vec(3.3, ground + 1.89, 8.8))
                .look(Script.Frame.BOSS, vec(0, ground + 9.03, 0), null).fov(58, 54);
        s.shot(6.8f, 9.0f)
                .eye(Script.Frame.BOSS, vec(-13.2, ground + 6.3, 13.2), vec(-14.52, ground + 5.88, 15.4))
                .look(Script.Frame.BOSS, vec(0, ground + 5.04, 4.4), null).fov(64, 66);
        s.shot(9.0f, 12.0f)
                .eye(Script.Frame.BOSS, vec(6.6, ground + 2.94, 24.2), vec(7.92, ground + 3.78, 27.5))
                .look(Script.Frame.BOSS, vec(0, ground + 6.72, 0), null).fov(60, 60);
        s.sound(0.2f, sound(UnderworldLords.HEFASTOS_RUMBLE), 3.0f, 0.7f)
                .line(0.6f, 2.6f, "aoso.cutscene.lords.hefastos.1", Script.Style.NARRATION)
                .shake(0.4f, 3.6f, 0.25f)
                .burst(1.0f, () -> ParticleTypes.LAVA, Script.Frame.BOSS, 0, ground + 0.2, 0, 25, 1.4, 0.3, 1.4, 0)
                .sound(4.0f, sound(UnderworldLords.HEFASTOS_ROAR), 4.0f, 0.9f, Script.Frame.BOSS, 0, ground + 4.0, 0)
                .shake(4.0f, 6.0f, 0.6f)
                .line(4.3f, 2.4f, "aoso.cutscene.lords.hefastos.2", Script.Style.VOICE)
                .line(6.9f, 2.0f, "aoso.cutscene.lords.hefastos.3", Script.Style.VOICE)
                .flash(7.5f, 0.3f, 0xFFB060).shake(7.5f, 8.8f, 1.4f)
                .title(9.2f, 2.6f, "entity.aoso.hefastos", "aoso.cutscene.hefastos.title")
                .line(9.6f, 2.2f, "aoso.cutscene.lords.hefastos.4", Script.Style.VOICE);
        return s;
    }

    private static Script lordsHefastosDeath() {
        // The same as hefastos_death in every shot and effect. Only the two line keys differ, and
        // the epitaph title keys are shared.
        Script s = new Script(8.5f, HEFASTOS);
        s.shot(0.0f, 2.5f)
                .eye(Script.Frame.BOSS, vec(7.7, 4.42, 13.2), vec(6.6, 3.74, 11.0))
                .look(Script.Frame.BOSS, vec(0, 5.1, 0), vec(0, 4.08, 0)).fov(58, 54);
        s.shot(2.5f, 5.0f)
                .eye(Script.Frame.BOSS, vec(-11.0, 2.72, 6.6), vec(-9.9, 2.38, 7.7))
                .look(Script.Frame.BOSS, vec(0, 3.4, 0), null).fov(60, 58);
        s.shot(5.0f, 8.5f)
                .eye(Script.Frame.BOSS, vec(4.4, 10.2, 22.0), vec(4.4, 11.9, 26.4))
                .look(Script.Frame.BOSS, vec(0, 2.55, 0), null).fov(64, 66);
        s.line(0.5f, 2.0f, "aoso.cutscene.lords.hefastos_death.1", Script.Style.VOICE)
                .shake(3.4f, 4.2f, 1.0f)
                .grey(5.0f, 8.5f)
                .line(5.4f, 2.0f, "aoso.cutscene.lords.hefastos_death.2", Script.Style.NARRATION)
                .title(6.6f, 1.9f, "entity.aoso.hefastos", "aoso.cutscene.hefastos.epitaph");
        return s;
    }

    private static Script lordsHadesRises() {
        // ground lifts only the boss-frame offsets. The third shot aims at the player frame, which
        // ground does not touch.
        double ground = 0.0;
        Script s = new Script(16.0f, HADES);
        s.shot(0.0f, 4.6f)
                .eye(Script.Frame.BOSS, vec(7.0, ground + 2.4, 24.0), vec(6.0, ground + 3.4, 20.0))
                .look(Script.Frame.BOSS, vec(0, ground + 0.8, 0), vec(0, ground + 6.6, 0))
                .fov(64, 58);
        s.shot(4.6f, 8.0f)
                .eye(Script.Frame.BOSS, vec(0.6, ground + 8.5, 6.4), vec(0.3, ground + 8.3, 5.3))
                .look(Script.Frame.BOSS, vec(0, ground + 8.2, 0), null).fov(48, 44);
        // looks down from above the boss at the player
        s.shot(8.0f, 12.0f)
                .eye(Script.Frame.BOSS, vec(-3.6, ground + 10.2, -3.0), vec(-3.0, ground + 9.6, -2.0))
                .look(Script.Frame.PLAYER, vec(0, 1.2, 0), null).fov(60, 56);
        // The last shot starts at 12.0, 0.1 before the wrath sound and 0.3 before the title card.
        s.shot(12.0f, 16.0f)
                .eye(Script.Frame.BOSS, vec(-13.0, ground + 2.4, 22.0), vec(-15.0, ground + 4.0, 25.0))
                .look(Script.Frame.BOSS, vec(0, ground + 5.0, 0), null).fov(62, 64);
        // The purple fade ramps 0 to 0.25 across the first shot and back to 0 over 4.6-6.0, the
        // second ramp starting at the cut. The speech sounds at 4.8 and 8.2 each come just before
        // a pair of voice lines, at 5.0/6.6 and 8.3/10.3.
        s.sound(0.2f, sound(UnderworldLords.HEFASTOS_RUMBLE), 3.5f, 0.5f)
                .burst(0.4f, () -> ParticleTypes.SOUL_FIRE_FLAME, Script.Frame.BOSS, 0, ground + 0.3, 0, 80, 3.0, 0.3, 3.0, 0.06)
                .shake(0.3f, 4.5f, 0.45f).fade(0, 4.6f, 0x2A1A4A, 0.0f, 0.25f).fade(4.6f, 6.0f, 0x2A1A4A, 0.25f, 0.0f)
                .line(0.6f, 2.8f, "aoso.cutscene.lords.rises.1", Script.Style.NARRATION)
                .sound(4.8f, sound(UnderworldLords.HADES_SPEAK), 2.5f, 0.8f, Script.Frame.BOSS, 0, ground + 6.0, 0)
                .line(5.0f, 1.5f, "aoso.cutscene.lords.rises.2", Script.Style.VOICE)
                .line(6.6f, 1.6f, "aoso.cutscene.lords.rises.3", Script.Style.VOICE)
                .sound(8.2f, sound(UnderworldLords.HADES_SPEAK), 2.5f, 0.75f, Script.Frame.BOSS, 0, ground + 6.0, 0)
                .line(8.3f, 1.9f, "aoso.cutscene.lords.rises.4", Script.Style.VOICE)
                .line(10.3f, 1.8f, "aoso.cutscene.lords.rises.5", Script.Style.VOICE)
                .sound(12.1f, sound(UnderworldLords.HADES_WRATH), 3.0f, 0.7f)
                .title(12.3f, 2.6f, "entity.aoso.hades", "aoso.cutscene.hades.title")
                .line(14.0f, 1.8f, "aoso.cutscene.lords.rises.6", Script.Style.VOICE);
        return s;
    }

    private static Script lordsHadesPrice() {
        // Built from hades shots. The first eye path is hades_intro's opening shot, with a look
        // end of 7.5 added. The second is hades_wrath's opening shot. The soul-fire burst matches
        // hades_wrath's, 0.05 later.
        Script s = new Script(10.0f, HADES);
        s.shot(0.0f, 3.0f).eye(Script.Frame.BOSS, vec(0, 5.25, 24.2), vec(0, 5.6, 19.8)).look(Script.Frame.BOSS, vec(0, 5.95, 0), vec(0, 7.5, 0)).fov(60, 56);
        s.shot(3.0f, 6.0f).eye(Script.Frame.BOSS, vec(3.84, 2.0, 13.2), vec(3.36, 1.8, 12.0)).look(Script.Frame.BOSS, vec(0, 8, 0), null).fov(62, 58);
        s.shot(6.0f, 10.0f).eye(Script.Frame.BOSS, vec(-12.0, 4.0, 18.0), vec(-14.0, 5.0, 21.0)).look(Script.Frame.BOSS, vec(0, 5, 0), null).fov(62, 64);
        s.line(0.4f, 2.4f, "aoso.cutscene.lords.price.1", Script.Style.VOICE);
        // The 2.3 flash and the 1.2 shake fall in the first shot. The title at 7.9 for 2.0 runs to
        // 9.9, with the wrath sound at 8.2 and the last line, 8.3-9.8, under it.
        s.shake(1.0f, 2.3f, 0.35f)
                .flash(2.3f, 0.3f, 0xD8C8FF).shake(2.3f, 3.1f, 1.2f)
                .burst(2.35f, () -> ParticleTypes.SOUL_FIRE_FLAME, Script.Frame.BOSS, 0, 0.3, 1.5, 60, 2.0, 0.2, 2.0, 0.12)
                .line(3.3f, 2.4f, "aoso.cutscene.lords.price.2", Script.Style.VOICE)
                .line(6.2f, 1.8f, "aoso.cutscene.lords.price.3", Script.Style.ECHO)
                .title(7.9f, 2.0f, "entity.aoso.hades", "aoso.cutscene.hades.title")
                .sound(8.2f, sound(UnderworldLords.HADES_WRATH), 4.0f, 0.75f)
                .line(8.3f, 1.5f, "aoso.cutscene.lords.price.4", Script.Style.VOICE);
        return s;
    }

    private static Script lordsHadesYield() {
        // The same as hades_yield apart from its three line keys.
        Script s = new Script(8.0f, HADES);
        s.shot(0.0f, 2.6f)
                .eye(Script.Frame.BOSS, vec(8.8, 5.1, 17.6), vec(7.48, 4.42, 15.4))
                .look(Script.Frame.BOSS, vec(0, 4.08, 0), null).fov(60, 56);
        s.shot(2.6f, 5.4f)
                .eye(Script.Frame.BOSS, vec(5.72, 3.57, 12.32), vec(4.84, 3.74, 11.0))
                .look(Script.Frame.BOSS, vec(0, 4.25, 1.32), null).fov(56, 52);
        s.shot(5.4f, 8.0f)
                .eye(Script.Frame.BOSS, vec(-5.72, 5.78, 13.64), vec(-6.6, 6.63, 15.4))
                .look(Script.Frame.BOSS, vec(0, 3.06, 0), null).fov(62, 64);
        s.shake(0.6f, 1.4f, 0.8f)
                .line(0.4f, 2.1f, "aoso.cutscene.lords.yield.1", Script.Style.NARRATION)
                .sound(2.8f, sound(UnderworldLords.HADES_SPEAK), 2.5f, 0.8f, Script.Frame.BOSS, 0, 3.0, 0)
                .line(2.9f, 2.3f, "aoso.cutscene.lords.yield.2", Script.Style.VOICE)
                .burst(3.0f, () -> ParticleTypes.SOUL, Script.Frame.BOSS, 0, 1.0, 1.0, 30, 1.0, 0.6, 1.0, 0.05)
                .line(5.6f, 2.2f, "aoso.cutscene.lords.yield.3", Script.Style.VOICE);
        return s;
    }

    private static Script lordsHonoga() {
        // The black flash at 0.15 and the squid-ink burst at 0.2 open the scene together with a
        // 0.2-1.2 shake. The title reuses the entity key of the sivaros honoga with a lords
        // subtitle.
        Script s = new Script(8.5f, HONOGA_C);
        s.shot(0.0f, 3.2f)
                .eye(Script.Frame.BOSS, vec(2.4, 2.1, 7.0), vec(1.9, 2.4, 5.4))
                .look(Script.Frame.BOSS, vec(0, 2.3, 0), null).fov(60, 52);
        s.shot(3.2f, 8.5f)
                .eye(Script.Frame.BOSS, vec(-7.0, 4.2, 12.0), vec(-8.0, 5.2, 14.5))
                .look(Script.Frame.BOSS, vec(0, 3.4, -5), null).fov(62, 64);
        s.burst(0.2f, () -> ParticleTypes.SQUID_INK, Script.Frame.BOSS, 0, 1.5, 0, 80, 1.0, 1.5, 1.0, 0.05)
                .flash(0.15f, 0.35f, 0x000000).shake(0.2f, 1.2f, 0.6f)
                .line(0.6f, 2.4f, "aoso.cutscene.lords.honoga.1", Script.Style.NARRATION)
                .line(3.6f, 2.4f, "aoso.cutscene.lords.honoga.2", Script.Style.NARRATION)
                .title(5.4f, 2.6f, "entity.aoso.sivaros.honoga", "aoso.lords.honoga.sub");
        return s;
    }

    private static Script lordsSideBySide() {
        // Both shots keep the eye and look at x 2.8, so the camera views along a line shifted 2.8
        // to the side of the boss origin.
        Script s = new Script(9.5f, HADES);
        s.shot(0.0f, 4.6f)
                .eye(Script.Frame.BOSS, vec(2.8, 3.2, 26.0), vec(2.8, 4.2, 21.0))
                .look(Script.Frame.BOSS, vec(2.8, 5.0, 0), null).fov(60, 56);
        s.shot(4.6f, 9.5f)
                .eye(Script.Frame.BOSS, vec(2.8, 1.2, 18.0), vec(2.8, 1.6, 15.0))
                .look(Script.Frame.BOSS, vec(2.8, 5.2, 0), null).fov(62, 60);
        // The speech sound has x 0, so it sits at the boss origin even though the camera is
        // shifted. The last narration line runs 5.0-8.0, inside 9.5.
        s.sound(0.4f, sound(UnderworldLords.HADES_SPEAK), 2.5f, 0.8f, Script.Frame.BOSS, 0, 6.0, 0)
                .line(0.6f, 2.0f, "aoso.cutscene.lords.side.1", Script.Style.VOICE)
                .line(2.8f, 2.0f, "aoso.cutscene.lords.side.2", Script.Style.VOICE)
                .line(5.0f, 3.0f, "aoso.cutscene.lords.side.3", Script.Style.NARRATION);
        return s;
    }

    // ===== keeper =====

    private static Script keeperIntro() {
        // The keeper sounds come from EverglowLife rather than AosoSounds or UnderworldLords.
        Script s = new Script(11.0f, KEEPER);
        s.shot(0.0f, 3.4f)
                .eye(Script.Frame.BOSS, vec(6, 1.5, 14), vec(4.5, 2.0, 12))
                .look(Script.Frame.BOSS, vec(0, 3.5, 0), vec(0, 5.0, 0)).fov(64, 60);
        s.shot(3.4f, 6.6f)
                .eye(Script.Frame.BOSS, vec(0.6, 4.2, 3.2), vec(0.4, 4.1, 2.6))
                .look(Script.Frame.BOSS, vec(0, 4.0, 0), null).fov(50, 44);
        s.shot(6.6f, 9.0f)
                .eye(Script.Frame.BOSS, vec(-6, 1.0, 6), vec(-6.5, 1.2, 7.0))
                .look(Script.Frame.BOSS, vec(0, 3.0, 1.0), null).fov(62, 64);
        s.shot(9.0f, 11.0f)
                .eye(Script.Frame.BOSS, vec(1.5, 2.6, 9.0), vec(1.8, 3.0, 10.5))
                .look(Script.Frame.BOSS, vec(0, 3.2, 0), null).fov(60, 60);
        // Awaken at 0.2 has no position. Ambient at 3.5 and charge at 6.7 are placed 4.0 above the
        // boss origin; the charge comes 0.2 before the 6.9 flash and shake.
        s.sound(0.2f, sound(EverglowLife.KEEPER_AWAKEN), 3.0f, 0.9f)
                .line(0.6f, 2.5f, "aoso.cutscene.keeper.intro.1", Script.Style.NARRATION)
                .sound(3.5f, sound(EverglowLife.KEEPER_AMBIENT), 3.0f, 1.0f, Script.Frame.BOSS, 0, 4.0, 0)
                .line(3.7f, 2.6f, "aoso.cutscene.keeper.intro.2", Script.Style.VOICE)
                .sound(6.7f, sound(EverglowLife.KEEPER_CHARGE), 3.0f, 1.0f, Script.Frame.BOSS, 0, 4.0, 0)
                .flash(6.9f, 0.3f, 0x9ADFFF).shake(6.9f, 7.8f, 0.6f)
                .line(7.0f, 2.0f, "aoso.cutscene.keeper.intro.3", Script.Style.VOICE)
                .title(9.2f, 2.6f, "entity.aoso.keeper", "aoso.cutscene.keeper.title")
                .line(9.5f, 1.5f, "aoso.cutscene.keeper.intro.4", Script.Style.VOICE);
        return s;
    }

    private static Script keeperPhaseTwo() {
        // Two shots, cut at 2.4. The flash and shake start 0.1 after the cut. The voice line at
        // 2.7 for 1.7 ends at 4.4, just before 4.5.
        Script s = new Script(4.5f, KEEPER);
        s.shot(0.0f, 2.4f)
                .eye(Script.Frame.BOSS, vec(4, 3.5, 9), vec(3.5, 3.8, 8))
                .look(Script.Frame.BOSS, vec(0, 3, 0), null).fov(60, 56);
        s.shot(2.4f, 4.5f)
                .eye(Script.Frame.BOSS, vec(1.5, 1.2, 5), vec(1.2, 1.0, 4.4))
                .look(Script.Frame.BOSS, vec(0, 4.5, 0), null).fov(58, 62);
        s.line(0.3f, 2.0f, "aoso.cutscene.keeper.phase2.1", Script.Style.NARRATION)
                .flash(2.5f, 0.4f, 0xD8B8FF).shake(2.5f, 3.5f, 1.0f)
                .line(2.7f, 1.7f, "aoso.cutscene.keeper.phase2.2", Script.Style.VOICE);
        return s;
    }

    private static Script keeperDeath() {
        // The flash and the 6.25-7.0 shake start inside the last shot. The epitaph at 6.4 for 1.1
        // ends exactly at 7.5.
        Script s = new Script(7.5f, KEEPER);
        s.shot(0.0f, 2.6f)
                .eye(Script.Frame.BOSS, vec(3.5, 3.0, 7), vec(3.0, 2.6, 6))
                .look(Script.Frame.BOSS, vec(0, 3, 0), vec(0, 2.4, 0)).fov(58, 54);
        s.shot(2.6f, 5.2f)
                .eye(Script.Frame.BOSS, vec(-4.5, 1.6, 4), vec(-4.0, 1.4, 4.5))
                .look(Script.Frame.BOSS, vec(0, 2, 0), null).fov(60, 58);
        s.shot(5.2f, 7.5f)
                .eye(Script.Frame.BOSS, vec(2, 6.5, 11), vec(2, 7.5, 13))
                .look(Script.Frame.BOSS, vec(0, 1.5, 0), null).fov(64, 66);
        // The calls are not in time order: the flash at 6.25 is chained before the 5.3 line.
        s.line(0.4f, 2.2f, "aoso.cutscene.keeper.death.1", Script.Style.VOICE)
                .shake(2.0f, 3.0f, 0.8f)
                .flash(6.25f, 0.4f, 0xFFFFFF).shake(6.25f, 7.0f, 1.2f)
                .line(5.3f, 2.0f, "aoso.cutscene.keeper.death.2", Script.Style.NARRATION)
                .title(6.4f, 1.1f, "entity.aoso.keeper", "aoso.cutscene.keeper.epitaph");
        return s;
    }

    // ===== ruin whisperer =====

    private static Script ruinIntro() {
        // The first shot mixes frames. Its eye is offset in the player frame at negative z, while
        // it aims at a boss-frame point 2.20 up.
        Script s = new Script(11.0f, RUIN);
        s.shot(0.0f, 3.0f)
                .eye(Script.Frame.PLAYER, vec(0.75, 1.75, -2.0), vec(0.65, 1.70, -1.30))
                .look(Script.Frame.BOSS, vec(0, 2.20, 0), null).fov(55, 50);
        // This eye has no end; the shot gives orbit(30, -30) instead.
        s.shot(3.0f, 5.0f)
                .eye(Script.Frame.BOSS, vec(1.4, 2.55, 2.10), null)
                .orbit(30, -30)
                .look(Script.Frame.BOSS, vec(0, 2.40, 0), null).fov(45, 42);
        // IN easing here, as the eye closes from z 3.60 to 2.50 and fov narrows 60 to 45. The next
        // shot eases OUT as it pulls back from 1.40 to 7.00.
        s.shot(5.0f, 6.8f)
                .eye(Script.Frame.BOSS, vec(0.00, 0.80, 3.60), vec(0.00, 1.10, 2.50))
                .look(Script.Frame.BOSS, vec(0, 2.35, 0), null).fov(60, 45)
                .ease(Script.Ease.IN);
        // 6.8-8.8: the blast; FOV punches wide
        s.shot(6.8f, 8.8f)
                .eye(Script.Frame.BOSS, vec(0.00, 2.30, 1.40), vec(0.00, 1.90, 7.00))
                .look(Script.Frame.BOSS, vec(0, 2.20, 0), null).fov(40, 75)
                .ease(Script.Ease.OUT);
        s.shot(8.8f, 11.0f)
                .eye(Script.Frame.BOSS, vec(-4.00, 0.70, 7.00), vec(-4.40, 0.90, 7.80))
                .look(Script.Frame.BOSS, vec(0, 1.80, 0), null).fov(65, 65);
        // Three 0.6 s shakes step 0.10, 0.20 and 0.30 from 5.0 to 6.8, ending exactly when blast
        // and scream fire from the same point (0, 2.3, 0.5). The flash, the 6.8-8.7 shake and the
        // ink burst share that instant. The title ends at 10.95.
        s.sound(0.3f, soundOf(AosoSounds.RUIN_WHISPERER_WHISPERS), 0.5f, 0.9f)
                .line(0.6f, 2.3f, "aoso.cutscene.ruin.intro.1", Script.Style.NARRATION)
                .sound(3.0f, soundOf(AosoSounds.RUIN_WHISPERER_AMBIENT), 2.0f, 0.9f, Script.Frame.BOSS, 0, 2.3, 0)
                .line(3.2f, 2.6f, "aoso.cutscene.ruin.intro.2", Script.Style.VOICE)
                .sound(5.0f, soundOf(AosoSounds.RUIN_WHISPERER_CHARGE), 3.0f, 1.0f, Script.Frame.BOSS, 0, 2.3, 0)
                .shake(5.0f, 5.6f, 0.10f).shake(5.6f, 6.2f, 0.20f).shake(6.2f, 6.8f, 0.30f)
                .sound(6.8f, soundOf(AosoSounds.RUIN_WHISPERER_BLAST), 4.0f, 1.0f, Script.Frame.BOSS, 0, 2.3, 0.5)
                .sound(6.8f, soundOf(AosoSounds.RUIN_WHISPERER_SCREAM), 4.0f, 1.0f, Script.Frame.BOSS, 0, 2.3, 0.5)
                .flash(6.8f, 0.35f, 0xFFFFFF).shake(6.8f, 8.7f, 1.3f)
                .burst(6.8f, () -> ParticleTypes.SQUID_INK, Script.Frame.BOSS, 0, 2.25, 0.6, 30, 0.3, 0.3, 0.3, 0.25)
                .title(8.9f, 2.05f, "entity.aoso.ruin_whisperer", "aoso.cutscene.ruin.title");
        return s;
    }

    private static Script ruinDeath() {
        // The fourth shot, 6.0-7.2, has a fixed eye and a fixed fov of 34, the narrowest in this
        // scene.
        Script s = new Script(10.0f, RUIN);
        s.shot(0.0f, 1.2f)
                .eye(Script.Frame.BOSS, vec(2.20, 1.70, 3.80), vec(2.00, 1.70, 3.40))
                .look(Script.Frame.BOSS, vec(0, 1.80, 0), null)
                .fov(60, 58);
        s.shot(1.2f, 3.0f)
                .eye(Script.Frame.BOSS, vec(0.50, 0.90, 2.60), vec(0.30, 1.00, 2.10))
                .look(Script.Frame.BOSS, vec(0, 2.40, 0), null)
                .fov(55, 50);
        // Orbits (0, 55). The 3.0 flash and the 3.0-5.95 shake cover almost all of this shot,
        // ending 0.05 before the cut at 6.0.
        s.shot(3.0f, 6.0f)
                .eye(Script.Frame.BOSS, vec(2.60, 4.40, 3.20), vec(2.40, 4.80, 3.00))
                .orbit(0, 55)
                .look(Script.Frame.BOSS, vec(0, 2.70, 0), null)
                .fov(62, 64);
        s.shot(6.0f, 7.2f)
                .eye(Script.Frame.BOSS, vec(0.00, 2.60, 1.90), null)
                .look(Script.Frame.BOSS, vec(0, 2.45, 0), null)
                .fov(34, 34);
        s.shot(7.2f, 10.0f)
                .eye(Script.Frame.BOSS, vec(-3.20, 1.50, 5.50), vec(-3.60, 1.80, 6.40))
                .look(Script.Frame.BOSS, vec(0, 1.20, 0), vec(0, 1.80, 0))
                .fov(60, 60);
        s.line(1.4f, 1.8f, "aoso.cutscene.ruin.death.1", Script.Style.VOICE)
                .flash(3.0f, 0.30f, 0xFFFFFF).shake(3.0f, 5.95f, 0.90f)
                .line(3.4f, 2.4f, "aoso.cutscene.ruin.death.2", Script.Style.VOICE)
                .line(6.2f, 1.2f, "aoso.cutscene.ruin.death.3", Script.Style.NARRATION)
                .title(7.5f, 2.4f, "entity.aoso.ruin_whisperer", "aoso.cutscene.ruin.epitaph");
        return s;
    }

    // ===== armored whisperer =====

    private static Script armoredIntro() {
        // The opening eye is in the boss frame and aims at the player frame, the reverse of the
        // ruin and echo intros. Shot two eases LINEAR and moves its eye only along z, from 5.00 to
        // 5.40.
        Script s = new Script(11.0f, ARMORED);
        s.shot(0.0f, 3.5f)
                .eye(Script.Frame.BOSS, vec(1.30, 3.00, -2.20), vec(1.10, 2.90, -2.60))
                .look(Script.Frame.PLAYER, vec(0, 1.0, 0), null)
                .fov(50, 46);
        s.shot(3.5f, 7.4f)
                .eye(Script.Frame.BOSS, vec(1.00, 0.30, 5.00), vec(1.00, 0.30, 5.40))
                .look(Script.Frame.BOSS, vec(0, 0.70, 1.00), vec(0, 1.00, 2.40))
                .fov(62, 62)
                .ease(Script.Ease.LINEAR);
        s.shot(7.4f, 9.2f)
                .eye(Script.Frame.BOSS, vec(0.25, 2.35, 4.40), vec(0.15, 2.32, 3.80))
                .look(Script.Frame.BOSS, vec(0, 2.30, 2.20), null)
                .fov(42, 36);
        s.shot(9.2f, 11.0f)
                .eye(Script.Frame.BOSS, vec(-2.60, 0.40, 7.20), null)
                .look(Script.Frame.BOSS, vec(0, 2.0, 2.2), null)
                .fov(66, 66);
        // The PLAYER-style lines at 1.0 and 7.6 each follow a whisper by 0.1 s. mute(7.4, 9.2)
        // spans exactly the third shot. Both steps sit at y 0 in the boss frame, the second at z
        // 2.2, level with the z the last two shots aim at.
        s.sound(0.9f, soundOf(AosoSounds.ARMORED_WHISPERER_WHISPER), 0.9f, 0.95f)
                .line(1.0f, 2.4f, "aoso.cutscene.armored.intro.1", Script.Style.PLAYER)
                .sound(3.6f, soundOf(AosoSounds.ARMORED_WHISPERER_STEP), 2.5f, 0.8f, Script.Frame.BOSS, 0, 0, 0.5)
                .shake(3.6f, 4.0f, 0.6f)
                .line(4.4f, 2.6f, "aoso.cutscene.armored.intro.2", Script.Style.NARRATION)
                .mute(7.4f, 9.2f)
                .sound(7.5f, soundOf(AosoSounds.ARMORED_WHISPERER_WHISPER), 1.0f, 0.85f)
                .line(7.6f, 1.8f, "aoso.cutscene.armored.intro.3", Script.Style.PLAYER)
                .sound(9.25f, soundOf(AosoSounds.ARMORED_WHISPERER_STEP), 2.5f, 0.75f, Script.Frame.BOSS, 0, 0, 2.2)
                .title(9.3f, 1.65f, "entity.aoso.armored_whisperer", "aoso.cutscene.armored.title");
        return s;
    }

    private static Script armoredDeath() {
        // Shot one orbits (0, -40) from a fixed eye. The overhead last shot aims at the boss
        // origin itself.
        Script s = new Script(10.0f, ARMORED);
        s.shot(0.0f, 3.4f)
                .eye(Script.Frame.BOSS, vec(3.20, 1.80, 4.20), null)
                .orbit(0, -40)
                .look(Script.Frame.BOSS, vec(0, 1.50, 0), null)
                .fov(60, 60);
        s.shot(3.4f, 5.0f)
                .eye(Script.Frame.BOSS, vec(1.80, 0.35, 2.60), vec(1.60, 0.40, 2.30))
                .look(Script.Frame.BOSS, vec(0, 0.50, 0), vec(0, 0.90, 0))
                .fov(55, 55);
        s.shot(5.0f, 7.0f)
                .eye(Script.Frame.BOSS, vec(0.20, 2.30, 2.10), vec(0.10, 2.30, 1.50))
                .look(Script.Frame.BOSS, vec(0, 2.30, 0), null)
                .fov(48, 40);
        s.shot(7.0f, 8.6f)
                .eye(Script.Frame.BOSS, vec(-3.00, 1.50, 4.50), null)
                .look(Script.Frame.BOSS, vec(0, 1.20, 0), null)
                .fov(60, 60);
        // 8.6-10: overhead
        s.shot(8.6f, 10.0f)
                .eye(Script.Frame.BOSS, vec(0, 5.50, 2.20), vec(0, 6.00, 2.00))
                .look(Script.Frame.BOSS, vec(0, 0, 0), null)
                .fov(60, 60);
        // Four 0.4 s shakes start at 1.0, 2.2, 3.4 and 4.4, with values 0.7, 0.7, 0.8 and 0.8.
        // mute(5.0, 7.0) covers exactly the third shot, which holds the whisper at 5.6 and the
        // player line at 5.7.
        s.shake(1.0f, 1.4f, 0.7f).shake(2.2f, 2.6f, 0.7f).shake(3.4f, 3.8f, 0.8f).shake(4.4f, 4.8f, 0.8f)
                .mute(5.0f, 7.0f)
                .sound(5.6f, soundOf(AosoSounds.ARMORED_WHISPERER_WHISPER), 1.0f, 0.8f)
                .line(5.7f, 2.0f, "aoso.cutscene.armored.death.1", Script.Style.PLAYER)
                .title(7.6f, 2.3f, "entity.aoso.armored_whisperer", "aoso.cutscene.armored.epitaph");
        return s;
    }

    // ===== echo whisperer =====

    private static Script echoIntro() {
        // The first shot mixes frames: a player-frame eye at negative z aims at the boss, rising
        // from 0.60 to 2.40. Shot two orbits (25, -25) from a fixed eye.
        Script s = new Script(11.0f, ECHO_GREEN);
        s.shot(0.0f, 4.4f)
                .eye(Script.Frame.PLAYER, vec(-1.15, 1.95, -1.70), vec(-1.00, 2.00, -1.30))
                .look(Script.Frame.BOSS, vec(0, 0.60, 0), vec(0, 2.40, 0))
                .fov(60, 55);
        s.shot(4.4f, 6.4f)
                .eye(Script.Frame.BOSS, vec(0.90, 2.70, 1.70), null)
                .orbit(25, -25)
                .look(Script.Frame.BOSS, vec(0, 2.65, 0), null)
                .fov(45, 42);
        s.shot(6.4f, 9.0f)
                .eye(Script.Frame.BOSS, vec(-1.20, 1.20, 3.40), vec(-1.00, 1.40, 2.80))
                .look(Script.Frame.BOSS, vec(0, 2.40, 0), null)
                .fov(55, 50);
        s.shot(9.0f, 11.0f)
                .eye(Script.Frame.BOSS, vec(3.20, 1.60, 6.50), vec(3.50, 1.70, 7.00))
                .look(Script.Frame.BOSS, vec(0, 1.50, 0), null)
                .fov(65, 65);
        // Each VOICE line is followed by two shorter ECHO lines that overlap it: voice 1.0-3.0
        // with echoes 2.8-4.2 and 3.6-4.8; voice 6.6-9.2 with echoes 8.0-9.2 and 8.6-9.6. The
        // laugh at 5.0 sits 2.60 up.
        s.sound(0.2f, soundOf(AosoSounds.ECHO_WHISPERER_WHISPERS), 0.7f, 0.8f)
                .line(1.0f, 2.0f, "aoso.cutscene.echo.intro.1", Script.Style.VOICE)
                .line(2.8f, 1.4f, "aoso.cutscene.echo.intro.2", Script.Style.ECHO)
                .line(3.6f, 1.2f, "aoso.cutscene.echo.intro.3", Script.Style.ECHO)
                .sound(5.0f, soundOf(AosoSounds.ECHO_WHISPERER_LAUGH), 2.5f, 1.0f, Script.Frame.BOSS, 0, 2.60, 0)
                .line(6.6f, 2.6f, "aoso.cutscene.echo.intro.4", Script.Style.VOICE)
                .line(8.0f, 1.2f, "aoso.cutscene.echo.intro.5", Script.Style.ECHO)
                .line(8.6f, 1.0f, "aoso.cutscene.echo.intro.6", Script.Style.ECHO)
                .title(9.1f, 1.85f, "entity.aoso.echo_whisperer", "aoso.cutscene.echo.title");
        return s;
    }

    private static Script echoDeath() {
        // Three of the five shots pass no eye end: the orbit, 7.3-8.6 and 8.6-11.0. The orbit
        // shot's eye starts 7.2 out on z, with a span of 330.
        Script s = new Script(11.0f, ECHO_GREEN);
        s.shot(0.0f, 1.6f)
                .eye(Script.Frame.BOSS, vec(1.00, 2.30, 3.20), vec(0.80, 2.40, 2.80))
                .look(Script.Frame.BOSS, vec(0, 2.30, 0), null)
                .fov(60, 58);
        // 1.6-5.5: near-full orbit
        s.shot(1.6f, 5.5f)
                .eye(Script.Frame.BOSS, vec(0.00, 2.60, 7.20), null)
                .orbit(0, 330)
                .look(Script.Frame.BOSS, vec(0, 1.50, 0), null)
                .fov(70, 70);
        s.shot(5.5f, 7.3f)
                .eye(Script.Frame.BOSS, vec(0.00, 3.20, 6.50), vec(0, 3.00, 5.60))
                .look(Script.Frame.BOSS, vec(0, 1.30, 0), null)
                .fov(72, 72);
        s.shot(7.3f, 8.6f)
                .eye(Script.Frame.BOSS, vec(0.15, 2.65, 1.60), null)
                .look(Script.Frame.BOSS, vec(0, 2.65, 0), null)
                .fov(50, 44);
        s.shot(8.6f, 11.0f)
                .eye(Script.Frame.BOSS, vec(0.00, 1.20, 4.20), null)
                .look(Script.Frame.BOSS, vec(0, 4.50, 0), null)
                .fov(65, 65);
        // The same voice-then-two-echoes pattern as echo_intro: voice 2.2-4.2, echoes 3.8-5.0 and
        // 4.6-5.6. The pale green flash at 8.0 falls in the fourth shot.
        s
                .line(2.2f, 2.0f, "aoso.cutscene.echo.death.1", Script.Style.VOICE)
                .line(3.8f, 1.2f, "aoso.cutscene.echo.death.2", Script.Style.ECHO)
                .line(4.6f, 1.0f, "aoso.cutscene.echo.death.3", Script.Style.ECHO)
                .line(7.4f, 1.4f, "aoso.cutscene.echo.death.4", Script.Style.VOICE)
                .flash(8.0f, 0.25f, 0xB8FFB0)
                .title(8.9f, 2.0f, "entity.aoso.echo_whisperer", "aoso.cutscene.echo.epitaph");
        return s;
    }

    // ===== silent whisperer =====

    private static Script silentIntro() {
        // All five eyes are offset in the player frame. Shot two lasts only 0.25 s, from 3.55 to
        // 3.8. The last two shots share the eye (0.10, 1.62, 0.15), and the fifth holds the look
        // where the fourth ends.
        Script s = new Script(11.0f, SILENT);
        s.shot(0.0f, 3.55f)
                .eye(Script.Frame.PLAYER, vec(0.75, 1.72, -1.90), vec(0.70, 1.70, -1.50))
                .look(Script.Frame.BOSS, vec(0, 2.40, 0), null)
                .fov(50, 42);
        s.shot(3.55f, 3.8f)
                .eye(Script.Frame.PLAYER, vec(0.35, 1.65, 1.50), null)
                .look(Script.Frame.PLAYER, vec(0, 1.62, 0), null)
                .fov(50, 50);
        s.shot(3.8f, 6.0f)
                .eye(Script.Frame.PLAYER, vec(0.45, 1.60, 1.70), vec(0.35, 1.70, 1.30))
                .look(Script.Frame.PLAYER, vec(0, 1.75, -0.5), vec(0, 2.10, -1.50))
                .fov(55, 50);
        s.shot(6.0f, 8.0f)
                .eye(Script.Frame.PLAYER, vec(0.10, 1.62, 0.15), null)
                .look(Script.Frame.PLAYER, vec(3.50, 1.60, 3.00), vec(0.60, 2.90, -3.00))
                .fov(70, 55);
        s.shot(8.0f, 11.0f)
                .eye(Script.Frame.PLAYER, vec(0.10, 1.62, 0.15), null)
                .look(Script.Frame.PLAYER, vec(0.60, 2.90, -3.00), null)
                .fov(55, 55);
        // mute spans 0.6-10.6, inside the 11.0 length, and covers the heartbeats, the strike and
        // the title.
        s.mute(0.6f, 10.6f);
        // heartbeats come quicker; the last three are pitched up
        float[] beats = {1.2f, 2.0f, 2.7f, 3.2f, 3.6f, 3.95f};
        // The index picks the last argument. Indices 0-2 (1.2, 2.0, 2.7) get 1.0, and 3-5 (3.2,
        // 3.6, 3.95) get 1.12. Gaps shrink 0.8, 0.7, 0.5, 0.4, 0.35. Any beat added to the array
        // at index 3 or later also gets 1.12.
        for (int i = 0; i < beats.length; i++) {
            s.sound(beats[i], soundOf(AosoSounds.SILENT_WHISPERER_HEARTBEAT), 1.0f, i < 3 ? 1.0f : 1.12f);
        }
        // The black dip fades in over 3.55-3.62 and out over 3.62-3.85, hiding the 0.25 s shot;
        // grey starts at 3.8. From 8.0 it goes black in 0.05 s, holds to 10.4 and clears by 11.0.
        // The title, 8.3-10.8, starts over black.
        s.line(0.9f, 2.0f, "aoso.cutscene.silent.intro.1", Script.Style.NARRATION)
                .line(2.1f, 1.6f, "aoso.cutscene.silent.intro.2", Script.Style.NARRATION)
                .line(3.0f, 1.6f, "aoso.cutscene.silent.intro.3", Script.Style.NARRATION)
                .fade(3.55f, 3.62f, 0x000000, 0.0f, 1.0f).fade(3.62f, 3.85f, 0x000000, 1.0f, 0.0f).grey(3.8f, 8.0f)
                .line(6.2f, 1.8f, "aoso.cutscene.silent.intro.4", Script.Style.NARRATION)
                // the strike lands on a cut to black
                .sound(8.0f, soundOf(AosoSounds.SILENT_WHISPERER_STRIKE), 1.0f, 0.9f)
                .fade(8.0f, 8.05f, 0x000000, 0.0f, 1.0f).fade(8.05f, 10.4f, 0x000000, 1.0f, 1.0f).fade(10.4f, 11.0f, 0x000000, 1.0f, 0.0f)
                .title(8.3f, 2.5f, "entity.aoso.silent_whisperer", "aoso.cutscene.silent.title");
        return s;
    }

    private static Script silentDeath() {
        // The second shot swings the eye from y 2.90 down to 1.10 and the aim from 3.00 down to
        // 0.30.
        Script s = new Script(10.0f, SILENT);
        s.shot(0.0f, 2.0f)
                .eye(Script.Frame.BOSS, vec(1.40, 2.80, 4.20), vec(1.20, 2.90, 3.80))
                .look(Script.Frame.BOSS, vec(0, 2.80, 0), null)
                .fov(55, 52);
        s.shot(2.0f, 3.4f)
                .eye(Script.Frame.BOSS, vec(0.60, 2.90, 2.40), vec(0.90, 1.10, 2.80))
                .look(Script.Frame.BOSS, vec(0, 3.00, -0.10), vec(0, 0.30, 0.5))
                .fov(50, 50);
        s.shot(3.4f, 6.0f)
                .eye(Script.Frame.BOSS, vec(-3.60, 1.80, 3.40), vec(-3.80, 1.60, 3.80))
                .look(Script.Frame.BOSS, vec(0, 1.40, 0), vec(0, 0.80, 0))
                .fov(60, 60);
        s.shot(6.0f, 10.0f)
                .eye(Script.Frame.BOSS, vec(0, 1.60, 4.50), vec(0.00, 6.50, 3.50))
                .look(Script.Frame.BOSS, vec(0, 0.30, 0), null)
                .fov(65, 65);
        // mute and grey both cover 0-6.0, the first three shots. The white flash at 6.0 lands on
        // the cut. The vanilla pot-hit sound sits near the boss-frame floor at (0, 0.10, 0.60).
        // The title ends at 9.9.
        s.mute(0.0f, 6.0f).grey(0.0f, 6.0f).sound(0.3f, soundOf(AosoSounds.SILENT_WHISPERER_HEARTBEAT), 0.8f, 0.8f)
                .line(2.5f, 2.4f, "aoso.cutscene.silent.death.1", Script.Style.NARRATION)
                .sound(3.2f, () -> SoundEvents.DECORATED_POT_HIT, 0.9f, 0.6f, Script.Frame.BOSS, 0, 0.10, 0.60)
                .flash(6.0f, 0.50f, 0xFFFFFF)
                .title(6.7f, 3.2f, "entity.aoso.silent_whisperer", "aoso.cutscene.silent.epitaph");
        return s;
    }

    // ===== thalaghor =====

    private static Script thalaghorIntro() {
        // The first shot is a tight close-up, fov 32 to 26, with the eye 1.65 then 1.15 from the
        // look point at z 0.75. The second eases OUT as it pulls back, widening fov 32 to 62.
        Script s = new Script(11.0f, BLOOD);
        s.shot(0.0f, 2.5f)
                .eye(Script.Frame.BOSS, vec(0, 3.18, 2.40), vec(0, 3.16, 1.90))
                .look(Script.Frame.BOSS, vec(0, 3.15, 0.75), null)
                .fov(32, 26);
        // 2.5-5: pull back from the close-up
        s.shot(2.5f, 5.0f)
                .eye(Script.Frame.BOSS, vec(0, 3.10, 2.60), vec(0.9, 2.20, 8.5))
                .look(Script.Frame.BOSS, vec(0, 3.10, 0.6), vec(0, 2.30, 0)).fov(32, 62)
                .ease(Script.Ease.OUT);
        s.shot(5.0f, 7.6f)
                .eye(Script.Frame.BOSS, vec(-3.00, 0.50, 3.40), vec(-2.80, 0.60, 3.00))
                .look(Script.Frame.BOSS, vec(0, 2.40, 0.5), null)
                .fov(60, 58);
        s.shot(7.6f, 8.8f)
                .eye(Script.Frame.BOSS, vec(0.30, 2.60, 4.80), null)
                .look(Script.Frame.BOSS, vec(0, 3.10, 0.60), null)
                .fov(60, 60);
        s.shot(8.8f, 11.0f)
                .eye(Script.Frame.BOSS, vec(2.60, 0.60, 7.20), vec(2.90, 0.70, 7.80))
                .look(Script.Frame.BOSS, vec(0, 2.30, 0), null)
                .fov(62, 62);
        // The lunge at 6.4 and slash at 6.6 are both 2.00 up; the slash is moved to z 1.00 and
        // brings a 6.6-7.2 shake. The spray at 7.6 opens the fourth shot, and a red fade from 0.5
        // clears by 8.4.
        s
                .sound(0.2f, soundOf(AosoSounds.THALAGHOR_AMBIENT), 2.0f, 0.7f, Script.Frame.BOSS, 0, 3.0, 0)
                .line(0.6f, 2.0f, "aoso.cutscene.thalaghor.intro.1", Script.Style.VOICE)
                .sound(2.6f, soundOf(AosoSounds.THALAGHOR_RITUAL), 3.0f, 0.9f, Script.Frame.BOSS, 0, 2.00, 0)
                .line(3.2f, 2.2f, "aoso.cutscene.thalaghor.intro.2", Script.Style.VOICE)
                .sound(6.4f, soundOf(AosoSounds.THALAGHOR_LUNGE), 2.5f, 0.85f, Script.Frame.BOSS, 0, 2.00, 0)
                .sound(6.6f, soundOf(AosoSounds.THALAGHOR_SLASH), 2.5f, 0.8f, Script.Frame.BOSS, 0, 2.00, 1.00)
                .shake(6.6f, 7.2f, 0.70f)
                .sound(7.6f, soundOf(AosoSounds.THALAGHOR_SPRAY), 3.0f, 0.9f, Script.Frame.BOSS, 0, 3.00, 0.80)
                .fade(7.7f, 8.4f, 0x8A0000, 0.5f, 0.0f)
                .title(9.0f, 1.9f, "entity.aoso.thalaghor", "aoso.cutscene.thalaghor.title");
        return s;
    }

    private static Script thalaghorDeath() {
        // The third shot sinks the aim from y 1.20 to 0.60. The last one stays low, looking at (0,
        // 0.35, 0.60).
        Script s = new Script(10.0f, BLOOD);
        s.shot(0.0f, 2.6f)
                .eye(Script.Frame.BOSS, vec(1.50, 2.90, 5.20), vec(1.30, 3.00, 4.70))
                .look(Script.Frame.BOSS, vec(0, 2.70, 0.40), null)
                .fov(62, 60);
        s.shot(2.6f, 4.5f)
                .eye(Script.Frame.BOSS, vec(0.40, 3.00, 3.40), vec(0.30, 3.10, 2.90))
                .look(Script.Frame.BOSS, vec(0, 3.10, 0.70), null).fov(50, 46);
        s.shot(4.5f, 7.6f)
                 .eye(Script.Frame.BOSS, vec(-4.60, 2.00, 4.60), vec(-5.00, 2.40, 5.20))
                 .look(Script.Frame.BOSS, vec(0, 1.20, 0), vec(0, 0.60, 0))
                 .fov(60, 60);
        s.shot(7.6f, 10.0f)
                .eye(Script.Frame.BOSS, vec(0.20, 0.75, 3.20), vec(0.10, 0.55, 2.70))
                .look(Script.Frame.BOSS, vec(0, 0.35, 0.60), null)
                .fov(50, 46);

        // The red fade from 0.35 and the 1.0 shake both start at 4.0, 0.5 before the cut at 4.5.
        // The epitaph at 8.0 for 1.95 ends at 9.95.
        s.line(0.6f, 2.4f, "aoso.cutscene.thalaghor.death.1", Script.Style.NARRATION)
                .fade(4.0f, 4.4f, 0xB00000, 0.35f, 0.0f)
                .shake(4.0f, 4.9f, 1.0f)
                .title(8.0f, 1.95f, "entity.aoso.thalaghor", "aoso.cutscene.thalaghor.epitaph");
        return s;
    }

    // ===== shared particle bits =====

    private static Supplier<ParticleOptions> dirt() {
        // Each call returns a new supplier. Each time that supplier runs, it builds a fresh
        // BlockParticleOption for rooted dirt's default state. It is used by the mountain intro
        // and death, the falkreth intro and the aigorthal intro.
        return () -> new BlockParticleOption(ParticleTypes.BLOCK, Blocks.ROOTED_DIRT.defaultBlockState());
    }

    // ===== the mountain =====

    private static Script mountainIntro() {
        // The opening eye is in the player frame at negative z and aims at a boss-frame point 0.90
        // up. The fourth shot widens fov 64 to 72 with OUT easing.
        Script s = new Script(11.0f, MOUNTAIN);
        s.shot(0.0f, 3.0f)
                .eye(Script.Frame.PLAYER, vec(1.45, 1.90, -2.40), vec(1.25, 1.85, -1.90))
                .look(Script.Frame.BOSS, vec(0, 0.90, 0), null)
                .fov(55, 46);
        s.shot(3.0f, 5.2f)
                .eye(Script.Frame.BOSS, vec(1.60, 0.40, 5.40), vec(1.20, 0.60, 4.60))
                .look(Script.Frame.BOSS, vec(0, 1.00, 0), vec(0, 3.20, 0))
                .fov(64, 64);
        s.shot(5.2f, 6.8f)
                .eye(Script.Frame.BOSS, vec(0.20, 4.00, 3.00), vec(0.10, 3.95, 2.40))
                .look(Script.Frame.BOSS, vec(0, 3.80, 0.30), null)
                .fov(46, 40);
        s.shot(6.8f, 8.8f)
                .eye(Script.Frame.BOSS, vec(-2.30, 0.60, 4.60), vec(-2.70, 0.70, 5.40))
                .look(Script.Frame.BOSS, vec(0, 3.00, 0), null)
                .fov(64, 72)
                .ease(Script.Ease.OUT);
        s.shot(8.8f, 11.0f)
                .eye(Script.Frame.BOSS, vec(3.60, 1.60, 8.00), vec(3.90, 1.70, 8.50))
                .look(Script.Frame.BOSS, vec(0, 2.40, 0), null)
                .fov(60, 60);
        // Three heartbeats at 0.4, 1.5 and 2.5 come before the 3.0 rise; the third gets 1.00/0.90
        // where the first two get 0.90/0.85. Three 0.8 s shakes (0.35, 0.45, 0.50) run 3.0-5.4,
        // with two dirt bursts from one spot. The roar, a red fade from 0.3 and the 6.9-8.6 shake
        // follow the 6.8 cut.
        s.sound(0.4f, soundOf(AosoSounds.MOUNTAIN_HEARTBEAT), 0.90f, 0.85f)
                .sound(1.5f, soundOf(AosoSounds.MOUNTAIN_HEARTBEAT), 0.90f, 0.85f)
                .sound(2.5f, soundOf(AosoSounds.MOUNTAIN_HEARTBEAT), 1.00f, 0.90f)
                .line(0.60f, 2.30f, "aoso.cutscene.mountain.intro.1", Script.Style.NARRATION)
                .sound(3.0f, soundOf(AosoSounds.MOUNTAIN_RISE), 3.0f, 1.0f, Script.Frame.BOSS, 0, 0.50, 0)
                .line(3.30f, 1.80f, "aoso.cutscene.mountain.intro.2", Script.Style.NARRATION)
                .shake(3.0f, 3.8f, 0.35f)
                .shake(3.8f, 4.6f, 0.45f)
                .shake(4.6f, 5.4f, 0.50f)
                .burst(3.1f, dirt(), Script.Frame.BOSS, 0, 0.30, 0, 60, 1.4, 0.2, 1.4, 0.25)
                .burst(4.2f, dirt(), Script.Frame.BOSS, 0, 0.30, 0, 40, 1.6, 0.2, 1.6, 0.20)
                .sound(6.9f, soundOf(AosoSounds.MOUNTAIN_ROAR), 4.0f, 1.0f, Script.Frame.BOSS, 0, 4.00, 0.5)
                .fade(6.95f, 7.4f, 0x6A0A0A, 0.3f, 0.0f)
                .shake(6.9f, 8.6f, 1.1f)
                .title(8.9f, 2.05f, "entity.aoso.mountain_entity", "aoso.cutscene.mountain.title");
        return s;
    }

    private static Script mountainPhaseTwo() {
        // The second shot eases OUT and lifts the aim from y 3.90 to 5.40 while fov widens 66 to
        // 70.
        Script s = new Script(8.0f, MOUNTAIN);
        s.shot(0.0f, 2.15f)
                .eye(Script.Frame.BOSS, vec(2.80, 1.70, 6.40), vec(2.30, 2.00, 5.60))
                .look(Script.Frame.BOSS, vec(0, 3.00, 0), vec(0, 3.50, 0))
                .fov(58, 50);
        s.shot(2.15f, 4.6f)
                .eye(Script.Frame.BOSS, vec(1.30, 1.10, 3.90), vec(1.10, 0.90, 3.50))
                .look(Script.Frame.BOSS, vec(0, 3.90, 0), vec(0, 5.40, 0))
                .fov(66, 70)
                .ease(Script.Ease.OUT);
        s.shot(4.6f, 8.0f)
                .eye(Script.Frame.BOSS, vec(-6.40, 3.00, 8.40), vec(-7.20, 3.80, 9.40))
                .look(Script.Frame.BOSS, vec(0, 4.00, 0), vec(0, 4.40, 0))
                .fov(62, 62);
        // The heartbeats use 1.10 and 1.20 as their last argument, above the intro's 0.85-0.90. At
        // 2.10 a light shake gives way to a 1.00 shake and a red fade from 0.40, near the 2.15
        // cut. The drink sound at 4.70, 4.50 up, leads its line by 0.1.
        s.line(0.30f, 1.80f, "aoso.cutscene.mountain.phase2.1", Script.Style.NARRATION)
                .sound(0.20f, soundOf(AosoSounds.MOUNTAIN_HEARTBEAT), 1.00f, 1.10f)
                .sound(1.00f, soundOf(AosoSounds.MOUNTAIN_HEARTBEAT), 1.00f, 1.20f)
                .shake(0.40f, 2.10f, 0.25f)
                .fade(2.10f, 2.60f, 0x8A0000, 0.40f, 0.0f)
                .shake(2.10f, 3.20f, 1.00f)
                .line(4.80f, 1.40f, "aoso.cutscene.mountain.phase2.2", Script.Style.NARRATION)
                .sound(4.70f, soundOf(AosoSounds.MOUNTAIN_DRINK), 2.00f, 0.80f, Script.Frame.BOSS, 0, 4.50, 0)
                .line(6.30f, 1.65f, "aoso.cutscene.mountain.phase2.3", Script.Style.VOICE);
        return s;
    }

    private static Script mountainDeath() {
        // Framed low on the boss origin, with look y from 0 to 0.55. It has one heartbeat at 3.40
        // with 0.60, a 4.20-6.80 shake and a smaller dirt burst at 4.30. mountain_death_body
        // shares its narration and title keys.
        Script s = new Script(10.0f, MOUNTAIN);
        s.shot(0.0f, 3.0f)
                .eye(Script.Frame.BOSS, vec(1.90, 1.10, 3.30), vec(1.60, 0.95, 2.80))
                .look(Script.Frame.BOSS, vec(0, 0.50, 0.10), null)
                .fov(60, 56);
        s.shot(3.0f, 4.6f)
                .eye(Script.Frame.BOSS, vec(0.25, 0.75, 1.90), vec(0.20, 0.70, 1.60))
                .look(Script.Frame.BOSS, vec(0, 0.55, 0.30), null)
                .fov(44, 38);
        s.shot(4.6f, 7.6f)
                .eye(Script.Frame.BOSS, vec(-3.00, 1.60, 3.60), vec(-3.40, 2.00, 4.10))
                .look(Script.Frame.BOSS, vec(0, 0.40, 0), vec(0, 0.10, 0))
                .fov(60, 60);
        s.shot(7.6f, 10.0f)
                .eye(Script.Frame.BOSS, vec(0, 4.20, 5.20), vec(0, 4.80, 5.80))
                .look(Script.Frame.BOSS, vec(0, 0, 0), null)
                .fov(58, 54);
        s.line(0.50f, 2.40f, "aoso.cutscene.mountain.death.1", Script.Style.NARRATION)
                .sound(3.40f, soundOf(AosoSounds.MOUNTAIN_HEARTBEAT), 0.70f, 0.60f)
                .shake(4.20f, 6.80f, 0.40f)
                .burst(4.30f, dirt(), Script.Frame.BOSS, 0, 0.30, 0, 40, 0.7, 0.2, 0.7, 0.15)
                .title(8.0f, 1.95f, "entity.aoso.mountain_entity", "aoso.cutscene.mountain.epitaph");
        return s;
    }

    // same beats as mountainDeath, framed on the body and without the dirt burst
    private static Script mountainDeathBody() {
        // Uses the same 3.0/4.6/7.6 cuts as mountain_death with higher, wider eyes. Its shake runs
        // 4.60-7.60, exactly the third shot, rather than 4.20-6.80.
        Script s = new Script(10.0f, MOUNTAIN);
        s.shot(0.0f, 3.0f)
                .eye(Script.Frame.BOSS, vec(3.80, 2.70, 6.60), vec(3.30, 2.80, 6.00))
                .look(Script.Frame.BOSS, vec(0, 1.80, 1.00), null)
                .fov(60, 58);
        s.shot(3.0f, 4.6f)
                .eye(Script.Frame.BOSS, vec(0.30, 1.90, 3.80), vec(0.25, 2.00, 3.30))
                .look(Script.Frame.BOSS, vec(0, 2.55, 1.50), null)
                .fov(42, 38);
        s.shot(4.6f, 7.6f)
                .eye(Script.Frame.BOSS, vec(-5.60, 2.20, 6.00), vec(-6.00, 2.60, 6.60))
                .look(Script.Frame.BOSS, vec(0, 1.00, 0.60), vec(0, 0.60, 0.40))
                .fov(60, 60);
        s.shot(7.6f, 10.0f)
                .eye(Script.Frame.BOSS, vec(2.20, 0.80, 6.00), vec(1.90, 0.90, 5.40))
                .look(Script.Frame.BOSS, vec(0, 1.10, 0.80), null)
                .fov(58, 54);
        s.line(0.50f, 2.40f, "aoso.cutscene.mountain.death.1", Script.Style.NARRATION)
                .sound(3.40f, soundOf(AosoSounds.MOUNTAIN_HEARTBEAT), 0.70f, 0.60f)
                .shake(4.60f, 7.60f, 0.40f)
                .title(8.0f, 1.95f, "entity.aoso.mountain_entity", "aoso.cutscene.mountain.epitaph");
        return s;
    }

    // ===== falkreth =====

    private static Script falkrethIntro() {
        // Offsets here run to tens of blocks from the boss origin, with eye z up to 92 and look y
        // up to 56, far beyond the other bosses. The third shot eases OUT.
        Script s = new Script(11.0f, FALKRETH);
        s.shot(0.0f, 2.8f)
                .eye(Script.Frame.BOSS, vec(40.0, 9.0, 92.0), vec(35.0, 10.0, 84.0))
                .look(Script.Frame.BOSS, vec(0, 33.0, 0), vec(0, 36.0, 22.0))
                .fov(62, 60);
        s.shot(2.8f, 5.0f)
                .eye(Script.Frame.BOSS, vec(54.4, 11.2, 54.4), vec(49.6, 9.6, 48.0))
                .look(Script.Frame.BOSS, vec(14.4, 5.6, 20.8), null)
                .fov(52, 46);
        s.shot(5.0f, 7.4f)
                .eye(Script.Frame.BOSS, vec(18.0, 4.0, 78.0), vec(15.0, 5.0, 72.0))
                .look(Script.Frame.BOSS, vec(0, 44, 30), null)
                .fov(68, 72)
                .ease(Script.Ease.OUT);
        s.shot(7.4f, 9.0f)
                .eye(Script.Frame.BOSS, vec(7.2, 56.0, 91.2), vec(5.6, 56.8, 84.8))
                .look(Script.Frame.BOSS, vec(0, 56.0, 40.0), null)
                .fov(46, 40);
        s.shot(9.0f, 11.0f)
                .eye(Script.Frame.BOSS, vec(-56.0, 30.0, 88.0), vec(-60.0, 33.0, 94.0))
                .look(Script.Frame.BOSS, vec(0, 33.0, 30.0), null)
                .fov(62, 62);
        // The lava burst at (16, 6.4, 19.2) falls near the second shot's aim at (14.4, 5.6, 20.8).
        // At 6.35-6.40 the shake, a fade in the FALKRETH colour from 0.35, and a dirt burst at (0,
        // 3, 70) land together. The 7.4-9.0 shake covers the fourth shot.
        s.line(0.50f, 2.20f, "aoso.cutscene.falkreth.intro.1", Script.Style.NARRATION)
                .burst(3.40f, () -> ParticleTypes.LAVA, Script.Frame.BOSS, 16, 6.4, 19.2, 24, 3.2, 1.6, 3.2, 0.0)
                .shake(6.35f, 7.3f, 1.2f)
                .fade(6.38f, 6.90f, 0xFF6A2A, 0.35f, 0.0f)
                .burst(6.40f, dirt(), Script.Frame.BOSS, 0, 3.00, 70.00, 200, 12.0, 3.0, 12.0, 0.9)
                .shake(7.4f, 9.0f, 0.6f)
                .line(7.50f, 2.00f, "aoso.cutscene.falkreth.intro.2", Script.Style.VOICE)
                .title(9.00f, 2.00f, "entity.aoso.falkreth", "aoso.cutscene.falkreth.title");
        return s;
    }

    private static Script falkrethPhaseTwo() {
        // The third shot is the tightest, fov 42 to 36, aiming slightly off-centre at x -1.92. The
        // last eases OUT as the aim climbs from y 48 to 56.
        Script s = new Script(9.0f, FALKRETH);
        s.shot(0.0f, 2.4f)
                .eye(Script.Frame.BOSS, vec(50.0, 24.0, 72.0), vec(45.0, 23.0, 64.0))
                .look(Script.Frame.BOSS, vec(0, 32.0, 4.8), null)
                .fov(60, 56);
        s.shot(2.4f, 4.6f)
                .eye(Script.Frame.BOSS, vec(-12.8, 36.0, 54.4), vec(-9.6, 35.2, 48.0))
                .look(Script.Frame.BOSS, vec(0, 32.8, 3.2), null)
                .fov(50, 44);
        s.shot(4.6f, 7.0f)
                .eye(Script.Frame.BOSS, vec(-0.8, 32.0, 24.8), vec(-1.6, 31.68, 21.6))
                .look(Script.Frame.BOSS, vec(-1.92, 30.4, 3.2), null)
                .fov(42, 36);
        s.shot(7.0f, 9.0f)
                .eye(Script.Frame.BOSS, vec(19.2, 11.2, 76.8), vec(16.0, 9.6, 70.4))
                .look(Script.Frame.BOSS, vec(0, 48.0, 8.0), vec(0, 56.0, 8.0))
                .fov(62, 66)
                .ease(Script.Ease.OUT);
        // Three shakes run back to back from 0.90 to 3.90 (0.50, 0.40, 0.70). The orange fade at
        // 3.40 and the flame burst at 3.60, 33.6 up, fall within the last one.
        s.shake(0.90f, 1.40f, 0.50f)
                .shake(1.40f, 3.00f, 0.40f)
                .shake(3.00f, 3.90f, 0.70f)
                .fade(3.40f, 4.00f, 0xFF6A2A, 0.45f, 0.0f)
                .burst(3.60f, () -> ParticleTypes.FLAME, Script.Frame.BOSS, 0, 33.6, 6.4, 80, 2.4, 2.4, 1.6, 0.24)
                .line(4.80f, 2.30f, "aoso.cutscene.falkreth.phase2.1", Script.Style.NARRATION)
                .line(7.10f, 1.80f, "aoso.cutscene.falkreth.phase2.2", Script.Style.VOICE);
        return s;
    }

    private static Script falkrethDeath() {
        // Four shots; the last pulls out from (-55, 22, 78) to (-59, 26, 85).
        Script s = new Script(11.0f, FALKRETH);
        s.shot(0.0f, 2.8f)
                .eye(Script.Frame.BOSS, vec(40.0, 26.0, 88.0), vec(36.0, 25.0, 80.0))
                .look(Script.Frame.BOSS, vec(0, 30.4, 8.0), null)
                .fov(60, 56);
        s.shot(2.8f, 5.4f)
                .eye(Script.Frame.BOSS, vec(5.6, 32.8, 40.0), vec(4.0, 32.0, 32.0))
                .look(Script.Frame.BOSS, vec(0, 31.2, 4.0), null)
                .fov(46, 40);
        s.shot(5.4f, 7.6f)
                .eye(Script.Frame.BOSS, vec(8.8, 39.2, 48.0), vec(7.2, 39.2, 43.2))
                .look(Script.Frame.BOSS, vec(0, 44.0, 4.8), null)
                .fov(48, 44);
        s.shot(7.6f, 11.0f)
                .eye(Script.Frame.BOSS, vec(-55.0, 22.0, 78.0), vec(-59.0, 26.0, 85.0))
                .look(Script.Frame.BOSS, vec(0, 22.4, 4.8), null)
                .fov(60, 60);
        // Listed lines first. In time order: a shake at 0.6-1.3, lines at 3.00 and 5.60, a shake
        // from 7.6 to 10.4 with the last shot, and the epitaph from 8.60 to 10.80.
        s.line(3.00f, 1.90f, "aoso.cutscene.falkreth.death.1", Script.Style.NARRATION)
                .line(5.60f, 2.10f, "aoso.cutscene.falkreth.death.2", Script.Style.NARRATION)
                .shake(0.6f, 1.3f, 0.5f)
                .shake(7.6f, 10.4f, 0.3f)
                .title(8.60f, 2.20f, "entity.aoso.falkreth", "aoso.cutscene.falkreth.epitaph");
        return s;
    }

    private static Script falkrethVapor() {
        // Two shots aimed at negative z, -38 then -30. It reuses falkreth_death's epitaph title
        // keys, and its only shake opens the scene from 0.0 to 0.80.
        Script s = new Script(5.5f, FALKRETH);
        s.shot(0.0f, 2.2f)
                .eye(Script.Frame.BOSS, vec(26.0, 14.0, 6.0), vec(22.0, 13.0, 0.0))
                .look(Script.Frame.BOSS, vec(0, 4.0, -38), null)
                .fov(58, 54);
        s.shot(2.2f, 5.5f)
                .eye(Script.Frame.BOSS, vec(-30.0, 22.0, -6.0), vec(-34.0, 34.0, -10.0))
                .look(Script.Frame.BOSS, vec(0, 6.0, -30), vec(0, 14.0, -30))
                .fov(62, 66);
        s.line(0.50f, 1.80f, "aoso.cutscene.falkreth.vapor.1", Script.Style.NARRATION)
                .shake(0.0f, 0.80f, 0.40f)
                .title(3.0f, 2.30f, "entity.aoso.falkreth", "aoso.cutscene.falkreth.epitaph");
        return s;
    }

    // ===== sivaros =====

    private static Script sivarosRise() {
        // Line and title keys use the aoso.sivaros prefix rather than aoso.cutscene. The title at
        // 13.0 for 4.0 ends at 17.0.
        Script s = new Script(19.0f, SIVAROS);
        // Eye and look both name the boss frame here, but the look target sits 60 out on z, well
        // away from the origin.
        s.shot(0.0f, 4.5f)
                .eye(Script.Frame.BOSS, vec(-5, 2.2, -3), vec(5, 3, -4)).look(Script.Frame.BOSS, vec(0, 8, 60), vec(0, 12, 60))
                .fov(66, 62);
        s.shot(4.5f, 11.5f)
                .eye(Script.Frame.BOSS, vec(0, 14, -8), vec(0, 64, 40)).look(Script.Frame.BOSS, vec(0, 10, 90), vec(0, 16, 205))
                .fov(62, 60);
        s.shot(11.5f, 19f)
                .eye(Script.Frame.BOSS, vec(110, 78, 120), vec(-110, 90, 150)).look(Script.Frame.BOSS, vec(0, 18, 205), null)
                .fov(60, 60);
        // One light shake spans 4.5-13.5, through the second shot and into the third, which keeps
        // aiming at z 205 while its eye crosses from x 110 to -110.
        s
                .line(0.40f, 2.80f, "aoso.sivaros.cine.rise.1", Script.Style.NARRATION)
                .line(5.00f, 3.20f, "aoso.sivaros.cine.rise.2", Script.Style.NARRATION)
                .shake(4.5f, 13.5f, 0.25f)
                .title(13.00f, 4.00f, "aoso.sivaros.title.kingdom", "aoso.sivaros.title.kingdom.sub");
        return s;
    }

    private static Script sivarosExecFight() {
        // Tinted with a literal colour. Six shots of 3.4-3.8 s each. Every look target sits
        // 2.0-3.2 along +x and 2.6-3.2 along +z from the boss origin, so the shots centre on that
        // point rather than on the origin.
        Script s = new Script(22.0f, 0xE8B04A);
        s.shot(0.0f, 3.4f)
                .eye(Script.Frame.BOSS, vec(-2.4, 4.6, 7.4), vec(-2.0, 4.2, 6.9))
                .look(Script.Frame.BOSS, vec(2.0, 1.2, 2.6), null).fov(68, 62);
        s.shot(3.4f, 7.0f)
                .eye(Script.Frame.BOSS, vec(0, 2.1, 4.2), vec(0.3, 1.9, 3.8))
                .look(Script.Frame.BOSS, vec(3.0, 1.6, 2.6), null).fov(58, 52);
        s.shot(7.0f, 10.6f)
                .eye(Script.Frame.BOSS, vec(-4.6, 0.7, 4.4), vec(-4.5, 0.9, 3.6))
                .look(Script.Frame.BOSS, vec(2.8, 1.7, 3.0), null).fov(62, 58);
        s.shot(10.6f, 14.4f)
                .eye(Script.Frame.BOSS, vec(1.0, 4.8, -1.8), vec(1.4, 4.6, -1.4))
                .look(Script.Frame.BOSS, vec(3.0, 0.9, 3.2), null).fov(70, 66);
        s.shot(14.4f, 18.2f)
                .eye(Script.Frame.BOSS, vec(-1.4, 2.0, 6.4), vec(-1.0, 1.8, 6.0))
                .look(Script.Frame.BOSS, vec(3.2, 1.5, 3.2), null).fov(58, 52);
        s.shot(18.2f, 22.0f)
                .eye(Script.Frame.BOSS, vec(-4.4, 2.6, -1.6), vec(-4.0, 3.2, -1.2))
                .look(Script.Frame.BOSS, vec(2.6, 0.8, 3.2), null).fov(64, 68);
        // The first two lines overlap, 0.3-2.9 and 1.4-3.4. Shakes at 7.2, 12.0 and 19.0 grow 0.4,
        // 0.5, 0.9; the last follows the final voice line at 18.6.
        s.line(0.3f, 2.6f, "aoso.cutscene.sivaros.exec.1", Script.Style.NARRATION)
                .line(1.4f, 2.0f, "aoso.cutscene.sivaros.exec.2", Script.Style.VOICE)
                .shake(7.2f, 7.8f, 0.4f)
                .shake(12.0f, 12.6f, 0.5f)
                .line(18.6f, 2.2f, "aoso.cutscene.sivaros.exec.3", Script.Style.VOICE)
                .shake(19.0f, 19.8f, 0.9f);
        return s;
    }

    private static Script sivarosIgnite() {
        // Every shot is in the player frame. The second holds a fixed eye and look from 2.6 to
        // 9.8. The fourth combines an eye end with orbit(0, 140), the only shot in this scene with
        // both.
        Script s = new Script(17.0f, SIVAROS);
        s.shot(0.0f, 2.60f)
                .eye(Script.Frame.PLAYER, vec(1.1, 1.5, 1.4), vec(0.9, 1.5, 1.2))
                .look(Script.Frame.PLAYER, vec(0, 1.1, 0), null).fov(50, 44);
        s.shot(2.6f, 9.8f)
                .eye(Script.Frame.PLAYER, vec(0, 1.6, 3.0), null)
                .look(Script.Frame.PLAYER, vec(0, 1.2, 0), null).fov(60, 60);
        s.shot(9.8f, 12.6f)
                .eye(Script.Frame.PLAYER, vec(2.2, 0.4, 5.5), vec(1.6, 0.6, 4.6))
                .look(Script.Frame.PLAYER, vec(0, 9.0, 0), vec(0, 2.0, 0))
                .fov(70, 62).ease(Script.Ease.OUT);
        s.shot(12.6f, 17.0f)
                .eye(Script.Frame.PLAYER, vec(0, 2.2, 4.4), vec(0, 4.0, 7.5))
                .look(Script.Frame.PLAYER, vec(0, 1.3, 0), vec(0, 1.6, 0))
                .orbit(0, 140).fov(56, 66);
        // panels shown back to back during the held second shot
        s.overlay(2.6f, 5.6f, KazanovPanels::earth)
                .overlay(5.6f, 8.3f, KazanovPanels::space)
                .overlay(8.3f, 9.85f, KazanovPanels::neptune);
        // Beacon select at 2.8 and activate at 4.3 fall in the first panel. Elytra at 5.7 follows
        // the 5.6 switch and thunder at 8.4 the 8.3 switch. TRIDENT_THUNDER is unwrapped with
        // value(). The flash at 9.8 lands on the third shot's cut, 0.05 before the last overlay
        // ends.
        s.line(0.30f, 2.30f, "aoso.sivaros.cine.ignite.1", Script.Style.NARRATION)
                .line(2.90f, 2.60f, "aoso.sivaros.cine.ignite.2", Script.Style.NARRATION)
                .line(5.80f, 2.40f, "aoso.sivaros.cine.kazanov.1", Script.Style.NARRATION)
                .sound(2.8f, () -> SoundEvents.BEACON_POWER_SELECT, 1.0f, 0.6f)
                .sound(4.3f, () -> SoundEvents.BEACON_ACTIVATE, 1.2f, 0.7f)
                .sound(5.7f, () -> SoundEvents.ELYTRA_FLYING, 0.8f, 1.6f)
                .sound(8.4f, () -> SoundEvents.TRIDENT_THUNDER.value(), 1.0f, 0.8f)
                .flash(9.8f, 0.80f, 0xE8F2FF).shake(9.8f, 12.4f, 1.2f)
                .line(12.80f, 2.40f, "aoso.sivaros.cine.ignite.3", Script.Style.NARRATION)
                .shake(13.0f, 15.6f, 0.6f)
                .title(14.20f, 2.60f, "aoso.sivaros.title.sigil", "aoso.sivaros.title.sigil.sub");
        return s;
    }

    private static Script kazanovGift() {
        // The ignite pattern in 7.0 s: three player-frame shots with a held middle shot from 1.6
        // to 4.8. The last shot orbits (0, 70) and eases OUT. The elytra's last argument is 1.8
        // here, against 1.6 in ignite.
        Script s = new Script(7.0f, SIVAROS);
        s.shot(0.0f, 1.60f).eye(Script.Frame.PLAYER, vec(1.0, 1.6, 1.5), vec(0.8, 1.6, 1.25)).look(Script.Frame.PLAYER, vec(0, 1.4, 0), null).fov(50, 44);
        s.shot(1.6f, 4.8f)
                .eye(Script.Frame.PLAYER, vec(0, 1.8, 3.4), null)
                .look(Script.Frame.PLAYER, vec(0, 1.2, 0), null).fov(60, 60);
        s.shot(4.8f, 7.0f)
                .eye(Script.Frame.PLAYER, vec(2.4, 0.5, 4.8), vec(0, 2.6, 6.2))
                .look(Script.Frame.PLAYER, vec(0, 6, 0), vec(0, 1.4, 0))
                .orbit(0, 70).fov(70, 62).ease(Script.Ease.OUT);
        // Two panels, 1.6-3.8 and 3.8-4.85. The second ends 0.05 after the cut at 4.8 where the
        // flash starts.
        s.overlay(1.6f, 3.8f, KazanovPanels::earth)
                .overlay(3.8f, 4.85f, KazanovPanels::space);
        s.line(0.20f, 1.40f, "aoso.kazanov.cine.1", Script.Style.PLAYER)
                .line(1.80f, 2.60f, "aoso.kazanov.cine.2", Script.Style.NARRATION)
                .sound(1.7f, () -> SoundEvents.BEACON_POWER_SELECT, 1.0f, 0.6f)
                .sound(2.9f, () -> SoundEvents.BEACON_ACTIVATE, 1.2f, 0.7f)
                .sound(3.9f, () -> SoundEvents.ELYTRA_FLYING, 0.8f, 1.8f)
                // same flash colour as sivaros_ignite
                .flash(4.80f, 0.70f, 0xE8F2FF).shake(4.80f, 6.40f, 1.1f)
                .title(5.30f, 1.60f, "aoso.kazanov.title", "aoso.kazanov.title.sub");
        return s;
    }

    private static Script sivarosDeath() {
        // Three voice lines of 1.90 each start at 0.20, 2.10 and 4.00. Each ends as the next
        // begins, and the last ends at 5.90, inside 6.0.
        Script s = new Script(6.0f, SIVAROS);
        s.shot(0.0f, 3.00f)
                .eye(Script.Frame.BOSS, vec(1.8, 1.8, 3.6), vec(1.2, 1.7, 2.8))
                .look(Script.Frame.BOSS, vec(0, 1.6, 0), null).fov(50, 42);
        s.shot(3.0f, 6.0f)
                .eye(Script.Frame.BOSS, vec(-3.0, 2.5, 5.0), vec(-5.0, 4.0, 8.0))
                .look(Script.Frame.BOSS, vec(0, 1.2, 0), null).fov(55, 60);
        s.line(0.20f, 1.90f, "aoso.sivaros.cine.death.1", Script.Style.VOICE)
                .line(2.10f, 1.90f, "aoso.sivaros.cine.death.2", Script.Style.VOICE)
                .line(4.00f, 1.90f, "aoso.sivaros.cine.death.3", Script.Style.VOICE);
        return s;
    }

    private static Script sivarosVanish() {
        // No effects beyond three narration lines. The third runs 8.50-12.10, so the rest of the
        // 6.0-18.0 climb has no text.
        Script s = new Script(18.0f, SIVAROS);
        s.shot(0.0f, 6.00f)
                .eye(Script.Frame.BOSS, vec(-4, 3, -3), vec(4, 8, -2))
                .look(Script.Frame.BOSS, vec(0, 6, 30), null).fov(62, 62);
        // 6-18: long climb away
        s.shot(6.00f, 18.0f)
                .eye(Script.Frame.BOSS, vec(0, 30, -30), vec(0, 115, -120))
                .look(Script.Frame.BOSS, vec(0, 0, 30), vec(0, 0, 10))
                .fov(62, 72);
        s.line(0.50f, 3.00f, "aoso.sivaros.cine.vanish.1", Script.Style.NARRATION)
                .line(4.00f, 3.20f, "aoso.sivaros.cine.vanish.2", Script.Style.NARRATION)
                .line(8.50f, 3.60f, "aoso.sivaros.cine.vanish.3", Script.Style.NARRATION);
        return s;
    }

    private static Script sivarosHonoga() {
        // A literal tint rather than HONOGA_C. The title at 3.40 for 3.00 starts just before the
        // 3.5 cut and ends at 6.40.
        Script s = new Script(7.0f, 0x9A6AD8);
        s.shot(0.0f, 3.50f)
                .eye(Script.Frame.BOSS, vec(2.5, 1.2, 7.0), vec(1.5, 1.6, 5.0))
                .look(Script.Frame.BOSS, vec(0, 2.6, 0), null).fov(55, 48);
        s.shot(3.5f, 7.0f)
                .eye(Script.Frame.BOSS, vec(-4.0, 2.8, 6.0), vec(-3.0, 2.6, 5.0))
                .look(Script.Frame.BOSS, vec(0, 2.4, 0), null).fov(50, 50);
        s.line(0.40f, 3.00f, "aoso.sivaros.cine.honoga.1", Script.Style.NARRATION)
                .shake(0.0f, 1.2f, 0.6f)
                .title(3.40f, 3.00f, "aoso.sivaros.title.honoga", "aoso.sivaros.title.honoga.sub");
        return s;
    }

    // ===== priest =====

    private static Script priestIntro() {
        // The first shot's eye starts below the boss origin, at y -0.4. The second is a tight
        // close-up, fov 42 to 34.
        Script s = new Script(11.0f, PRIEST);
        s.shot(0.0f, 3.0f)
                .eye(Script.Frame.BOSS, vec(3.4, -0.4, 9.0), vec(3.0, -0.2, 8.0))
                .look(Script.Frame.BOSS, vec(0, 0.6, 0), vec(0, 1.8, 0)).fov(58, 54);
        s.shot(3.0f, 5.6f)
                .eye(Script.Frame.BOSS, vec(0.5, 3.15, 3.0), vec(0.35, 3.1, 2.3))
                .look(Script.Frame.BOSS, vec(0, 3.05, 0.1), null).fov(42, 34);
        s.shot(5.6f, 8.0f)
                .eye(Script.Frame.BOSS, vec(-2.4, 0.4, 3.6), vec(-2.0, 0.6, 3.0))
                .look(Script.Frame.BOSS, vec(-0.4, 1.6, 0.6), vec(-0.2, 2.6, 0.4)).fov(56, 50);
        s.shot(8.0f, 11.0f)
                .eye(Script.Frame.BOSS, vec(3.8, 0.6, 9.5), vec(4.2, 0.9, 10.5))
                .look(Script.Frame.BOSS, vec(0, 1.8, 0), null).fov(58, 58);
        // The hurt sound at 4.1 has no position and uses 1.8 as its last argument, against 0.9 for
        // the ambient at 0.3. The voice line at 6.2 is chained before the 5.8-6.3 shake it
        // follows.
        s.sound(0.3f, soundOf(AosoSounds.PRIEST_AMBIENT), 1.2f, 0.9f)
                .line(0.6f, 2.3f, "aoso.cutscene.priest.intro.1", Script.Style.NARRATION)
                .sound(4.1f, soundOf(AosoSounds.PRIEST_HURT), 0.5f, 1.8f)
                .line(6.2f, 1.8f, "aoso.cutscene.priest.intro.2", Script.Style.VOICE)
                .shake(5.8f, 6.3f, 0.25f)
                .title(8.4f, 2.4f, "entity.aoso.priest", "aoso.cutscene.priest.title");
        return s;
    }

    private static Script priestPhaseTwo() {
        // The aim climbs from y 2.5 to 7.5, then from 12 to 14, across the first two shots.
        Script s = new Script(9.0f, PRIEST);
        s.shot(0.0f, 3.0f)
                .eye(Script.Frame.BOSS, vec(5.0, -1.4, 9.0), vec(5.4, -1.2, 9.6))
                .look(Script.Frame.BOSS, vec(0, 2.5, 0), vec(0, 7.5, 0)).fov(60, 64);
        s.shot(3.0f, 5.6f)
                .eye(Script.Frame.BOSS, vec(2.6, 3.0, 7.0), vec(2.2, 3.4, 6.2))
                .look(Script.Frame.BOSS, vec(0, 12.0, 0), vec(0, 14.0, 0)).fov(64, 60);
        s.shot(5.6f, 9.0f)
                .eye(Script.Frame.BOSS, vec(-7.0, 4.0, 12.0), vec(-7.6, 4.6, 13.0))
                .look(Script.Frame.BOSS, vec(0, 6.5, 0), null).fov(62, 62);
        // Two black fades form a dip, 0 to 0.45 over 1.9-2.6 and back over 2.6-3.4, around the 3.0
        // cut. Later a red fade from 0.45 at 6.45 and a shake at 6.5 fall in the third shot.
        s.line(3.2f, 1.8f, "aoso.cutscene.priest.phase2.1", Script.Style.VOICE)
                .fade(1.9f, 2.6f, 0x000000, 0.0f, 0.45f)
                .fade(2.6f, 3.4f, 0x000000, 0.45f, 0.0f).shake(2.0f, 2.8f, 0.4f)
                .line(5.8f, 2.6f, "aoso.cutscene.priest.phase2.2", Script.Style.NARRATION)
                .fade(6.45f, 6.9f, 0xB00010, 0.45f, 0.0f).shake(6.5f, 7.2f, 0.6f);
        return s;
    }

    private static Script priestDeath() {
        // A long 0.2 shake runs 1.0-7.4 under the first three shots. The last shot sits below the
        // origin, with eye y from -2.55 to -2.8 aiming at -3.55.
        Script s = new Script(12.0f, PRIEST);
        s.shot(0.0f, 3.0f)
                .eye(Script.Frame.BOSS, vec(3.6, 1.2, 7.4), vec(3.2, 1.6, 6.8))
                .look(Script.Frame.BOSS, vec(0, 3.0, 0), vec(0, 6.0, 0)).fov(60, 62);
        s.shot(3.0f, 6.8f)
                .eye(Script.Frame.BOSS, vec(4.6, -1.8, 3.2), vec(4.3, -2.0, 2.8))
                .look(Script.Frame.BOSS, vec(0, 7.0, 0), vec(0, 10.5, 0)).fov(66, 70);
        s.shot(6.8f, 8.6f)
                .eye(Script.Frame.BOSS, vec(3.4, 6.5, 7.2), vec(3.0, 7.0, 6.6))
                .look(Script.Frame.BOSS, vec(0, 10.5, 0), vec(0, 6.0, 0)).fov(58, 64);
        s.shot(8.6f, 12.0f)
                .eye(Script.Frame.BOSS, vec(0.8, -2.55, 2.3), vec(0.6, -2.8, 1.8))
                .look(Script.Frame.BOSS, vec(-0.45, -3.55, -0.7), null).fov(48, 42);
        // The red fade from 0.6 and the 1.0 shake hit together at 7.45, in the third shot. The
        // epitaph at 9.6 for 2.3 ends at 11.9.
        s.line(0.8f, 2.0f, "aoso.cutscene.priest.death.1", Script.Style.NARRATION)
                .shake(1.0f, 7.4f, 0.2f)
                .line(6.9f, 1.6f, "aoso.cutscene.priest.death.2", Script.Style.NARRATION)
                .fade(7.45f, 7.9f, 0xB00010, 0.6f, 0.0f).shake(7.45f, 8.3f, 1.0f)
                .title(9.6f, 2.3f, "entity.aoso.priest", "aoso.cutscene.priest.epitaph");
        return s;
    }

    // ===== chained smile =====

    private static Script chainedIntro() {
        // Shot two eases OUT at fov 40 to 32. Shot three swings to the negative x and z side of
        // the boss origin, and its cut at 5.8 starts the only shake.
        Script s = new Script(11.0f, CHAINED);
        s.shot(0.0f, 2.8f)
                .eye(Script.Frame.BOSS, vec(3.0, 0.8, 9.0), vec(2.6, 1.0, 8.2))
                .look(Script.Frame.BOSS, vec(0, 1.9, -0.6), vec(0, 2.1, -0.4)).fov(58, 54);
        s.shot(2.8f, 5.8f)
                .eye(Script.Frame.BOSS, vec(0.35, 3.85, 3.1), vec(0.2, 4.05, 2.4))
                .look(Script.Frame.BOSS, vec(0, 3.55, 1.1), vec(0, 4.1, 0.6)).fov(40, 32)
                .ease(Script.Ease.OUT);
        s.shot(5.8f, 8.0f)
                .eye(Script.Frame.BOSS, vec(-4.6, 1.6, -3.6), vec(-5.2, 2.1, -2.2))
                .look(Script.Frame.BOSS, vec(0, 2.6, -1.6), vec(0, 2.9, -1.0)).fov(58, 54);
        s.shot(8.0f, 11.0f)
                .eye(Script.Frame.BOSS, vec(1.7, 2.6, 6.6), vec(1.2, 2.9, 5.3))
                .look(Script.Frame.BOSS, vec(0, 3.1, 0.5), null).fov(56, 52);
        s.line(0.6f, 2.1f, "aoso.cutscene.chained.intro.1", Script.Style.NARRATION)
                .line(4.0f, 1.7f, "aoso.cutscene.chained.intro.2", Script.Style.VOICE)
                .shake(5.8f, 6.4f, 0.3f)
                .title(8.6f, 2.3f, "entity.aoso.chained_smile", "aoso.cutscene.chained.title");
        return s;
    }

    private static Script chainedPhaseTwo() {
        // The third shot eases OUT in a close-up at fov 42 to 34. The last looks from negative z,
        // -6.6 to -6.0, and ends with a 7.75-8.3 shake.
        Script s = new Script(8.5f, CHAINED);
        s.shot(0.0f, 1.6f)
                .eye(Script.Frame.BOSS, vec(2.4, 2.5, 5.4), vec(2.2, 2.6, 5.0))
                .look(Script.Frame.BOSS, vec(0, 3.0, 0.4), null).fov(56, 54);
        s.shot(1.6f, 4.2f)
                .eye(Script.Frame.BOSS, vec(6.4, 6.2, 9.6), vec(7.4, 7.4, 10.8))
                .look(Script.Frame.BOSS, vec(0, 2.8, 0), vec(0, 3.6, 0)).fov(64, 68);
        s.shot(4.2f, 6.8f)
                .eye(Script.Frame.BOSS, vec(0.35, 5.45, 3.0), vec(0.2, 5.5, 2.3))
                .look(Script.Frame.BOSS, vec(0, 5.5, 0.1), null).fov(42, 34)
                .ease(Script.Ease.OUT);
        s.shot(6.8f, 8.5f)
                .eye(Script.Frame.BOSS, vec(1.6, 3.2, -6.6), vec(1.3, 2.9, -6.0))
                .look(Script.Frame.BOSS, vec(0, 3.6, 0), vec(0, 2.8, 0)).fov(60, 60);
        s.line(0.3f, 1.6f, "aoso.cutscene.chained.phase2.1", Script.Style.NARRATION)
                .shake(1.5f, 2.2f, 0.5f)
                .line(4.6f, 2.0f, "aoso.cutscene.chained.phase2.2", Script.Style.VOICE)
                .shake(7.75f, 8.3f, 0.5f);
        return s;
    }

    private static Script chainedDeath() {
        // In the second shot the eye and look both slide toward negative z (eye -1.0 to -3.6, look
        // -1.0 to -5.6). The long last shot eases OUT, and the title at 8.8 for 2.2 ends exactly
        // at 11.0.
        Script s = new Script(11.0f, CHAINED);
        s.shot(0.0f, 2.8f)
                .eye(Script.Frame.BOSS, vec(1.8, 3.0, 5.0), vec(1.5, 3.2, 4.4))
                .look(Script.Frame.BOSS, vec(0, 3.4, 0.4), vec(0, 3.8, 0.5)).fov(56, 52);
        s.shot(2.8f, 6.2f)
                .eye(Script.Frame.BOSS, vec(6.5, 2.4, -1.0), vec(6.6, 2.7, -3.6))
                .look(Script.Frame.BOSS, vec(0, 2.6, -1.0), vec(0, 2.9, -5.6)).fov(60, 60);
        s.shot(6.2f, 11.0f)
                .eye(Script.Frame.BOSS, vec(0.5, 4.2, 1.2), vec(0.2, 5.0, 2.6))
                .look(Script.Frame.BOSS, vec(0, 2.2, -2.6), vec(-0.3, 1.8, -4.6)).fov(56, 50)
                .ease(Script.Ease.OUT);
        s.line(0.5f, 2.2f, "aoso.cutscene.chained.death.1", Script.Style.NARRATION)
                .shake(2.8f, 3.4f, 0.35f)
                .title(8.8f, 2.2f, "entity.aoso.chained_smile", "aoso.cutscene.chained.epitaph");
        return s;
    }

    // ===== rotten =====

    private static Script rottenIntro() {
        // Only two lines and a title, with no sound or shake. The voice line starts at 6.8, on the
        // cut to the third shot, and the title ends exactly at 11.0.
        Script s = new Script(11.0f, ROTTEN);
        s.shot(0.0f, 3.6f)
                .eye(Script.Frame.BOSS, vec(2.6, 0.7, 7.4), vec(2.2, 1.0, 6.4))
                .look(Script.Frame.BOSS, vec(0, 0.3, 0), vec(0, 1.9, 0)).fov(56, 54);
        s.shot(3.6f, 6.8f)
                .eye(Script.Frame.BOSS, vec(0.45, 3.0, 4.0), vec(0.25, 3.3, 3.1))
                .look(Script.Frame.BOSS, vec(0, 2.9, 0.7), vec(0, 3.35, 0.6)).fov(44, 38)
                .ease(Script.Ease.OUT);
        s.shot(6.8f, 8.6f)
                .eye(Script.Frame.BOSS, vec(-3.2, 2.0, -3.4), vec(-3.8, 2.7, -2.6))
                .look(Script.Frame.BOSS, vec(0, 3.0, 0), vec(0, 3.4, 0)).fov(58, 56);
        s.shot(8.6f, 11.0f)
                .eye(Script.Frame.BOSS, vec(1.5, 2.0, 6.2), vec(1.0, 2.3, 5.0))
                .look(Script.Frame.BOSS, vec(0, 2.4, 0.4), null).fov(56, 52);
        s.line(0.6f, 2.4f, "aoso.cutscene.rotten.intro.1", Script.Style.NARRATION)
                .line(6.8f, 1.8f, "aoso.cutscene.rotten.intro.2", Script.Style.VOICE)
                .title(8.8f, 2.2f, "entity.aoso.rotten", "aoso.cutscene.rotten.title");
        return s;
    }

    private static Script rottenPhaseTwo() {
        // The second and third shots aim down at the boss-frame floor, y 0.4 to 0.0. The shake at
        // 3.2 starts 0.2 before the cut at 3.4.
        Script s = new Script(8.5f, ROTTEN);
        s.shot(0.0f, 1.6f)
                .eye(Script.Frame.BOSS, vec(1.6, 2.4, 5.0), vec(1.5, 2.5, 4.6))
                .look(Script.Frame.BOSS, vec(0, 2.6, 0.4), null).fov(56, 54);
        s.shot(1.6f, 3.4f)
                .eye(Script.Frame.BOSS, vec(3.0, 6.4, 6.0), vec(2.6, 7.0, 5.2))
                .look(Script.Frame.BOSS, vec(0, 0.4, 0), vec(0, 0.1, 0)).fov(60, 64);
        s.shot(3.4f, 5.6f)
                .eye(Script.Frame.BOSS, vec(0.4, 3.6, 3.0), vec(0.3, 3.0, 2.3))
                .look(Script.Frame.BOSS, vec(0, 0.0, 0.2), null).fov(52, 46)
                .ease(Script.Ease.OUT);
        s.shot(5.6f, 8.5f)
                .eye(Script.Frame.BOSS, vec(-2.0, 0.8, 6.2), vec(-1.6, 1.0, 5.4))
                .look(Script.Frame.BOSS, vec(0, 2.4, 0), vec(0, 3.0, 0)).fov(60, 58);
        s.line(0.3f, 1.6f, "aoso.cutscene.rotten.phase2.1", Script.Style.NARRATION)
                .shake(3.2f, 3.8f, 0.3f)
                .line(6.0f, 2.0f, "aoso.cutscene.rotten.phase2.2", Script.Style.VOICE)
                .shake(5.8f, 6.6f, 0.45f);
        return s;
    }

    private static Script rottenDeath() {
        // One line, no shakes or sounds. The camera and aim sink through the last two shots toward
        // y 0.1, and the epitaph at 9.2 for 1.8 ends at 11.0.
        Script s = new Script(11.0f, ROTTEN);
        s.shot(0.0f, 2.4f)
                .eye(Script.Frame.BOSS, vec(1.6, 2.6, 5.0), vec(1.4, 2.8, 4.4))
                .look(Script.Frame.BOSS, vec(0, 2.8, 0.4), null).fov(56, 52);
        s.shot(2.4f, 4.4f)
                .eye(Script.Frame.BOSS, vec(0.45, 3.1, 3.8), vec(0.3, 3.0, 3.1))
                .look(Script.Frame.BOSS, vec(0, 2.9, 0.9), null).fov(44, 38);
        s.shot(4.4f, 8.6f)
                .eye(Script.Frame.BOSS, vec(4.6, 1.8, 3.4), vec(4.2, 1.4, 3.0))
                .look(Script.Frame.BOSS, vec(0, 1.8, 0), vec(0, 0.8, 0)).fov(58, 56);
        s.shot(8.6f, 11.0f)
                .eye(Script.Frame.BOSS, vec(0.4, 1.4, 2.6), vec(0.3, 0.9, 2.0))
                .look(Script.Frame.BOSS, vec(0, 0.6, 0.4), vec(0, 0.1, 0.3)).fov(50, 46)
                .ease(Script.Ease.OUT);
        s.line(0.5f, 2.0f, "aoso.cutscene.rotten.death.1", Script.Style.NARRATION)
                .title(9.2f, 1.8f, "entity.aoso.rotten", "aoso.cutscene.rotten.epitaph");
        return s;
    }

    // ===== aigorthal =====

    private static Script aigorthalIntro() {
        // The first shot keeps its eye 1.7 up in the player frame while it aims 130-148 up in the
        // boss frame. Shots two and three ease LINEAR and lower their aim from 150 to 100 and from
        // 140 to 92.
        Script s = new Script(14.0f, AIGORTHAL);
        s.shot(0.0f, 3.0f)
                .eye(Script.Frame.PLAYER, vec(0, 1.7, 0), vec(0, 1.7, -2.0))
                .look(Script.Frame.BOSS, vec(0, 130.0, 0), vec(0, 148.0, 0)).fov(72, 62);
        s.shot(3.0f, 6.5f)
                .eye(Script.Frame.BOSS, vec(-72.0, 6.0, 124.0), vec(-64.0, 10.0, 112.0))
                .look(Script.Frame.BOSS, vec(0, 150.0, 20.0), vec(0, 100.0, 20.0)).fov(74, 70)
                .ease(Script.Ease.LINEAR);
        s.shot(6.5f, 10.4f)
                .eye(Script.Frame.BOSS, vec(34.0, 10.0, 78.0), vec(28.0, 12.0, 66.0))
                .look(Script.Frame.BOSS, vec(0, 140.0, 38.0), vec(0, 92.0, 38.0)).fov(66, 62)
                .ease(Script.Ease.LINEAR);
        s.shot(10.4f, 12.2f)
                .eye(Script.Frame.BOSS, vec(-44.0, 10.0, 132.0), vec(-38.0, 14.0, 120.0))
                .look(Script.Frame.BOSS, vec(0, 40.0, 30.0), null).fov(70, 66)
                .ease(Script.Ease.OUT);
        s.shot(12.2f, 14.0f)
                .eye(Script.Frame.BOSS, vec(10.0, 80.0, 100.0), vec(7.0, 83.0, 88.0))
                .look(Script.Frame.BOSS, vec(0, 84.0, 38.0), null).fov(52, 42)
                .ease(Script.Ease.OUT);
        // A 0.15 shake runs from 0.5 to 10.4, ending at the cut. Just after it, a black fade from
        // 0.55, a 1.6 shake and a dirt burst at (0, 2.0, 30.0) fire together. The title at 12.5
        // for 1.5 ends at 14.0.
        s.sound(0.2f, soundOf(AosoSounds.AIGORTHAL_DESCEND), 1.0f, 0.8f)
                .line(0.6f, 2.4f, "aoso.cutscene.aigorthal.intro.1", Script.Style.NARRATION)
                .shake(0.5f, 10.4f, 0.15f)
                .fade(10.55f, 11.1f, 0x000000, 0.55f, 0.0f).shake(10.55f, 11.8f, 1.6f)
                .burst(10.6f, dirt(), Script.Frame.BOSS, 0, 2.0, 30.0, 300, 40.0, 3.0, 40.0, 1.0)
                .shake(12.4f, 13.8f, 0.7f)
                .line(12.3f, 1.7f, "aoso.cutscene.aigorthal.intro.2", Script.Style.VOICE)
                .title(12.5f, 1.5f, "entity.aoso.aigorthal", "aoso.cutscene.aigorthal.title");
        return s;
    }

    private static Script aigorthalPhaseTwo() {
        // An amber fade from 0.35 at 3.4 and a 0.9 shake over 3.5-5.6 fall in the OUT-eased second
        // shot.
        Script s = new Script(9.0f, AIGORTHAL);
        s.shot(0.0f, 2.8f)
                .eye(Script.Frame.BOSS, vec(64.0, 30.0, 112.0), vec(56.0, 32.0, 102.0))
                .look(Script.Frame.BOSS, vec(0, 46.0, 34.0), null).fov(66, 62);
        s.shot(2.8f, 5.8f)
                .eye(Script.Frame.BOSS, vec(16.0, 94.0, 84.0), vec(11.0, 96.0, 74.0))
                .look(Script.Frame.BOSS, vec(0, 90.0, 38.0), null).fov(52, 44)
                .ease(Script.Ease.OUT);
        s.shot(5.8f, 9.0f)
                .eye(Script.Frame.BOSS, vec(-32.0, 4.0, 92.0), vec(-36.0, 6.0, 100.0))
                .look(Script.Frame.BOSS, vec(0, 74.0, 34.0), null).fov(68, 68);
        s.shake(0.4f, 1.4f, 0.5f)
                .line(0.5f, 2.2f, "aoso.cutscene.aigorthal.phase2.1", Script.Style.NARRATION)
                .fade(3.4f, 4.2f, 0xFFA040, 0.35f, 0.0f).shake(3.5f, 5.6f, 0.9f)
                .line(6.0f, 2.4f, "aoso.cutscene.aigorthal.phase2.2", Script.Style.VOICE);
        return s;
    }

    private static Script aigorthalPhaseThree() {
        // The first shot holds a fixed player-frame eye 1.7 up and tilts its boss-frame aim from
        // 140 down to 116.
        Script s = new Script(9.0f, AIGORTHAL);
        s.shot(0.0f, 3.0f)
                .eye(Script.Frame.PLAYER, vec(0, 1.7, 0), null)
                .look(Script.Frame.BOSS, vec(0, 140.0, 0), vec(0, 116.0, 0)).fov(70, 64);
        s.shot(3.0f, 6.0f)
                .eye(Script.Frame.BOSS, vec(-14.0, 92.0, 72.0), vec(-9.0, 94.0, 62.0))
                .look(Script.Frame.BOSS, vec(0, 90.0, 32.0), null).fov(52, 44)
                .ease(Script.Ease.OUT);
        s.shot(6.0f, 9.0f)
                .eye(Script.Frame.BOSS, vec(74.0, 18.0, 124.0), vec(80.0, 22.0, 132.0))
                .look(Script.Frame.BOSS, vec(0, 52.0, 30.0), null).fov(66, 66);
        s.line(0.4f, 2.4f, "aoso.cutscene.aigorthal.phase3.1", Script.Style.NARRATION)
                .shake(1.8f, 2.8f, 0.4f)
                .flash(3.5f, 0.3f, AIGORTHAL).shake(3.5f, 6.0f, 1.2f)
                .line(6.2f, 2.4f, "aoso.cutscene.aigorthal.phase3.2", Script.Style.VOICE);
        return s;
    }

    private static Script aigorthalDeath() {
        // Six shots make this the longest aigorthal scene. grey covers 15.0-19.0, exactly the last
        // shot, and the epitaph at 16.2 for 2.6 ends at 18.8.
        Script s = new Script(19.0f, AIGORTHAL);
        s.shot(0.0f, 2.5f)
                .eye(Script.Frame.BOSS, vec(62.0, 26.0, 124.0), vec(56.0, 28.0, 114.0))
                .look(Script.Frame.BOSS, vec(0, 40.0, 30.0), null).fov(66, 62);
        s.shot(2.5f, 5.5f)
                .eye(Script.Frame.BOSS, vec(16.0, 6.0, 84.0), vec(12.0, 8.0, 76.0))
                .look(Script.Frame.BOSS, vec(0, 70.0, 36.0), vec(0, 90.0, 36.0)).fov(68, 62);
        s.shot(5.5f, 8.4f)
                .eye(Script.Frame.BOSS, vec(18.0, 104.0, 84.0), vec(13.0, 98.0, 74.0))
                .look(Script.Frame.BOSS, vec(0, 84.0, 38.0), vec(0, 64.0, 44.0)).fov(56, 50);
        s.shot(8.4f, 10.9f)
                .eye(Script.Frame.BOSS, vec(74.0, 58.0, 128.0), vec(62.0, 50.0, 112.0))
                .look(Script.Frame.BOSS, vec(0, 16.0, 62.0), vec(0, 14.0, 64.0)).fov(62, 54);
        s.shot(10.9f, 15.0f)
                .eye(Script.Frame.BOSS, vec(-84.0, 30.0, 140.0), vec(-98.0, 40.0, 160.0))
                .look(Script.Frame.BOSS, vec(0, 28.0, 56.0), vec(0, 12.0, 56.0)).fov(70, 74);
        s.shot(15.0f, 19.0f)
                .eye(Script.Frame.BOSS, vec(46.0, 10.0, 150.0), vec(34.0, 13.0, 128.0))
                .look(Script.Frame.BOSS, vec(0, 3.0, 60.0), vec(0, 2.0, 40.0)).fov(66, 62);
        // Shakes run 0.6, 0.5 and 0.7, then 2.6 over 10.9-12.6 from the start of the fifth shot;
        // 2.6 is the largest shake value in this class.
        s.line(1.0f, 2.0f, "aoso.cutscene.aigorthal.death.1", Script.Style.NARRATION)
                .shake(1.0f, 2.0f, 0.6f)
                .shake(3.0f, 5.4f, 0.5f)
                .line(6.0f, 2.6f, "aoso.cutscene.aigorthal.death.2", Script.Style.VOICE)
                .shake(8.4f, 10.9f, 0.7f).shake(10.9f, 12.6f, 2.6f)
                .line(15.2f, 2.4f, "aoso.cutscene.aigorthal.death.3", Script.Style.NARRATION)
                .grey(15.0f, 19.0f)
                .title(16.2f, 2.6f, "entity.aoso.aigorthal", "aoso.cutscene.aigorthal.epitaph");
        return s;
    }

    // ===== arash =====

    private static Script arashReveal() {
        // Five shots; the fourth switches eye and look to the TRACK frame.
        Script s = new Script(15.0f, ARASH);
        // Set once before any shot. Every arash factory calls glide, each with its own pair: here
        // 0.8/1.0, then 0.6/0.8, 0.5/0.8 and 0.6/0.9.
        s.glide(0.8f, 1.0f);
        s.shot(0.0f, 3.2f)
                .eye(Script.Frame.PLAYER, vec(0, 1.7, 0), vec(0, 1.7, 1.5))
                .look(Script.Frame.BOSS, vec(0, 2.5, 0), vec(0, 3.6, 0))
                .fov(70, 60);
        // Orbits (0, 75) from a fixed boss-frame eye 30 out. It eases LINEAR with blend(0.6); the
        // last shot uses blend(0.35).
        s.shot(3.2f, 6.8f)
                .eye(Script.Frame.BOSS, vec(0, 6, 30), null)
                .orbit(0, 75)
                .look(Script.Frame.BOSS, vec(0, 5, 0), null)
                .fov(78, 78).ease(Script.Ease.LINEAR).blend(0.6f);
        s.shot(6.8f, 10f)
                .eye(Script.Frame.BOSS, vec(-7, 1.2, 9), vec(-5, 1, 7.5))
                .look(Script.Frame.BOSS, vec(0, 8, -6), null)
                .fov(72, 68);
        s.shot(10f, 12.4f)
                .eye((Script.Frame.TRACK), vec(0, 4.3, 3), vec(0, 4.2, 2.3))
                .look(Script.Frame.TRACK, vec(0, 4.15, 0), null)
                .fov(46, 38);
        s.shot(12.4f, 15.0f)
                .eye(Script.Frame.BOSS, vec(0, 4.5, 8), vec(0, 10, 34))
                .look(Script.Frame.BOSS, vec(0, 7, -3), null)
                .fov(62, 82)
                .ease(Script.Ease.OUT).blend(0.35f);
        // Each voice line starts just after a cut: 0.60, 3.50, 7.00, 10.10 and 12.50, against cuts
        // at 0, 3.2, 6.8, 10 and 12.4. The title at 13.20 starts during the second rising shake.
        // The flash and 1.4 shake begin as the third ends and run to 15.0.
        s.line(0.60f, 2.60f, "aoso.arash.reveal1", Script.Style.VOICE)
                .line(3.50f, 3.00f, "aoso.arash.reveal2", Script.Style.VOICE)
                .line(7.00f, 2.80f, "aoso.arash.reveal3", Script.Style.VOICE)
                .line(10.10f, 2.20f, "aoso.arash.reveal4", Script.Style.VOICE)
                .line(12.50f, 2.20f, "aoso.arash.reveal5", Script.Style.VOICE)
                .shake(0.0f, 3.0f, 0.12f)
                // three rising shakes build into the flash
                .shake(12.50f, 13.00f, 0.50f).shake(13.10f, 13.60f, 0.60f).shake(13.70f, 14.20f, 0.70f)
                .title(13.20f, 1.80f, "entity.aoso.arash", "aoso.cutscene.arash.title")
                .flash(14.20f, 0.60f, 0xFFE8B0)
                .shake(14.20f, 15.00f, 1.4f);
        return s;
    }

    private static Script arashHour() {
        // Two TRACK-frame shots; the second is written with int literals. Three 0.4 s shakes rise
        // 0.6, 0.7 and 0.9 from 3.50 to 5.3, and the flash at 5.20 starts inside the last one.
        Script s = new Script(6.0f, ARASH);
        s.glide(0.6f, 0.8f);
        s.shot(0.0f, 3.0f).eye(Script.Frame.TRACK, vec(5, 3, 12), vec(3.5, 3.2, 9)).look(Script.Frame.TRACK, vec(0, 4.5, -2), null).fov(66, 62);
        s.shot(3, 6).eye(Script.Frame.TRACK, vec(0, 2, 10), vec(0, 3, 17)).look(Script.Frame.TRACK, vec(0, 4.8, -3), null).fov(60, 74).ease(Script.Ease.OUT).blend(0.4f);
        s.line(0.30f, 2.40f, "aoso.cutscene.arash.hour.1", Script.Style.NARRATION)
                .line(3.40f, 2.40f, "aoso.arash.hour", Script.Style.VOICE)
                .shake(3.50f, 3.90f, 0.6f).shake(4.20f, 4.60f, 0.7f).shake(4.9f, 5.3f, 0.9f)
                .flash(5.20f, 0.50f, 0xFFE8B0);
        return s;
    }

    // shared by every return; only the voiced line differs
    private static Script arashReturn(String voiceKey) {
        // The opening eye moves in the player frame from (0, 1.62, 0) to (0, 1.62, 1.20) while it
        // aims at the TRACK frame. The other three shots are all TRACK.
        Script s = new Script(6.5f, ARASH);
        s.glide(0.5f, 0.8f);
        s.shot(0.0f, 2.4f)
                .eye(Script.Frame.PLAYER, vec(0, 1.62, 0), vec(0, 1.62, 1.20))
                .look(Script.Frame.TRACK, vec(0, 2.6, 0), vec(0, 3.4, 0))
                .fov(70, 58);
        s.shot(2.40f, 4)
                .eye(Script.Frame.TRACK, vec(0.22, 2.12, 1.70), vec(0.12, 2.08, 1.30))
                .look(Script.Frame.TRACK, vec(0, 2, 0), null)
                .fov(40, 33);
        s.shot(4.0f, 5.40f)
                .eye(Script.Frame.TRACK, vec(1.8, 0.40, 4.2), vec(1.50, 0.35, 3.6))
                .look(Script.Frame.TRACK, vec(0, 1.55, 0), null)
                .fov(62, 58);
        s.shot(5.4f, 6.50f)
                .eye(Script.Frame.TRACK, vec(0, 3, 9), vec(0, 6, 22))
                .look(Script.Frame.TRACK, vec(0, 3.5, 0), null)
                .fov(62, 78)
                .ease(Script.Ease.OUT).blend(0.20f);
        // mute covers 0-5.40, the first three shots. The black fades climb 0 to 0.86 by 1.6 and
        // hold until 2.40. At that cut they restart at 0.70, easing to 0.35 by 4.0 and 0.15 by
        // 5.4. The sounds pass AosoSounds fields directly, without soundOf.
        s.mute(0f, 5.40f)
                .fade(0f, 1.6f, 0x000000, 0f, 0.86f)
                .fade(1.6f, 2.4f, 0x000000, 0.86f, 0.86f)
                .fade(2.40f, 4f, 0x000000, 0.70f, 0.35f)
                .fade(4f, 5.4f, 0x000000, 0.35f, 0.15f)
                .line(0.40f, 2.00f, "aoso.cutscene.arash.return.1", Script.Style.NARRATION)
                .line(3.70f, 2.20f, voiceKey, Script.Style.VOICE)
                .sound(0.1f, AosoSounds.ARASH_WHISPER, 1.0f, 1.0f)
                .sound(1.5f, AosoSounds.ARASH_HEARTBEAT, 1.0f, 0.9f)
                .sound(2.5f, AosoSounds.ARASH_TICK, 0.9f, 0.9f)
                .sound(3.3f, AosoSounds.ARASH_TOCK, 0.9f, 0.9f)
                .sound(3.7f, AosoSounds.ARASH_TOLL, 0.9f, 0.95f)
                .sound(4.95f, AosoSounds.ARASH_STINGER, 1.0f, 0.95f)
                .flash(5.50f, 0.50f, 0xFFE8B0).shake(5.5f, 6.2f, 1.1f);
        return s;
    }

    private static Script arashEnd() {
        // Three TRACK-frame shots; the second and third add blend at 0.30 and 0.40, and the third
        // eases OUT.
        Script s = new Script(5.5f, ARASH);
        s.glide(0.6f, 0.9f);
        s.shot(0.0f, 1.60f)
                .eye(Script.Frame.TRACK, vec(2.6, 1.6, 5), vec(2.1, 1.4, 4.2))
                .look(Script.Frame.TRACK, vec(0, 1.2, 0), vec(0, 1.0, 0))
                .fov(64, 60);
        s.shot(1.6f, 3.40f)
                .eye(Script.Frame.TRACK, vec(0.45, 1.45, 1.60), vec(0.30, 1.40, 1.30))
                .look(Script.Frame.TRACK, vec(0, 1.3, 0), null)
                .fov(42, 36).blend(0.30f);
        s.shot(3.40f, 5.5f)
                .eye(Script.Frame.TRACK, vec(0, 2, 10), vec(0, 7, 18))
                .look(Script.Frame.TRACK, vec(0, 1.2, 0), vec(0, 4, 0))
                .fov(60, 70).ease(Script.Ease.OUT).blend(0.40f);
        // The voice line, 0.5-2.7, overlaps the narration from 2.2. The flash at 4.30 comes just
        // before grey starts at 4.40 and runs to the 5.50 end.
        s.line(0.5f, 2.20f, "aoso.arash.end", Script.Style.VOICE)
                .line(2.2f, 2.40f, "aoso.cutscene.arash.end.1", Script.Style.NARRATION)
                // flash, then grey to the end
                .flash(4.30f, 0.70f, 0xFFF2D0).shake(4.3f, 5.0f, 0.8f)
                .grey(4.40f, 5.50f)
                .title(4.50f, 1.80f, "entity.aoso.arash", "aoso.cutscene.arash.end.epitaph");
        return s;
    }
}
