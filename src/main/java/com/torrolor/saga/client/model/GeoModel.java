package com.torrolor.saga.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Model loaded from a plain-text resource.
 * Parts (with pivots + rotations) map to a ModelPart hierarchy; cubes keep their explicit texture UV origins.
 *
 * File format (one statement per line; '#' at the start of a line marks a comment):
 *   T <texW> <texH>
 *   P <name> <parent|root> <pivotX> <pivotY> <pivotZ> <rotX> <rotY> <rotZ>
 *   C <u> <v> <x> <y> <z> <sizeX> <sizeY> <sizeZ> <mirror(0|1)>
 *   G <groupName> <partName>...                                              (optional named part group)
 * Order is parent-before-child; each C belongs to the most recent P.
 */
public final class GeoModel {
    public final int texW;
    public final int texH;
    public final String[] names;
    public final int[] parent;            // index of parent part, -1 for root
    public final float[][] rest;          // {px, py, pz, rx, ry, rz}
    private final List<List<float[]>> cubes; // {u, v, x, y, z, sx, sy, sz, mirror}
    private final Map<String, Integer> index = new HashMap<>();
    private final Map<String, String[]> glow = new HashMap<>();

    private GeoModel(int texW, int texH, List<String> names, List<Integer> parent, List<float[]> rest,
                     List<List<float[]>> cubes, Map<String, String[]> glow) {
        this.texW = texW;
        this.texH = texH;
        this.names = names.toArray(new String[0]);
        this.parent = parent.stream().mapToInt(Integer::intValue).toArray();
        this.rest = rest.toArray(new float[0][]);
        this.cubes = cubes;
        for (int i = 0; i < this.names.length; i++) index.put(this.names[i], i);
        this.glow.putAll(glow);
    }

    public static GeoModel load(String resourcePath) {
        String text;
        try (InputStream in = GeoModel.class.getResourceAsStream(resourcePath)) {
            if (in == null) throw new IllegalStateException("missing model " + resourcePath);
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException("can't read " + resourcePath, e);
        }
        // The size is 64×64 unless a T line sets it. A later T overrides an earlier one.
        int texW = 64, texH = 64;
        List<String> names = new ArrayList<>();
        List<Integer> parent = new ArrayList<>();
        List<float[]> rest = new ArrayList<>();
        List<List<float[]>> cubes = new ArrayList<>();
        Map<String, Integer> byName = new HashMap<>();
        Map<String, String[]> glow = new HashMap<>();
        // trim strips a trailing carriage return. A blank or whitespace-only line yields an empty
        // f[0], which falls through to default.
        for (String raw : text.split("\n")) {
            if (raw.isEmpty() || raw.charAt(0) == '#') continue;
            String[] f = raw.trim().split("\\s+");
            switch (f[0]) {
                case "T" -> { texW = Integer.parseInt(f[1]); texH = Integer.parseInt(f[2]); }
                case "P" -> {
                    // A parent must be "root" or a name from an earlier P. A repeated name points
                    // byName, and later index, at its latest P.
                    Integer p = f[2].equals("root") ? Integer.valueOf(-1) : byName.get(f[2]);
                    if (p == null) throw new IllegalStateException(resourcePath + ": " + f[1] + " comes before its parent " + f[2]);
                    byName.put(f[1], names.size());
                    names.add(f[1]);
                    parent.add(p);
                    rest.add(new float[]{num(f[3]), num(f[4]), num(f[5]),
                            num(f[6]), num(f[7]), num(f[8])});
                    cubes.add(new ArrayList<>());
                }
                // Every C attaches to the latest P. A C before any P fails with an index error.
                case "C" -> cubes.get(cubes.size() - 1).add(new float[]{
                        num(f[1]), num(f[2]), num(f[3]), num(f[4]), num(f[5]),
                        num(f[6]), num(f[7]), num(f[8]), num(f[9])});
                case "G" -> {
                    String[] members = new String[f.length - 2];
                    System.arraycopy(f, 2, members, 0, members.length);
                    // A G with no members gives an empty group. A repeated group name replaces the
                    // earlier group.
                    glow.put(f[1], members);
                }
                // Unknown statement letters are ignored.
                default -> { }
            }
        }
        return new GeoModel(texW, texH, names, parent, rest, cubes, glow);
    }

