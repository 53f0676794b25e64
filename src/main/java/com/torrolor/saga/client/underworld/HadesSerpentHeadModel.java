/*
 * Poses a serpent boss's head on an inherited skeleton. Each call resets every part, then blends
 * animation clips picked from the entity's pose number, and adds an idle bob and a jaw movement.
 * It then hides the inherited leg, flap, side and tail parts and applies the base pose. Last, it
 * layers jaw, mane, chain and braid motion on top. The constructor caches the extra parts under
 * the parent's head, hips and beard.
 */
package com.torrolor.saga.client.underworld;

import com.torrolor.saga.entity.boss.BossAnim;
import com.torrolor.saga.underworld.lords.HadesSerpent;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;

/**
 * 冥蛇头部模型：复用泰坦骨架，隐藏腿、翼、侧件与尾，
 * 额外驱动下颌、鬃毛、锁链与胡须辫。
 */
public class HadesSerpentHeadModel extends TitanModel<HadesSerpent> {

    private final ModelPart jaw, mane, mane2, chain;
    private final ModelPart[] braids = new ModelPart[4];
    /**
     * Buffer handed to BossAnim.mix; its size matches the channel list passed to the superclass.
     */
    private final float[] tmp = new float[HadesModel.CHANNELS.length];
    /**
     * The two extra channels sit just past BASE. For example, if BASE held 10 entries, the jaw
     * would read index 10 and the mane index 11.
     */
    private static final int JAW_RX = HadesSerpentHeadModel.BASE.length;
    private static final int MANE_RX = HadesSerpentHeadModel.BASE.length + 1;

    public HadesSerpentHeadModel(ModelPart root) {
        super(root, "hades_serpent", HadesModel.CHANNELS);
        this.jaw = head.getChild("jaw");
        this.mane = head.getChild("mane");
        this.mane2 = mane.getChild("mane2");
        this.chain = hips.getChild("chain");
        String[] lr = new String[]{"R", "L"};
        // Slots 0 and 1 hold the right and left first braid segments, and slots 2 and 3 hold their
        // child segments. Each child is looked up from its parent, so these names must exist in
        // the layer.
        for (int s = 0; s < 2; s++) {
            braids[s] = beard.getChild("braid" + lr[s]);
            braids[2 + s] = braids[s].getChild("braidb" + lr[s]);
        }
    }

    /**
     * The beard is taken from under the jaw, so it moves with the jaw opening.
     */
    @Override protected ModelPart findBeard() {
        return head.getChild("jaw").getChild("beard");
    }

    /** 姿态编号 → 动画剪辑名 */
    static String clipOf(int pose) {
        // Any pose number not listed, such as 1, 2, 3, 11, 13 or 14, falls back to "go".
        switch (pose) {
            case 0:  return "emerge";
            case 4:  return "skim";
            case 5:  return "rise";
            case 6:  return "rear";
            case 7:  return "slam";
            case 8:  return "beam";
            case 9:  return "grab";
            case 10: return "meteors";
            case 12: return "coil";
            case 15: return "collapse";
            case 16: return "end";
            default: return "go";
        }
    }

    @Override
    public void setupAnim(HadesSerpent e, float limbSwing, float limbSwingAmount,
                          float ageInTicks, float netHeadYaw, float headPitch) {
        root.getAllParts().forEach(ModelPart::resetPose);
        // The fraction of a tick elapsed since the last entity tick, clamped to the range 0 to 1.
        float dt = Mth.clamp(ageInTicks - e.tickCount, 0f, 1f);
        // Pose 7 switches to "slam2" once health drops below 60% of max. For example, with max
        // 500, health 299 gives slam2 and health 300 gives slam.
        float a = clips(e, e.clock, dt, ageInTicks, -1, -1,
                pose -> pose == 7 && e.getHealth() < e.getMaxHealth() * 0.6f
                        ? "slam2" : clipOf(pose), null, null);
        // Blending is skipped entirely when clips returns zero or less.
        if (a > 0f) BossAnim.mix(e, anims, v, tmp, dt);

        float idle = Mth.sin(ageInTicks * 0.06f);
        v[6] += 0.014f * idle;
        // This term only ranges from 0 to 0.03, so it keeps a small positive opening.
        v[JAW_RX] += 0.03f * (0.5f + 0.5f * Mth.sin(ageInTicks * 0.08f)); // 下颌轻微开合

        for (int s = 0; s < 2; s++) leg[s].visible = flap[s].visible = side[s].visible = false;
        tail.visible = false;

        // Channels 0 to 2 are zeroed before applyBase, which discards anything the clips wrote
        // there.
        v[0] = 0; v[1] = 0; v[2] = 0;
        applyBase(v, netHeadYaw, headPitch);

        // The jaw channel is clamped at zero, so the jaw is never rotated past its rest pose
        // toward closing.
        jaw.xRot += Math.max(0f, v[JAW_RX]);
        float lift = head.xRot + neck.xRot + body.xRot;
        // The mane counters the summed head, neck and body pitch, and the floor of −0.5 caps that
        // term at +0.35. For example, lift 0.55 gives 0.7 × 0.5 = 0.35 subtracted.
        mane.xRot += v[MANE_RX] - 0.7f * Math.max(-0.5f, lift - 0.05f) + 0.04f * Mth.sin(ageInTicks * 0.06f);
        mane2.xRot += -0.3f * lift + 0.04f * Mth.sin(ageInTicks * 0.07f + 1f);
        chain.xRot += 0.1f * Mth.sin(ageInTicks * 0.08f);
        // 胡须辫随时间垂摆
        hang(ageInTicks, 0f, v, null, null, braids);
    }
}
