package com.torrolor.saga.block;

import com.torrolor.saga.compat.Nbt;
import com.torrolor.saga.entity.BloodMutant;
import com.torrolor.saga.entity.CampDweller;
import com.torrolor.saga.entity.CampVictim;
import com.torrolor.saga.entity.EchoWhisperer;
import com.torrolor.saga.registry.AosoEntities;
import com.torrolor.saga.registry.AosoWorld;
import com.torrolor.saga.world.BloodSectorLayout;
import com.torrolor.saga.world.BloodStructures;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;

/**
 * Altar that keeps its boss standing nearby while a player is around, raising it
 * again after a rest once it dies. Only one boss of its type is allowed near the
 * altar; extra copies are removed.
 *
 * The priest is different: once slain he stays gone until called back with the ring.
 *
 * An altar with a camp radius also keeps the camp stocked with dwellers and victims.
 */
public class SealAltarBlockEntity extends BlockEntity {

    /**
     * Key of the boss this altar raises; an empty or unknown key makes type() null, so the altar
     * then only keeps its camp.
     */
    private String boss = "";
    /**
     * Offset in blocks from the altar block to where the boss is raised.
     */
    private int dx, dz;
    /**
     * UUID of the one boss this altar keeps, or null while it keeps none.
     */
    @Nullable private UUID tracked;
    /** Game time before which a slain boss is not raised again. */
    private long restUntil;
    /** How long the tracked boss has been out of sight, in ticks. */
    private int missing;
    /** Priest only: cut down, until called back with the ring. */
    private boolean slain;

    /** Camp centre and radius; a radius of zero means no camp. */
    private int campX, campZ, campR;
    /** Game times of the next dweller check and of the next victim restock. */
    private long nextPeople, victimsBack;

    /** Ticks an altar rests after its boss dies. */
    public static final long REST = 6000L;
    /** Ticks a tracked boss may stay out of sight before it is given up. */
    private static final int LOST_AFTER = 6000;

    /** Every altar currently loaded on the server. */
    private static final Set<SealAltarBlockEntity> LOADED =
            Collections.newSetFromMap(new WeakHashMap<>());

    public SealAltarBlockEntity(BlockPos pos, BlockState state) {
        super(AosoWorld.SEAL_ALTAR_BE.get(), pos, state);
    }

    /** Marks this altar as a camp centre with the given radius. */
    public void configureCamp(int x, int z, int radius) {
        campX = x;
        campZ = z;
        campR = radius;
        setChanged();
    }

    public boolean isCamp() {
        return campR > 0;
    }

    public void configure(String boss, int dx, int dz) {
        this.boss = boss;
        this.dx = dx;
        this.dz = dz;
        setChanged();
    }

    @Nullable
    private EntityType<? extends Mob> type() {
        return switch (boss) {
            case "ruin" -> AosoEntities.RUIN_WHISPERER.get();
            case "armored" -> AosoEntities.ARMORED_WHISPERER.get();
            case "echo" -> AosoEntities.ECHO_WHISPERER.get();
            case "silent" -> AosoEntities.SILENT_WHISPERER.get();
            case "mountain" -> AosoEntities.MOUNTAIN_ENTITY.get();
            case "thalaghor" -> AosoEntities.THALAGHOR.get();
            case "chained" -> AosoEntities.CHAINED_SMILE.get();
            case "falkreth" -> AosoEntities.FALKRETH.get();
            case "rotten" -> AosoEntities.ROTTEN.get();
            case "priest" -> AosoEntities.PRIEST.get();
            default -> null;
        };
    }

    public boolean isPriest() {
        return "priest".equals(boss);
    }

    /** Living bosses of this type around the altar, echo illusions excluded. */
    private List<? extends Mob> present(ServerLevel level, EntityType<? extends Mob> type) {
        // The altar block's box grown by 96 blocks sideways and 48 up and down. Echo illusions are
        // left out so they are neither counted as the boss nor removed as copies.
        return level.getEntitiesOfClass(Mob.class,
                new AABB(worldPosition).inflate(96, 48, 96),
                mob -> mob.getType() == type && mob.isAlive()
                        && !(mob instanceof EchoWhisperer w && w.isIllusion()));
    }

    /** Result of calling the altar's boss with the ring (see {@link #callWithRing}). */
    public enum Call {
        /**
         * The priest was spawned.
         */
        RISEN,
        /** The boss is already standing near the altar. */
        ALREADY_HERE,
        /** This altar does not answer the ring; only the priest's does. */
        NOT_HIS
    }

