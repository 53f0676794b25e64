package com.torrolor.saga.client.armor;

import com.torrolor.saga.Aoso;
import com.torrolor.saga.compat.item.ArmorItem;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.logging.LogUtils;
import com.mojang.math.Axis;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.equipment.Equippable;

/**
 * <p>The rigs behind the armour, read only when a piece is actually worn. Each is a
 * small JSON of boxes laid beside the texture, built here into a {@link ModelPart}.</p>
 *
 * <p>A box names the slot it sits in, then a limb (head, body, arm_r, arm_l, leg_r
 * or leg_l), a segment, and whether it is tinted or glows.</p>
 */
public final class ArmorDetails {

    /**
     * Static helpers only; never instantiated.
     */
    private ArmorDetails() {}

    /** One part of one piece, grouped by what it is set against. */
    record Group(String limb, char seg, boolean tint, boolean glow, ModelPart part) {}

    /** One piece, loaded: its texture, its parts grouped by the slot they sit in. */
    record Style(Identifier texture, Map<EquipmentSlot, List<Group>> slots, @Nullable Identifier glowLayers) {}

    /**
     * Each name is loaded at most once per run. Failures are cached too, so they are never
     * retried.
     */
    private static final Map<String, Style> STYLES = new HashMap<>();
    /**
     * computeIfAbsent stores nothing for a null result, so this marker records "no style". styleOf
     * turns it back into null.
     */
    private static final Style NONE = new Style(null, Map.of(), null);

    /** @return the 3D style for a worn piece, or {@code null} if it has none */
    public static @Nullable Style styleOf(ItemStack stack) {
        if (stack.isEmpty()) return null;
        // Some of this mod's own items have a style of their own
        String armor = null;
        Identifier itemId = BuiltInRegistries.ITEM.getKey(stack.getItem());
        // These own items take their style by item path, ahead of any material.
        if (itemId.getNamespace().equals("aoso")) {
            armor = switch (itemId.getPath()) {
                case "horned_mask", "helm_of_darkness", "crown_of_glow" -> itemId.getPath();
                default -> null;
            };
        }
        if (armor == null) {
            Identifier mat = null;
            Equippable eq = stack.get(DataComponents.EQUIPPABLE);
            // The equippable asset id is tried first; the ArmorItem material is the fallback.
            if (eq != null && eq.assetId().isPresent()) mat = eq.assetId().get().identifier();
            if (mat == null && stack.getItem() instanceof ArmorItem ai)
                mat = ai.getMaterial().unwrapKey().map(ResourceKey::identifier).orElse(null);
            if (mat == null) return null;
            // Material ids map to file names, so "gold" reads "golden.json" and both turtle ids
            // share "turtle". Any unlisted material has no style.
            armor = switch (mat.toString()) {
                case "minecraft:leather" -> "leather";
                case "minecraft:chainmail" -> "chainmail";
                case "minecraft:iron" -> "iron";
                case "minecraft:gold" -> "golden";
                case "minecraft:diamond" -> "diamond";
                case "minecraft:netherite" -> "netherite";
                case "minecraft:turtle", "minecraft:turtle_scute" -> "turtle";
                case "aoso:krekels" -> "krekels";
                case "aoso:blood" -> "blood";
                case "aoso:abyssal" -> "abyssal";
                default -> null;
            };
        }
        if (armor == null) return null;
        Style s = STYLES.computeIfAbsent(armor, ArmorDetails::load);
        return s == NONE ? null : s;
    }

