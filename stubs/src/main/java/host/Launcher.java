// Stand-in of the host for this project: the launcher that does the host's part. Not the real host.
package host;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.Window;
import com.mojang.serialization.MapCodec;

import net.minecraft.client.Minecraft;
import net.minecraft.client.MouseHandler;
import net.minecraft.client.Options;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.language.LanguageManager;
import net.minecraft.client.sounds.MusicManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.ByteTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.FixedBiomeSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.FlatLevelSource;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.resources.RegistryOps;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterConditionalItemModelPropertyEvent;
import net.neoforged.neoforge.client.event.RegisterCustomEnvironmentEffectRendererEvent;
import net.neoforged.neoforge.client.event.RegisterFluidModelsEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;
import net.neoforged.neoforge.client.event.RegisterRangeSelectItemModelPropertyEvent;
import net.neoforged.neoforge.client.event.RegisterSpecialModelRendererEvent;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * Starts the mod as a player runs it in single-player, the client and its own server in one process:
 * constructs the mod's {@code @Mod} classes, fires the load events, starts a server with a level per
 * dimension the mod ships and one player, then runs commands read one a line.
 */
public final class Launcher {
    /** The mod's {@code @Mod} classes, as the host finds them: the common one, then the client's. */
    private static final String[] MOD_CLASSES = {"com.torrolor.saga.Aoso", "com.torrolor.saga.client.AosoClient"};
    private static Launcher running;

    public final IEventBus modBus = BusBuilder.builder().markerType(IModBusEvent.class).build();
    public ModContainer container;
    public MinecraftServer server;
    public ServerPlayer player;
    public final EntityRenderersEvent.RegisterRenderers renderers = new EntityRenderersEvent.RegisterRenderers();
    public final EntityRenderersEvent.RegisterLayerDefinitions layers = new EntityRenderersEvent.RegisterLayerDefinitions();
    public final RegisterGuiLayersEvent guiLayers = new RegisterGuiLayersEvent();
    public final RegisterKeyMappingsEvent keys = new RegisterKeyMappingsEvent();
    public final RegisterParticleProvidersEvent particles = new RegisterParticleProvidersEvent();
    public final RegisterClientExtensionsEvent clientExtensions = new RegisterClientExtensionsEvent();
    public final RegisterSpecialModelRendererEvent specials = new RegisterSpecialModelRendererEvent();
    public final RegisterRangeSelectItemModelPropertyEvent rangeProperties = new RegisterRangeSelectItemModelPropertyEvent();
    public final RegisterConditionalItemModelPropertyEvent conditionProperties = new RegisterConditionalItemModelPropertyEvent();
    public final RegisterCustomEnvironmentEffectRendererEvent skies = new RegisterCustomEnvironmentEffectRendererEvent();
    public final RegisterFluidModelsEvent fluidModels = new RegisterFluidModelsEvent();

