/*
 * Checks the Nbt helpers against vanilla save input and output. write puts a compound's entries
 * into a TagValueOutput next to what is already there, and read brings them back, nested compounds
 * included. uuid converts both ways and rejects other tag shapes with IllegalArgumentException.
 * saveStack and parseOptional round-trip an item stack and turn junk or null into an empty stack.
 * The shared registry lookup is fetched once the launcher is up.
 */
package com.torrolor.saga.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrolor.saga.registry.AosoItems;

import host.Launcher;

import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class NbtTest {

    private static HolderLookup.Provider registries;

    @BeforeAll
    static void start() throws Exception {
        Launcher.running();
        // The lookup is needed to write and read item stacks in the second test.
        registries = Nbt.registries();
    }

    /**
     * Builds a save that already holds an "id" key, so the test can see what write adds beside it.
     */
    private static CompoundTag saved(CompoundTag data) {
        TagValueOutput out = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, registries);
        out.putString("id", "aoso:raven");
        Nbt.write(out, data);
        return out.buildResult();
    }

    @Test
    void aCompoundWrittenIntoASaveIsReadBackWhole() {
        CompoundTag data = new CompoundTag();
        data.putInt("Met", 3);
        CompoundTag inner = new CompoundTag();
        inner.putLong("Until", 9L);
        data.put("Boss", inner);
        // The inner compound under "Boss" comes back with its long intact.
        CompoundTag read = Nbt.read(TagValueInput.create(ProblemReporter.DISCARDING, registries, saved(data)));
        assertEquals(3, read.getIntOr("Met", 0));
        assertEquals(9L, read.getCompoundOrEmpty("Boss").getLongOr("Until", 0L));
        // An empty compound adds nothing to the save.
        assertEquals(java.util.Set.of("id"), saved(new CompoundTag()).keySet());
    }

    @Test
    void uuidsAndStacksRoundTripAndBadTagsAreRefusedOrEmpty() {
        UUID id = UUID.randomUUID();
        assertEquals(id, Nbt.uuid(Nbt.uuid(id)));
        // A UUID takes four ints; an array of three is refused.
        assertThrows(IllegalArgumentException.class, () -> Nbt.uuid(new IntArrayTag(new int[] {1, 2, 3})));
        // The string form of a UUID is refused as well.
        assertThrows(IllegalArgumentException.class, () -> Nbt.uuid(StringTag.valueOf(id.toString())));

        ItemStack back = Nbt.parseOptional(registries, Nbt.saveStack(new ItemStack(AosoItems.BLOOD_INGOT.get(), 3), registries));
        assertTrue(back.is(AosoItems.BLOOD_INGOT.get()));
        assertEquals(3, back.getCount());
        assertTrue(Nbt.parseOptional(registries, StringTag.valueOf("junk")).isEmpty());
        // The cast picks the Tag overload for the null argument.
        assertTrue(Nbt.parseOptional(registries, (Tag) null).isEmpty());
    }
}