    private static Style load(String name) {
        try (InputStream in = ArmorDetails.class.getResourceAsStream("/assets/aoso/armor3d/" + name + ".json")) {
            // A missing file is cached as no style.
            if (in == null) return NONE;
            JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            JsonArray texSize = json.getAsJsonArray("texture");
            MeshDefinition mesh = new MeshDefinition();
            PartDefinition root = mesh.getRoot();
            // One part per group, each holding its boxes as children.
            // Groups are keyed slot + limb + segment + tint + glow.
            Map<String, PartDefinition> groups = new LinkedHashMap<>();
            Map<String, String[]> groupMeta = new LinkedHashMap<>();
            // This counter runs across all boxes, giving unique child names b0, b1 and so on.
            // Shared names would replace one another inside a group.
            int i = 0;
            for (JsonElement boxEl : json.getAsJsonArray("boxes")) {
                JsonObject b = boxEl.getAsJsonObject();
                String slot = b.get("slot").getAsString();
                String limb = b.get("limb").getAsString();
                String seg = b.get("seg").getAsString();
                // Only tint and glow are optional and default to false. A missing or short
                // required field throws, and the whole style becomes NONE.
                boolean tint = b.has("tint") && b.get("tint").getAsBoolean();
                boolean glow = b.has("glow") && b.get("glow").getAsBoolean();
                // The key joins slot, limb and segment with the tint and glow flags. For example,
                // "chest", "arm_r", "j" and tinted give "chest_arm_r_j_t". Boxes with equal keys
                // share one group wherever they appear.
                String key = slot + "_" + limb + "_" + seg + (tint ? "_t" : "") + (glow ? "_g" : "");
                PartDefinition group = groups.computeIfAbsent(key, n -> root.addOrReplaceChild(n,
                        CubeListBuilder.create(), PartPose.ZERO));
                groupMeta.putIfAbsent(key, new String[] { slot, limb, seg, tint ? "t" : "", glow ? "g" : "" });
                float[] pos = floats(b.getAsJsonArray("pos"));
                float[] size = floats(b.getAsJsonArray("size"));
                float[] uv = floats(b.getAsJsonArray("uv"));
                float[] pivot = floats(b.getAsJsonArray("pivot"));
                float[] rot = floats(b.getAsJsonArray("rot"));
                float grow = b.get("grow").getAsFloat();
                // UV offsets are truncated to whole pixels.
                group.addOrReplaceChild("b" + (i++), CubeListBuilder.create()
                                .texOffs((int) uv[0], (int) uv[1])
                                .addBox(pos[0], pos[1], pos[2], size[0], size[1], size[2], new CubeDeformation(grow)),
                        PartPose.offsetAndRotation(pivot[0], pivot[1], pivot[2],
                                rot[0] * Mth.DEG_TO_RAD, rot[1] * Mth.DEG_TO_RAD, rot[2] * Mth.DEG_TO_RAD));
            }
            // Baked once; each group is found afterwards as a root child by its key.
            ModelPart built = LayerDefinition.create(mesh, texSize.get(0).getAsInt(), texSize.get(1).getAsInt()).bakeRoot();
            Map<EquipmentSlot, List<Group>> slots = new EnumMap<>(EquipmentSlot.class);
            for (Map.Entry<String, PartDefinition> e : groups.entrySet()) {
                String[] m = groupMeta.get(e.getKey());
                // Any slot name other than head, chest or legs is taken as FEET.
                EquipmentSlot slot = switch (m[0]) {
                    case "head" -> EquipmentSlot.HEAD;
                    case "chest" -> EquipmentSlot.CHEST;
                    case "legs" -> EquipmentSlot.LEGS;
                    default -> EquipmentSlot.FEET;
                };
                // Only the segment's first character is kept. The layer tests it for 'u' (no bend)
                // and 'j' (half bend). An empty segment throws here.
                slots.computeIfAbsent(slot, k -> new ArrayList<>()).add(new Group(m[1], m[2].charAt(0),
                        !m[3].isEmpty(), !m[4].isEmpty(), built.getChild(e.getKey())));
            }
            Identifier glow = null;
            if (json.has("glow_layers")) glow = Aoso.id(json.get("glow_layers").getAsString());
            return new Style(Aoso.id("textures/models/armor3d/" + name + ".png"), slots, glow);
        } catch (Exception e) {
            // Any read or parse failure is logged and cached as no style.
            LogUtils.getLogger().warn("AOSO: the 3D armour '{}' could not be read: {}", name, e.toString());
            return NONE;
        }
    }

    private static float[] floats(JsonArray arr) {
        float[] out = new float[arr.size()];
        for (int i = 0; i < out.length; i++) out[i] = arr.get(i).getAsFloat();
        return out;
    }

    /** The body part a limb name stands for, or {@code null} for an unknown name. */
    static @Nullable ModelPart limb(HumanoidModel<?> model, String seg) {
        return switch (seg) {
            case "head" -> model.head;
            case "body" -> model.body;
            case "arm_r" -> model.rightArm;
            case "arm_l" -> model.leftArm;
            case "leg_r" -> model.rightLeg;
            case "leg_l" -> model.leftLeg;
            default -> null;
        };
    }

    /** The bend of a part, read through its {@code aoso$bend} accessor by reflection;
     *  {@code 0} where that accessor is missing or fails. */
    private static @Nullable Method bendGetter;
    private static boolean bendLooked;

    static float bend(ModelPart part) {
        if (!bendLooked) {
            // This is set before the lookup, so a failed lookup is never repeated.
            bendLooked = true;
            try {
                bendGetter = ModelPart.class.getMethod("aoso$bend");
            } catch (Throwable ignored) {}
        }
        if (bendGetter == null) return 0f;
        try {
            return (float) bendGetter.invoke(part);
        } catch (Throwable ignored) {
            // One failed call disables bending for the rest of the run.
            bendGetter = null;
            return 0f;
        }
    }

    /** Rotates about the X axis by the part's bend times the weight, around a pivot
     *  4 pixels down for arms and 6 for everything else. */
    static void applyBend(PoseStack pose, ModelPart part, boolean upperLimb, float weight) {
        float bend = bend(part) * weight;
        // A zero bend leaves the pose untouched.
        if (bend == 0f) return;
        // In blocks, the pivot drops are 4/16 = 0.25 and 6/16 = 0.375.
        float pivotY = upperLimb ? 4f : 6f;
        // Translate, rotate, translate back, so the turn happens about the pivot rather than the
        // part's origin.
        pose.translate(0f, pivotY / 16f, 0f);
        pose.rotate(Axis.XP.rotation(bend));
        pose.translate(0f, -pivotY / 16f, 0f);
    }
}
