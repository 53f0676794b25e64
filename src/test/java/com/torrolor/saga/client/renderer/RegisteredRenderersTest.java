/*
 * Instantiates every entity and block-entity renderer the client registered and counts the
 * vertices each submit produces. Each renderer is fed a freshly created entity or a block entity
 * placed for the test. Layer definitions are resolved and baked first, so a broken layer fails
 * before any renderer exists. An EntityRenderDispatcher then builds all entity renderers from
 * those definitions. Both tests share draw and vertices, which replay each submitted geometry into
 * a Buffers collector and sum its per-type vertex lists.
 */
package com.torrolor.saga.client.renderer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrolor.saga.client.compat.Buffers;
import com.torrolor.saga.entity.AosoBoss;
import com.mojang.blaze3d.vertex.PoseStack;

import host.Launcher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.server.level.ServerLevel;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The renderers and model layers the client registers, built and drawn as the host draws a frame. */
class RegisteredRenderersTest {

    private static Launcher launcher;

    @BeforeAll
    static void start() throws Exception {
        launcher = Launcher.running();
    }

    @Test
    @SuppressWarnings({"unchecked", "rawtypes"})
    void everyEntityTheModRegistersIsDrawnAliveAndDyingFromItsBakedLayers() {
        Map<ModelLayerLocation, LayerDefinition> defs = new HashMap<>();
        launcher.layers.getLayerDefinitions().forEach((id, def) -> defs.put(id, def.get()));
        // Baking every root up front makes a bad definition fail here. The baked roots are
        // dropped, since the model set is given the definitions themselves.
        defs.values().forEach(LayerDefinition::bakeRoot);
        EntityRenderDispatcher dispatcher = new EntityRenderDispatcher();
        dispatcher.createRenderers(launcher.renderers.getEntityRenderers(), new EntityModelSet(defs), Minecraft.getInstance().font);

        List<String> blank = new ArrayList<>();
        for (var entry : dispatcher.getRenderers().entrySet()) {
            EntityType<?> type = entry.getKey();
            EntityRenderer renderer = entry.getValue();
            Entity e = type.create(Minecraft.getInstance().level, EntitySpawnReason.COMMAND);
            // Renderers that read tickCount see an entity that has existed for 40 ticks rather
            // than a new one.
            e.tickCount = 40;
            // Non-living entities are drawn once, only to check that nothing throws; an empty
            // result is allowed for them.
            if (!(e instanceof LivingEntity living)) {
                draw(renderer, e);
                continue;
            }
            // Blank living entities are collected by short name, so the final assertion reports
            // all of them together.
            if (draw(renderer, e) == 0) blank.add(type.toShortString());
            // After drawing at deathTime 15 the value must still be 15, so extracting render state
            // may read the death clock but never advance it. For bosses, partial tick 0.5 makes
            // renderDeath 15 − 1 + 0.5 = 14.5.
            living.deathTime = 15;
            draw(renderer, e);
            assertEquals(15, living.deathTime, type + " keeps its death clock");
            // The boss renderers pose their own death, from the ticks since it began.
            if (renderer instanceof AosoBossRenderer && e instanceof AosoBoss boss) assertEquals(14.5F, boss.renderDeath, 1e-4F, type.toShortString());
        }
        assertTrue(blank.isEmpty(), "living entities drawn blank: " + blank);
    }

    @Test
    @SuppressWarnings({"unchecked", "rawtypes"})
    void everyBlockEntityRendererDrawsItsBlock() {
        ServerLevel level = launcher.server.overworld();
        // x starts at 9000 and rises by one per renderer at y 100, z 9000, so no two placements
        // share a position.
        int drawn = 0, x = 9000;
        for (var entry : launcher.renderers.getBlockEntityRenderers().entrySet()) {
            BlockEntityType<?> type = entry.getKey();
            Registry<Block> blocks = BuiltInRegistries.ACCESS.lookupOrThrow(Registries.BLOCK);
            // Picks the first registered block whose default state the type accepts. orElseThrow
            // fails the test if no block fits.
            Block block = blocks.keySet().stream().map(blocks::getValue)
                    .filter(b -> type.isValid(b.defaultBlockState())).findFirst().orElseThrow();
            BlockPos pos = new BlockPos(x++, 100, 9000);
            // Flag 3 updates neighbours and clients, as a normal placement does, so the block
            // entity exists to be read back.
            level.setBlock(pos, block.defaultBlockState(), 3);
            BlockEntity be = level.getBlockEntity(pos);
            BlockEntityRenderer renderer = entry.getValue().create(new BlockEntityRendererProvider.Context());
            BlockEntityRenderState state = renderer.createRenderState();
            renderer.extractRenderState(be, state, 0.5F, null, null);
            drawn += vertices(out -> renderer.submit(state, new PoseStack(), out, new CameraRenderState()));
            // Removing the block after drawing leaves the overworld as it was before this
            // iteration.
            level.removeBlock(pos, false);
        }
        // The Great Clock's works, three gears, ring, two hands and cap: a quad each.
        assertEquals(32, drawn);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int draw(EntityRenderer renderer, Entity e) {
        EntityRenderState state = renderer.createRenderState();
        renderer.extractRenderState(e, state, 0.5F);
        return vertices(out -> renderer.submit(state, new PoseStack(), out, new CameraRenderState()));
    }

    /** The vertices written by what {@code submit} hands the frame. */
    private static int vertices(Consumer<SubmitNodeCollector> submit) {
        Buffers out = new Buffers();
        // Each geometry is rendered with the pose's last entry into the buffer for its type, so
        // the count is complete when submit returns.
        submit.accept((pose, type, geometry) -> geometry.render(pose.last(), out.getBuffer(type)));
        // Sums the vertices across all render types; 0 means nothing was drawn at all.
        return out.drawn.values().stream().mapToInt(List::size).sum();
    }
}
