package com.torrolor.saga.client.cutscene;

/**
 * Curvas de tiempo compartidas.
 */
public final class Cine {

    private Cine() {
    }

    /** Rampa suave de 0 a 1 entre {@code t0} y {@code t1}. */
    public static float ramp(float t, float t0, float t1) {
        float k = Math.max(0f, Math.min(1f, (t - t0) / (t1 - t0)));
        // Smoothstep of the clamped fraction, flat at both ends; k = 0.25 gives 0.15625.
        return k * k * (3f - 2f * k);
    }

    /** Vale 1 dentro de [a, b], con subida y bajada suaves a cada lado. */
    public static float window(float t, float a, float b, float fadeIn, float fadeOut) {
        if (t < a || t > b) {
            return 0f;
        }
        return Math.min(ramp(t, a, a + fadeIn), 1f - ramp(t, b - fadeOut, b));
    }

    /** Pico breve que se abre rápido y se apaga. */
    public static float pulse(float t, float at, float width) {
        if (t < at || t > at + width) {
            return 0f;
        }
        float k = (t - at) / width;
        // Rises linearly to full by k = 0.125, then decays as (1 - k)²: 0.77 at k = 0.125.
        return Math.min(1f, k * 8f) * (1f - k) * (1f - k);
    }
}
