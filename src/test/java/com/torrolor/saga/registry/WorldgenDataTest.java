/*
 * Reads the mod's worldgen JSON files from the test classpath and checks them against the
 * registries of the running launcher. Configured features, and placement modifiers of the mod's
 * own types, must decode through the codec that their type id names. Every id that a placed
 * feature, biome or structure set refers to must be a vanilla id or one of the shipped files. Each
 * shipped structure must be registered with the type its file names and must encode back to that
 * file's fields.
 */
package com.torrolor.saga.registry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.torrolor.saga.Aoso;
import com.torrolor.saga.underworld.Underworld;

import host.Launcher;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryOps;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.placement.PlacementModifier;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;

import org.junit.jupiter.api.Test;

class WorldgenDataTest {

    /**
     * RegistryOps over NBT with the built-in registries lets codecs resolve registry ids while
     * they decode the tags made by Launcher.toTag.
     */
    private static final RegistryOps<Tag> OPS = RegistryOps.create(NbtOps.INSTANCE, BuiltInRegistries.ACCESS);

    /** The mod's {@code data/aoso/worldgen/<folder>/<name>.json}, by name. */
    private static Map<String, JsonObject> files(String folder) throws Exception {
        // A TreeMap keeps the files sorted by name, so they are always checked in the same order.
        Map<String, JsonObject> out = new TreeMap<>();
        // A folder missing from the classpath makes getResource return null, and this line then
        // fails; try-with-resources closes the directory stream.
        try (Stream<Path> list = Files.list(Path.of(WorldgenDataTest.class.getResource("/data/aoso/worldgen/" + folder).toURI()))) {
            for (Path f : list.toList())
                out.put(f.getFileName().toString().replace(".json", ""), JsonParser.parseString(Files.readString(f)).getAsJsonObject());
        }
        return out;
    }

    private static <T> T type(Registry<T> registry, JsonObject json) {
        // getValue returns null for an unknown id, and the assertion below turns that into a
        // failure that shows the offending JSON.
        T type = registry.getValue(Identifier.parse(json.get("type").getAsString()));
        assertTrue(type != null, "unregistered type in " + json);
        return type;
    }

    /** The id is the mod's own and names one of the shipped files, or is the host's. */
    private static void shipped(Map<String, JsonObject> files, JsonElement id) {
        Identifier named = Identifier.parse(id.getAsString());
        // && binds tighter than ||, so a minecraft id passes whatever its path, an aoso id passes
        // only if a shipped file has its path, and every other namespace fails.
        assertTrue(named.getNamespace().equals("minecraft") || named.getNamespace().equals("aoso") && files.containsKey(named.getPath()), named.toString());
    }

    @Test
    @SuppressWarnings({"unchecked", "rawtypes"})
    void everyShippedWorldgenFileDecodesThroughTheCodecItsTypeRegisters() throws Exception {
        // Running the launcher first makes sure the registries already hold the mod's entries when
        // they are looked up below.
        Launcher.running();
        Map<String, JsonObject> configured = files("configured_feature"), placed = files("placed_feature");
        Registry<MapCodec<? extends Feature<?>>> features = BuiltInRegistries.ACCESS.lookupOrThrow(Registries.FEATURE_TYPE);
        for (JsonObject json : configured.values()) {
            MapCodec<? extends Feature<?>> codec = type(features, json);
            // Only the config object is decoded; getOrThrow fails on a parse error, and assertSame
            // requires the decoded value to report the very codec registered under the file's
            // type.
            assertSame(codec, codec.codec().parse(OPS, Launcher.toTag(json.get("config"))).getOrThrow().codec());
        }
        Registry<MapCodec<? extends PlacementModifier>> placements = BuiltInRegistries.ACCESS.lookupOrThrow(Registries.PLACEMENT_MODIFIER_TYPE);
        for (JsonObject json : placed.values()) {
            shipped(configured, json.get("feature"));
            for (JsonElement modifier : json.getAsJsonArray("placement")) {
                // Vanilla modifiers are skipped, so only types in the aoso namespace are decoded
                // here.
                if (!modifier.getAsJsonObject().get("type").getAsString().startsWith("aoso:")) continue;
                MapCodec<? extends PlacementModifier> codec = type(placements, modifier.getAsJsonObject());
                // Unlike a feature's config, the whole modifier object, its type key included, is
                // converted and decoded.
                assertSame(codec, codec.codec().parse(OPS, Launcher.toTag(modifier)).getOrThrow().codec());
            }
        }
        // the features reach the world through the biomes that list them
        for (JsonObject biome : files("biome").values())
            for (JsonElement step : biome.getAsJsonArray("features")) step.getAsJsonArray().forEach(id -> shipped(placed, id));
        // This is a substring search over the biome's JSON text, not a lookup of a parsed field.
        assertTrue(files("biome").get("whisper_clearing").toString().contains("aoso:obelisk"));

        // the launcher registered each structure decoded by its type; each encodes back to its file's fields
        Map<String, JsonObject> structures = files("structure");
        Registry<StructureType<?>> types = BuiltInRegistries.ACCESS.lookupOrThrow(Registries.STRUCTURE_TYPE);
        Registry<Structure> registered = BuiltInRegistries.ACCESS.lookupOrThrow(Registries.STRUCTURE);
        for (Map.Entry<String, JsonObject> file : structures.entrySet()) {
            // The structure is looked up under Aoso.id of the file name, so the file name is also
            // its registry path.
            Structure structure = registered.getValue(Aoso.id(file.getKey()));
            StructureType<?> type = type(types, file.getValue());
            assertSame(type, structure.type());
            // The raw Codec cast lets a codec typed with a wildcard encode a plain Structure; the
            // result is expected to be a compound tag.
            CompoundTag back = (CompoundTag) ((Codec) type.codec().codec()).encodeStart(OPS, structure).getOrThrow();
            // Only the fields the encoder writes are compared, so a key that appears only in the
            // file is not checked.
            for (String field : back.keySet()) assertEquals(Launcher.toTag(file.getValue().get(field)), back.get(field), file.getKey() + " " + field);
        }

        // each set places shipped structures, spaced wider than it keeps them apart
        for (JsonObject set : files("structure_set").values()) {
            set.getAsJsonArray("structures").forEach(s -> shipped(structures, s.getAsJsonObject().get("structure")));
            JsonObject placement = set.getAsJsonObject("placement");
            // For example, spacing 32 with separation 8 passes, while equal values fail.
            assertTrue(placement.get("spacing").getAsInt() > placement.get("separation").getAsInt(), set.toString());
        }
        // getOrThrow fails if the sea-gates entry is not registered; it must hold exactly one
        // structure, which must be the sea gate.
        var gates = registered.getOrThrow(Underworld.SEA_GATES).contents();
        assertEquals(1, gates.size());
        assertTrue(gates.get(0).is(Underworld.SEA_GATE));
    }
}
