package com.torrolor.saga.client.cutscene;

import com.torrolor.saga.client.compat.GuiGraphics;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.phys.Vec3;

/**
 * Guion de una cinemática: tomas de cámara, líneas, títulos, sonidos y efectos de
 * pantalla. Los tiempos van en segundos; la duración total se guarda en ticks
 * (20 por segundo).
 */
public final class Script {

    /** Marco de referencia para posiciones de cámara, sonidos y partículas. */
    public enum Frame { BOSS, PLAYER, TRACK }

    /** La forma de la curva con la que avanza una toma. SMOOTH por defecto. */
    public enum Ease { LINEAR, SMOOTH, IN, OUT }

    /** Una toma de cámara entre t0 y t1, configurada con métodos encadenables. */
    public static final class Shot {
        public final float t0;
        public final float t1;
        Frame eyeFrame = Frame.BOSS;
        Frame lookFrame = Frame.BOSS;
        Vec3 eye0 = Vec3.ZERO;
        Vec3 eye1;
        Vec3 look0 = Vec3.ZERO;
        Vec3 look1;
        float orbit0;
        float orbit1;
        float fov0 = 70f;
        // NaN = sin cambio a lo largo de la toma.
        float fov1 = Float.NaN;
        float roll0;
        float roll1 = Float.NaN;
        Ease ease = Ease.SMOOTH;
        float blend;

        Shot(float t0, float t1) {
            this.t0 = t0;
            this.t1 = t1;
        }

        public Shot eye(Frame eyeFrame, Vec3 eye0, Vec3 eye1) {
            this.eyeFrame = eyeFrame;
            this.eye0 = eye0;
            this.eye1 = eye1;
            return this;
        }

        public Shot look(Frame lookFrame, Vec3 look0, Vec3 look1) {
            this.lookFrame = lookFrame;
            this.look0 = look0;
            this.look1 = look1;
            return this;
        }

        /** Ojo fijo durante toda la toma. */
        public Shot eye(Frame frame, double x, double y, double z) { return eye(frame, new Vec3(x, y, z), null); }

        /** Punto de mira fijo durante toda la toma. */
        public Shot look(Frame frame, double x, double y, double z) { return look(frame, new Vec3(x, y, z), null); }

        public Shot orbit(float orbit0, float orbit1) {
            this.orbit0 = orbit0;
            this.orbit1 = orbit1;
            return this;
        }

        public Shot fov(float fov0, float fov1) {
            this.fov0 = fov0;
            this.fov1 = fov1;
            return this;
        }

        public Shot roll(float roll0, float roll1) {
            this.roll0 = roll0;
            this.roll1 = roll1;
            return this;
        }

        public Shot ease(Ease ease) {
            this.ease = ease;
            return this;
        }

        public Shot blend(float blend) {
            this.blend = blend;
            return this;
        }

        /**
         * u is the eased progress of the shot. A null end point holds the start value, as NaN does
         * for fov and roll.
         */
        Vec3 eye(float u) { return eye1 == null ? eye0 : eye0.lerp(eye1, u); }
        Vec3 look(float u) { return look1 == null ? look0 : look0.lerp(look1, u); }
        float fov(float u) { return Float.isNaN(fov1) ? fov0 : fov0 + (fov1 - fov0) * u; }
        float roll(float u) { return Float.isNaN(roll1) ? roll0 : roll0 + (roll1 - roll0) * u; }
        /**
         * Always interpolates. Both ends default to 0, so there is no orbit unless orbit() is
         * called.
         */
        float orbit(float u) { return orbit0 + (orbit1 - orbit0) * u; }
    }

    /** Cómo se presenta una línea; {@code withName} indica si se muestra el nombre. */
    public enum Style { VOICE, NARRATION, PLAYER, ECHO }

    public record Line(float t, float dur, String key, Style style, boolean withName) { }

    /** Título con nombre y subtítulo. */
    public record Title(float t, float dur, String nameKey, String subKey) { }

    public record Cue(float t, Supplier<SoundEvent> sound, float volume, float pitch,
                      Frame frame, Vec3 at, boolean ui) { }

    public record Range(float t0, float t1, float amount) { }

    /** Velo de color que pasa de la opacidad a0 a a1. */
    public record Fade(float t0, float t1, int rgb, float a0, float a1) { }

    /** Ráfaga de partículas en un instante, anclada a un marco de referencia. */
    public record Burst(float t, Supplier<ParticleOptions> particle, Frame frame,
                        Vec3 at, int count, Vec3 spread, double speed) { }

    @FunctionalInterface
    public interface Painter { void paint(GuiGraphics g, float t, float clock, int w, int h); }

    /** Capa de pantalla pintada entre t0 y t1. */
    public record Overlay(float t0, float t1, Painter painter) { }

    public final int ticks;
    public final int color;

    public float enter = 0, exit = 0;

    public final List<Shot> shots = new ArrayList<>();
    public final List<Line> lines = new ArrayList<>();
    public final List<Title> titles = new ArrayList<>();
    public final List<Cue> cues = new ArrayList<>();
    public final List<Range> shakes = new ArrayList<>();
    public final List<Range> mutes = new ArrayList<>();
    public final List<Range> greys = new ArrayList<>();
    public final List<Fade> fades = new ArrayList<>();
    public final List<Burst> bursts = new ArrayList<>();
    public final List<Overlay> overlays = new ArrayList<>();

