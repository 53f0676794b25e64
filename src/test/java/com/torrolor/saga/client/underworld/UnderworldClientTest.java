/*
 * Tests the underworld's client hooks by posting NeoForge viewport events and reading what the
 * mod's handlers leave in them. It also reads the ember's ember_angle item-model property. The fog
 * helper puts a camera on an entity at a chosen point and posts a RenderFog event with a far plane
 * of 192 for no fog type and 2 otherwise. Every expected far distance is measured against those
 * starting values. The palace test teleports the launcher's player into the Nether, and its
 * finally block sends them back with Ground.spawn.
 */
package com.torrolor.saga.client.underworld;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrolor.saga.Aoso;
import com.torrolor.saga.registry.AosoComponents;
import com.torrolor.saga.steam.SteamCity;
import com.torrolor.saga.underworld.Ground;
import com.torrolor.saga.underworld.Underworld;
import com.torrolor.saga.underworld.lords.HadesSerpent;
import com.torrolor.saga.underworld.lords.UnderworldLords;
import com.mojang.authlib.GameProfile;

import host.Launcher;

import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.item.properties.numeric.RangeSelectItemModelProperty;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Quaternionf;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The underworld's client side: the ember's needle, and the fogs of lava, Hades and the palace. */
class UnderworldClientTest {

    private static Launcher launcher;

    @BeforeAll
    static void start() throws Exception {
        launcher = Launcher.running();
    }

    @Test
    void theGuidingEmbersNeedlePointsAtTheTargetItsUseFound() {
        ServerLevel city = launcher.server.getLevel(SteamCity.STEAM_CITY);
        // A separate server player, so changing its rotation and held item does not touch the
        // launcher's player.
        ServerPlayer p = new ServerPlayer(city, new GameProfile(UUID.randomUUID(), "Ember"));
        p.snapTo(0.5, 48, 100.5, 0F, 0F);
        p.setYBodyRot(0F);
        ItemStack ember = new ItemStack(Underworld.GUIDING_EMBER.get());
        p.setItemInHand(InteractionHand.MAIN_HAND, ember);
        ember.getItem().use(city, p, InteractionHand.MAIN_HAND);
        // In Steam City the ember finds home, due south of the player.
        assertEquals(new BlockPos(0, 48, 206), ember.get(AosoComponents.EMBER_TARGET.get()).pos());

        // Builds the property the way the item model does: looked up by id and parsed from an
        // empty compound.
        RangeSelectItemModelProperty needle = launcher.rangeProperties.getProperties()
                .get(Aoso.id("ember_angle")).codec().parse(NbtOps.INSTANCE, new CompoundTag()).getOrThrow();
        ClientLevel level = Minecraft.getInstance().level;
        // Dead ahead reads 0 (or a whole turn); turned to face west the target is on the left.
        float ahead = needle.get(ember, level, p, 0);
        assertTrue(ahead < 1e-4F || ahead > 1 - 1e-4F, "ahead " + ahead);
        p.setYBodyRot(90F);
        // Turning the body 90 degrees moves the reading by a quarter turn, 1 − 0.25 = 0.75, with
        // the target now on the left.
        assertEquals(0.75F, needle.get(ember, level, p, 0), 1e-4F);
    }

    @Test
    void theHornedMaskThinsLavaFog() {
        ServerPlayer wearer = new ServerPlayer(launcher.server.overworld(), new GameProfile(UUID.randomUUID(), "Mask"));
        // Without the mask, lava fog keeps its 2-block far plane; with the mask, the handler
        // raises it to 18.
        assertEquals(2F, fog(wearer, FogType.LAVA, new Vec3(0, 80, 0)).getFarPlaneDistance());
        wearer.setItemSlot(EquipmentSlot.HEAD, new ItemStack(UnderworldLords.HORNED_MASK.get()));
        assertEquals(18F, fog(wearer, FogType.LAVA, new Vec3(0, 80, 0)).getFarPlaneDistance());
        // Water is left as it is.
        assertEquals(2F, fog(wearer, FogType.WATER, new Vec3(0, 80, 0)).getFarPlaneDistance());
    }

