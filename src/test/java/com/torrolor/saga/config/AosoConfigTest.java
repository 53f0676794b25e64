package com.torrolor.saga.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.mojang.authlib.GameProfile;
import com.torrolor.saga.combat.BossMemory;

import host.Launcher;

import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.config.ModConfig;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class AosoConfigTest {

    private static Launcher launcher;

    @BeforeAll
    static void start() throws Exception {
        launcher = Launcher.running();
    }

    @Test
    void theSpecIsTheModsLocalConfigUnderTheNamesItsFileUses() {
        ModConfig config = launcher.container.getConfigs().stream().filter(c -> c.spec() == AosoConfig.SPEC).findFirst().orElseThrow();
        assertEquals(ModConfig.Type.LOCAL, config.type());
        assertEquals(List.of("sigilEffects", "introCutscenes", "deathCutscenes", "aosoMenus", "cinematicSlowMotion", "bossMemory"),
                AosoConfig.SPEC.getValues().stream().map(v -> v.getPath()).toList());
        assertSame(AosoConfig.IntroMode.FIRST_TIME, AosoConfig.INTRO_CUTSCENES.getDefault());
    }

    @Test
    void turningBossMemoryOffBlanksWhatABossRemembers() {
        ServerPlayer player = new ServerPlayer(launcher.server.overworld(), new GameProfile(UUID.randomUUID(), "ConfigTest"));
        BossMemory.met(player, "aoso:falkreth");
        try {
            AosoConfig.BOSS_MEMORY.set(false);
            assertEquals(0, BossMemory.get(player, "aoso:falkreth").met());
        } finally {
            AosoConfig.BOSS_MEMORY.set(true);
        }
        assertEquals(1, BossMemory.get(player, "aoso:falkreth").met());
    }
}
