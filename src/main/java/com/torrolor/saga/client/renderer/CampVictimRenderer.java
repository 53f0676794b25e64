/*
 * Draws the camp victim with a humanoid model that overrides the animation into a bound, kneeling
 * pose until the victim is freed. The renderer lifts the model by 0.72 while bound, and the model
 * bends the limbs to match. Both check isFreed, so freeing the victim returns it to the normal
 * humanoid pose and position together.
 */
package com.torrolor.saga.client.renderer;

import com.torrolor.saga.Aoso;
import com.torrolor.saga.client.Anim;
import com.torrolor.saga.client.FolkLayers;
import com.torrolor.saga.client.compat.HumanoidMobRenderer;
import com.torrolor.saga.client.compat.HumanoidModel;
import com.torrolor.saga.entity.CampVictim;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;

public class CampVictimRenderer extends HumanoidMobRenderer<CampVictim, CampVictimRenderer.Kneeling> {
    private static final Identifier TEXTURE = Aoso.id("textures/entity/camp/camp_victim.png");

    public CampVictimRenderer(EntityRendererProvider.Context context) {
        super(context, new Kneeling(context.bakeLayer(FolkLayers.FOLK)), 0.45f);
    }

    @Override
    public Identifier getTextureLocation(CampVictim mob) {
        return TEXTURE;
    }

    // Shift the model while bound so the kneeling pose sits on the ground.
    @Override
    protected void scale(CampVictim mob, PoseStack pose, float partial) {
        // Freed victims get no offset and stand at their normal height.
        if (!mob.isFreed()) pose.translate(0f, 0.72f, 0f);
    }

    public static class Kneeling extends HumanoidModel<CampVictim> {
        public Kneeling(ModelPart root) {
            super(root);
        }

        @Override
        public void setupAnim(CampVictim mob, float limb, float limbSpeed, float age, float yRot, float xRot) {
            // The default animation runs first, and the bound pose then overwrites the limbs it
            // needs; yRot is only damped, so the head still follows the look direction.
            super.setupAnim(mob, limb, limbSpeed, age, yRot, xRot);
            if (mob.isFreed()) return;
            // The phase is offset by Anim.seed(mob), and the ±0.015 tremor feeds the arms in
            // opposite signs and the head at double strength.
            float quake = Mth.sin(age * 1.7f + Anim.seed(mob)) * 0.015f; // trembling
            // HALF_PI swings both legs forward to ninety degrees, and the small opposite yaw
            // splays the knees.
            rightLeg.xRot = Mth.HALF_PI;
            leftLeg.xRot = Mth.HALF_PI;
            rightLeg.yRot = 0.1f;
            leftLeg.yRot = -0.1f;
            // Bound arms held slightly forward and out.
            rightArm.xRot = 0.55f + quake;
            leftArm.xRot = 0.55f - quake;
            rightArm.zRot = 0.32f;
            leftArm.zRot = -0.32f;
            rightArm.yRot = 0f;
            leftArm.yRot = 0f;
            // Head hangs, then now and then lifts.
            float alarm = Mth.clamp(Mth.sin(age * 0.02f + Anim.seed(mob) * 1.3f) * 3f - 2.2f, 0f, 1f);
            // Since sin * 3 - 2.2 peaks at 0.8, alarm stays between 0 and 0.8, and it is non-zero
            // only while the sine is above about 0.733. The head therefore tilts between 0.65 and
            // 0.21 radians.
            head.xRot = 0.65f - 0.55f * alarm + quake * 2f;
            // Keeps 30% of the yaw the default animation set, so the head turns only slightly.
            head.yRot = head.yRot * 0.3f;
            body.xRot = 0.12f;
        }
    }
}
