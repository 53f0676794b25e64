/*
 * Tests that RFrame places blocks given in local coordinates onto an RWriter for each of the four
 * horizontal fronts. Local right and back offsets must land turned to the front. The facing or
 * axis of stairs, logs and barrels must turn to match, bed halves must lie and face correctly, and
 * the yaw of local north must equal the front's yaw.
 */
package com.torrolor.saga.realm;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.Optional;
import java.util.OptionalLong;

import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RFrameTest {

    /**
     * Builds a level 384 blocks tall from y −64, and a writer bounded to x and z −64..63 and y
     * −64..319. The tests write only near the origin.
     */
    private static RWriter writer(Path dir) {
        ServerLevel level = new ServerLevel(new MinecraftServer(dir), Level.OVERWORLD,
                Holder.direct(new DimensionType(-64, 384, OptionalLong.empty(), Optional.empty())), 63, null, 0L);
        return new RWriter(level, new BoundingBox(-64, -64, -64, 63, 319, 63));
    }

    @Test
    void placesLocalPiecesTurnedToItsFront(@TempDir Path dir) {
        RWriter w = writer(dir);
        // All four fronts use the same writer, and the column at the origin is rewritten on each
        // pass.
        for (Direction front : Direction.Plane.HORIZONTAL) {
            RFrame f = new RFrame(w, 0, 64, 0, front);
            Direction right = front.getClockWise(), back = front.getOpposite();
            // r 1, b 2 lands one step right and two steps back of the origin
            f.set(1, 0, 2, RPal.stairs(Blocks.OAK_STAIRS, Direction.NORTH, true));
            // Local r 1 and b 2 become right + 2 × back on each axis. For a north front, right is
            // east and back is south, which gives x 1, z 2.
            BlockState stairs = w.get(right.getStepX() + 2 * back.getStepX(), 64, right.getStepZ() + 2 * back.getStepZ());
            assertEquals(front, stairs.getValue(StairBlock.FACING), "local north is the front");
            // The stairs' top half is kept as given, because turning changes only the facing.
            assertEquals(Half.TOP, stairs.getValue(StairBlock.HALF));

            f.set(0, 1, 0, RPal.log(Blocks.OAK_LOG, Direction.Axis.X));
            f.set(0, 2, 0, RPal.log(Blocks.OAK_LOG, Direction.Axis.Y));
            f.set(0, 3, 0, RPal.s(Blocks.BARREL).setValue(BlockStateProperties.FACING, Direction.EAST));
            f.set(0, 4, 0, RPal.s(Blocks.BARREL).setValue(BlockStateProperties.FACING, Direction.UP));
            // A log on local X ends on the axis of right: X for a north front, Z for an east one.
            assertEquals(right.getAxis(), w.get(0, 65, 0).getValue(BlockStateProperties.AXIS));
            assertEquals(Direction.Axis.Y, w.get(0, 66, 0).getValue(BlockStateProperties.AXIS));
            // A barrel facing local EAST faces right in the world, while UP stays UP.
            assertEquals(right, w.get(0, 67, 0).getValue(BlockStateProperties.FACING));
            assertEquals(Direction.UP, w.get(0, 68, 0).getValue(BlockStateProperties.FACING));
            assertEquals(front.toYRot(), f.yaw(Direction.NORTH));

            // A bed's head lies one local step toward its facing, both halves turned alike.
            RPal.bed(f, Blocks.RED_BED, 0, 5, 0, Direction.SOUTH);
            // The foot stays at the given spot, and the head sits one world step back, because
            // local SOUTH turns to back.
            BlockState foot = w.get(0, 69, 0), head = w.get(back.getStepX(), 69, back.getStepZ());
            assertEquals(BedPart.FOOT, foot.getValue(BedBlock.PART));
            assertEquals(BedPart.HEAD, head.getValue(BedBlock.PART));
            // The head faces back, which is the turned local SOUTH.
            assertEquals(back, head.getValue(BedBlock.FACING));
        }
    }
}
