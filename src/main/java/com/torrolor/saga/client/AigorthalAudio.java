package com.torrolor.saga.client;

import com.torrolor.saga.Aoso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.sound.PlaySoundEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * AOSO: Aigorthal's sound design. Every Aigorthal sound event is a
 * composite: when one of his events plays, one or more quieter layer
 * sounds are queued to follow it, each after its own delay in ticks.
 *
 * <p>The layering is done from a listener: PlaySoundEvent fires on the
 * client for every sound about to play, and the layers are played from
 * the client tick once their tick has come.
 *
 * <p>Each layer follows the pitch of the sound it accompanies, scaled
 * by its own factor and varied by a few percent, and clamped to the
 * range a sound can play at.
 */
public final class AigorthalAudio {

    /**
     * Not instantiable; all state is static and shared by the two listeners.
     */
    private AigorthalAudio() {
    }

    /** One layer: which sound, how loud, its pitch factor, how many ticks late. */
    private record Layer(String event, float gain, float pitch, int delay) {}

    /**
     * A queued layer sound and the clock tick at or after which it plays.
     */
    private record Pending(SimpleSoundInstance sound, int at) {}

    /**
     * Keyed by sound path in the "aoso" namespace, such as "entity.aigorthal.scream"; each array
     * is queued in order.
     */
    private static final Map<String, Layer[]> LAYERS = new HashMap<>();
    /**
     * Filled by onPlay and drained by onTick; emptied whenever there is no level.
     */
    private static final List<Pending> PENDING = new ArrayList<>();
    private static final RandomSource RANDOM = RandomSource.create();
    /**
     * Client ticks counted since register; a layer is due at clock + delay.
     */
    private static int clock;

    static {
        // The vocalisations.
        addLayers("scream", layer("roar", 0.55F, 0.75F, 0), layer("growl", 0.4F, 0.75F, 3));
        addLayers("hurt", layer("hurt", 0.55F, 0.80F, 0));
        addLayers("death", layer("death", 0.6F, 0.80F, 0), layer("fall", 0.4F, 0.80F, 6));
        addLayers("devour", layer("bite", 0.65F, 0.80F, 0), layer("squish", 0.45F, 0.80F, 2));
        // His tread.
        addLayers("step", layer("step", 0.75F, 0.80F, 0), layer("tread", 0.4F, 0.80F, 1));
        // His weapons.
        addLayers("stab", layer("smash", 0.5F, 0.9F, 0), layer("impale", 0.5F, 0.9F, 0));
        addLayers("grasp", layer("impact", 0.6F, 0.80F, 0));
        addLayers("chain",
                layer("chain", 0.7F, 0.9F, 0),
                layer("chain", 0.5F, 0.85F, 3),
                layer("chain", 0.4F, 0.80F, 7));
        addLayers("lash", layer("chain", 0.8F, 0.9F, 0), layer("impact", 0.5F, 0.85F, 1));
        addLayers("ring", layer("bell", 0.5F, 0.80F, 0));
        addLayers("reap", layer("sweep", 0.6F, 0.80F, 0), layer("squish", 0.35F, 0.80F, 6));
        addLayers("rise", layer("bubbles", 0.5F, 0.80F, 0), layer("squish", 0.4F, 0.80F, 8));
        addLayers("flare", layer("fire", 0.6F, 0.80F, 0));
        addLayers("snuff", layer("fizz", 0.6F, 0.80F, 0));
        addLayers("thorn", layer("impale", 0.6F, 0.9F, 5));
        addLayers("volley", layer("bone", 0.6F, 0.80F, 0), layer("loose", 0.45F, 0.80F, 6));
        addLayers("pierce", layer("creak", 0.55F, 0.7F, 0));
        addLayers("core", layer("heart", 0.8F, 0.80F, 0));
        addLayers("descend", layer("emerge", 0.6F, 0.80F, 0));
    }

    /**
     * A second call with the same key replaces the earlier layers.
     */
    private static void addLayers(String key, Layer... layers) {
        LAYERS.put("entity.aigorthal." + key, layers);
    }

    /**
     * The event is resolved in the mod's namespace through Aoso.id when queued.
     */
    private static Layer layer(String event, float gain, float pitch, int delay) {
        return new Layer("layer.aigorthal." + event, gain, pitch, delay);
    }

    public static void register() {
        NeoForge.EVENT_BUS.addListener(AigorthalAudio::onPlay);
        NeoForge.EVENT_BUS.addListener(AigorthalAudio::onTick);
    }

    private static void onPlay(PlaySoundEvent event) {
        SoundInstance original = event.getSound();
        if (original == null) {
            return;
        }
        Identifier id = original.getIdentifier();
        // Sounds from other namespaces are never layered.
        if (!"aoso".equals(id.getNamespace())) {
            return;
        }
        Layer[] layers = LAYERS.get(id.getPath());
        if (layers == null) {
            return;
        }
        // Resolve the original first so its pitch is known.
        if (original.getOrResolve(Minecraft.getInstance().getSoundManager()) == null) {
            // A sound that does not resolve gets no layers either.
            return;
        }
        float base = original.getPitch();
        // For example, base pitch 1.0 and factor 0.75 give 0.7275 to 0.7725; the clamp only bites
        // at extreme base pitches.
        for (Layer layer : layers) {
            // The layer is held to a few percent around the original's pitch.
            float pitch = Mth.clamp(base * layer.pitch()
                    * (0.97F + RANDOM.nextFloat() * 0.06F), 0.5F, 2.0F);
            // The layer takes the original's source, attenuation, position and relative flag, so
            // it is heard from the same place; its own delay is 0 because timing comes from
            // PENDING.
            SimpleSoundInstance second = new SimpleSoundInstance(
                    Aoso.id(layer.event()), original.getSource(),
                    layer.gain(), pitch, RANDOM, false, 0,
                    original.getAttenuation(), original.getX(), original.getY(),
                    original.getZ(), original.isRelative());
            // Added at clock 5, delay 0 is due at 5 and delay 3 at 8; both play on the first tick
            // whose incremented clock reaches that value, so delays 0 and 1 both sound one tick
            // later.
            PENDING.add(new Pending(second, clock + layer.delay()));
        }
    }

    private static void onTick(ClientTickEvent.Post event) {
        // The clock advances even with nothing queued, so delays count from when the sound played.
        clock++;
        if (PENDING.isEmpty()) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            // Without a level, queued layers are dropped rather than played later in another
            // world.
            PENDING.clear();
            return;
        }
        // Walks backward so remove(i) never shifts an entry not yet visited.
        for (int i = PENDING.size() - 1; i >= 0; i--) {
            Pending pending = PENDING.get(i);
            if (clock >= pending.at()) {
                PENDING.remove(i);
                mc.getSoundManager().play(pending.sound());
            }
        }
    }
}
