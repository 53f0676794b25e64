/*
 * Renders a townsfolk's worn armour through the detail layer and inspects the vertices recorded
 * for each armour texture. The test bakes every registered layer definition into a model set,
 * builds the townsfolk renderer from its registered provider and wraps it in the legacy layer. It
 * checks that the krekels chest rig draws white at the given light, that a dyed leather helmet
 * draws in its dye, and that only worn slots are drawn. It also checks that the glowing crown
 * draws at full bright, and that an invisible wearer or a vanilla chestplate without a rig yields
 * nothing.
 */
package com.torrolor.saga.client.armor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrolor.saga.Aoso;
import com.torrolor.saga.client.compat.Buffers;
import com.torrolor.saga.client.compat.HumanoidMobRenderer;
import com.torrolor.saga.client.compat.HumanoidModel;
import com.torrolor.saga.everglow.EverglowLife;
import com.torrolor.saga.realm.Realm;
import com.torrolor.saga.realm.Townsfolk;
import com.torrolor.saga.registry.AosoItems;
import com.mojang.blaze3d.vertex.PoseStack;

import host.Launcher;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.DyedItemColor;
import net.minecraft.world.item.equipment.EquipmentAssets;
import net.minecraft.world.item.equipment.Equippable;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ArmorDetailLayerTest {

    /**
     * A packed light value unlike full bright, so vertices drawn at the passed light can be told
     * apart.
     */
    private static final int LIGHT = 0x00A000B0;
    private static Launcher launcher;

    @BeforeAll
    static void start() throws Exception {
        launcher = Launcher.running();
    }

    private static List<int[]> drawn(Buffers b, String rig) {
        // As the assertions read them, each recorded vertex is an int array whose first entry is
        // the colour and whose second is the light.
        return b.of(RenderTypes.armorCutoutNoCull(Aoso.id("textures/models/armor3d/" + rig + ".png")));
    }

    @Test
    @SuppressWarnings("unchecked")
    void wornPiecesGetTheirRigsDyedWhereTintedAndFullbrightWhereTheyGlow() {
        Map<ModelLayerLocation, LayerDefinition> baked = new HashMap<>();
        // Each definition supplier is called once, so the model set holds baked layers.
        launcher.layers.getLayerDefinitions().forEach((id, def) -> baked.put(id, def.get()));
        EntityModelSet models = new EntityModelSet(baked);
        var renderer = (HumanoidMobRenderer<Townsfolk, HumanoidModel<Townsfolk>>) ((EntityRendererProvider<Townsfolk>)
                launcher.renderers.getEntityRenderers().get(Realm.TOWNSFOLK.get()))
                .create(new EntityRendererProvider.Context(new EntityRenderDispatcher(), models, Minecraft.getInstance().font));
        // The layer is built over the renderer and the same model set.
        var layer = new ArmorDetailLayer.Legacy<>(renderer, models);

        Townsfolk folk = Realm.TOWNSFOLK.get().create(Minecraft.getInstance().level, EntitySpawnReason.LOAD);
        folk.setItemSlot(EquipmentSlot.CHEST, new ItemStack(AosoItems.KREKELS_CHESTPLATE.get()));
        ItemStack leather = new ItemStack(Items.LEATHER_HELMET);
        leather.set(DataComponents.EQUIPPABLE, Equippable.builder(EquipmentSlot.HEAD)
                .setAsset(ResourceKey.create(EquipmentAssets.ROOT_ID, Identifier.withDefaultNamespace("leather"))).build());
        leather.set(DataComponents.DYED_COLOR, new DyedItemColor(0x3355AA));
        folk.setItemSlot(EquipmentSlot.HEAD, leather);
        Buffers b = new Buffers();
        layer.render(new PoseStack(), b, LIGHT, folk, 0F, 0F, 0F, 0F, 0F, 0F);
        assertFalse(drawn(b, "krekels").isEmpty());
        // Krekels is not dyed: every vertex is opaque white and lit by LIGHT.
        assertTrue(drawn(b, "krekels").stream().allMatch(v -> v[0] == 0xFFFFFFFF && v[1] == LIGHT));
        assertFalse(drawn(b, "leather").isEmpty());
        // The dye 0x3355AA comes through with full alpha.
        assertTrue(drawn(b, "leather").stream().allMatch(v -> v[0] == 0xFF3355AA));
        // only the worn slots: the krekels helmet's boxes stay home
        assertEquals(drawn(b, "krekels").size(), 24 * ArmorDetails.styleOf(folk.getItemBySlot(EquipmentSlot.CHEST))
                .slots().get(EquipmentSlot.CHEST).stream().mapToInt(g -> g.part().getAllParts().size() - 1).sum());

        folk.setItemSlot(EquipmentSlot.HEAD, new ItemStack(EverglowLife.CROWN_OF_GLOW.get()));
        folk.setItemSlot(EquipmentSlot.CHEST, ItemStack.EMPTY);
        Buffers crown = new Buffers();
        layer.render(new PoseStack(), crown, LIGHT, folk, 0F, 0F, 0F, 0F, 0F, 0F);
        // 15728880 is the packed full-bright light; at least one crown vertex uses it instead of
        // LIGHT.
        assertTrue(drawn(crown, "crown_of_glow").stream().anyMatch(v -> v[1] == 15728880));
        // With the chest slot emptied, the krekels rig is gone.
        assertTrue(drawn(crown, "krekels").isEmpty());

        // an invisible wearer, and a piece without a rig, draw nothing
        folk.setInvisible(true);
        Buffers hidden = new Buffers();
        layer.render(new PoseStack(), hidden, LIGHT, folk, 0F, 0F, 0F, 0F, 0F, 0F);
        // An invisible wearer's armour adds no vertices at all.
        assertTrue(hidden.drawn.isEmpty());
        // A vanilla iron chestplate has no rig style.
        assertNull(ArmorDetails.styleOf(new ItemStack(Items.IRON_CHESTPLATE)));
    }
}