    /**
     * Raises the priest again if this is his altar and he is not already here,
     * clearing his slain state and rest.
     */
    public Call callWithRing(ServerLevel level) {
        EntityType<? extends Mob> type = type();
        if (!isPriest() || type == null) {
            return Call.NOT_HIS;
        }
        if (!present(level, type).isEmpty()) {
            return Call.ALREADY_HERE;
        }
        // Slain and rest are cleared first so the next tick check does not block him; raise sets
        // the new tracked UUID.
        slain = false;
        restUntil = 0;
        tracked = null;
        missing = 0;
        raise(level, type);
        return Call.RISEN;
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state, SealAltarBlockEntity altar) {
        // Runs once every 40 ticks; adding the position hash spreads different altars over
        // different ticks.
        if (!(level instanceof ServerLevel server) || (level.getGameTime() + pos.hashCode()) % 40 != 0) {
            return;
        }
        // The camp is kept before the boss type is checked, so an altar without a boss can still
        // stock a camp.
        if (altar.isCamp()) {
            altar.keepPeople(server);
        }

        EntityType<? extends Mob> type = altar.type();
        if (type == null) {
            return;
        }
        // The boss is kept only while a non-spectator player is within 72 blocks.
        Player near = level.getNearestPlayer(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, 72, false);
        if (near == null || near.isSpectator()) {
            return;
        }

        List<? extends Mob> all = altar.present(server, type);
        if (!all.isEmpty()) {
            // The tracked boss is kept if it is among them; otherwise the first one found is
            // adopted.
            Mob keep = all.get(0);
            for (Mob mob : all) {
                if (mob.getUUID().equals(altar.tracked)) {
                    keep = mob;
                }
            }
            for (Mob mob : all) {
                // Mobs already dying are left to die rather than discarded.
                if (mob == keep || mob.isDeadOrDying()) {
                    continue;
                }
                server.sendParticles(ParticleTypes.LARGE_SMOKE, mob.getX(), mob.getY(0.5), mob.getZ(), 30, 0.5, 1.0, 0.5, 0.02);
                mob.discard();
            }
            if (!keep.getUUID().equals(altar.tracked)) {
                altar.tracked = keep.getUUID();
                altar.setChanged();
            }
            altar.missing = 0;
            return;
        }

        // A tracked boss that is alive and loaded elsewhere is waited for. Otherwise the count
        // grows by 40 per check, so it is given up after 150 checks with a player near, and only
        // then may a new one be raised.
        if (altar.tracked != null) {
            Entity strayed = server.getEntity(altar.tracked);
            if (strayed != null && strayed.isAlive()) {
                return;
            }
            altar.missing += 40;
            if (altar.missing < LOST_AFTER) {
                return;
            }
            altar.tracked = null;
            altar.missing = 0;
        }

        // A slain priest stays down until callWithRing.
        if (altar.slain) {
            return;
        }
        // A resting altar waits for REST ticks after its boss's death.
        if (level.getGameTime() < altar.restUntil) {
            return;
        }
        altar.raise(server, type);
    }

    /** Spawns the boss at the altar's offset and starts tracking it. */
    private void raise(ServerLevel server, EntityType<? extends Mob> type) {
        // On a failed create nothing is tracked, so the next check tries again.
        Mob mob = type.create(server, EntitySpawnReason.EVENT);
        if (mob == null) {
            return;
        }
        double x = worldPosition.getX() + 0.5 + dx;
        double z = worldPosition.getZ() + 0.5 + dz;
        // The boss stands at the altar block's own height.
        int y = worldPosition.getY();
        mob.snapTo(x, y, z, server.getRandom().nextFloat() * 360.0F, 0.0F);
        mob.finalizeSpawn(server, server.getCurrentDifficultyAt(mob.blockPosition()), EntitySpawnReason.STRUCTURE, null);
        // Persistent so the boss does not despawn while it is tracked.
        mob.setPersistenceRequired();
        server.addFreshEntity(mob);
        tracked = mob.getUUID();
        setChanged();
        server.sendParticles(ParticleTypes.LARGE_SMOKE, x, y + 1.0, z, 40, 0.6, 1.2, 0.6, 0.02);
        server.playSound(null, x, y, z, SoundEvents.SCULK_SHRIEKER_SHRIEK, SoundSource.HOSTILE, 1.4F, 0.5F);
    }

