/*
 * Builds the townsfolk renderer the client registered and checks its texture choice, colour marker
 * and seated offset. The renderer is created from the launcher's layer definitions, each resolved
 * into a map for an EntityModelSet. Townsfolk are made by loading a hand-built NBT compound, so
 * role, look, seat and colour are set as they would be from a save. Rendering goes into a Buffers
 * collector keyed by render type, and the assertions read its vertex arrays.
 */
package com.torrolor.saga.client.realm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrolor.saga.Aoso;
import com.torrolor.saga.client.compat.Buffers;
import com.torrolor.saga.realm.Realm;
import com.torrolor.saga.realm.Townsfolk;
import com.mojang.blaze3d.vertex.PoseStack;

import host.Launcher;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class RealmClientTest {

    private static Launcher launcher;

    @BeforeAll
    static void start() throws Exception {
        launcher = Launcher.running();
    }

    /** The renderer the client registered for townsfolk, built from its baked layers. */
    @SuppressWarnings("unchecked")
    static RealmClient.TownsfolkRenderer renderer() {
        Map<ModelLayerLocation, LayerDefinition> baked = new HashMap<>();
        // Each registered definition is a supplier; calling get() here gives the model set
        // finished layer definitions keyed by their location.
        launcher.layers.getLayerDefinitions().forEach((id, def) -> baked.put(id, def.get()));
        // The registry map holds providers of wildcard types, so the one for townsfolk needs an
        // unchecked cast.
        var provider = (EntityRendererProvider<Townsfolk>) launcher.renderers.getEntityRenderers().get(Realm.TOWNSFOLK.get());
        return (RealmClient.TownsfolkRenderer) provider.create(new EntityRendererProvider.Context(
                new EntityRenderDispatcher(), new EntityModelSet(baked), Minecraft.getInstance().font));
    }

    /** A townsperson as loaded from a save. */
    static Townsfolk folk(Townsfolk.Role role, int look, boolean seated, DyeColor colour) {
        Townsfolk f = Realm.TOWNSFOLK.get().create(Minecraft.getInstance().level, EntitySpawnReason.LOAD);
        CompoundTag tag = new CompoundTag();
        // Role is stored as its enum ordinal and colour as its dye id, each narrowed to a byte.
        tag.putByte("Role", (byte) role.ordinal());
        tag.putByte("Look", (byte) look);
        tag.putBoolean("Seated", seated);
        tag.putByte("Colour", (byte) colour.getId());
        // ProblemReporter.DISCARDING drops any problems reported while the compound is read.
        f.load(TagValueInput.create(ProblemReporter.DISCARDING, launcher.server.registryAccess(), tag));
        return f;
    }

    @Test
    void eachTownspersonWearsTheSkinOfTheirRoleAndLookAndGuardsTheirHouseColour() {
        RealmClient.TownsfolkRenderer renderer = renderer();
        Townsfolk guard = folk(Townsfolk.Role.GUARD, 1, false, DyeColor.BLUE);
        assertEquals(Aoso.id("textures/entity/realm/guard_m1.png"), renderer.getTextureLocation(guard));
        // looks past the role's men are its women, counted from 0
        assertEquals(Aoso.id("textures/entity/realm/noble_f1.png"),
                renderer.getTextureLocation(folk(Townsfolk.Role.NOBLE, 3, false, DyeColor.RED)));
        // Noble look 3 gives f1, so nobles have two men's looks (m0, m1) and 3 − 2 = 1. Tailor
        // look 1 also gives f1, which means tailors have no men's looks.
        assertEquals(Aoso.id("textures/entity/realm/tailor_f1.png"),
                renderer.getTextureLocation(folk(Townsfolk.Role.TAILOR, 1, false, DyeColor.RED)));

        Buffers drawn = new Buffers();
        // Passes partial tick and yaw of 0 and the given packed light value.
        renderer.render(guard, 0F, 0F, new PoseStack(), drawn, 0xF000F0);
        var marker = drawn.of(RenderTypes.entityCutout(Aoso.id("textures/entity/realm/guard_colour.png")));
        assertTrue(!marker.isEmpty());
        // The first entry of the first marker vertex must equal the blue dye's diffuse colour with
        // the alpha byte forced to FF.
        assertEquals(0xFF000000 | DyeColor.BLUE.getTextureDiffuseColor(), marker.get(0)[0]);
        assertTrue(!drawn.of(RenderTypes.entityCutout(Aoso.id("textures/entity/realm/guard_m1.png"))).isEmpty());

        // a peasant draws only its skin, no colour marker
        Buffers plain = new Buffers();
        renderer.render(folk(Townsfolk.Role.PEASANT, 0, false, DyeColor.BLUE), 0F, 0F, new PoseStack(), plain, 0xF000F0);
        // Holds only if every render type that received vertices is the peasant's own skin.
        assertTrue(plain.drawn.keySet().stream().noneMatch(t -> !plain.of(t).isEmpty() && t != RenderTypes.entityCutout(Aoso.id("textures/entity/realm/peasant_m0.png"))));
    }

    @Test
    void seatedFolkSitOnTheirSeatAtTheirRolesSize() {
        RealmClient.TownsfolkRenderer renderer = renderer();
        // For the seated king, y = 0.5 − 0.625 × 0.9675 + 0.01 = 0.5 − 0.6046875 + 0.01 ≈ −0.0947.
        // The offset is 0.14 on z and none on x.
        Vec3 seat = renderer.getRenderOffset(folk(Townsfolk.Role.KING, 0, true, DyeColor.RED), 0F);
        assertEquals(0, seat.x, 1e-6);
        assertEquals(0.5 - 0.625 * 0.9675F + 0.01, seat.y, 1e-6);
        assertEquals(0.14, seat.z, 1e-6);
        Vec3 farmer = renderer.getRenderOffset(folk(Townsfolk.Role.FARMER, 2, true, DyeColor.RED), 0F);
        // For the farmer, 0.625 × 0.92 = 0.575, so y = 0.5 − 0.575 + 0.01 = −0.065.
        assertEquals(0.5 - 0.625 * 0.92F + 0.01, farmer.y, 1e-6);
        // Standing folk get no offset at all.
        assertEquals(Vec3.ZERO, renderer.getRenderOffset(folk(Townsfolk.Role.FARMER, 0, false, DyeColor.RED), 0F));
    }
}