    @Test
    void aLivingSerpentNearbyPullsTheFogInUntilItIsGone() {
        Minecraft mc = Minecraft.getInstance();
        HadesSerpent serpent = UnderworldLords.HADES_SERPENT.get().create(mc.level, EntitySpawnReason.COMMAND);
        // Places the serpent 40 blocks along x from the player, at the same height.
        serpent.snapTo(mc.player.getX() + 40, mc.player.getY(), mc.player.getZ(), 0F, 0F);
        mc.level.addFreshEntity(serpent);
        try {
            // After 40 ticks the fog must be pulled in below the 192 default but not below 120.
            launcher.tick(40);
            float far = fog(mc.player, FogType.NONE, mc.player.position()).getFarPlaneDistance();
            assertTrue(far < 192F && far >= 120F, "far " + far);
        } finally {
            // Discarded in finally, so a failed assertion does not leave the serpent in the level
            // for later tests.
            serpent.discard();
        }
        // 120 ticks after the serpent is gone, the fog is back to the full 192 default.
        launcher.tick(120);
        assertEquals(192F, fog(mc.player, FogType.NONE, mc.player.position()).getFarPlaneDistance());
    }

    @Test
    void thePalaceInTheNetherOpensTheFogAndReddensIt() {
        Minecraft mc = Minecraft.getInstance();
        launcher.player.teleportTo(launcher.server.getLevel(Level.NETHER), 0.5, 80, -360.5, Set.of(), 0f, 0f, true);
        try {
            ViewportEvent.RenderFog inside = fog(mc.player, FogType.NONE, new Vec3(0, 80, -360));
            // At the palace the far plane is 200 and the event is marked cancelled. The 148
            // expected 108 blocks out is the midpoint of 200 and the 96 seen above the palace: 96
            // + 0.5 × 104 = 148.
            assertEquals(200F, inside.getFarPlaneDistance());
            assertTrue(inside.isCanceled());
            // 108 blocks out the palace is half felt.
            assertEquals(148F, fog(mc.player, FogType.NONE, new Vec3(108, 80, -360)).getFarPlaneDistance(), 1e-3F);
            // Above it, the Nether's own ash haze closes in.
            assertEquals(96F, fog(mc.player, FogType.NONE, new Vec3(0, 130, -360)).getFarPlaneDistance());
            Camera camera = camera(mc.player, new Vec3(0, 80, -360));
            // The colour event starts from grey 0.5 at the palace and from white 1.0 above it; the
            // handler leaves red at 0.16 and at 0.2.
            var colour = NeoForge.EVENT_BUS.post(new ViewportEvent.ComputeFogColor(camera, 0F, 0.5F, 0.5F, 0.5F));
            assertEquals(0.16F, colour.getRed(), 1e-5F);
            colour = NeoForge.EVENT_BUS.post(new ViewportEvent.ComputeFogColor(camera(mc.player, new Vec3(0, 130, -360)), 0F, 1F, 1F, 1F));
            assertEquals(0.2F, colour.getRed(), 1e-6F);
        } finally {
            // Returns the player to the ground spawn whether or not the assertions passed.
            Ground.spawn(launcher.player);
        }
    }

    /** The fog a frame sets up for a camera on {@code entity} at {@code at}, from a 2..192 default. */
    private static ViewportEvent.RenderFog fog(net.minecraft.world.entity.Entity entity, FogType type, Vec3 at) {
        // The far-plane defaults: 192 for open air and 2 for any fluid.
        float far = type == FogType.NONE ? 192F : 2F;
        return NeoForge.EVENT_BUS.post(new ViewportEvent.RenderFog(camera(entity, at), 0F, type, 0F, far));
    }

    private static Camera camera(net.minecraft.world.entity.Entity entity, Vec3 at) {
        Camera camera = new Camera();
        // An identity quaternion, so the camera has no rotation of its own.
        camera.setup(entity, at, new Quaternionf());
        return camera;
    }
}
