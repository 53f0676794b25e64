/*
 * Builds the terrain without noise: column(x, z) turns a BloodSectorLayout sample into a Y-indexed
 * array of block states. buildTerrain, getBaseHeight and getBaseColumn all call column, so placed
 * blocks, heightmaps and base-height queries agree. Each column depends only on its coordinates;
 * the RandomState arguments go unused. River and moat columns are rebuilt around a blood surface
 * at Y 70, the value getSeaLevel reports. After the inherited decoration pass,
 * BloodStructures.decorate adds structures to each chunk.
 */
package com.torrolor.saga.world;

import com.torrolor.saga.block.HardenedBloodBlock;
import com.torrolor.saga.registry.AosoBlocks;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.util.Mth;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FenceBlock;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.MudBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.densityfunction.SamplerContext;

/** 血色牧场 · 确定性逐列区块生成器。
 *  不用原版噪声地形：剖面、表层材质、河流与护城河均经 {@link BloodSectorLayout} 求值，
 *  每列组装 Y 0..383 方块数组后写入区块与对应高度图。 */
public class BloodSectorGenerator extends ChunkGenerator
{
    /**
     * Only the biome source is serialized, because the terrain needs no other parameters.
     */
    public static final MapCodec<BloodSectorGenerator> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
        BiomeSource.CODEC.fieldOf("biome_source").forGetter(g -> g.biomeSource)
    ).apply(i, i.stable(BloodSectorGenerator::new)));

    /**
     * Column arrays use Y directly as an index, which lines up with world Y because the floor is
     * 0.
     */
    public static final int MIN_Y = 0;
    public static final int HEIGHT = 384;

    public BloodSectorGenerator(BiomeSource biomeSource)
    {
        super(biomeSource);
    }

    @Override
    protected MapCodec<? extends ChunkGenerator> codec()
    {
        return CODEC;
    }

    /**
     * Left empty, so chunk generation spawns no initial mobs.
     */
    @Override
    public void spawnOriginalMobs(WorldGenRegion level) {}

    @Override
    public int getGenDepth()
    {
        return HEIGHT;
    }

    @Override
    public int getSeaLevel()
    {
        // Matches the blood surface that column fills at Y 70 in rivers and moats.
        return 70;
    }

    @Override
    public int getMinY()
    {
        return MIN_Y;
    }

    @Override
    public void applyBiomeDecoration(WorldGenLevel level, ChunkAccess chunk, StructureManager structureManager)
    {
        super.applyBiomeDecoration(level, chunk, structureManager);
        // Runs after the inherited feature pass on the same chunk.
        BloodStructures.decorate(level, chunk);
    }

    /** 按列坐标求确定性哈希，用于底部基岩与土层厚度的随机扰动。 */
    private static long hash(int x, int z)
    {
        // Uses long arithmetic, where overflow wraps, so the same column always gets the same
        // value.
        long h = x * 3129871L ^ z * 116129781L;
        // The shift applies to the whole sum, because + binds tighter than >>. Bit 0 picks a soil
        // depth of 3 or 4, and bits 1..4 drive the bedrock layers.
        return h * h * 42317861L + h * 11L >> 16;
    }

    /** 该列的方块数组，下标即 Y（null=空气）；轮廓外返回空数组。 */
    static BlockState[] column(int x, int z)
    {
        BloodSectorLayout.Sample s = BloodSectorLayout.sample(x, z);
        // Integer.MIN_VALUE marks a column outside the outline. The empty array makes
        // buildTerrain write nothing and getBaseHeight fall back to the minimum build height.
        if (s.height == Integer.MIN_VALUE)
        {
            return new BlockState[0];
        }

        int h = s.height;
        long hash = hash(x, z);
        BlockState stone = AosoBlocks.BLOOD_STONE.get().defaultBlockState();
        BlockState soil = AosoBlocks.BLOOD_SOIL.get().defaultBlockState();
        BlockState grass = AosoBlocks.BLOOD_GRASS_BLOCK.get().defaultBlockState();
        BlockState mud = AosoBlocks.BLOOD_MUD.get().defaultBlockState();
        BlockState packedMud = AosoBlocks.PACKED_BLOOD_MUD.get().defaultBlockState();
        BlockState hardened = AosoBlocks.HARDENED_BLOOD.get().defaultBlockState();
        BlockState brick = AosoBlocks.BLOOD_STONE_BRICKS.base().get().defaultBlockState();

        double rough = BloodSectorLayout.noise(3, x / 9.0, z / 9.0);
        double spot = BloodSectorLayout.noise(2, x / 4.0, z / 4.0);

        // The length is h + 1, so index h holds the surface block, and entries left null stay air.
        BlockState[] col = new BlockState[h + 1];
        for (int y = 0; y <= h; y++)
        {
            col[y] = stone; // 实心岩芯
        }
        col[0] = Blocks.BEDROCK.defaultBlockState();

        // 只允许少量碎岩层，保持靠近扇区底部。
        for (int y = 1; y <= Math.min(3, h - 1); y++)
        {
            // Each of layers 1..3 becomes bedrock when its two hash bits are both 0, about one
            // chance in four. The bound h - 1 keeps the surface block untouched.
            if ((hash >> y & 3) == 0)
            {
                col[y] = Blocks.BEDROCK.defaultBlockState();
            }
        }

        // Bit 0 of the hash adds one layer to give 3 or 4. Some zones below reset it to 0 for bare
        // rock or brick.
        int soilDepth = 3 + (int) (hash & 1);
        BlockState top;
        // The default branch covers FOREST, RIVER and VOID.
        switch (s.zone)
        {
            case PLAZA, MOAT ->
            {
                // 广场 / 护城河：血色石砖。
                top = brick;
                soilDepth = 0;
            }
            case ROAD, GATE ->
            {
                // 山道 / 关门：泥地为主。
                top = spot > 0.45 ? soil : packedMud;
            }
            case MEADOW ->
            {
                top = rough > 0.78 ? soil : grass;
            }
            case CAMP ->
            {
                // 营地栅栏内侧一圈为草地，向内混入夯泥、泥与血土。
                double fromRim = s.camp.r() - s.campDist;
                // Grass is used while fromRim is under 3.0 + 2.0*spot. For example, spot 0.5 gives a
                // threshold of 4.0.
                top = fromRim < 3.0 + 2.0 * spot ? grass
                    : rough > 0.05 ? packedMud
                    : rough < -0.45 ? mud
                    : soil;
            }
            case MOUNTAIN ->
            {
                // Example: rough 0.5 puts the bare-rock line at 187, so a column 190 high is bare,
                // while one 150 high falls through to the next test.
                if (h > 176.0 + 22 * rough)
                {
                    // 裸露岩面：硬化血 / 血石，无土层
                    top = spot > 0.72 ? hardened : stone;
                    soilDepth = 0;
                }
                else if (h > 124.0 + 14 * spot)
                {
                    // 高山带：只允许薄草皮贴坡面，不再整片铺成绿毯。
                    top = rough > 0.05 ? stone : grass;
                    soilDepth = rough > 0.05 ? 0 : 2;
                }
                else
                {
                    // 山麓：从草地逐步过渡到裸土。
                    top = rough > 0.58 ? soil : grass;
                }
            }
            case PEAK ->
            {
                // Hardened blood caps only peaks above 262 where spot exceeds -0.35. Peaks never
                // get soil.
                top = h > 262 && spot > -0.35 ? hardened : stone;
                soilDepth = 0;
            }
            default ->
            {
                // 河岸湿泥带，其外为草地。
                top = s.riverDist < s.riverHalf + 4.0 + 1.5 * spot ? mud
                    : rough > 0.7 ? soil : grass;
            }
        }

        // 高山截面不做连续素岩壳，而是在顶部 40 格内做稀疏的夯泥 / 孤岛石 / 硬化血层。
        if (s.zone == BloodSectorLayout.Zone.MOUNTAIN || s.zone == BloodSectorLayout.Zone.PEAK)
        {
            BlockState packedBand = AosoBlocks.PACKED_BLOOD_MUD.get().defaultBlockState();
            BlockState islet = AosoBlocks.DEAD_ISLET_STONE.get().defaultBlockState();
            double bandRough = BloodSectorLayout.noise(4, x / 70.0, z / 70.0);
            double bandShift = bandRough * 6.0;
            // Starting at Y 4 or higher keeps the bedrock layers 0..3 out of the bands, and
            // stopping below h leaves the top block chosen by the switch.
            int startY = Math.max(4, h - 40);
            for (int y = startY; y < h; y++)
            {
                // Bands are 6 blocks tall in a cycle of 5, shifted by noise. With no shift: y =
                // 100 gives floor(16.67) = 16, stratum 1, packed mud. y = 108 gives stratum 3 with
                // 108 mod 6 = 0, islet stone. y = 110 is stratum 3 but 110 mod 6 = 2, so it stays
                // stone.
                int stratum = Math.floorMod(Mth.floor((y + bandShift) / 6.0), 5);
                if (stratum == 1)
                {
                    col[y] = packedBand;
                }
                else if (stratum == 3 && Math.floorMod(Mth.floor(y + bandShift), 6) < 2)
                {
                    col[y] = islet;
                }
                else if (stratum == 4 && spot > 0.82)
                {
                    col[y] = hardened;
                }
            }
        }

        // 表层下方铺土层；土层厚度为 0 时不覆盖。
        for (int y = Math.max(1, h - soilDepth); y < h; y++)
        {
            // Runs after the bands, so soil overwrites them. The lower bound 1 keeps bedrock at Y
            // 0. Example: h = 80 with depth 3 fills 77..79.
            col[y] = soil;
        }
        col[h] = top;

        // 河 / 护城河：河底、血液与桥面。
        int depth = BloodSectorLayout.bloodDepth(s, x, z);
        // A positive depth rebuilds the column around the fixed blood surface and returns early,
        // so the plaza rune rim further down never applies here.
        if (depth > 0)
        {
            int surface = 70;
            // 仅当跨越山道时才架桥。
            boolean bridged = (s.roadDist < 2.7 && s.zone == BloodSectorLayout.Zone.RIVER)
                || (s.zone == BloodSectorLayout.Zone.MOAT && s.roadDist < 2.7);
            // Arrays.copyOf cuts a taller column down or pads a shorter one with null. Length 71
            // keeps Y 0..70, and 74 adds room for the deck at 72 and the fence at 73.
            int length = bridged ? 74 : Math.max(surface + 1, 0);
            col = Arrays.copyOf(col, length);
            // Example: depth 3 fills 68..70 with blood, puts the bed at 67 and backs it with
            // 65..66.
            for (int y = surface - depth + 1; y <= surface; y++)
            {
                col[y] = AosoBlocks.BLOOD.get().defaultBlockState();
            }
            for (int y = surface + 1; y < length; y++)
            {
                col[y] = null; // 血面之上清空
            }
            col[surface - depth] = s.zone == BloodSectorLayout.Zone.MOAT ? brick : mud;
            for (int y = Math.max(1, surface - depth - 2); y < surface - depth; y++)
            {
                col[y] = s.zone == BloodSectorLayout.Zone.MOAT ? brick : soil;
            }
            if (bridged)
            {
                // Y 71 stays empty below the deck. The fence appears only where roadDist lies
                // between 1.9 and 2.7, so rails line the bridge edges and its middle stays open.
                int deck = 72;
                col[deck] = AosoBlocks.BLOODWOOD.planks().get().defaultBlockState();
                if (s.roadDist > 1.9)
                {
                    col[deck + 1] = AosoBlocks.BLOODWOOD.fence().get().defaultBlockState();
                }
            }
            return col;
        }

        // 广场外缘压一圈刻符血石。
        if (s.zone == BloodSectorLayout.Zone.PLAZA && s.r > 56.5)
        {
            // Replaces the top block chosen by the switch for plaza columns beyond radius 56.5.
            col[h] = AosoBlocks.RUNED_BLOOD_STONE.get().defaultBlockState();
        }
        return col;
    }

    @Override
    public CompletableFuture<ChunkAccess> buildTerrain(ChunkAccess chunk, Blender blender, RandomState random,
                                                       StructureManager structureManager, BiomeManager biomes,
                                                       WorldGenRegion region, Set<Holder<Biome>> possibleBiomes)
    {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // Unprimed heightmaps start empty and are fed by update for each placed block rather than
        // by a scan of the chunk.
        Heightmap ocean = chunk.getOrCreateHeightmapUnprimed(Heightmap.Types.OCEAN_FLOOR_WG);
        Heightmap surface = chunk.getOrCreateHeightmapUnprimed(Heightmap.Types.WORLD_SURFACE_WG);
        int baseX = chunk.getPos().getMinBlockX();
        int baseZ = chunk.getPos().getMinBlockZ();
        for (int x = 0; x < 16; x++)
        {
            for (int z = 0; z < 16; z++)
            {
                // Columns come from absolute block coordinates, while the chunk writes and
                // heightmap updates use local x and z. Null and air entries are skipped, so
                // nothing is written for them.
                BlockState[] col = column(baseX + x, baseZ + z);
                for (int y = 0; y < col.length; y++)
                {
                    if (col[y] != null && !col[y].isAir())
                    {
                        chunk.setBlockState(pos.set(x, y, z), col[y]);
                        ocean.update(x, y, z, col[y]);
                        surface.update(x, y, z, col[y]);
                    }
                }
            }
        }
        // The work is done synchronously and returned as an already completed future.
        return CompletableFuture.completedFuture(chunk);
    }

    @Override
    public int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState random)
    {
        BlockState[] col = column(x, z);
        // Scans down from the top for the first block this heightmap type treats as opaque and
        // returns the level above it. A grass top at Y 80 gives 81, and an empty column gives the
        // level's minimum Y.
        for (int y = col.length - 1; y >= 0; y--)
        {
            if (col[y] != null && type.isOpaque().test(col[y]))
            {
                return y + 1;
            }
        }
        return level.getMinY();
    }

    @Override
    public NoiseColumn getBaseColumn(int x, int z, LevelHeightAccessor level, RandomState random)
    {
        BlockState[] col = column(x, z);
        // The air-filled array spans the level height, and each column Y is shifted by the level's
        // minimum Y. The loop stops at the array end, so taller columns are cut off.
        BlockState[] states = new BlockState[level.getHeight()];
        Arrays.fill(states, Blocks.AIR.defaultBlockState());
        for (int y = 0; y < col.length && y - level.getMinY() < states.length; y++)
        {
            if (col[y] != null)
            {
                states[y - level.getMinY()] = col[y];
            }
        }
        return new NoiseColumn(level.getMinY(), states);
    }

    @Override
    public void addDebugScreenInfo(List<String> info, RandomState random, BlockPos pos, SamplerContext context)
    {
        BloodSectorLayout.Sample s = BloodSectorLayout.sample(pos.getX(), pos.getZ());
        // Shows the zone, the floored radius, the camp boss and distance, and the mountain value
        // to two decimals.
        info.add("Blood sector: " + s.zone.name().toLowerCase()
            + " r=" + Mth.floor(s.r)
            + " camp=" + s.camp.boss() + " d=" + Mth.floor(s.campDist)
            + " mountain=" + String.format("%.2f", s.mountain));
    }
}