    private static float num(String s) { return Float.parseFloat(s); }

    public int index(String name) {
        Integer i = index.get(name);
        if (i == null) throw new IllegalArgumentException("no part " + name);
        return i;
    }

    public boolean has(String name) { return index.containsKey(name); }

    public int size() { return names.length; }

    /** Builds the vanilla mesh definition; pair with {@link #bind} per baked instance. */
    public LayerDefinition layer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition[] made = new PartDefinition[names.length];
        PartDefinition root = mesh.getRoot();
        for (int i = 0; i < names.length; i++) {
            CubeListBuilder cl = CubeListBuilder.create();
            for (float[] c : cubes.get(i)) {
                // UV origins are truncated to whole texels. Any nonzero mirror field mirrors the
                // box.
                cl.texOffs((int) c[0], (int) c[1]).mirror(c[8] != 0)
                        .addBox(c[2], c[3], c[4], c[5], c[6], c[7]);
            }
            float[] r = rest[i];
            // Parents are always declared before their children, so made[parent[i]] already exists
            // here. The same order lets bind resolve each child by name.
            made[i] = (parent[i] < 0 ? root : made[parent[i]]).addOrReplaceChild(names[i], cl,
                    PartPose.offsetAndRotation(r[0], r[1], r[2], r[3], r[4], r[5]));
        }
        return LayerDefinition.create(mesh, texW, texH);
    }

    /** Index-ordered parts of one baked instance. */
    public ModelPart[] bind(ModelPart bakedRoot) {
        ModelPart[] out = new ModelPart[names.length];
        for (int i = 0; i < names.length; i++) {
            out[i] = (parent[i] < 0 ? bakedRoot : out[parent[i]]).getChild(names[i]);
        }
        return out;
    }

    /**
     * A render gate over the part tree: draws exactly the listed parts. Their ancestors stay visible but skip
     * their own cubes; every other part is hidden. Visibility is set and restored around a single render.
     * The ancestor sets are precomputed once.
     */
    public final class Subset {
        private final boolean[] draw;
        private final boolean[] visit;

        Subset(String[] drawNames) {
            draw = new boolean[names.length];
            visit = new boolean[names.length];
            for (String n : drawNames) {
                Integer i = index.get(n);
                // Names not in the model are ignored.
                if (i == null) continue;
                draw[i] = true;
                int p = i;
                // The walk stops at a part that is already marked, since an earlier walk also
                // marked that part's ancestors.
                while (p >= 0 && !visit[p]) { visit[p] = true; p = parent[p]; }
            }
        }

        public void render(ModelPart root, ModelPart[] parts, PoseStack pose, VertexConsumer buf,
                           int light, int overlay, int color) {
            int n = parts.length;
            boolean[] vis = new boolean[n];
            boolean[] skip = new boolean[n];
            for (int i = 0; i < n; i++) {
                vis[i] = parts[i].visible;
                skip[i] = parts[i].skipDraw;
                // Hiding a part also hides its subtree, so only parts off every listed ancestor
                // chain are hidden. Ancestors get skipDraw instead, which drops their own cubes
                // while their children still render. A part that was already invisible stays
                // invisible.
                if (!visit[i]) parts[i].visible = false;
                else if (!draw[i]) parts[i].skipDraw = true;
            }
            try {
                root.render(pose, buf, light, overlay, color);
            } finally {
                for (int i = 0; i < n; i++) { parts[i].visible = vis[i]; parts[i].skipDraw = skip[i]; }
            }
        }
    }

    /** The part group declared with "G" under this name; empty gate when the group is absent. */
    public Subset subset(String prefix) {
        String[] g = glow.get(prefix);
        return new Subset(g == null ? new String[0] : g);
    }

    public Subset subsetOf(String... partNames) { return new Subset(partNames); }

    /**
     * Volume-weighted centre of a part's own cubes in the part's local frame, plus a size estimate:
     * {centreX, centreY, centreZ, size}.
     */
    public float[] centre(int part) {
        List<float[]> cs = cubes.get(part);
        if (cs.isEmpty()) return new float[]{0, 0, 0, 0};
        float sx = 0, sy = 0, sz = 0, m = 0, span = 0;
        for (float[] c : cs) {
            // The 0.05 floor keeps flat cubes (one size of zero) weighted and keeps m above zero.
            // Example: a 2×2×2 box at x=0 adds centre 1 with weight 8.
            float w = Math.max(0.05f, c[5] * c[6] * c[7]);
            sx += (c[2] + c[5] * 0.5f) * w;
            sy += (c[3] + c[6] * 0.5f) * w;
            sz += (c[4] + c[7] * 0.5f) * w;
            m += w;
            // The size is the longest single cube edge, not the extent of all the cubes together.
            span = Math.max(span, Math.max(c[5], Math.max(c[6], c[7])));
        }
        return new float[]{sx / m, sy / m, sz / m, span};
    }

    /** Model-space transform of one part, accumulated from the root. */
    public Matrix4f world(ModelPart[] parts, int part, Matrix4f out) {
        // This recurses to the root first, then applies translate, rotate (Z·Y·X) and scale, in
        // the same order as the part's own pose. Offsets stay in model pixel units, with no 1/16
        // scaling.
        if (parent[part] >= 0) world(parts, parent[part], out); else out.identity();
        ModelPart p = parts[part];
        out.translate(p.x, p.y, p.z);
        if (p.xRot != 0 || p.yRot != 0 || p.zRot != 0) out.rotate(new Quaternionf().rotationZYX(p.zRot, p.yRot, p.xRot));
        if (p.xScale != 1 || p.yScale != 1 || p.zScale != 1) out.scale(p.xScale, p.yScale, p.zScale);
        return out;
    }

    /** Accumulated rotation of one part, ignoring translation and scale. */
    public Quaternionf worldRot(ModelPart[] parts, int part, Quaternionf out) {
        if (parent[part] >= 0) worldRot(parts, parent[part], out); else out.identity();
        ModelPart p = parts[part];
        // The parent rotation is applied first, as in world.
        return out.mul(new Quaternionf().rotationZYX(p.zRot, p.yRot, p.xRot));
    }

    /** A part-local point in model space. */
    public Vector3f point(ModelPart[] parts, int part, float lx, float ly, float lz, Vector3f out) {
        // A fresh matrix is allocated on every call.
        return world(parts, part, new Matrix4f()).transformPosition(lx, ly, lz, out);
    }

    /** ZYX decomposition of a quaternion into the part's Euler angles (the inverse of {@link #rotOf}). */
    public static void setRot(ModelPart part, Quaternionf q) {
        float x = q.x, y = q.y, z = q.z, w = q.w;
        float m02 = 2 * (x * z - w * y), m12 = 2 * (y * z + w * x);
        float m22 = 1 - 2 * (x * x + y * y), m01 = 2 * (x * y + w * z), m11 = 1 - 2 * (y * y + z * z);
        part.xRot = (float) Math.atan2(m12, m22);
        // The value is clamped because rounding can push -m02 just past ±1, where asin returns
        // NaN. Near yRot = ±90° the split between xRot and zRot is not unique.
        part.yRot = (float) Math.asin(Math.max(-1f, Math.min(1f, -m02)));
        part.zRot = (float) Math.atan2(m01, m11);
    }

    /** A part's rotation as a quaternion (Z·Y·X). */
    public static Quaternionf rotOf(ModelPart part, Quaternionf out) {
        return out.rotationZYX(part.zRot, part.yRot, part.xRot);
    }
}
