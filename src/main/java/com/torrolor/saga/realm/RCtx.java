package com.torrolor.saga.realm;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.animal.equine.Horse;
import net.minecraft.world.entity.animal.equine.Variant;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;

/**
 * What a site draws with in one chunk: the writer, the site's palette, masonry and colour, and the
 * placing of its people, armour stands and horses. Each is placed only by the chunk whose box holds
 * it, so a site drawn chunk by chunk places everyone once.
 */
final class RCtx {
    final RWriter w;
    final RPal pal;
    final RMason mason;
    final DyeColor color;
    private final RSite site;
    private final ServerLevel level;

    RCtx(RWriter w, RSite site, ServerLevel level) {
        this.w = w;
        this.site = site;
        this.level = level;
        this.pal = site.pal;
        this.mason = site.mason;
        this.color = site.color;
    }

    /** A townsperson at frame-local coordinates, facing the local direction. */
    void folk(RFrame f, Townsfolk.Role role, int lx, int ly, int lz, Direction facing, long seed) {
        folk(role, f.x(lx, lz), f.y(ly), f.z(lx, lz), f.yaw(facing), seed, false);
    }

    /** A townsperson standing (or, {@code seated}, held in place) on the block x, y, z. */
    void folk(Townsfolk.Role role, int x, int y, int z, float yaw, long seed, boolean seated) {
        if (!w.in(x, z)) return;
        Townsfolk t = new Townsfolk(Realm.TOWNSFOLK.get(), level);
        t.snapTo(x + 0.5, y, z + 0.5, yaw, 0);
        t.setYHeadRot(yaw);
        t.yBodyRot = yaw;
        t.setup(role, seed, site.id(), site.kind == RSite.Kind.KINGDOM, new BlockPos(x, y, z), seated, color);
        t.name(site.name, site.kind == RSite.Kind.KINGDOM);
        w.level.addFreshEntity(t);
    }

    /** An armour stand at frame-local coordinates wearing the given pieces. */
    void stand(RFrame f, int lx, int ly, int lz, Direction facing, ItemStack head, ItemStack chest,
               ItemStack legs, ItemStack feet) {
        int x = f.x(lx, lz), z = f.z(lx, lz);
        if (!w.in(x, z)) return;
        ArmorStand a = new ArmorStand(EntityTypes.ARMOR_STAND, level);
        a.snapTo(x + 0.5, f.y(ly), z + 0.5, f.yaw(facing), 0);
        a.setItemSlot(EquipmentSlot.HEAD, head);
        a.setItemSlot(EquipmentSlot.CHEST, chest);
        a.setItemSlot(EquipmentSlot.LEGS, legs);
        a.setItemSlot(EquipmentSlot.FEET, feet);
        w.level.addFreshEntity(a);
    }

    /** A stable's horse on the block x, y, z, its coat and heading from the seed. */
    void horse(int x, int y, int z, long seed) {
        if (!w.in(x, z)) return;
        Horse horse = EntityTypes.HORSE.create(level, EntitySpawnReason.STRUCTURE);
        if (horse == null) return;
        horse.snapTo(x + 0.5, y, z + 0.5, Math.floorMod(seed, 360), 0);
        Variant[] variants = Variant.values();
        horse.setComponent(DataComponents.HORSE_VARIANT, variants[Math.floorMod(seed >>> 9, variants.length)]);
        // Stable horses belong to the town and never despawn.
        horse.setPersistenceRequired();
        w.level.addFreshEntity(horse);
    }
}
