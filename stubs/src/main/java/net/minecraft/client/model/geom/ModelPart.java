// Stand-in of the host's API for this project: not the real host.
package net.minecraft.client.model.geom;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * A baked model part: its cubes, its named children and a pose the caller may change. Offsets are in
 * model units (1/16 of a block), rotations in radians, applied Z, then Y, then X.
 */
public final class ModelPart {
    public float x;
    public float y;
    public float z;
    public float xRot;
    public float yRot;
    public float zRot;
    public float xScale = 1;
    public float yScale = 1;
    public float zScale = 1;
    public boolean visible = true;
    /** Hides this part's own cubes; its children still draw. */
    public boolean skipDraw;
    private final List<Cube> cubes;
    private final Map<String, ModelPart> children;
    private PartPose initialPose = PartPose.ZERO;

    public ModelPart(List<Cube> cubes, Map<String, ModelPart> children) {
        this.cubes = cubes;
        this.children = children;
    }

    public ModelPart getChild(String name) {
        ModelPart child = children.get(name);
        if (child == null) throw new NoSuchElementException("Can't find part " + name);
        return child;
    }

    public boolean hasChild(String name) {
        return children.containsKey(name);
    }

    /** This part and every part below it, parents before their children. */
    public List<ModelPart> getAllParts() {
        List<ModelPart> all = new ArrayList<>();
        collect(all);
        return all;
    }

    private void collect(List<ModelPart> into) {
        into.add(this);
        for (ModelPart child : children.values()) child.collect(into);
    }

    public void setInitialPose(PartPose pose) {
        initialPose = pose;
    }

    public void loadPose(PartPose pose) {
        x = pose.x();
        y = pose.y();
        z = pose.z();
        xRot = pose.xRot();
        yRot = pose.yRot();
        zRot = pose.zRot();
        xScale = pose.xScale();
        yScale = pose.yScale();
        zScale = pose.zScale();
    }

    /** Back to the pose the part was baked with. */
    public void resetPose() {
        loadPose(initialPose);
    }

    public void translateAndRotate(PoseStack pose) {
        pose.translate(x / 16F, y / 16F, z / 16F);
        if (xRot != 0 || yRot != 0 || zRot != 0) pose.rotate(new Quaternionf().rotationZYX(zRot, yRot, xRot));
        if (xScale != 1 || yScale != 1 || zScale != 1) pose.scale(xScale, yScale, zScale);
    }

    /** Writes the visible cubes of this part and its children, posed, into {@code buffer}. */
    public void render(PoseStack pose, VertexConsumer buffer, int light, int overlay) {
        render(pose, buffer, light, overlay, -1);
    }

    public void render(PoseStack pose, VertexConsumer buffer, int light, int overlay, int color) {
        if (!visible) return;
        pose.pushPose();
        translateAndRotate(pose);
        if (!skipDraw) {
            for (Cube cube : cubes) cube.emit(pose.last(), buffer, light, overlay, color);
        }
        for (ModelPart child : children.values()) child.render(pose, buffer, light, overlay, color);
        pose.popPose();
    }

    /** A box of six quads with texture coordinates cut from the box layout at its texture offset. */
    public static final class Cube {
        private final float[][] faces;

        public Cube(int texU, int texV, float x, float y, float z, float width, float height, float depth,
                    float grow, boolean mirror, int texWidth, int texHeight) {
            float x0 = x - grow, y0 = y - grow, z0 = z - grow;
            float x1 = x + width + grow, y1 = y + height + grow, z1 = z + depth + grow;
            if (mirror) {
                float t = x0;
                x0 = x1;
                x1 = t;
            }
            float u0 = texU, u1 = u0 + depth, u2 = u1 + width, u3 = u2 + depth, u4 = u3 + width;
            float v0 = texV, v1 = v0 + depth, v2 = v1 + height;
            float su = 1F / texWidth, sv = 1F / texHeight;
            // Each face: normal, then four corners as x, y, z, u, v.
            faces = new float[][] {
                    face(su, sv, 0, -1, 0, x1, y0, z1, x0, y0, z0, u2, v0, u2 + width, v1, true),
                    face(su, sv, 0, 1, 0, x1, y1, z0, x0, y1, z1, u1, v0, u2, v1, true),
                    face(su, sv, -1, 0, 0, x0, y0, z0, x0, y1, z1, u0, v1, u1, v2, false),
                    face(su, sv, 0, 0, -1, x1, y0, z0, x0, y1, z0, u1, v1, u2, v2, false),
                    face(su, sv, 1, 0, 0, x1, y0, z1, x1, y1, z0, u2, v1, u3, v2, false),
                    face(su, sv, 0, 0, 1, x0, y0, z1, x1, y1, z1, u3, v1, u4, v2, false),
            };
        }

        /** A rectangle from corner a to corner b; flat is true for faces that span x and z. */
        private static float[] face(float su, float sv, float nx, float ny, float nz,
                                    float ax, float ay, float az, float bx, float by, float bz,
                                    float ua, float va, float ub, float vb, boolean flat) {
            float[][] corners = flat
                    ? new float[][] {{ax, ay, az}, {bx, ay, az}, {bx, ay, bz}, {ax, ay, bz}}
                    : nx != 0
                    ? new float[][] {{ax, by, az}, {ax, by, bz}, {ax, ay, bz}, {ax, ay, az}}
                    : new float[][] {{ax, by, az}, {bx, by, az}, {bx, ay, az}, {ax, ay, az}};
            float[][] uvs = {{ua, va}, {ub, va}, {ub, vb}, {ua, vb}};
            float[] out = new float[3 + 4 * 5];
            out[0] = nx;
            out[1] = ny;
            out[2] = nz;
            for (int i = 0; i < 4; i++) {
                out[3 + i * 5] = corners[i][0];
                out[4 + i * 5] = corners[i][1];
                out[5 + i * 5] = corners[i][2];
                out[6 + i * 5] = uvs[i][0] * su;
                out[7 + i * 5] = uvs[i][1] * sv;
            }
            return out;
        }

        void emit(PoseStack.Pose pose, VertexConsumer buffer, int light, int overlay, int color) {
            Vector3f n = new Vector3f();
            Vector3f p = new Vector3f();
            for (float[] f : faces) {
                pose.normal().transform(f[0], f[1], f[2], n).normalize();
                for (int i = 0; i < 4; i++) {
                    int o = 3 + i * 5;
                    pose.pose().transformPosition(f[o] / 16F, f[o + 1] / 16F, f[o + 2] / 16F, p);
                    buffer.addVertex(p.x, p.y, p.z, color, f[o + 3], f[o + 4], overlay, light, n.x, n.y, n.z);
                }
            }
        }
    }
}
