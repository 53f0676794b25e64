package com.torrolor.saga.client;

import com.mojang.logging.LogUtils;

import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import net.neoforged.fml.ModList;

import org.slf4j.Logger;

/**
 * Asks Iris about its shader pack through reflection, so Iris stays an optional
 * dependency. Without Iris loaded, or when the lookup fails, every answer is no.
 */
public final class IrisLink {

    /**
     * Set before the lookup runs, so a failed or skipped lookup is never retried and both
     * suppliers stay null.
     */
    private static final Logger LOG = LogUtils.getLogger();

    private static BooleanSupplier packInUse;
    private static BooleanSupplier shadowPass;
    private static boolean looked;

    private IrisLink() {
    }

    private static void look() {
        if (looked) {
            return;
        }
        looked = true;
        if (!ModList.get().isLoaded("iris")) {
            return;
        }
        try {
            Class<?> api = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
            Object instance = api.getMethod("getInstance").invoke(null);
            packInUse = asker(api.getMethod("isShaderPackInUse"), instance);
            shadowPass = asker(api.getMethod("isRenderingShadowPass"), instance);
        } catch (Throwable t) {
            // Loaded yet not answering: say so, and stop asking.
            LOG.warn("[AOSO] Iris: could not ask it about its shader pack: {}", t.toString());
        }
    }

    /**
     * Wraps a no-argument Boolean method; a failure or a null result answers no for that call
     * only, and later calls still ask.
     */
    private static BooleanSupplier asker(Method method, Object instance) {
        return () -> {
            try {
                return (Boolean) method.invoke(instance);
            } catch (ReflectiveOperationException | RuntimeException e) {
                return false;
            }
        };
    }

    /** Whether a shader pack is active. */
    public static boolean packInUse() {
        look();
        // Null means Iris is not loaded or the lookup failed.
        return packInUse != null && packInUse.getAsBoolean();
    }

    /** Whether Iris is drawing the shadow map right now; no when Iris is absent. */
    public static boolean shadowPass() {
        look();
        return shadowPass != null && shadowPass.getAsBoolean();
    }
}
