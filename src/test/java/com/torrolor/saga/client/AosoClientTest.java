/*
 * Runs client-side checks against the launcher's recorded registrations and against live event
 * handlers. using() builds a fresh LocalPlayer in the client level, puts the stack in its main
 * hand, starts using it and ticks it by hand. zoom() posts an FOV event at modifier 1 for that
 * player. Together they drive the energy bow zoom and the hammer eye and overcharged model
 * properties, which read the use time of the player passed in. Other tests check that every mod
 * entity type has a renderer, that the listed block entities, GUI layers, keys, special renderers,
 * skies, fluid model and particle are registered, and the fog and colour under blood.
 */
package com.torrolor.saga.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrolor.saga.Aoso;
import com.torrolor.saga.client.compat.Keys;
import com.torrolor.saga.hope.LastHope;
import com.torrolor.saga.registry.AosoComponents;
import com.torrolor.saga.registry.AosoFluids;
import com.torrolor.saga.registry.AosoItems;
import com.torrolor.saga.registry.AosoParticles;
import com.torrolor.saga.registry.AosoWorld;
import com.mojang.authlib.GameProfile;

import host.Launcher;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.fog.FogData;
import net.minecraft.client.renderer.item.properties.conditional.ConditionalItemModelProperty;
import net.minecraft.client.renderer.item.properties.numeric.RangeSelectItemModelProperty;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.client.event.ComputeFovModifierEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.fluids.FluidType;