    public Script(float seconds, int color) {
        // Rounded to whole ticks, so seconds() can differ from the value given: 2.53 s becomes 51
        // ticks, which is 2.55 s.
        this.ticks = Math.round(seconds * 20f);
        this.color = color;
    }

    public float seconds() { return ticks / 20f; }

    /** Duraciones de la entrada desde la cámara de juego y de la salida hacia ella. */
    public Script glide(float in, float out) { enter = in; exit = out; return this; }

    public Shot shot(float t0, float t1) {
        Shot s = new Shot(t0, t1);
        shots.add(s);
        return s;
    }

    public Script line(float t0, float hold, String key, Style s) { lines.add(new Line(t0, hold, key, s, false)); return this; }

    /** Línea que muestra también el nombre de quien habla. */
    public Script lineNamed(float t0, float hold, String key, Style s) { lines.add(new Line(t0, hold, key, s, true)); return this; }

    public Script title(float t0, float hold, String nameKey, String subKey) { titles.add(new Title(t0, hold, nameKey, subKey)); return this; }

    public Script sound(float t, Supplier<SoundEvent> id, float vol, float pitch, Frame anchor, double ox, double oy, double oz) {
        cues.add(new Cue(t, id, vol, pitch, anchor, new Vec3(ox, oy, oz), false));
        return this;
    }

    /** Sonido de interfaz, sin posición en el mundo. */
    public Script sound(float t, Supplier<SoundEvent> id, float vol, float pitch) {
        cues.add(new Cue(t, id, vol, pitch, Frame.PLAYER, Vec3.ZERO, true));
        return this;
    }

    public Script shake(float t0, float t1, float amount) { shakes.add(new Range(t0, t1, amount)); return this; }
    /**
     * The amount is unused here; in() only checks whether t falls inside a range.
     */
    public Script mute(float t0, float t1) { mutes.add(new Range(t0, t1, 1)); return this; }

    /** Pone la imagen en gris entre t0 y t1. */
    public Script grey(float t0, float t1) { greys.add(new Range(t0, t1, 1)); return this; }

    /** Capa de pantalla pintada por {@code paint} entre t0 y t1. */
    public Script overlay(float t0, float t1, Painter paint) {
        overlays.add(new Overlay(t0, t1, paint));
        return this;
    }

    public Script fade(float t0, float t1, int rgb, float fromA, float toA) {
        fades.add(new Fade(t0, t1, rgb, fromA, toA));
        return this;
    }

    /** Velo que nace opaco y se disipa. */
    public Script flash(float t0, float hold, int rgb) { return fade(t0, t0 + hold, rgb, 1f, 0f); }

    /** Ráfaga de partículas anclada al marco {@code anchor}. */
    public Script burst(float t, Supplier<ParticleOptions> particle, Frame anchor,
                        double ox, double oy, double oz, int count, double dx, double dy, double dz, double speed) {
        bursts.add(new Burst(t, particle, anchor, new Vec3(ox, oy, oz), count, new Vec3(dx, dy, dz), speed));
        return this;
    }

    /** Intensidad del temblor en t: cada rango decae en curva desde su inicio y gana el mayor. */
    static float shake(List<Range> list, float t) {
        // Ranges are half-open [t0, t1). Decay is 1 - u², so halfway through a range gives 0.75 of
        // its amount. a starts at 0, so negative amounts never win.
        float a = 0;
        for (Range r : list)
            if (t >= r.t0 && t < r.t1) {
                // Floors the length at 0.01 s, so a very short range cannot inflate u.
                float u = (t - r.t0) / Math.max(0.01f, r.t1 - r.t0);
                a = Math.max(a, r.amount * (1 - u * u));
            }
        return a;
    }

    static boolean in(List<Range> list, float t) {
        // Half-open as in shake(), so two ranges that meet at one instant never both match there.
        for (Range r : list) if (t >= r.t0 && t < r.t1) return true;
        return false;
    }

    /** La última toma ya empezada en t; la primera si ninguna empezó, null si no hay. */
    Shot shotAt(float t) {
        // The last match in list order wins, so this relies on shots being added in start order.
        // Before any shot starts, the first shot is used.
        Shot last = shots.isEmpty() ? null : shots.get(0);
        for (Shot s : shots) if (t >= s.t0) last = s;
        return last;
    }

    /** La toma anterior, o null si es la primera. */
    Shot before(Shot s) {
        // indexOf returns -1 for a shot not in the list, which also gives null.
        int i = shots.indexOf(s);
        return i > 0 ? shots.get(i - 1) : null;
    }

    static float ease(Ease ease, float u) {
        // Clamping holds the end values outside [0, 1]. SMOOTH is the same curve as Cine.ramp; at
        // u = 0.5, IN gives 0.25 and OUT gives 0.75.
        float x = Math.max(0f, Math.min(1f, u));
        return switch (ease) {
            case LINEAR -> x;
            case SMOOTH -> x * x * (3f - 2f * x);
            case IN -> x * x;
            case OUT -> 1f - (1f - x) * (1f - x);
        };
    }
}
