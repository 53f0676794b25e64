/*
 * Keeps at most one looping sound per entity and sound event, tracked in a static map and played
 * through the client sound manager. keep creates a Loop only when no live one exists under that
 * key. Each tick the loop samples gain, clamps it to 0..1 and eases its volume toward it, while
 * following the entity's mid-height. It stops and drops its own map entry once the target is zero
 * and volume falls below 0.01.
 */
package com.torrolor.saga.client.fx;

import java.util.HashMap;
import java.util.Map;
import java.util.function.ToDoubleFunction;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;

/**
 * 跟随实体的循环音:音量按强度 gain(0..1) 渐起渐弱。
 *
 * <p>同一实体同一音效只放一份;实体消失或 gain 归零后淡出自停。
 * gain 可离散阶跃,渐变由本类平滑承担。
 */
public final class LoopSounds {

    private LoopSounds() {}

    /**
     * Record equality on entity id and event makes repeated keep calls for the same pair hit one
     * map entry.
     */
    private record Key(int id, SoundEvent ev) {}

    private static final Map<Key, Loop> PLAYING = new HashMap<>();

    /**
     * 开始一段循环音;同一实体同一音效已在放则不重复。
     * @param gain 每 tick 采样的目标强度 0..1
     */
    public static <E extends Entity> void keep(E entity, SoundEvent ev, float pitch, ToDoubleFunction<E> gain) {
        Key key = new Key(entity.getId(), ev);
        Loop cur = PLAYING.get(key);
        // A loop under the same key that is stopped or no longer active in the sound manager is replaced by a new one.
        if (cur != null && !cur.isStopped() && Minecraft.getInstance().getSoundManager().isActive(cur)) return;
        // The gain is rewrapped to accept Entity, since Loop only ever applies it to the entity
        // passed here.
        Loop loop = new Loop(entity, ev, pitch, e -> gain.applyAsDouble((E) e), key);
        PLAYING.put(key, loop);
        Minecraft.getInstance().getSoundManager().play(loop);
    }

    private static final class Loop extends AbstractTickableSoundInstance {
        private final Entity source;
        private final ToDoubleFunction<Entity> gain;
        private final Key key;
        private float cur;

        Loop(Entity source, SoundEvent ev, float pitch, ToDoubleFunction<Entity> gain, Key key) {
            super(ev, SoundSource.HOSTILE, RandomSource.create());
            this.source = source;
            this.gain = gain;
            this.key = key;
            this.looping = true;
            this.delay = 0;
            this.volume = 0;
            this.pitch = pitch;
            this.x = source.getX();
            this.y = source.getY() + source.getBbHeight() * 0.5;
            this.z = source.getZ();
        }

        @Override public boolean canStartSilent() { return true; } // 音量从 0 起也要开始播放

        @Override
        public void tick() {
            float want = source.isRemoved() || !source.isAlive() ? 0
                    : (float) Math.max(0, Math.min(1, gain.applyAsDouble(source)));
            // Eases by a fraction of the gap, e.g. target 1 from 0 gives 0.08, then 0.1536.
            cur += (want - cur) * (want > cur ? 0.08f : 0.05f); // 起急落缓
            volume = cur;
            x = source.getX();
            y = source.getY() + source.getBbHeight() * 0.5;
            z = source.getZ();
            if (want <= 0 && cur < 0.01f) {
                stop();
                // Removes only while the key still maps to this loop, so a newer loop stored by
                // keep survives.
                PLAYING.remove(key, this);
            }
        }
    }
}