    public static void main(String[] args) throws Exception {
        Launcher launcher = start(Files.createTempDirectory("aoso-world"));
        launcher.runCommands(new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)));
        launcher.stop();
    }

    /** The mod once started in this process, started on first use (the registries are the process's). */
    public static synchronized Launcher running() throws Exception {
        if (running == null) running = start(Files.createTempDirectory("aoso-world"));
        return running;
    }

    /** Loads the mod, starts the server in {@code world} with one player logged in, and runs a few ticks. */
    public static synchronized Launcher start(Path world) throws Exception {
        Launcher l = new Launcher();
        l.load();
        l.startServer(world);
        l.tick(5);
        return running = l;
    }

    private void load() throws Exception {
        container = new ModContainer("aoso", modVersion());
        // Only the classes named in MOD_CLASSES are loaded, unlike NeoForge, which finds @Mod
        // classes by scanning the mod's files.
        for (String name : MOD_CLASSES) {
            Class<?> modClass = Class.forName(name);
            if (!modClass.isAnnotationPresent(Mod.class)) throw new IllegalStateException(name + " is no @Mod class");
            Constructor<?> constructor = modClass.getConstructors()[0];
            // Only the first public constructor is used, and any parameter type other than exactly
            // IEventBus or ModContainer, such as Dist, gets null, unlike NeoForge, which passes a
            // value for each parameter type it allows.
            Object[] args = Stream.of(constructor.getParameterTypes())
                    .map(t -> t == IEventBus.class ? modBus : t == ModContainer.class ? container : null).toArray();
            constructor.newInstance(args);
        }
        RegisterEvent.postAll(modBus);
        modBus.post(new EntityAttributeCreationEvent()).getAttributes().forEach(DefaultAttributes::put);
        modBus.post(new RegisterSpawnPlacementsEvent());
        modBus.post(new RegisterPayloadHandlersEvent());
        Registry<CreativeModeTab> tabs = BuiltInRegistries.ACCESS.lookupOrThrow(Registries.CREATIVE_MODE_TAB);
        for (Identifier tab : tabs.keySet()) modBus.post(new BuildCreativeModeTabContentsEvent(ResourceKey.create(Registries.CREATIVE_MODE_TAB, tab)));
        modBus.post(new FMLCommonSetupEvent());
        loadConfigs();
        loadClient();
    }

    /** The client's part of loading: its setup and registration events, and the renderers built from them. */
    private void loadClient() {
        Minecraft mc = Minecraft.getInstance();
        mc.options = new Options();
        mc.font = new Font(null);
        mc.gui = new Gui(mc);
        mc.setWindow(new Window(1920, 1080, 4));
        mc.mouseHandler = new MouseHandler();
        mc.gameRenderer = new GameRenderer(new RenderTarget("main", 1920, 1080));
        mc.setSoundManager(new SoundManager());
        mc.setMusicManager(new MusicManager());
        mc.setDeltaTracker(runsNormally -> 0F);
        mc.setLanguageManager(new LanguageManager("en_us"));
        mc.setTextureManager(new TextureManager());
        mc.setItemModelResolver(new ItemModelResolver());
        modBus.post(new FMLClientSetupEvent());
        modBus.post(keys);
        modBus.post(guiLayers);
        modBus.post(particles);
        modBus.post(clientExtensions);
        modBus.post(specials);
        modBus.post(rangeProperties);
        modBus.post(conditionProperties);
        modBus.post(skies);
        modBus.post(fluidModels);
        modBus.post(renderers);
        modBus.post(layers);
        Map<ModelLayerLocation, LayerDefinition> baked = new HashMap<>();
        layers.getLayerDefinitions().forEach((id, def) -> baked.put(id, def.get()));
        EntityModelSet models = new EntityModelSet(baked);
        EntityRenderDispatcher dispatcher = new EntityRenderDispatcher();
        dispatcher.createRenderers(renderers.getEntityRenderers(), models, mc.font);
        modBus.post(new EntityRenderersEvent.AddLayers(new HashMap<>(dispatcher.getRenderers()), Map.of(), Map.of(), models));
    }

    /** Each config takes the values set in {@code config/<mod>-<type>.toml} ({@code path = value} lines), else its defaults. */
    private void loadConfigs() throws IOException {
        for (ModConfig config : container.getConfigs()) {
            Path file = Path.of("config", container.getModId() + "-" + config.type().name().toLowerCase() + ".toml");
            if (!Files.exists(file)) continue;
            Map<String, String> set = new HashMap<>();
            for (String line : Files.readAllLines(file)) {
                int eq = line.indexOf('=');
                if (eq > 0 && !line.startsWith("#")) set.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim().replace("\"", ""));
            }
            // Only values whose default is a Boolean or an enum are set from the file, and the
            // rest keep their defaults; no ModConfigEvent.Loading is posted, unlike NeoForge,
            // which reads the whole TOML file and posts that event.
            for (ModConfigSpec.ConfigValue<?> value : config.spec().getValues()) {
                String text = set.get(value.getPath());
                if (text != null) setFromText(value, text);
            }
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void setFromText(ModConfigSpec.ConfigValue<?> value, String text) {
        Object def = value.getDefault();
        if (def instanceof Boolean) ((ModConfigSpec.ConfigValue<Boolean>) value).set(Boolean.parseBoolean(text));
        else if (def instanceof Enum<?> e) ((ModConfigSpec.ConfigValue) value).set(Enum.valueOf(e.getDeclaringClass(), text));
    }

    private void startServer(Path world) throws Exception {
        server = new MinecraftServer(world);
        ServerLifecycleHooks.setCurrentServer(server);
        NeoForge.EVENT_BUS.post(new ServerAboutToStartEvent(server));
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher()));
        loadWorldgen();
        loadData();
        Holder<DimensionType> overworldType = Holder.direct(new DimensionType(-64, 384, OptionalLong.empty(), Optional.empty()));
        // The overworld is the host's flat preset: bedrock, dirt and grass under plains.
        FlatLevelSource flat = new FlatLevelSource(new FlatLevelSource.Settings("minecraft:plains", List.of(
                new FlatLevelSource.Layer("minecraft:bedrock", 1), new FlatLevelSource.Layer("minecraft:dirt", 2),
                new FlatLevelSource.Layer("minecraft:grass_block", 1))));
        server.addLevel(Level.OVERWORLD, new ServerLevel(server, Level.OVERWORLD, overworldType, 63, flat, 0L));
        // The Nether: bedrock and netherrack under its wastes, at a fixed midnight; its type under the host's id.
        FlatLevelSource netherrack = new FlatLevelSource(new FlatLevelSource.Settings("minecraft:nether_wastes", List.of(
                new FlatLevelSource.Layer("minecraft:bedrock", 1), new FlatLevelSource.Layer("minecraft:netherrack", 31))));
        server.addLevel(Level.NETHER, new ServerLevel(server, Level.NETHER, Registry.registerForHolder(BuiltInRegistries.ACCESS.lookupOrThrow(
                Registries.DIMENSION_TYPE), Level.NETHER.identifier(), new DimensionType(0, 256, OptionalLong.of(18000L), Optional.empty())),
                32, netherrack, 0L));
        for (Map.Entry<Identifier, JsonObject> dim : modData("dimension").entrySet()) addDimension(dim.getKey(), dim.getValue());
        for (ServerLevel level : server.getAllLevels()) generateSpawn(level);
        for (ServerLevel level : server.getAllLevels()) NeoForge.EVENT_BUS.post(new LevelEvent.Load(level));
        // ServerStartingEvent is never posted here, unlike NeoForge, which posts it between
        // ServerAboutToStartEvent and ServerStartedEvent.
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));

        ServerLevel overworld = server.overworld();
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes("Player".getBytes(StandardCharsets.UTF_8)), "Player");
        player = new ServerPlayer(overworld, profile);
        player.setPermissionLevel(4);
        player.snapTo(0.5, overworld.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING, 0, 0), 0.5, 0f, 0f);
        overworld.addFreshEntity(player);
        server.getPlayerList().getPlayers().add(player);
        server.getProfileCache().add(profile);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));

        Minecraft mc = Minecraft.getInstance();
        mc.level = new ClientLevel(Level.OVERWORLD, overworldType, 63);
        mc.player = new LocalPlayer(mc.level, profile);
        mc.player.setId(player.getId());
        mc.player.snapTo(player.getX(), player.getY(), player.getZ(), 0f, 0f);
    }

    /** The host's world-generation types, its plains, void and nether wastes biomes, and the mod's biomes from its data. */
    private static void loadWorldgen() {
        Registry.register(BuiltInRegistries.ACCESS.lookupOrThrow(Registries.CHUNK_GENERATOR), "flat", FlatLevelSource.CODEC);
        Registry.register(BuiltInRegistries.ACCESS.lookupOrThrow(Registries.BIOME_SOURCE), "fixed", FixedBiomeSource.CODEC);
        Registry<Biome> biomes = BuiltInRegistries.ACCESS.lookupOrThrow(Registries.BIOME);
        for (String vanilla : List.of("plains", "the_void", "nether_wastes")) Registry.register(biomes, vanilla, new Biome());
        for (Identifier id : modData("worldgen/biome").keySet()) Registry.register(biomes, id, new Biome());
    }

    /** The terrain of the chunks around the level's centre, from its generator. */
    private static void generateSpawn(ServerLevel level) {
        // Only the four chunks that meet at the origin get terrain and biome decoration, unlike
        // the host, which prepares a wider area around spawn.
        ChunkGenerator gen = level.getChunkSource().getGenerator();
        for (int cx = -1; cx <= 0; cx++)
            for (int cz = -1; cz <= 0; cz++) {
                LevelChunk chunk = level.getChunk(cx, cz);
                gen.buildTerrain(chunk, null, null, level.structureManager(), null, null, Set.of()).join();
                gen.applyBiomeDecoration(level, chunk, level.structureManager());
            }
    }

    /** A level for one of the mod's dimension files: its type from {@code dimension_type} (registered), its generator by its registered codec. */
    @SuppressWarnings("unchecked")
    private void addDimension(Identifier id, JsonObject json) {
        Identifier typeId = Identifier.parse(json.get("type").getAsString());
        JsonObject typeJson = modData("dimension_type").get(typeId);
        // A type that is not in the mod's own data, such as one of the host's, gets min_y 0,
        // height 256 and no fixed time instead of the host's values, and only min_y, height and
        // fixed_time are read from a type file.
        DimensionType type = typeJson == null ? new DimensionType(0, 256, OptionalLong.empty(), Optional.empty())
                : new DimensionType(typeJson.get("min_y").getAsInt(), typeJson.get("height").getAsInt(),
                        typeJson.has("fixed_time") ? OptionalLong.of(typeJson.get("fixed_time").getAsLong()) : OptionalLong.empty(),
                        Optional.empty());
        CompoundTag generator = (CompoundTag) toTag(json.get("generator"));
        MapCodec<? extends ChunkGenerator> codec = BuiltInRegistries.ACCESS.lookupOrThrow(Registries.CHUNK_GENERATOR)
                .getValue(Identifier.parse(generator.getStringOr("type", "")));
        if (codec == null) throw new IllegalStateException("dimension " + id + ": unknown generator " + generator.getStringOr("type", ""));
        ChunkGenerator gen = codec.codec().parse(RegistryOps.create(NbtOps.INSTANCE, BuiltInRegistries.ACCESS), generator).getOrThrow();
        ResourceKey<Level> key = ResourceKey.create(Registries.DIMENSION, id);
        Holder<DimensionType> holder = Registry.registerForHolder(
                BuiltInRegistries.ACCESS.lookupOrThrow(Registries.DIMENSION_TYPE), typeId, type);
        server.addLevel(key, new ServerLevel(server, key, holder, gen.getSeaLevel(), gen, 0L));
    }

    /**
     * The mod's damage types and structures (each decoded by its structure type's codec) into their registries,
     * then each {@code tags/<registry>/<tag>.json} bound into that registry's tag ({@code worldgen/<name>} registries
     * take two folders).
     */
    private static void loadData() {
        Registry<DamageType> damage = BuiltInRegistries.ACCESS.lookupOrThrow(Registries.DAMAGE_TYPE);
        // Only message_id is kept from each damage type file, unlike the host, which also decodes
        // the file's other fields.
        modData("damage_type").forEach((id, json) -> Registry.register(damage, id, new DamageType(json.get("message_id").getAsString())));
        Registry<Structure> structures = BuiltInRegistries.ACCESS.lookupOrThrow(Registries.STRUCTURE);
        Registry<StructureType<?>> types = BuiltInRegistries.ACCESS.lookupOrThrow(Registries.STRUCTURE_TYPE);
        modData("worldgen/structure").forEach((id, json) -> Registry.register(structures, id, types.getValue(Identifier.parse(json.get("type").getAsString()))
                .codec().codec().parse(RegistryOps.create(NbtOps.INSTANCE, BuiltInRegistries.ACCESS), toTag(json)).getOrThrow()));
        modData("tags").forEach((id, json) -> {
            int cut = id.getPath().indexOf('/', id.getPath().startsWith("worldgen/") ? 9 : 0);
            ResourceKey<Registry<Object>> key = ResourceKey.createRegistryKey(Identifier.withDefaultNamespace(id.getPath().substring(0, cut)));
            Registry<Object> registry = BuiltInRegistries.ACCESS.lookupOrThrow(key);
            List<Holder<Object>> tag = registry.getOrThrow(TagKey.create(key, id.withPath(p -> p.substring(cut + 1)))).contents();
            // Each entry is read as a plain element id, unlike the host's tag files, which also
            // allow #tag references, objects with id and required, and a replace flag, none of
            // which is handled here.
            for (JsonElement entry : json.getAsJsonArray("values")) tag.add(registry.getOrThrow(ResourceKey.create(key, Identifier.parse(entry.getAsString()))));
        });
    }

    /** Every {@code data/<namespace>/<folder>/<path>.json} of the mod's data, by {@code <namespace>:<path>}. */
    private static Map<Identifier, JsonObject> modData(String folder) {
        Map<Identifier, JsonObject> out = new HashMap<>();
        URL data = Launcher.class.getResource("/data");
        if (data == null) return out;
        try (Stream<Path> namespaces = Files.list(Path.of(data.toURI()))) {
            for (Path ns : namespaces.sorted().toList()) {
                Path dir = ns.resolve(folder);
                if (!Files.isDirectory(dir)) continue;
                try (Stream<Path> files = Files.walk(dir)) {
                    for (Path f : files.filter(p -> p.toString().endsWith(".json")).sorted().toList()) {
                        String name = dir.relativize(f).toString().replace('\\', '/');
                        out.put(Identifier.fromNamespaceAndPath(ns.getFileName().toString(), name.substring(0, name.length() - 5)),
                                JsonParser.parseString(Files.readString(f)).getAsJsonObject());
                    }
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException("can't read data/*/" + folder, e);
        }
        return out;
    }

    /** A JSON value as the tag a data pack decodes it from. */
    public static Tag toTag(JsonElement json) {
        // Unlike the host, which decodes data-pack JSON through JSON ops, this turns the JSON into
        // NBT first, so booleans become byte tags, whole numbers int tags and other numbers double
        // tags before any codec reads them.
        if (json.isJsonObject()) {
            CompoundTag tag = new CompoundTag();
            json.getAsJsonObject().entrySet().forEach(e -> tag.put(e.getKey(), toTag(e.getValue())));
            return tag;
        }
        if (json.isJsonArray()) {
            ListTag list = new ListTag();
            json.getAsJsonArray().forEach(e -> list.add(toTag(e)));
            return list;
        }
        var p = json.getAsJsonPrimitive();
        if (p.isBoolean()) return ByteTag.valueOf((byte) (p.getAsBoolean() ? 1 : 0));
        if (p.isNumber()) return p.getAsString().matches("-?\\d+") ? IntTag.valueOf(p.getAsInt()) : DoubleTag.valueOf(p.getAsDouble());
        return StringTag.valueOf(p.getAsString());
    }

    /** The version in the mod's {@code neoforge.mods.toml}. */
    private static String modVersion() throws IOException {
        try (InputStream in = Launcher.class.getResourceAsStream("/META-INF/neoforge.mods.toml")) {
            if (in == null) return "0";
            for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
                String s = line.trim();
                if (s.startsWith("version")) return s.substring(s.indexOf('=') + 1).trim().replace("\"", "");
            }
        }
        return "0";
    }

    /** Runs {@code n} ticks: server, each level, the player, then the client's level and the client. */
    public void tick(int n) {
        // Only the Post tick events are posted, unlike NeoForge, which also posts a Pre event
        // before each of them.
        for (int i = 0; i < n; i++) {
            server.tick();
            for (ServerLevel level : server.getAllLevels()) {
                level.tick(() -> true);
                NeoForge.EVENT_BUS.post(new LevelTickEvent.Post(level));
            }
            for (ServerPlayer p : List.copyOf(server.getPlayerList().getPlayers())) NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(p));
            NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(server));
            if (Minecraft.getInstance().level != null) Minecraft.getInstance().level.tick(() -> true);
            NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        }
    }

    /** Runs one command line as the player, with operator permission, then a tick; gives back what it sent back (also printed). */
    public List<String> command(String line) {
        CommandSourceStack source = new CommandSourceStack(server, player, 4);
        server.getCommands().performCommand(source, line);
        tick(1);
        return source.replies().stream().map(c -> c.getString()).toList();
    }

    private void runCommands(BufferedReader in) throws IOException {
        for (String line; (line = in.readLine()) != null; ) {
            if (line.isBlank()) continue;
            System.out.println("> " + line);
            command(line.trim());
        }
    }

    /**
     * Only ServerStoppingEvent is posted, unlike the host, which also unloads its levels, saves
     * and posts ServerStoppedEvent.
     */
    public void stop() {
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(server));
    }
}
