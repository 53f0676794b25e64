package com.torrolor.saga.client.compat;

import com.mojang.logging.LogUtils;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import net.neoforged.fml.ModList;

import org.slf4j.Logger;

/**
 * Iris 와 리플렉션으로 이어지는 고리. Iris 가 없거나 연동이 한 번 실패하면 아무것도 하지 않는다.
 */
public final class IrisLink {

    private IrisLink() {}

    private static final Logger LOG = LogUtils.getLogger();

    /**
     * Once true, every later assign returns at once. Only the old-API path sets it, so a failure
     * on the new path alone never stops linking.
     */
    private static boolean broken;

    /**
     * {@code pipeline} 이 셰이더 패 아래에서 눈빛(eyes) 프로그램으로 그려지게 한다.
     */
    public static void asEyes(final RenderPipeline pipeline) {
        assign(pipeline, "ENTITIES_EYES", "EMISSIVE_ENTITIES");
    }

    /**
     * {@code pipeline} 이 셰이더 패 아래에서 어느 프로그램으로 그려질지 Iris 에 알린다. 새 Iris 의 길을 먼저 쓰고,
     * 그 길이 없으면 옛 API 로 간다.
     *
     * @param pipeline 그 자리에 놓을 파이프라인.
     * @param newName  새 Iris 의 {@code ShaderKey} 이름.
     * @param oldName  옛 Iris 의 {@code IrisProgram} 이름.
     */
    private static void assign(final RenderPipeline pipeline, final String newName,
            final String oldName) {
        // The mod check comes before any Class.forName, so no Iris class is looked up when Iris is
        // absent.
        if (broken || pipeline == null || !ModList.get().isLoaded("iris")) return;
        // 새 Iris: IrisPipelines.assignPipeline(pipeline, ShaderKey).
        try {
            final Class<?> shaderKey = Class.forName("net.irisshaders.iris.pipeline.programs.ShaderKey");
            final Class<?> pipelines = Class.forName("net.irisshaders.iris.pipeline.IrisPipelines");
            // An InvocationTargetException whose cause is not an IllegalStateException falls
            // through to the old API instead of ending here.
            pipelines.getMethod("assignPipeline", RenderPipeline.class, shaderKey)
                    .invoke(null, pipeline, constant(shaderKey, newName));
            LOG.info("[AOSO] Iris: {} is drawn as {} under shader packs", pipeline.getLocation(), newName);
            return;
        } catch (final InvocationTargetException bad) {
            // IllegalStateException 은 결함으로 치지 않고 조용히 끝낸다.
            if (bad.getCause() instanceof IllegalStateException) return;
        } catch (final Throwable ignore) {
            // 이 Iris 에는 그 길이 없다 — 옛 API 로 간다.
        }
        // 옛 Iris: IrisApi.assignPipeline(pipeline, IrisProgram).
        try {
            final Class<?> api = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
            final Class<?> program = Class.forName("net.irisshaders.iris.api.v0.IrisProgram");
            final Object iris = api.getMethod("getInstance").invoke(null);
            api.getMethod("assignPipeline", RenderPipeline.class, program)
                    .invoke(iris, pipeline, constant(program, oldName));
            LOG.info("[AOSO] Iris: {} is drawn as the program {} under shader packs",
                    pipeline.getLocation(), oldName);
        } catch (final InvocationTargetException bad) {
            // An IllegalStateException leaves broken unset, so the next call tries both paths
            // again.
            if (!(bad.getCause() instanceof IllegalStateException)) {
                broken = true;
                LOG.warn("[AOSO] Iris: could not tell it how to draw {}: {}",
                        pipeline.getLocation(), String.valueOf(bad.getCause()));
            }
        } catch (final Throwable bad) {
            broken = true;
            LOG.warn("[AOSO] Iris: could not tell it how to draw {}: {}",
                    pipeline.getLocation(), bad.toString());
        }
    }

    /** 이름으로 열거 상수를 얻는다. */
    private static Object constant(final Class<?> enumType, final String name) {
        // This throws IllegalArgumentException for an unknown name. On the new path that falls
        // through to the old API; on the old path it sets broken.
        return Enum.valueOf((Class<Enum>) enumType, name);
    }

    private static boolean shadowLooked;
    private static BooleanSupplier shadowPass;

    /**
     * Iris 가 지금 그림자 패스를 그리는 중인가. 처음 부를 때 한 번만 Iris 를 찾아 두고, Iris 가 없으면 늘 거짓이다.
     */
    public static boolean shadowPass() {
        // The flag is set before the lookup, so a failed lookup is never retried. shadowPass stays
        // null and this returns false for the rest of the run.
        if (!shadowLooked) {
            shadowLooked = true;
            if (ModList.get().isLoaded("iris")) {
                try {
                    final Class<?> api = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
                    final Object iris = api.getMethod("getInstance").invoke(null);
                    final var method = api.getMethod("isRenderingShadowPass");
                    // The instance and method are looked up once. A failing call yields false for
                    // that call only.
                    shadowPass = () -> {
                        try {
                            return (boolean) method.invoke(iris);
                        } catch (final ReflectiveOperationException | RuntimeException ignored) {
                            return false;
                        }
                    };
                } catch (final Throwable bad) {
                    LOG.warn("[AOSO] Iris: could not ask it about its shadow pass: {}", bad.toString());
                }
            }
        }
        return shadowPass != null && shadowPass.getAsBoolean();
    }

    private static boolean packLooked;
    private static BooleanSupplier packInUse;

    /**
     * 지금 셰이더 패가 쓰이고 있는가. 처음 부를 때 한 번만 Iris 를 찾아 두고, Iris 가 없으면 늘 거짓이다.
     */
    public static boolean packInUse() {
        // Same one-shot lookup as shadowPass. A failed lookup leaves packInUse null, so this
        // returns false for good.
        if (!packLooked) {
            packLooked = true;
            if (ModList.get().isLoaded("iris")) {
                try {
                    final Class<?> api = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
                    final Object iris = api.getMethod("getInstance").invoke(null);
                    final var method = api.getMethod("isShaderPackInUse");
                    packInUse = () -> {
                        try {
                            return (boolean) method.invoke(iris);
                        } catch (final ReflectiveOperationException | RuntimeException ignored) {
                            return false;
                        }
                    };
                } catch (final Throwable bad) {
                    LOG.warn("[AOSO] Iris: could not ask it whether a shader pack is in use: {}", bad.toString());
                }
            }
        }
        return packInUse != null && packInUse.getAsBoolean();
    }
}
