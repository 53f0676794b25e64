/*
 * Declares the mod's sound events as static holders queued on one deferred register for the "aoso"
 * namespace. Each constant comes from calling register with a dotted sub-path, which queues a
 * supplier that builds a variable-range sound event once the registry event fires. All queuing
 * happens while the class is being statically initialized. The first use of any static member,
 * such as SOUNDS when it is attached to the mod event bus, therefore queues every entry at once.
 * Callers get the SoundEvent itself through a holder, and only after registration has run.
 */
package com.torrolor.saga.registry;

import com.torrolor.saga.Aoso;

import net.minecraft.core.registries.Registries;
import net.minecraft.sounds.SoundEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Has only static members and no per-instance state. Every caller that plays one of these sounds
 * shares the same holder objects.
 */
public final class AosoSounds {

    /**
     * Private and empty so the class cannot be instantiated. All access goes through the static
     * fields and the static register method.
     */
    private AosoSounds() {}

    /**
     * Must stay declared above every holder field. Java runs static initializers in source order,
     * so a register call that ran first would use a still-null SOUNDS and class initialization
     * would fail with a NullPointerException. Entries queued here are only created if this
     * register is attached to the mod event bus. A holder's get() fails until that registry event
     * has run.
     */
    public static final DeferredRegister<SoundEvent> SOUNDS =
            DeferredRegister.create(Registries.SOUND_EVENT, "aoso");

    /** The registered id equals the sound sub-path (e.g. "entity.arash.presence"). */
    public static DeferredHolder<SoundEvent, SoundEvent> register(String path) {
        // A variable-range event has no fixed hearing distance; its range scales with the volume
        // it is played at. At volume 1 or below the range is 16 blocks, while at volume 3 it
        // becomes 3 × 16 = 48 blocks. A louder play call therefore reaches players farther away.
        return SOUNDS.register(path, () -> SoundEvent.createVariableRangeEvent(Aoso.id(path)));
    }