    /** Restocks the camp's dwellers and victims while a player is near. */
    private void keepPeople(ServerLevel server) {
        long now = server.getGameTime();
        // nextPeople throttles restocking; the 40-tick check rounds each wait up to the next
        // check.
        if (now < nextPeople) {
            return;
        }
        // If the layout has no camp at this centre, nothing is stocked.
        BloodSectorLayout.Camp camp = BloodSectorLayout.campAt(campX, campZ);
        if (camp == null) {
            return;
        }
        // Only restock while a player is near the camp.
        Player near = server.getNearestPlayer(campX + 0.5, 72, campZ + 0.5, campR + 56, false);
        if (near == null || near.isSpectator()) {
            return;
        }
        // The camp floor is a fixed height; the box spans 58 to 102.
        int floor = 72;
        AABB inside = new AABB(campX - campR, floor - 14, campZ - campR,
                campX + campR, floor + 30, campZ + campR);

        // For example a radius of 140 or more wants 18 people, 75 to 139 wants 10, anything
        // smaller 7.
        int people = campR >= 140 ? 18 : campR >= 75 ? 10 : 7;
        List<Mob> dwellers = server.getEntitiesOfClass(Mob.class, inside,
                m -> m.isAlive() && (m instanceof CampDweller || m instanceof BloodMutant));
        // nextPeople is zero only before the first fill. That fill goes straight to the full
        // count; later runs add at most one, e.g. 4 present of 10 wanted gives 5.
        boolean first = nextPeople == 0;
        int want = first ? people : Math.min(people, dwellers.size() + 1);

        // At most 40 random spots per run, so a run may end short.
        for (int tries = 0; dwellers.size() < want && tries < 40; tries++) {
            double angle = server.getRandom().nextDouble() * Math.PI * 2.0;
            // Between 14 and campR - 6 blocks from the centre.
            double r = 14.0 + server.getRandom().nextDouble() * (campR - 20);
            BlockPos spot = new BlockPos((int) Math.round(campX + Math.cos(angle) * r),
                    floor + 1,
                    (int) Math.round(campZ + Math.sin(angle) * r));
            // A spot needs two air blocks over a sturdy top face.
            if (!server.getBlockState(spot).isAir() || !server.getBlockState(spot.above()).isAir()
                    || !server.getBlockState(spot.below()).isFaceSturdy(server, spot.below(), Direction.UP)) {
                continue;
            }
            // After the first fill, never spawn close to a player.
            if (!first && server.getNearestPlayer(spot.getX(), spot.getY(), spot.getZ(), 28, false) != null) {
                continue;
            }
            // In a thalaghor camp about one in three is a blood mutant.
            Mob body = camp.boss().equals("thalaghor") && server.getRandom().nextInt(3) == 0
                    ? AosoEntities.BLOOD_MUTANT.get().create(server, EntitySpawnReason.EVENT)
                    : AosoEntities.CAMP_DWELLER.get().create(server, EntitySpawnReason.EVENT);
            // A failed create would fail again, so the run stops.
            if (body == null) {
                break;
            }
            body.snapTo(spot.getX() + 0.5, spot.getY(), spot.getZ() + 0.5, server.getRandom().nextFloat() * 360.0F, 0.0F);
            body.finalizeSpawn(server, server.getCurrentDifficultyAt(spot), EntitySpawnReason.STRUCTURE, null);
            body.setPersistenceRequired();
            if (body instanceof PathfinderMob pf) {
                // Keep dwellers within the camp.
                pf.setHomeTo(new BlockPos(campX, floor + 1, campZ), campR - 4);
            }
            server.addFreshEntity(body);
            // Counted at once so the loop stops at the wanted number.
            dwellers.add(body);
        }

        // Victims are restocked on the first fill and then at most every 12000 ticks.
        if (first || now > victimsBack) {
            List<CampVictim> living = server.getEntitiesOfClass(CampVictim.class, inside,
                    v -> v.isAlive() && !v.isFreed());
            // One victim per post. A post counts as taken if a living, unfreed victim is within
            // about 1.58 blocks (squared 2.5); freed victims do not hold their post.
            for (int[] post : BloodStructures.victimSpots(camp)) {
                // The victim stands one block from the post, on the side toward the camp centre.
                Direction toward = BloodStructures.toward(campX - post[0], campZ - post[1]);
                double px = post[0] + toward.getStepX() + 0.5;
                double pz = post[1] + toward.getStepZ() + 0.5;
                boolean hasOne = false;
                for (CampVictim v : living) {
                    if (v.distanceToSqr(px, floor + 1, pz) < 2.5) {
                        hasOne = true;
                    }
                }
                if (hasOne) {
                    continue;
                }
                CampVictim v = AosoEntities.CAMP_VICTIM.get().create(server, EntitySpawnReason.EVENT);
                if (v == null) {
                    break;
                }
                // Faces the camp centre; subtracting 90 turns the atan2 angle, measured from +X,
                // into a yaw where 0 faces +Z.
                float yaw = (float) Math.toDegrees(Math.atan2(campZ + 0.5 - pz, campX + 0.5 - px)) - 90.0F;
                v.snapTo(px, floor + 1, pz, yaw, 0.0F);
                v.setYHeadRot(yaw);
                v.yBodyRot = yaw;
                v.finalizeSpawn(server, server.getCurrentDifficultyAt(v.blockPosition()), EntitySpawnReason.STRUCTURE, null);
                v.setHomeTo(new BlockPos(campX, floor + 1, campZ), campR);
                server.addFreshEntity(v);
            }
            victimsBack = now + 12_000L;
        }
        // After the first fill the next check comes 400 ticks later, then every 300.
        nextPeople = now + (first ? 400L : 300L);
        setChanged();
    }

