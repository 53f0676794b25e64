/*
 * Checks that the item special renderers registered under the mod's ids draw something. Each
 * renderer is looked up by id in the launcher's special-renderer registry, parsed from an empty
 * NBT compound, baked, and submitted for a fresh stack. The output goes into a Buffers collector,
 * and the assertions read its vertex lists per render type. The Last Hope must draw into both its
 * textured cutout type and the lightning type and record no NaN vertices. The bow and the
 * greatsword only need to draw anything.
 */
package com.torrolor.saga.client.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.torrolor.saga.Aoso;
import com.torrolor.saga.abyss.Abyss;
import com.torrolor.saga.client.compat.Buffers;
import com.torrolor.saga.hope.LastHope;
import com.torrolor.saga.registry.AosoItems;
import com.mojang.blaze3d.vertex.PoseStack;

import host.Launcher;

import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.special.SpecialModelRenderer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class LastHopeRendererTest {

    private static Launcher launcher;

    @BeforeAll
    static void start() throws Exception {
        launcher = Launcher.running();
    }

    /** What the item model's special renderer of that type submits for the item, replayed. */
    @SuppressWarnings("unchecked")
    private static Buffers draw(String type, Item item) {
        // The empty compound leaves every codec field at its default, and getOrThrow fails the
        // test if the codec rejects it.
        var unbaked = (SpecialModelRenderer.Unbaked<ItemStack>) launcher.specials.getRenderers().get(Aoso.id(type))
                .codec().parse(NbtOps.INSTANCE, new CompoundTag()).getOrThrow();
        Buffers out = new Buffers();
        // bake is given null as its context. The collector lambda renders each submitted geometry
        // straight into the buffer for its render type, so everything is replayed by the time
        // submit returns.
        unbaked.bake(null).submit(new ItemStack(item), new PoseStack(), (pose, renderType, geometry) ->
                geometry.render(pose.last(), out.getBuffer(renderType)), 0x00F000F0, 0, false, 0);
        return out;
    }

    @Test
    void theLastHopeIsDrawnFromItsTextureWithItsAuraAndTheOtherWeaponsFromTheirs() {
        Buffers hope = draw("last_hope", LastHope.SWORD.get());
        assertFalse(hope.of(RenderTypes.entityCutoutNoCull(Aoso.id("textures/item/last_hope_3d.png"))).isEmpty());
        assertFalse(hope.of(RenderTypes.lightning()).isEmpty());
        // the blade's tip too is drawn where it is
        assertEquals(0, hope.nan);

        assertFalse(draw("energy_bow", AosoItems.ENERGY_BOW.get()).drawn.isEmpty());
        assertFalse(draw("abyss_greatsword", Abyss.GREATSWORD.get()).drawn.isEmpty());
    }
}