    // --- Bosses: shared -----------------------------------------------------
    public static final DeferredHolder<SoundEvent, SoundEvent> BOSS_GLINT      = register("entity.boss.glint");
    /**
     * Each holder is typed as DeferredHolder<SoundEvent, SoundEvent>, so get() returns the
     * SoundEvent directly, with no cast, once registration is done.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> BOSS_DANGER     = register("entity.boss.danger");
    public static final DeferredHolder<SoundEvent, SoundEvent> BOSS_REEL       = register("entity.boss.reel");
    public static final DeferredHolder<SoundEvent, SoundEvent> BOSS_BROKEN     = register("entity.boss.broken");
    public static final DeferredHolder<SoundEvent, SoundEvent> BOSS_EVADE      = register("entity.boss.evade");
    public static final DeferredHolder<SoundEvent, SoundEvent> BOSS_ENRAGE     = register("entity.boss.enrage");

    // --- Arash --------------------------------------------------------------
    public static final DeferredHolder<SoundEvent, SoundEvent> ARASH_PRESENCE  = register("entity.arash.presence");
    public static final DeferredHolder<SoundEvent, SoundEvent> ARASH_BLINK     = register("entity.arash.blink");
    public static final DeferredHolder<SoundEvent, SoundEvent> ARASH_PASS      = register("entity.arash.pass");
    public static final DeferredHolder<SoundEvent, SoundEvent> ARASH_SWING     = register("entity.arash.swing");
    public static final DeferredHolder<SoundEvent, SoundEvent> ARASH_HAND      = register("entity.arash.hand");
    public static final DeferredHolder<SoundEvent, SoundEvent> ARASH_COUNTER   = register("entity.arash.counter");
    public static final DeferredHolder<SoundEvent, SoundEvent> ARASH_DEFLECT   = register("entity.arash.deflect");
    public static final DeferredHolder<SoundEvent, SoundEvent> ARASH_CRACK     = register("entity.arash.crack");

    /**
     * charge and charge_quick are separate registry entries, not variants of one event. Nothing
     * here links them, so picking between them means picking the holder.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> ARASH_CHARGE        = register("entity.arash.charge");
    public static final DeferredHolder<SoundEvent, SoundEvent> ARASH_CHARGE_QUICK  = register("entity.arash.charge_quick");
    public static final DeferredHolder<SoundEvent, SoundEvent> ARASH_STINGER       = register("entity.arash.stinger");
    public static final DeferredHolder<SoundEvent, SoundEvent> ARASH_TOLL          = register("entity.arash.toll");
    /**
     * tick and tock are two independent ids. Code that alternates them must hold that rhythm
     * itself, because the register keeps no relation between entries.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> ARASH_TICK          = register("entity.arash.tick");
    public static final DeferredHolder<SoundEvent, SoundEvent> ARASH_TOCK          = register("entity.arash.tock");
    /**
     * The same final word can appear under different entity segments without conflict. This
     * heartbeat, the silent whisperer's heartbeat and the mountain entity's heartbeat are three
     * distinct paths, so the duplicate-name check never trips on them.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> ARASH_HEARTBEAT     = register("entity.arash.heartbeat");

    public static final DeferredHolder<SoundEvent, SoundEvent> ARASH_RIFT      = register("entity.arash.rift");
    public static final DeferredHolder<SoundEvent, SoundEvent> ARASH_QUAKE     = register("entity.arash.quake");
    public static final DeferredHolder<SoundEvent, SoundEvent> ARASH_BEAM      = register("entity.arash.beam");
    /**
     * time_stop and time_resume are separate ids. Playing one does not imply the other, so each
     * must be played explicitly by whatever code starts or ends the effect.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> ARASH_TIME_STOP = register("entity.arash.time_stop");
    public static final DeferredHolder<SoundEvent, SoundEvent> ARASH_TIME_RESUME = register("entity.arash.time_resume");
    public static final DeferredHolder<SoundEvent, SoundEvent> ARASH_BREATH       = register("entity.arash.breath");
    public static final DeferredHolder<SoundEvent, SoundEvent> ARASH_WHISPER      = register("entity.arash.whisper");

    // --- Korz presence ------------------------------------------------------
    public static final DeferredHolder<SoundEvent, SoundEvent> KORZ_PRESENCE_BLOOD   = register("entity.korz.presence_blood");
    public static final DeferredHolder<SoundEvent, SoundEvent> KORZ_PRESENCE_WHISPER = register("entity.korz.presence_whisper");
    public static final DeferredHolder<SoundEvent, SoundEvent> KORZ_PRESENCE_GOD     = register("entity.korz.presence_god");

    // --- Blood Mutant -------------------------------------------------------
    public static final DeferredHolder<SoundEvent, SoundEvent> BLOOD_MUTANT_SCREECH = register("entity.blood_mutant.screech");
    public static final DeferredHolder<SoundEvent, SoundEvent> BLOOD_MUTANT_SLASH   = register("entity.blood_mutant.slash");
    public static final DeferredHolder<SoundEvent, SoundEvent> BLOOD_MUTANT_POUNCE  = register("entity.blood_mutant.pounce");
    public static final DeferredHolder<SoundEvent, SoundEvent> BLOOD_MUTANT_TWITCH  = register("entity.blood_mutant.twitch");

    // --- Camp Dweller -------------------------------------------------------
    public static final DeferredHolder<SoundEvent, SoundEvent> CAMP_DWELLER_MUTTER = register("entity.camp_dweller.mutter");
    public static final DeferredHolder<SoundEvent, SoundEvent> CAMP_DWELLER_ALERT  = register("entity.camp_dweller.alert");
    public static final DeferredHolder<SoundEvent, SoundEvent> CAMP_DWELLER_HURT   = register("entity.camp_dweller.hurt");
    public static final DeferredHolder<SoundEvent, SoundEvent> CAMP_DWELLER_DEATH   = register("entity.camp_dweller.death");
    public static final DeferredHolder<SoundEvent, SoundEvent> CAMP_DWELLER_COWER   = register("entity.camp_dweller.cower");
    public static final DeferredHolder<SoundEvent, SoundEvent> CAMP_DWELLER_THROW   = register("entity.camp_dweller.throw");

    // --- Blood Wolf ---------------------------------------------------------
    public static final DeferredHolder<SoundEvent, SoundEvent> BLOOD_WOLF_AMBIENT = register("entity.blood_wolf.ambient");
    public static final DeferredHolder<SoundEvent, SoundEvent> BLOOD_WOLF_GROWL   = register("entity.blood_wolf.growl");
    public static final DeferredHolder<SoundEvent, SoundEvent> BLOOD_WOLF_HOWL    = register("entity.blood_wolf.howl");
    public static final DeferredHolder<SoundEvent, SoundEvent> BLOOD_WOLF_BITE    = register("entity.blood_wolf.bite");
    public static final DeferredHolder<SoundEvent, SoundEvent> BLOOD_WOLF_HURT    = register("entity.blood_wolf.hurt");
    public static final DeferredHolder<SoundEvent, SoundEvent> BLOOD_WOLF_DEATH   = register("entity.blood_wolf.death");
    /**
     * Step sounds live in the same register as every other sound. The mod's own id is used only
     * where code passes this holder's event instead of a default one.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> BLOOD_WOLF_STEP = register("entity.blood_wolf.step");
    public static final DeferredHolder<SoundEvent, SoundEvent> BLOOD_WOLF_ADAPT = register("entity.blood_wolf.adapt");

    // --- Raven --------------------------------------------------------------
    public static final DeferredHolder<SoundEvent, SoundEvent> RAVEN_CAW   = register("entity.raven.caw");
    public static final DeferredHolder<SoundEvent, SoundEvent> RAVEN_FLAP = register("entity.raven.flap");
    public static final DeferredHolder<SoundEvent, SoundEvent> RAVEN_HURT  = register("entity.raven.hurt");
    public static final DeferredHolder<SoundEvent, SoundEvent> RAVEN_DEATH = register("entity.raven.death");

    // --- Ruin Whisperer -----------------------------------------------------
    public static final DeferredHolder<SoundEvent, SoundEvent> RUIN_WHISPERER_WHISPERS = register("entity.ruin_whisperer.whispers");
    public static final DeferredHolder<SoundEvent, SoundEvent> RUIN_WHISPERER_AMBIENT = register("entity.ruin_whisperer.ambient");
    public static final DeferredHolder<SoundEvent, SoundEvent> RUIN_WHISPERER_CHARGE = register("entity.ruin_whisperer.charge");
    public static final DeferredHolder<SoundEvent, SoundEvent> RUIN_WHISPERER_SCREAM = register("entity.ruin_whisperer.scream");
    public static final DeferredHolder<SoundEvent, SoundEvent> RUIN_WHISPERER_BLAST = register("entity.ruin_whisperer.blast");
    public static final DeferredHolder<SoundEvent, SoundEvent> RUIN_WHISPERER_HURT = register("entity.ruin_whisperer.hurt");
    public static final DeferredHolder<SoundEvent, SoundEvent> RUIN_WHISPERER_DEATH = register("entity.ruin_whisperer.death");
    public static final DeferredHolder<SoundEvent, SoundEvent> RUIN_WHISPERER_STEP = register("entity.ruin_whisperer.step");
    /**
     * freed follows the same entity.ruin_whisperer prefix as the other ruin whisperer sounds.
     * Keeping a shared prefix per creature groups its ids without affecting registration.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> RUIN_WHISPERER_FREED = register("entity.ruin_whisperer.freed");

    // --- Armored Whisperer --------------------------------------------------
    public static final DeferredHolder<SoundEvent, SoundEvent> ARMORED_WHISPERER_STEP    = register("entity.armored_whisperer.step");
    public static final DeferredHolder<SoundEvent, SoundEvent> ARMORED_WHISPERER_WHISPER = register("entity.armored_whisperer.whisper");
    public static final DeferredHolder<SoundEvent, SoundEvent> ARMORED_WHISPERER_GRIP    = register("entity.armored_whisperer.grip");
    public static final DeferredHolder<SoundEvent, SoundEvent> ARMORED_WHISPERER_CLANG   = register("entity.armored_whisperer.clang");
    public static final DeferredHolder<SoundEvent, SoundEvent> ARMORED_WHISPERER_COVER   = register("entity.armored_whisperer.cover");
    public static final DeferredHolder<SoundEvent, SoundEvent> ARMORED_WHISPERER_CRACK   = register("entity.armored_whisperer.crack");
    public static final DeferredHolder<SoundEvent, SoundEvent> ARMORED_WHISPERER_PLATE   = register("entity.armored_whisperer.plate");
    public static final DeferredHolder<SoundEvent, SoundEvent> ARMORED_WHISPERER_SHATTER = register("entity.armored_whisperer.shatter");

    // --- Echo Whisperer -----------------------------------------------------
    public static final DeferredHolder<SoundEvent, SoundEvent> ECHO_WHISPERER_WHISPERS = register("entity.echo_whisperer.whispers");
    public static final DeferredHolder<SoundEvent, SoundEvent> ECHO_WHISPERER_LAUGH    = register("entity.echo_whisperer.laugh");
    public static final DeferredHolder<SoundEvent, SoundEvent> ECHO_WHISPERER_SHRIEK   = register("entity.echo_whisperer.shriek");
    public static final DeferredHolder<SoundEvent, SoundEvent> ECHO_WHISPERER_BLINK    = register("entity.echo_whisperer.blink");
    public static final DeferredHolder<SoundEvent, SoundEvent> ECHO_WHISPERER_POP      = register("entity.echo_whisperer.pop");

    // --- Falkreth's Hammer --------------------------------------------------
    public static final DeferredHolder<SoundEvent, SoundEvent> FALKRETH_HAMMER_CRUSH    = register("item.falkreth_hammer.crush");
    public static final DeferredHolder<SoundEvent, SoundEvent> FALKRETH_HAMMER_QUAKE    = register("item.falkreth_hammer.quake");
    public static final DeferredHolder<SoundEvent, SoundEvent> FALKRETH_HAMMER_VERDICT  = register("item.falkreth_hammer.verdict");
    /**
     * charge and charged are separate entries. Code that moves from charging to fully charged has
     * to switch holders itself.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> FALKRETH_HAMMER_CHARGE   = register("item.falkreth_hammer.charge");
    public static final DeferredHolder<SoundEvent, SoundEvent> FALKRETH_HAMMER_CHARGED  = register("item.falkreth_hammer.charged");

    // --- Priest's Staff -----------------------------------------------------
    public static final DeferredHolder<SoundEvent, SoundEvent> PRIEST_STAFF_THREAD   = register("item.priest_staff.thread");
    public static final DeferredHolder<SoundEvent, SoundEvent> PRIEST_STAFF_GATHER   = register("item.priest_staff.gather");
    public static final DeferredHolder<SoundEvent, SoundEvent> PRIEST_STAFF_ECLIPSE  = register("item.priest_staff.eclipse");
    /**
     * Same charge and charged pair as the hammer, under its own item.priest_staff segment, so the
     * two items never share these ids.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> PRIEST_STAFF_CHARGE    = register("item.priest_staff.charge");
    public static final DeferredHolder<SoundEvent, SoundEvent> PRIEST_STAFF_CHARGED   = register("item.priest_staff.charged");

    // --- Energy Bow ---------------------------------------------------------
    public static final DeferredHolder<SoundEvent, SoundEvent> ENERGY_BOW_DRAW       = register("item.energy_bow.draw");
    public static final DeferredHolder<SoundEvent, SoundEvent> ENERGY_BOW_SHOOT      = register("item.energy_bow.shoot");
    public static final DeferredHolder<SoundEvent, SoundEvent> ENERGY_BOW_OVERCHARGE = register("item.energy_bow.overcharge");
    public static final DeferredHolder<SoundEvent, SoundEvent> ENERGY_BOW_LANCE      = register("item.energy_bow.lance");
    /**
     * Declared in the bow block but pathed under entity.energy_arrow. The path alone sets the id;
     * the block a field sits in does not.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> ENERGY_ARROW_HIT      = register("entity.energy_arrow.hit");
    public static final DeferredHolder<SoundEvent, SoundEvent> ENERGY_ARROW_BURST    = register("entity.energy_arrow.burst");

    // --- Silent Whisperer ---------------------------------------------------
    public static final DeferredHolder<SoundEvent, SoundEvent> SILENT_WHISPERER_HEARTBEAT = register("entity.silent_whisperer.heartbeat");
    public static final DeferredHolder<SoundEvent, SoundEvent> SILENT_WHISPERER_ONSET     = register("entity.silent_whisperer.onset");
    public static final DeferredHolder<SoundEvent, SoundEvent> SILENT_WHISPERER_STRIKE    = register("entity.silent_whisperer.strike");
    public static final DeferredHolder<SoundEvent, SoundEvent> SILENT_WHISPERER_SHATTER   = register("entity.silent_whisperer.shatter");
    /**
     * The ambient. prefix ties this sound to no entity or item. It is still queued on the same
     * register and read through a holder like the rest.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> AMBIENT_WHISPER_SECTOR = register("ambient.whisper_sector");

    // --- Thalaghor ----------------------------------------------------------
    public static final DeferredHolder<SoundEvent, SoundEvent> THALAGHOR_AMBIENT = register("entity.thalaghor.ambient");
    public static final DeferredHolder<SoundEvent, SoundEvent> THALAGHOR_STEP   = register("entity.thalaghor.step");
    public static final DeferredHolder<SoundEvent, SoundEvent> THALAGHOR_SLASH  = register("entity.thalaghor.slash");
    public static final DeferredHolder<SoundEvent, SoundEvent> THALAGHOR_LUNGE  = register("entity.thalaghor.lunge");
    public static final DeferredHolder<SoundEvent, SoundEvent> THALAGHOR_SPRAY  = register("entity.thalaghor.spray");
    public static final DeferredHolder<SoundEvent, SoundEvent> THALAGHOR_BURST  = register("entity.thalaghor.burst");
    public static final DeferredHolder<SoundEvent, SoundEvent> THALAGHOR_RITUAL = register("entity.thalaghor.ritual");
    /**
     * eye_hit has an underscore, which is legal in a resource path. An uppercase letter or space
     * in any path here would be rejected once the id is built.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> THALAGHOR_EYE_HIT = register("entity.thalaghor.eye_hit");
    public static final DeferredHolder<SoundEvent, SoundEvent> THALAGHOR_REEL   = register("entity.thalaghor.reel");
    public static final DeferredHolder<SoundEvent, SoundEvent> THALAGHOR_HURT   = register("entity.thalaghor.hurt");
    public static final DeferredHolder<SoundEvent, SoundEvent> THALAGHOR_DEATH  = register("entity.thalaghor.death");

    // --- The Mountain Entity ------------------------------------------------
    public static final DeferredHolder<SoundEvent, SoundEvent> MOUNTAIN_AMBIENT = register("entity.mountain_entity.ambient");
    public static final DeferredHolder<SoundEvent, SoundEvent> MOUNTAIN_ROAR    = register("entity.mountain_entity.roar");
    public static final DeferredHolder<SoundEvent, SoundEvent> MOUNTAIN_CLAW    = register("entity.mountain_entity.claw");
    public static final DeferredHolder<SoundEvent, SoundEvent> MOUNTAIN_SLAM    = register("entity.mountain_entity.slam");
    public static final DeferredHolder<SoundEvent, SoundEvent> MOUNTAIN_ERUPT   = register("entity.mountain_entity.erupt");

    // --- The Priest ---------------------------------------------------------
    public static final DeferredHolder<SoundEvent, SoundEvent> PRIEST_AMBIENT  = register("entity.priest.ambient");
    public static final DeferredHolder<SoundEvent, SoundEvent> PRIEST_CHANT = register("entity.priest.chant");
    /**
     * Declared among the Priest constants, but its path starts with music., so the id is unrelated
     * to the Priest. Where it sits affects only the order in which it is queued.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> MUSIC_TITLE = register("music.title");
    public static final DeferredHolder<SoundEvent, SoundEvent> PRIEST_HURT     = register("entity.priest.hurt");
    public static final DeferredHolder<SoundEvent, SoundEvent> PRIEST_DAGGER   = register("entity.priest.dagger");
    public static final DeferredHolder<SoundEvent, SoundEvent> PRIEST_BLINK    = register("entity.priest.blink");
    public static final DeferredHolder<SoundEvent, SoundEvent> PRIEST_ECLIPSE  = register("entity.priest.eclipse");
    public static final DeferredHolder<SoundEvent, SoundEvent> PRIEST_DEATH    = register("entity.priest.death");
    public static final DeferredHolder<SoundEvent, SoundEvent> PRIEST_DEVOUR   = register("entity.priest.devour");

    // --- The Chained Smile --------------------------------------------------
    public static final DeferredHolder<SoundEvent, SoundEvent> CHAINED_AMBIENT = register("entity.chained_smile.ambient");
    public static final DeferredHolder<SoundEvent, SoundEvent> CHAINED_RATTLE = register("entity.chained_smile.rattle");
    public static final DeferredHolder<SoundEvent, SoundEvent> CHAINED_GRIN   = register("entity.chained_smile.grin");
    public static final DeferredHolder<SoundEvent, SoundEvent> CHAINED_LAUGH  = register("entity.chained_smile.laugh");
    public static final DeferredHolder<SoundEvent, SoundEvent> CHAINED_TAUT    = register("entity.chained_smile.taut");
    public static final DeferredHolder<SoundEvent, SoundEvent> CHAINED_LASH    = register("entity.chained_smile.lash");
    public static final DeferredHolder<SoundEvent, SoundEvent> CHAINED_HOOK    = register("entity.chained_smile.hook");
    public static final DeferredHolder<SoundEvent, SoundEvent> CHAINED_GRASP  = register("entity.chained_smile.grasp");
    public static final DeferredHolder<SoundEvent, SoundEvent> CHAINED_BITE   = register("entity.chained_smile.bite");
    public static final DeferredHolder<SoundEvent, SoundEvent> CHAINED_HURT   = register("entity.chained_smile.hurt");
    public static final DeferredHolder<SoundEvent, SoundEvent> CHAINED_DEATH  = register("entity.chained_smile.death");

    // --- The Rotten ---------------------------------------------------------
    public static final DeferredHolder<SoundEvent, SoundEvent> ROTTEN_AMBIENT = register("entity.rotten.ambient");
    public static final DeferredHolder<SoundEvent, SoundEvent> ROTTEN_HURT     = register("entity.rotten.hurt");
    public static final DeferredHolder<SoundEvent, SoundEvent> ROTTEN_RAKE     = register("entity.rotten.rake");
    public static final DeferredHolder<SoundEvent, SoundEvent> ROTTEN_SINK     = register("entity.rotten.sink");
    public static final DeferredHolder<SoundEvent, SoundEvent> ROTTEN_RISE     = register("entity.rotten.rise");
    public static final DeferredHolder<SoundEvent, SoundEvent> ROTTEN_STARE    = register("entity.rotten.stare");
    public static final DeferredHolder<SoundEvent, SoundEvent> ROTTEN_ROOTS    = register("entity.rotten.roots");
    public static final DeferredHolder<SoundEvent, SoundEvent> ROTTEN_DEEP     = register("entity.rotten.deep");
    public static final DeferredHolder<SoundEvent, SoundEvent> ROTTEN_LAUGH   = register("entity.rotten.laugh");
    public static final DeferredHolder<SoundEvent, SoundEvent> ROTTEN_DEATH  = register("entity.rotten.death");
    public static final DeferredHolder<SoundEvent, SoundEvent> ROTTEN_STEP    = register("entity.rotten.step");

    // --- Falkreth -----------------------------------------------------------
    public static final DeferredHolder<SoundEvent, SoundEvent> FALKRETH_AMBIENT  = register("entity.falkreth.ambient");
    public static final DeferredHolder<SoundEvent, SoundEvent> FALKRETH_STEP    = register("entity.falkreth.step");
    public static final DeferredHolder<SoundEvent, SoundEvent> FALKRETH_ROAR      = register("entity.falkreth.roar");
    public static final DeferredHolder<SoundEvent, SoundEvent> FALKRETH_SWING     = register("entity.falkreth.swing");
    public static final DeferredHolder<SoundEvent, SoundEvent> FALKRETH_HURT      = register("entity.falkreth.hurt");
    public static final DeferredHolder<SoundEvent, SoundEvent> FALKRETH_GAZE_CHARGE = register("entity.falkreth.gaze_charge");
    public static final DeferredHolder<SoundEvent, SoundEvent> FALKRETH_GAZE        = register("entity.falkreth.gaze");
    public static final DeferredHolder<SoundEvent, SoundEvent> FALKRETH_CAGE_OPEN   = register("entity.falkreth.cage_open");
    public static final DeferredHolder<SoundEvent, SoundEvent> FALKRETH_HEART       = register("entity.falkreth.heart");
    public static final DeferredHolder<SoundEvent, SoundEvent> FALKRETH_CHILD       = register("entity.falkreth.child");
    public static final DeferredHolder<SoundEvent, SoundEvent> FALKRETH_LEAP        = register("entity.falkreth.leap");
    public static final DeferredHolder<SoundEvent, SoundEvent> FALKRETH_EMBER       = register("entity.falkreth.ember");
    public static final DeferredHolder<SoundEvent, SoundEvent> FALKRETH_DEATH      = register("entity.falkreth.death");

    // --- The Mountain Entity ------------------------------------------------
    public static final DeferredHolder<SoundEvent, SoundEvent> MOUNTAIN_TRUNK     = register("entity.mountain_entity.trunk");
    public static final DeferredHolder<SoundEvent, SoundEvent> MOUNTAIN_CAGE      = register("entity.mountain_entity.cage");
    public static final DeferredHolder<SoundEvent, SoundEvent> MOUNTAIN_BURROW    = register("entity.mountain_entity.burrow");
    public static final DeferredHolder<SoundEvent, SoundEvent> MOUNTAIN_EMERGE    = register("entity.mountain_entity.emerge");
    public static final DeferredHolder<SoundEvent, SoundEvent> MOUNTAIN_DRINK     = register("entity.mountain_entity.drink");
    public static final DeferredHolder<SoundEvent, SoundEvent> MOUNTAIN_HEARTBEAT = register("entity.mountain_entity.heartbeat");
    public static final DeferredHolder<SoundEvent, SoundEvent> MOUNTAIN_HURT      = register("entity.mountain_entity.hurt");
    public static final DeferredHolder<SoundEvent, SoundEvent> MOUNTAIN_FALL      = register("entity.mountain_entity.fall");
    public static final DeferredHolder<SoundEvent, SoundEvent> MOUNTAIN_ROOT_CUT  = register("entity.mountain_entity.root_cut");
    public static final DeferredHolder<SoundEvent, SoundEvent> MOUNTAIN_RISE     = register("entity.mountain_entity.rise");
    public static final DeferredHolder<SoundEvent, SoundEvent> MOUNTAIN_DEATH  = register("entity.mountain_entity.death");

    // --- Blood Mutant --------------------------------------------------
    public static final DeferredHolder<SoundEvent, SoundEvent> BLOOD_MUTANT_AMBIENT = register("entity.blood_mutant.ambient");
    public static final DeferredHolder<SoundEvent, SoundEvent> BLOOD_MUTANT_HURT   = register("entity.blood_mutant.hurt");
    public static final DeferredHolder<SoundEvent, SoundEvent> BLOOD_MUTANT_DEATH   = register("entity.blood_mutant.death");
    public static final DeferredHolder<SoundEvent, SoundEvent> BLOOD_MUTANT_RISE   = register("entity.blood_mutant.rise");

    // --- Aigorthal ----------------------------------------------------------
    public static final DeferredHolder<SoundEvent, SoundEvent> AIGORTHAL_AMBIENT = register("entity.aigorthal.ambient");
    public static final DeferredHolder<SoundEvent, SoundEvent> AIGORTHAL_STEP    = register("entity.aigorthal.step");
    public static final DeferredHolder<SoundEvent, SoundEvent> AIGORTHAL_PIERCE  = register("entity.aigorthal.pierce");
    public static final DeferredHolder<SoundEvent, SoundEvent> AIGORTHAL_STAB    = register("entity.aigorthal.stab");
    public static final DeferredHolder<SoundEvent, SoundEvent> AIGORTHAL_REAP    = register("entity.aigorthal.reap");
    public static final DeferredHolder<SoundEvent, SoundEvent> AIGORTHAL_GRASP   = register("entity.aigorthal.grasp");
    public static final DeferredHolder<SoundEvent, SoundEvent> AIGORTHAL_CHAIN   = register("entity.aigorthal.chain");
    public static final DeferredHolder<SoundEvent, SoundEvent> AIGORTHAL_LASH    = register("entity.aigorthal.lash");
    public static final DeferredHolder<SoundEvent, SoundEvent> AIGORTHAL_VOLLEY = register("entity.aigorthal.volley");
    public static final DeferredHolder<SoundEvent, SoundEvent> AIGORTHAL_THORN   = register("entity.aigorthal.thorn");
    public static final DeferredHolder<SoundEvent, SoundEvent> AIGORTHAL_DEVOUR  = register("entity.aigorthal.devour");
    public static final DeferredHolder<SoundEvent, SoundEvent> AIGORTHAL_FLARE   = register("entity.aigorthal.flare");
    public static final DeferredHolder<SoundEvent, SoundEvent> AIGORTHAL_SNUFF   = register("entity.aigorthal.snuff");
    public static final DeferredHolder<SoundEvent, SoundEvent> AIGORTHAL_RISE   = register("entity.aigorthal.rise");
    public static final DeferredHolder<SoundEvent, SoundEvent> AIGORTHAL_RING   = register("entity.aigorthal.ring");
    public static final DeferredHolder<SoundEvent, SoundEvent> AIGORTHAL_SCREAM = register("entity.aigorthal.scream");
    public static final DeferredHolder<SoundEvent, SoundEvent> AIGORTHAL_CORE   = register("entity.aigorthal.core");
    public static final DeferredHolder<SoundEvent, SoundEvent> AIGORTHAL_HURT  = register("entity.aigorthal.hurt");
    public static final DeferredHolder<SoundEvent, SoundEvent> AIGORTHAL_DEATH  = register("entity.aigorthal.death");
    public static final DeferredHolder<SoundEvent, SoundEvent> AIGORTHAL_DESCEND = register("entity.aigorthal.descend");

    /**
     * Declared last, so it is the final entry queued. A new sound can be added as another field
     * with a unique path anywhere below SOUNDS.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> AIGORTHAL_WHISPER = register("entity.aigorthal.whisper");
}
