package com.torrolor.saga.client.compat;

import com.torrolor.saga.Aoso;

import net.minecraft.client.KeyMapping;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;

/**
 * 키 매핑을 등록하고, 그 범주는 처음 한 번만 등록한다.
 */
public final class Keys {

    private Keys() {}

    /** 이 모드의 모든 키가 모이는 범주. */
    public static final KeyMapping.Category CATEGORY = new KeyMapping.Category(Aoso.id("aoso"));

    private static boolean registered;

    /**
     * 키와, 아직 안 했다면 그 범주를 등록한다.
     *
     * @param event   키 매핑 등록 이벤트.
     * @param mapping 등록할 키.
     */
    public static void register(final RegisterKeyMappingsEvent event, final KeyMapping mapping) {
        // The flag is never reset. Only the first call in the process registers CATEGORY, even
        // across later events.
        if (!registered) {
            registered = true;
            event.registerCategory(CATEGORY);
        }
        event.register(mapping);
    }
}
