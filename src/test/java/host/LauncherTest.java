/*
 * Starts the mod through Launcher.running once for the whole class and checks the results of its
 * loading: deferred blocks, items and entity types resolve to the same objects in the built-in
 * registries, every living entity type has attributes agreeing with the defaults, spawn placements
 * name only types with attributes, every payload record is registered exactly once, and the
 * expected command roots exist. The payload check scans the compiled classes by reflection and
 * compares them with what a Recording event collects from the mod's listeners.
 */
package host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrolor.saga.Aoso;
import com.torrolor.saga.registry.AosoBlocks;
import com.torrolor.saga.registry.AosoEntities;
import com.torrolor.saga.registry.AosoItems;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadHandler;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.DeferredRegister;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The mod started through the launcher, as the host starts it (issue 17). */
class LauncherTest {

    /**
     * Set once before any test runs and shared by all of them.
     */
    private static Launcher launcher;

    @BeforeAll
    static void start() throws Exception {
        launcher = Launcher.running();
    }

    /**
     * Requires more than ten entries, then checks that each holder's value is the very object the
     * registry returns for its id, the id serving as the failure message.
     */
    private static <T> void holds(Registry<T> registry, DeferredRegister<T> register) {
        assertTrue(register.getEntries().size() > 10);
        register.getEntries().forEach(h -> assertSame(h.get(), registry.getValue(h.getId()), h.getId().toString()));
    }

    @Test
    void theRegistriesHoldTheModsBlocksItemsAndEntityTypes() {
        holds(BuiltInRegistries.BLOCK, AosoBlocks.BLOCKS);
        holds(BuiltInRegistries.ITEM, AosoItems.ITEMS);
        holds(BuiltInRegistries.ENTITY_TYPE, AosoEntities.ENTITIES);
        // Spot checks that an id built by Aoso.id reaches the same objects as the holders.
        assertSame(AosoBlocks.BLOOD_STONE.get(), BuiltInRegistries.BLOCK.getValue(Aoso.id("blood_stone")));
        assertSame(AosoEntities.AIGORTHAL.get(), BuiltInRegistries.ENTITY_TYPE.getValue(Aoso.id("aigorthal")));
    }

    @Test
    void everyLivingTypeHasItsAttributesAndEverySpawnRuleALivingType() {
        // The mod's listeners fill fresh events as at load; the host kept the first ones.
        Map<EntityType<? extends LivingEntity>, AttributeSupplier> given =
                launcher.modBus.post(new EntityAttributeCreationEvent()).getAttributes();
        int living = 0;
        for (var h : AosoEntities.ENTITIES.getEntries()) {
            EntityType<?> type = (EntityType<?>) h.get();
            // An instance is created only to learn whether the type is living, which the type
            // object alone does not show here.
            var entity = type.create(launcher.server.overworld(), EntitySpawnReason.LOAD);
            if (!(entity instanceof LivingEntity)) continue;
            living++;
            assertTrue(given.containsKey(type), h.getId() + " has no attributes");
            // Max health from the fresh event must equal what DefaultAttributes holds for the
            // type, so the host's registration and the listeners agree.
            assertEquals(given.get(type).getBaseValue(Attributes.MAX_HEALTH),
                    DefaultAttributes.getSupplier(type).getBaseValue(Attributes.MAX_HEALTH), h.getId().toString());
        }
        // At least 19 living types must have been checked, so an entity list that shrank fails.
        assertTrue(living >= 19);
        var placements = launcher.modBus.post(new RegisterSpawnPlacementsEvent()).getPlacements();
        assertTrue(placements.size() >= 12);
        // Each spawn placement's type must also have attributes from the same event.
        placements.forEach(p -> assertTrue(given.containsKey(p.type()), p.type() + " spawns without attributes"));
    }

    /** A registration event whose registrar only writes down the types, so nothing is registered twice. */
    private static final class Recording extends RegisterPayloadHandlersEvent {
        /**
         * Ids kept in registration order with duplicates, so a type registered twice shows up as
         * an extra entry.
         */
        final List<String> types = new ArrayList<>();

        @Override
        public PayloadRegistrar registrar(String version) {
            // Each call gets a new registrar that records ids and drops the codecs and handlers,
            // so nothing is really registered.
            return new PayloadRegistrar() {
                @Override
                public <T extends CustomPacketPayload> PayloadRegistrar playToClient(CustomPacketPayload.Type<T> type,
                        StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
                    types.add(type.id().toString());
                    return this;
                }

                @Override
                public <T extends CustomPacketPayload> PayloadRegistrar playToServer(CustomPacketPayload.Type<T> type,
                        StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
                    types.add(type.id().toString());
                    return this;
                }
            };
        }
    }

    @Test
    void everyPayloadTypeTheModDeclaresIsRegisteredOnce() throws Exception {
        // The directory or archive location the mod's classes were loaded from, the root for the
        // scan.
        Path classes = Path.of(Aoso.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        Set<String> declared = new TreeSet<>();
        try (Stream<Path> files = Files.walk(classes.resolve("com/torrolor/saga"))) {
            for (Path f : files.filter(p -> p.toString().endsWith(".class")).toList()) {
                // Turns a relative class file path into a binary class name:
                // com/torrolor/saga/X.class becomes com.torrolor.saga.X, and nested X$Y.class
                // keeps its $.
                String name = classes.relativize(f).toString().replace('/', '.').replace(".class", "");
                // Loads without initialising, so scanning runs no static initialiser of a class
                // that is not a payload.
                Class<?> c = Class.forName(name, false, LauncherTest.class.getClassLoader());
                // Each payload record must expose a public static TYPE field; getField throws if
                // one lacks it, failing the test.
                if (c.isRecord() && CustomPacketPayload.class.isAssignableFrom(c))
                    declared.add(((CustomPacketPayload.Type<?>) c.getField("TYPE").get(null)).id().toString());
            }
        }
        Recording recording = launcher.modBus.post(new Recording());
        // The declared and registered id sets must match, so a payload never registered, or
        // registered without a record, fails here.
        assertEquals(declared, new TreeSet<>(recording.types));
        // List size against set size catches duplicates: one id registered twice gives a list one
        // longer than the set.
        assertEquals(recording.types.size(), declared.size(), "a payload type registered twice");
        assertTrue(declared.containsAll(List.of("aoso:slash", "aoso:boss_fx")));
    }

    @Test
    void eachCommandRootIsInTheDispatcher() {
        // Names of the top-level command nodes directly under the dispatcher's root.
        Set<String> roots = launcher.server.getCommands().getDispatcher().getRoot().getChildren().stream()
                .map(n -> n.getName()).collect(Collectors.toSet());
        assertTrue(roots.containsAll(List.of("aosoboss", "sivaros", "krickles", "aosoquest", "aososkill", "hades")), roots.toString());
    }
}