import org.joml.Vector4f;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class AosoClientTest {

    private static Launcher launcher;

    @BeforeAll
    static void start() throws Exception {
        launcher = Launcher.running();
    }

    /** A fresh client player holding {@code stack} and using it for {@code ticks} ticks. */
    static LocalPlayer using(ItemStack stack, int ticks) {
        // A random UUID gives each call its own player.
        LocalPlayer p = new LocalPlayer(Minecraft.getInstance().level, new GameProfile(UUID.randomUUID(), "Holder"));
        p.setItemInHand(InteractionHand.MAIN_HAND, stack);
        p.startUsingItem(InteractionHand.MAIN_HAND);
        // The player's own tick advances its use time, one tick per loop pass.
        for (int i = 0; i < ticks; i++) p.tick();
        return p;
    }

    @Test
    void everyVisualTheClientRegistersIsWhereTheLauncherReadsIt() {
        // every entity type of the mod gets a renderer, and each renderer was built from its layers
        Set<Identifier> rendered = launcher.renderers.getEntityRenderers().keySet().stream()
                .map(BuiltInRegistries.ENTITY_TYPE::getKey).collect(Collectors.toSet());
        // Only ids in the aoso namespace must have a renderer; vanilla types are skipped.
        for (Identifier id : BuiltInRegistries.ENTITY_TYPE.keySet())
            if (id.getNamespace().equals("aoso")) assertTrue(rendered.contains(id), "no renderer for " + id);
        assertTrue(launcher.renderers.getBlockEntityRenderers().keySet()
                .containsAll(List.of(AosoWorld.SEAL_SOCKET_BE.get(), LastHope.BALANCE_BE.get())));

        Set<String> gui = launcher.guiLayers.getLayers().stream().map(l -> l.id().getPath()).collect(Collectors.toSet());
        assertTrue(gui.containsAll(List.of("eclipse", "menu_dissolve", "shackles", "cutscene")), gui.toString());
        // Exactly these three keys are registered, no more.
        assertEquals(Set.of("key.aoso.call_kazanov", "key.aoso.quests", "key.aoso.skills"),
                launcher.keys.getMappings().stream().map(k -> k.getName()).collect(Collectors.toSet()));
        // All keys share the one category.
        assertEquals(List.of(Keys.CATEGORY), launcher.keys.getCategories());

        assertTrue(launcher.specials.getRenderers().keySet().containsAll(
                List.of(Aoso.id("energy_bow"), Aoso.id("abyss_greatsword"), Aoso.id("last_hope"))));
        assertTrue(launcher.skies.getSkyboxRenderers().keySet().containsAll(
                List.of(Aoso.id("whisper_sector"), Aoso.id("blood_sector"))));
        assertNotNull(launcher.fluidModels.getModels().get(AosoFluids.FLOWING_BLOOD));
        assertNotNull(launcher.particles.getSpriteSets().get(AosoParticles.BLOOD_FLAME.get()));
    }

    @Test
    void theEnergyBowNarrowsTheViewSquaredWithDrawTimeUpToFifteenPercent() {
        ItemStack bow = new ItemStack(AosoItems.ENERGY_BOW.get());
        // 0.9625 = 1 − 0.15 × 0.5², with the draw half done at ten ticks; at forty ticks the draw
        // is capped at full, giving 1 − 0.15 = 0.85.
        assertEquals(0.9625F, zoom(using(bow, 10)), 1e-5F);
        assertEquals(0.85F, zoom(using(bow.copy(), 40)), 1e-5F);
        // another item, or the bow held but not drawn, leaves the view alone
        assertEquals(1F, zoom(using(new ItemStack(Items.BOW), 40)));
        LocalPlayer idle = using(bow.copy(), 0);
        // Stopping use leaves the bow held but undrawn.
        idle.stopUsingItem();
        assertEquals(1F, zoom(idle));
        // the FOV effect setting scales the zoom towards none
        var scale = Minecraft.getInstance().options.fovEffectScale();
        scale.set(0.5);
        try {
            // At scale 0.5 a full draw narrows half as much: 1 − 0.15 × 0.5 = 0.925.
            assertEquals(0.925F, zoom(using(bow.copy(), 40)), 1e-5F);
        } finally {
            // Restored in finally, so later tests see a scale of 1.
            scale.set(1.0);
        }
    }

    private static float zoom(LocalPlayer player) {
        // The base modifier is 1, so the returned value is the bow's factor alone.
        return NeoForge.EVENT_BUS.post(new ComputeFovModifierEvent(player, 1F)).getNewFovModifier();
    }

    @Test
    void theHammerEyeAndTheOverchargedBowReadTheStackBeingUsed() {
        // The eye property is built from its codec with an empty tag.
        RangeSelectItemModelProperty eye = launcher.rangeProperties.getProperties().get(Aoso.id("eye"))
                .codec().parse(NbtOps.INSTANCE, new CompoundTag()).getOrThrow();
        ItemStack hammer = new ItemStack(AosoItems.FALKRETH_HAMMER.get());
        // The hammer held by a player who has used it for ten ticks reads half open.
        assertEquals(0.5F, eye.get(hammer, null, using(hammer, 10), 0), 1e-5F);
        // a hammer not the one in use stays shut; an eye held open by its deadline, then fading
        long now = Minecraft.getInstance().level.getGameTime();
        ItemStack other = new ItemStack(AosoItems.FALKRETH_HAMMER.get());
        assertEquals(0F, eye.get(other, null, using(hammer.copy(), 10), 0));
        other.set(AosoComponents.HAMMER_EYE.get(), now + 5);
        // With no entity, a deadline five ticks ahead holds the eye fully open; seven ticks past
        // the deadline it has faded to 0.5.
        assertEquals(1F, eye.get(other, null, null, 0));
        other.set(AosoComponents.HAMMER_EYE.get(), now - 7);
        assertEquals(0.5F, eye.get(other, null, null, 0), 1e-5F);

        ConditionalItemModelProperty overcharged = launcher.conditionProperties.getProperties()
                .get(Aoso.id("overcharged")).codec().parse(NbtOps.INSTANCE, new CompoundTag()).getOrThrow();
        ItemStack bow = new ItemStack(AosoItems.ENERGY_BOW.get());
        LocalPlayer archer = using(bow, 59);
        // At 59 ticks of use the bow is not yet overcharged; one more tick makes 60 and it is.
        assertFalse(overcharged.get(bow, null, archer, 0, ItemDisplayContext.THIRD_PERSON_RIGHT_HAND));
        archer.tick();
        assertTrue(overcharged.get(bow, null, archer, 0, ItemDisplayContext.THIRD_PERSON_RIGHT_HAND));
        // In GUI display a copy of the stack reads false, though the archer is still drawing.
        assertFalse(overcharged.get(bow.copy(), null, archer, 0, ItemDisplayContext.GUI));
    }

    @Test
    void underBloodTheFogIsDarkRedAndCloses() {
        var blood = launcher.clientExtensions.getFluidTypes().get((FluidType) AosoFluids.BLOOD_TYPE.get());
        FogData fog = new FogData();
        // Both fog ends start at 192, so the change to the render end can be seen.
        fog.environmentalEnd = fog.renderDistanceEnd = 192;
        blood.modifyFogRender(new Camera(), null, 0F, 12F, fog);
        // Under blood the fog starts just behind the eye, at -2, and closes at 3.5 blocks.
        assertEquals(-2F, fog.environmentalStart);
        assertEquals(3.5F, fog.renderDistanceEnd);
        Vector4f colour = new Vector4f(1, 1, 1, 0.7F);
        blood.modifyFogColor(new Camera(), 0F, null, 12, 0F, colour);
        // The colour becomes dark red while the alpha of 0.7 is kept.
        assertEquals(new Vector4f(0.32F, 0, 0.02F, 0.7F), colour);
    }
}