    /**
     * A tracked boss has died. Every loaded altar in that level that tracked it
     * stops tracking and rests; a priest's altar also counts him as slain.
     */
    public static void bossDied(ServerLevel level, Entity dead) {
        // Iterates a copy so altars joining or leaving the set during the loop do not disturb it.
        for (SealAltarBlockEntity altar : LOADED.toArray(new SealAltarBlockEntity[0])) {
            // An altar only reacts to a death in its own level of the boss it tracks.
            if (altar.getLevel() != level || !dead.getUUID().equals(altar.tracked)) {
                continue;
            }
            altar.tracked = null;
            altar.restUntil = level.getGameTime() + REST;
            if (altar.isPriest()) {
                altar.slain = true;
            }
            altar.setChanged();
        }
    }

    @Override
    public void onLoad() {
        super.onLoad();
        // Only server-side altars are registered for bossDied.
        if (level != null && !level.isClientSide()) {
            LOADED.add(this);
        }
    }

    @Override
    public void setRemoved() {
        // Removed so bossDied no longer reaches an altar that is gone; the weak map also drops
        // collected ones.
        LOADED.remove(this);
        super.setRemoved();
    }

    @Override
    public void onChunkUnloaded() {
        LOADED.remove(this);
        super.onChunkUnloaded();
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        CompoundTag tag = new CompoundTag();
        Nbt.registries();

        try {
            super.saveAdditional(output);
            tag.putString("Boss", boss);
            tag.putInt("Dx", dx);
            tag.putInt("Dz", dz);
            tag.putLong("RestUntil", restUntil);
            tag.putInt("Missing", missing);
            tag.putBoolean("Slain", slain);
            tag.putInt("CampX", campX);
            tag.putInt("CampZ", campZ);
            tag.putInt("CampR", campR);
            tag.putLong("NextPeople", nextPeople);
            tag.putLong("VictimsBack", victimsBack);
            if (tracked != null) {
                // Stored only when set; a missing entry loads as null.
                tag.store("Tracked", UUIDUtil.CODEC, tracked);
            }
        } finally {
            // Written in finally, so the tag goes out even if super.saveAdditional throws.
            Nbt.write(output, tag);
        }
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        CompoundTag tag = Nbt.read(input);
        input.lookup();

        super.loadAdditional(input);
        boss = tag.getStringOr("Boss", "");
        dx = tag.getIntOr("Dx", 0);
        dz = tag.getIntOr("Dz", 0);
        restUntil = tag.getLongOr("RestUntil", 0L);
        missing = tag.getIntOr("Missing", 0);
        // Without a Slain entry, a resting priest counts as slain.
        slain = tag.contains("Slain") ? tag.getBooleanOr("Slain", false) : "priest".equals(boss) && restUntil > 0;
        campX = tag.getIntOr("CampX", 0);
        campZ = tag.getIntOr("CampZ", 0);
        campR = tag.getIntOr("CampR", 0);
        nextPeople = tag.getLongOr("NextPeople", 0L);
        victimsBack = tag.getLongOr("VictimsBack", 0L);
        tracked = tag.read("Tracked", UUIDUtil.CODEC).isPresent() ? tag.read("Tracked", UUIDUtil.CODEC).orElse(null) : null;
    }
}
