/*
 * Exercises the skill client through a running launcher: the open key and the tree screen, the
 * wind-step leap on the jump key, and the summary panel's scroll. The player's skill level is read
 * once before all tests. After each test that level is restored, learned skills are forgotten,
 * jump is released, motion is zeroed and any screen is closed. Screens are drawn into a Drawn
 * recorder, and the assertions inspect its items and fill rectangles.
 */
package com.torrolor.saga.client.skill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrolor.saga.client.Drawn;
import com.torrolor.saga.skill.SkillServer;
import com.torrolor.saga.skill.Skills;

import host.Launcher;

import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SkillClientTest {

    private static Launcher launcher;
    /**
     * The level the player had when the tests began, written back after each test.
     */
    private static int level;

    @BeforeAll
    static void start() throws Exception {
        launcher = Launcher.running();
        level = SkillServer.state(launcher.player).level;
    }

    @AfterEach
    void forget() {
        Minecraft mc = Minecraft.getInstance();
        // A test that stops mid-press or mid-fall would otherwise hand its held jump or its
        // velocity to the next test.
        mc.options.keyJump.setDown(false);
        mc.player.setDeltaMovement(Vec3.ZERO);
        mc.gui.setScreen(null);
        launcher.command("/aososkill forget");
        launcher.command("/aososkill level " + level);
    }

    /**
     * One tick with jump held and one with it released, so the client sees a single distinct
     * press.
     */
    private static void press() {
        var jump = Minecraft.getInstance().options.keyJump;
        jump.setDown(true);
        launcher.tick(1);
        jump.setDown(false);
        launcher.tick(1);
    }

    @Test
    void theSkillKeyOpensTheTreeDrawnWithItsIconsAndClosesIt() {
        Minecraft mc = Minecraft.getInstance();
        SkillClient.OPEN.setDown(true);
        SkillClient.OPEN.setDown(false);
        launcher.tick(1);
        SkillScreen tree = assertInstanceOf(SkillScreen.class, mc.gui.screen());
        Drawn frame = new Drawn();
        tree.extractRenderState(frame, 0, 0, 0F);
        assertTrue(frame.items.size() > 1);
        assertTrue(frame.items.stream().noneMatch(ItemStack::isEmpty));
        // Sending the open key's own binding to the screen closes it, as the null screen
        // afterwards shows.
        tree.keyPressed(89, SkillClient.OPEN.getKey(), 0);
        assertNull(mc.gui.screen());
    }

    @Test
    void theWindWalkerLeapsOnceInTheAirAfterTheServerSyncsTheSkill() {
        LocalPlayer me = Minecraft.getInstance().player;
        // While falling with sideways motion and no skill, a jump press leaves the vertical speed
        // at −0.3, so nothing leaps.
        me.setDeltaMovement(0.25, -0.3, 0);
        launcher.tick(3);
        press();
        assertEquals(-0.3, me.getDeltaMovement().y);

        // learn the way up the tree to the wind step; the server syncs each rank to the client
        launcher.command("/aososkill level 100");
        Deque<String> way = new ArrayDeque<>();
        // Walks from the wind skill up through each node's first parent until one has none.
        // Pushing each id onto a stack puts the root first, so every skill is learned after its
        // parent.
        for (String id = Skills.WIND; id != null; ) {
            way.push(id);
            var up = Skills.parents(Skills.get(id));
            id = up.isEmpty() ? null : up.get(0);
        }
        way.forEach(id -> launcher.command("/aososkill learn " + id));
        assertEquals(1, SkillClient.state.rank(Skills.WIND));

        press();
        // After learning, a press sets y to 0.62 and raises x from 0.25 to 0.30.
        assertEquals(0.62, me.getDeltaMovement().y, 1e-9);
        assertEquals(0.30, me.getDeltaMovement().x, 1e-9);
        // once per airtime
        me.setDeltaMovement(0.25, -0.3, 0);
        // A second press in the same fall leaves y at −0.3.
        press();
        assertEquals(-0.3, me.getDeltaMovement().y);
    }

    private static Drawn frame(SkillScreen tree) {
        Drawn frame = new Drawn();
        tree.extractRenderState(frame, 0, 0, 0F);
        return frame;
    }

    @Test
    void theSummaryScrollsToItsEndAndNoFurther() {
        launcher.command("/aososkill level 100");
        // Each pass sends a learn command for every skill. Repeating it four times lets skills
        // whose parents came later in one pass be learned in a later pass.
        for (int pass = 0; pass < 4; pass++) Skills.all().forEach(n -> launcher.command("/aososkill learn " + n.id));
        SkillScreen tree = new SkillScreen();
        Minecraft.getInstance().gui.setScreen(tree);
        // The panel is found by its fill colour. Its first four entries, read as x1, y1, x2, y2,
        // give the centre point where the scroll events are sent.
        int[] panel = frame(tree).fills.stream().filter(f -> f[4] == 0xF0100E16).findFirst().orElseThrow();
        // Scrolls down 40 steps, twice over. The second round checks that scrolling past the end
        // leaves the thumb where the first round put it.
        for (int round = 0; round < 2; round++) {
            for (int i = 0; i < 40; i++) tree.mouseScrolled((panel[0] + panel[2]) / 2.0, (panel[1] + panel[3]) / 2.0, 0, -1);
            // the scroll bar's thumb rests at the end of its track, 8 px above the panel's bottom
            int[] thumb = frame(tree).fills.stream().filter(f -> f[4] == 0x80C9A44A).findFirst().orElseThrow();
            // The thumb's bottom edge must sit 8 px above the panel's bottom edge.
            assertEquals(panel[3] - 8, thumb[3]);
        }
    }
}
