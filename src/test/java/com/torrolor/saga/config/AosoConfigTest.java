package com.torrolor.saga.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import host.Launcher;

import java.util.List;

import net.neoforged.fml.config.ModConfig;

import org.junit.jupiter.api.Test;

class AosoConfigTest {

    @Test
    void theSpecIsTheModsLocalConfigUnderTheNamesItsFileUses() throws Exception {
        ModConfig config = Launcher.running().container.getConfigs().stream().filter(c -> c.spec() == AosoConfig.SPEC).findFirst().orElseThrow();
        assertEquals(ModConfig.Type.LOCAL, config.type());
        assertEquals(List.of("sigilEffects", "introCutscenes", "deathCutscenes", "aosoMenus", "cinematicSlowMotion", "bossMemory"),
                AosoConfig.SPEC.getValues().stream().map(v -> v.getPath()).toList());
        assertSame(AosoConfig.IntroMode.FIRST_TIME, AosoConfig.INTRO_CUTSCENES.getDefault());
    }
}
