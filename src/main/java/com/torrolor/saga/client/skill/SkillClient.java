/*
 * Handles the client side of combat skills: a key that opens the skill screen, and a mid-air jump
 * that changes the player's motion locally and then tells the server. `register` adds the key
 * mapping on the given bus and replaces the local skill state whenever a sync arrives. It also
 * adds a per-tick handler and a logout reset on the global NeoForge bus. The tick handler reads
 * that shared static state.
 */
package com.torrolor.saga.client.skill;

import com.torrolor.saga.client.compat.Keys;
import com.torrolor.saga.skill.SkillNet;
import com.torrolor.saga.skill.Skills;
import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

/**
 * 客户端侧的战斗技艺：Y 打开技艺谱；空中按跳跃 = 风之步（客户端立即施加位移，并通知服务端）。
 */
public final class SkillClient {
    private SkillClient() {}

    /** 技艺谱按键，默认 Y。 */
    public static final KeyMapping OPEN = new KeyMapping("key.aoso.skills", InputConstants.Type.KEYBOARD, InputConstants.KEY_Y, Keys.CATEGORY);

    /** 本端的技艺状态副本，服务端同步后刷新。 */
    static Skills.State state = new Skills.State();

    /**
     * Jump key state from the previous tick, so a leap fires only on the tick the key goes down,
     * not while it is held.
     */
    private static boolean wasJump;
    /**
     * Set by a leap and cleared only when the player stops being airborne, which allows one leap
     * per time in the air.
     */
    private static boolean airLeapt;
    /**
     * Counts consecutive airborne ticks and resets to 0 whenever any airborne condition fails.
     */
    private static int airTicks;

    public static void register(IEventBus bus) {
        bus.addListener((RegisterKeyMappingsEvent e) -> Keys.register(e, OPEN));
        // Each sync replaces the whole state with one loaded from the payload; it is not merged.
        SkillNet.onSync = sync -> state = Skills.State.load(sync.state());

        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post e) -> tick());
        // Clearing the state on logout keeps skill ranks from one session out of the next.
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut e) -> state = new Skills.State());
    }

    /** 打开技艺谱。 */
    public static void open() {
        Minecraft.getInstance().gui.setScreen(new SkillScreen());
    }

    private static void tick() {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (player == null) return;

        // Drains every queued click in one tick; clicks made while a screen is already open are
        // used up without effect.
        while (OPEN.consumeClick()) {
            if (mc.gui.screen() == null) open();
        }

        // 风之步：空中再次起跳 → 前扑 + 二段跳，本地立即生效，再通知服务端。
        boolean airborne = !player.onGround() && !player.isInWater() && !player.isInLava()
                && !player.isPassenger() && !player.onClimbable()
                && !player.getAbilities().flying && !player.getAbilities().mayfly;
        // After leaving the ground, airTicks reads 1, 2, 3 on successive ticks, so the `airTicks >
        // 2` test first passes on the third airborne tick.
        if (airborne) airTicks++; else { airLeapt = false; airTicks = 0; }

        boolean jump = mc.options.keyJump.isDown();
        // The leap needs a fresh press, at least three airborne ticks, no earlier leap in this
        // airborne span, no open screen and a rank above zero in "agi_wind".
        if (jump && !wasJump && airborne && airTicks > 2 && !airLeapt
                && mc.gui.screen() == null && state.rank("agi_wind") > 0) {
            airLeapt = true;
            Vec3 v = player.getDeltaMovement();
            // Horizontal speed grows by 1.2 and vertical speed is set to 0.62 whatever the fall
            // speed, so (0.3, -0.5, 0) becomes (0.36, 0.62, 0).
            player.setDeltaMovement(v.x * 1.20D, 0.62D, v.z * 1.20D);
            // Fall distance is reset so any later fall is measured from the leap.
            player.fallDistance = 0.0F;
            ClientPacketDistributor.sendToServer(new SkillNet.Leap());
        }
        // This runs every tick, leap or not, so the edge test stays correct.
        wasJump = jump;
    }
}
