/*
 * Checks the guide book screen: it opens from its item on the client only, its arrows turn pages
 * round the book in both directions, it reopens where it was left, and the inventory key closes
 * it. It also checks that a page's entity preview is dropped once the host's renderer fails for
 * that entity. The page is read from the drawn "n / total" counter, and the preview is found by
 * counting RULE-coloured fills in a drawn frame. The screen is closed after each test.
 */
package com.torrolor.saga.client.guide;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.torrolor.saga.client.Drawn;
import com.torrolor.saga.client.compat.EntityRenderer;
import com.torrolor.saga.client.compat.MultiBufferSource;
import com.torrolor.saga.guide.GuideBook;
import com.torrolor.saga.registry.AosoEntities;
import com.torrolor.saga.registry.AosoItems;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.vertex.PoseStack;

import host.Launcher;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class GuideScreenTest {

    /** The colour of the two pages' rules and of the frame round an entity's model. */
    private static final int RULE = 0x60A08050;
    private static Launcher launcher;
    /**
     * The number of entries across all chapters, which is the counter's denominator.
     */
    private static int total;

    @BeforeAll
    static void start() throws Exception {
        launcher = Launcher.running();
        total = GuideBook.CHAPTERS.stream().mapToInt(c -> c.entries().size()).sum();
    }

    @AfterEach
    void close() {
        Minecraft.getInstance().gui.setScreen(null);
    }

    private static GuideScreen open() {
        Minecraft mc = Minecraft.getInstance();
        // Using the item in the client level opens the guide screen.
        AosoItems.AOSO_GUIDE.get().use(mc.level, mc.player, InteractionHand.MAIN_HAND);
        return assertInstanceOf(GuideScreen.class, mc.gui.screen());
    }

    private static Drawn draw(GuideScreen screen) {
        Drawn g = new Drawn();
        // Draws the whole screen with the mouse at 0, 0 and partial tick 0 into a Drawn that keeps
        // the text and colours drawn.
        screen.extractRenderState(g, 0, 0, 0F);
        return g;
    }

    /** The page shown, counted from 1. */
    private static int page(GuideScreen screen) {
        String counter = draw(screen).texts.stream().filter(t -> t.endsWith(" / " + total)).findFirst().orElseThrow();
        // Parses the number before the first space; with a total of 40, "7 / 40" gives 7.
        return Integer.parseInt(counter.substring(0, counter.indexOf(' ')));
    }

    private static void key(GuideScreen screen, int key) {
        screen.keyPressed(key, 0, 0);
    }

    @Test
    void theGuideOpensFromItsItemAndItsArrowsTurnThePagesRoundTheBook() {
        Minecraft mc = Minecraft.getInstance();
        // used on the server it opens nothing
        AosoItems.AOSO_GUIDE.get().use(launcher.server.overworld(), launcher.player, InteractionHand.MAIN_HAND);
        assertNull(mc.gui.screen());

        GuideScreen guide = open();
        // Walks left from wherever the book was last left down to page 1.
        for (int n = page(guide); n > 1; n--) key(guide, InputConstants.KEY_LEFT);
        assertEquals(1, page(guide));
        key(guide, InputConstants.KEY_LEFT);
        // Left from page 1 wraps to the last page, and page down from the last wraps back to 1.
        assertEquals(total, page(guide));
        key(guide, InputConstants.KEY_PAGEDOWN);
        assertEquals(1, page(guide));
        key(guide, InputConstants.KEY_RIGHT);
        // the book reopens where it was left
        assertEquals(2, page(open()));

        // the inventory key closes it
        open().keyPressed(69, 8, 0);
        assertNull(mc.gui.screen());
    }

    @Test
    void aPageShowsItsEntityUntilTheHostFailsToDrawThatKindOfEntity() {
        GuideScreen guide = open();
        // Steps right until the mountain lord's page is shown, at most once per page.
        for (int i = 0; i < total && !draw(guide).texts.contains("aoso.guide.lords.mountain.title"); i++)
            key(guide, InputConstants.KEY_RIGHT);
        // Six RULE fills: the two page rules plus four for the frame round the model.
        assertEquals(6, draw(guide).count(RULE));

        // the host draws a marked preview and its renderer throws: logged and skipped, not thrown
        Minecraft mc = Minecraft.getInstance();
        Entity preview = AosoEntities.MOUNTAIN_ENTITY.get().create(mc.level, EntitySpawnReason.LOAD);
        // Marks this entity as a preview, so a failure in its renderer is recorded against it.
        EntityRenderer.preview(preview);
        EntityRenderer<Entity> broken = new EntityRenderer<>(new EntityRendererProvider.Context(
                new EntityRenderDispatcher(), null, mc.font)) {
            @Override
            public Identifier getTextureLocation(Entity e) {
                return null;
            }

            @Override
            public void render(Entity e, float yaw, float pt, PoseStack pose, MultiBufferSource buffers, int light) {
                throw new IllegalStateException("no model");
            }
        };
        // Runs the host's draw path, creating the state, extracting into it and submitting with a
        // collector that does nothing. The throw from render stays inside submit.
        EntityRenderer.LegacyState state = broken.createRenderState();
        broken.extractRenderState(preview, state, 0F);
        broken.submit(state, new PoseStack(), (pose, type, geometry) -> {}, new CameraRenderState());
        // The failure was recorded for this preview instead of being thrown.
        assertSame(true, EntityRenderer.failedPreview(preview));

        // Only the two page rules remain: the model's frame is no longer drawn.
        assertEquals(2, draw(guide).count(RULE));
    }
}
