package com.torrolor.saga.client.compat;

import com.torrolor.saga.Aoso;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.culling.Frustum;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;

/**
 * 세계를 그리는 단계마다 등록된 그리기를 부른다.
 */
public final class LevelStage {

    /** 그리기가 불리는 단계. */
    public enum Stage {
        AFTER_SKY,
        AFTER_SOLID_BLOCKS,
        AFTER_ENTITIES,
        AFTER_BLOCK_ENTITIES,
        AFTER_TRANSLUCENT_BLOCKS,
        AFTER_PARTICLES,
        AFTER_WEATHER,
        AFTER_LEVEL
    }

    /**
     * Listeners run in registration order, and every one runs at every stage.
     */
    private static final List<Consumer<LevelStage>> LISTENERS = new ArrayList<>();
    private static boolean hooked;

    private final Stage stage;
    private final Matrix4f modelView;
    private final LevelRenderer levelRenderer;

    private LevelStage(final Stage stage, final Matrix4fc modelView, final LevelRenderer levelRenderer) {
        this.stage = stage;
        // 받은 행렬을 복사해 둔다.
        this.modelView = new Matrix4f(modelView);
        this.levelRenderer = levelRenderer;
    }

    /**
     * 단계마다 불릴 그리기를 건다. 처음 부를 때 이벤트 고리를 단다.
     *
     * @param listener 단계마다 불리는 그리기.
     */
    public static void listen(final Consumer<LevelStage> listener) {
        // The listener is added before the hooked check, so later listeners join the existing
        // hooks.
        LISTENERS.add(listener);
        if (hooked) return;
        hooked = true;
        // 셰이더 패가 없을 때는 하늘 직후에 AFTER_SKY 를 부른다. 패가 쓰이면 LateSky 가 대신 부른다.
        NeoForge.EVENT_BUS.addListener((RenderLevelStageEvent.AfterSky sky) -> {
            // This fires only when no pack is in use; LateSky fires AFTER_SKY when one is. For a
            // given packInUse answer, only one of the two paths runs. AFTER_SKY is seeded with
            // identity.
            if (!IrisLink.packInUse()) fire(sky, new Matrix4f(), Stage.AFTER_SKY);
        });
        LateSky.hook();
        // One AfterTranslucentBlocks event fires these four stages in this order, seeded with the
        // event's model-view. AFTER_SOLID_BLOCKS, AFTER_BLOCK_ENTITIES and
        // AFTER_TRANSLUCENT_BLOCKS are never fired.
        NeoForge.EVENT_BUS.addListener((RenderLevelStageEvent.AfterTranslucentBlocks level) -> fire(level,
                level.getModelViewMatrix(),
                Stage.AFTER_ENTITIES,
                Stage.AFTER_PARTICLES,
                Stage.AFTER_WEATHER,
                Stage.AFTER_LEVEL));
    }

    /**
     * 셰이더 패가 쓰일 때 {@link LateSky} 에서 늦게 {@code AFTER_SKY} 를 부른다.
     */
    static void fireLate(final RenderLevelStageEvent.AfterLevel level) {
        // With no listeners this skips fire, which would otherwise still reset Gl.
        if (LISTENERS.isEmpty()) return;
        fire(level, new Matrix4f(), Stage.AFTER_SKY);
    }

    /**
     * 주어진 단계마다 모든 그리기를 부른다. 그리기마다 {@link Gl} 상태를 {@code seed} 로 되돌린다.
     *
     * @param level  그리기 단계 이벤트.
     * @param seed   그리기마다 {@link Gl#reset} 에 넘길 행렬.
     * @param stages 부를 단계들.
     */
    private static void fire(final RenderLevelStageEvent level, final Matrix4fc seed,
            final Stage... stages) {
        if (Minecraft.getInstance().level == null) return;

        for (final Stage stage : stages) {
            // One context per stage is shared by all listeners. Its model-view is copied here, so
            // later changes to the event matrix don't reach it.
            final LevelStage context = new LevelStage(stage,
                    level.getModelViewMatrix(),
                    level.getLevelRenderer());
            for (final Consumer<LevelStage> consumer : LISTENERS) {
                // Resetting before each listener keeps one listener's Gl state from leaking into
                // the next.
                Gl.reset(seed);
                try {
                    consumer.accept(context);
                } catch (final RuntimeException trouble) {
                    Aoso.LOG.error("AOSO: drawing at {} failed", stage, trouble);
                }
            }
        }
        // This leaves Gl at identity once all stages are done.
        Gl.reset(new Matrix4f());
    }

    /** 지금 단계. */
    public Stage getStage() {
        return stage;
    }

    /** 늘 새 빈 PoseStack 을 준다. */
    public PoseStack getPoseStack() {
        // A new stack is made on each call, so pushes by one caller are never seen by another.
        return new PoseStack();
    }

    /** 이벤트의 모델-뷰 행렬의 복사본. */
    public Matrix4f getModelViewMatrix() {
        // The copy lets callers change the result without touching the stored matrix.
        return new Matrix4f(modelView);
    }

    /** 단위 행렬을 준다. */
    public Matrix4f getProjectionMatrix() {
        return new Matrix4f();
    }

    public Camera getCamera() {
        return Minecraft.getInstance().gameRenderer.mainCamera();
    }

    public DeltaTracker getPartialTick() {
        return Minecraft.getInstance().getDeltaTracker();
    }

    /** 세계의 게임 시간, 세계가 없으면 0. */
    public int getRenderTick() {
        final ClientLevel level = Minecraft.getInstance().level;
        // The cast to int wraps once game time passes 2^31 - 1 ticks.
        return level == null ? 0 : (int) level.getGameTime();
    }

    public Frustum getFrustum() {
        return Minecraft.getInstance().gameRenderer.gameRenderState().levelRenderState.cameraRenderState.cullFrustum;
    }

    public LevelRenderer getLevelRenderer() {
        return levelRenderer;
    }
}
