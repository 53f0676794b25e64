/*
 * Loads each shipped .anim file through AnimSet.load with the channel table of its model. For
 * every clip the model is listed as naming, it asserts the clip exists and moves at least one
 * channel. Rows flagged as reacting also get every non-null name in Poise.CLIPS. A further test
 * pins the exact error raised for an absent file.
 */
package com.torrolor.saga.anim;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.params.provider.Arguments.arguments;

import com.torrolor.saga.client.everglow.KeeperModel;
import com.torrolor.saga.client.model.*;
import com.torrolor.saga.client.underworld.HadesModel;
import com.torrolor.saga.client.underworld.HefastosModel;
import com.torrolor.saga.entity.boss.Poise;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

/** The shipped .anim files, each loaded as its model loads it and played clip by clip. */
class ShippedAnimsTest {

    /** The clips each model names: its clipOf table, its own plays and mixes, and intro/death. */
    static Stream<Arguments> models() {
        // Each row is the file name, the model's channel table, whether Poise reaction clips
        // apply, and the clip names separated by spaces. The two hades files share HadesModel's
        // channels.
        return Stream.of(
                arguments("priest", PriestModel.CHANNELS, true,
                        "idle thread dagger gather rite eclipse blink stagger haul lash lash2 intro death"),
                arguments("aigorthal", AigorthalModel.CHANNELS, false, "idle graspR graspL pierce reapR reapL"
                        + " lash volley devour flare rise rings scream frenzy phase stagger intro vise rear death"),
                arguments("ruin", RuinWhispererModel.CHANNELS, true,
                        "idle calm run charge scream swipe claws claws3 lunge grab hold intro death"),
                arguments("armored", ArmoredWhispererModel.CHANNELS, true,
                        "idle grab stun reach swat slam intro death"),
                arguments("thalaghor", ThalaghorModel.CHANNELS, true,
                        "idle spray ritual reel rend whirl impale slashR slashL lunge intro death"),
                arguments("falkreth", FalkrethModel.CHANNELS, true, "idle stompR stompL slam sweep gaze cage"
                        + " embers stagger roar leap march verdict2 fall intro death"),
                arguments("mountain", MountainEntityModel.CHANNELS, true,
                        "idle rising plunge burrow leap trunks cage crush sweep clawR clawL intro death"),
                arguments("arash", ArashModel.CHANNELS, true,
                        "combo guard counter sidestep_r sidestep_l stare feint return"),
                arguments("chained", ChainedModel.CHANNELS, false,
                        "idle lash grasp hook slip taut pull echo stagger intro death"),
                arguments("echo", EchoWhispererModel.CHANNELS, false, "idle reading laugh found blow intro death"),
                arguments("silent", SilentWhispererModel.CHANNELS, true,
                        "idle windup strike shattered combo sweep intro death"),
                arguments("rotten", RottenModel.CHANNELS, true,
                        "idle rake rake2 sink under rise stuck stare roots deep gorge mire intro death"),
                arguments("mutant", BloodMutantModel.CHANNELS, false, "screech rush slash pounce flinch twitch"),
                arguments("keeper", KeeperModel.CHANNELS, true,
                        "idle emerge sweep slam prism volley ring reform combo leap intro death"),
                arguments("hades", HadesModel.CHANNELS, true, "sit rise stance combo hammer split volcano"
                        + " meteors charge stun grab gaze summon yield cataclysm unbind"),
                arguments("hades_serpent", HadesModel.CHANNELS, true,
                        "go emerge skim rise rear slam slam2 beam grab meteors coil collapse end"),
                arguments("hefastos", HefastosModel.CHANNELS, true, "idle reap hook spin leap meteors split"
                        + " crescent plunge execute rising temper bellows intro death"));
    }

    @ParameterizedTest(name = "{0}")
    @MethodSource("models")
    void everyClipTheModelNamesIsDeclaredAndMoves(String name, String[] channels, boolean reacts, String clips) {
        AnimSet set = AnimSet.load(name, channels);
        // Copied into a mutable list because the reaction names, with null slots of Poise.CLIPS
        // skipped, are appended next.
        List<String> names = new ArrayList<>(List.of(clips.split(" ")));
        // Models that mix BossAnim in play its reactions too.
        if (reacts) for (String c : Poise.CLIPS) if (c != null) names.add(c);
        // One buffer reused for every clip; it is zeroed before each sample so a clip is not
        // credited with another's motion.
        float[] pose = new float[set.size()];
        for (String c : names) {
            assertTrue(set.has(c), name + ".anim lacks " + c);
            Clip clip = set.clip(c);
            Arrays.fill(pose, 0f);
            // Sampled 40% in at full weight (0.8 s into a 2 s clip) and not at 0, where a clip
            // keyed from rest reads all zeros.
            clip.addTo(pose, clip.length * 0.4f, 1f);
            boolean moved = false;
            // The 1e-4 threshold keeps float noise from passing as motion.
            for (float v : pose) moved |= Math.abs(v) > 1e-4f;
            assertTrue(moved, name + ": " + c + " moves nothing");
        }
    }

    @Test
    void aMissingFileIsFatal() {
        IllegalStateException e = assertThrows(IllegalStateException.class,
                () -> AnimSet.load("nobody", PriestModel.CHANNELS));
        // The message is matched exactly: the set name plus ".anim" after "missing animation file
        // ".
        assertEquals("missing animation file nobody.anim", e.getMessage());
    }
}
