/*
 * Tests the guide book's login handling and its chapter data inside the running game. The login
 * test posts the same PlayerLoggedInEvent three times to one unspawned player. Before each post it
 * records how many messages the player already has, then reads only the later ones through sent.
 * The page test walks every chapter and entry and checks three things: translation keys never
 * repeat, icons resolve to real items, and creature ids create living entities.
 */
package com.torrolor.saga.guide;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.torrolor.saga.registry.AosoItems;

import host.Launcher;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class GuideBookTest {

    private static Launcher launcher;

    @BeforeAll
    static void start() throws Exception {
        // Shared running game; the page test below also relies on its client world.
        launcher = Launcher.running();
    }

    /** The keys of what the player was sent since {@code from}. */
    private static List<String> sent(ServerPlayer player, int from) {
        var all = player.receivedMessages();
        // Casts every new message to TranslatableContents, so a plain-text message sent on login
        // would throw here instead of being skipped.
        return all.subList(from, all.size()).stream().map(c -> ((TranslatableContents) c.getContents()).getKey()).toList();
    }

    @Test
    void aNewPlayerGetsTheBookOnceAndANoteWhenTheModIsUpdated() {
        ServerPlayer player = new ServerPlayer(launcher.server.overworld(), new GameProfile(UUID.randomUUID(), "GuideTest"));
        player.snapTo(36000.5, 100, 36000.5, 0f, 0f);
        // Messages received before the event are skipped, so the checks see only what this login
        // produced.
        int seen = player.receivedMessages().size();
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        assertEquals(1, player.getInventory().countItem(AosoItems.AOSO_GUIDE.get()));
        // Other mods' or the game's login messages may be mixed in, so only keys under aoso.guide
        // are compared.
        assertEquals(List.of("aoso.guide.given"), sent(player, seen).stream().filter(k -> k.startsWith("aoso.guide")).toList());

        seen = player.receivedMessages().size();
        // A second login must give neither a message nor a book; the book count is checked again
        // at the end.
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        assertTrue(sent(player, seen).stream().noneMatch(k -> k.startsWith("aoso.guide")));

        // Last announced under an older version.
        CompoundTag persisted = player.getPersistentData().getCompoundOrEmpty("PlayerPersisted");
        // getCompoundOrEmpty can return a fresh tag that is not stored in the player's data, so
        // the tag is written back on the next line.
        persisted.putString("aoso_guide_version", "0.9");
        player.getPersistentData().put("PlayerPersisted", persisted);
        seen = player.receivedMessages().size();
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        var note = player.receivedMessages().subList(seen, player.receivedMessages().size()).stream()
                .map(c -> (TranslatableContents) c.getContents()).filter(t -> t.getKey().startsWith("aoso.guide")).toList();
        assertEquals(1, note.size());
        assertEquals("aoso.guide.updated", note.get(0).getKey());
        // The update note carries the current version as its only argument.
        assertEquals(List.of(GuideBook.version()), note.get(0).getArgs());
        // Pins the version, so a version bump means changing this test too.
        assertEquals("1.0.0", GuideBook.version());
        // The update note does not hand out a second book.
        assertEquals(1, player.getInventory().countItem(AosoItems.AOSO_GUIDE.get()));
    }

    @Test
    void everyPageShowsARegisteredIconAndCreatureUnderKeysOfItsOwn() {
        Set<String> keys = new HashSet<>();
        int pages = 0;
        for (GuideBook.Chapter chapter : GuideBook.CHAPTERS) {
            // One set holds chapter titles and entry titles and bodies together, so a key repeated
            // anywhere, even across chapters, fails.
            assertTrue(keys.add(chapter.title()));
            // An unknown id resolves to air, the item registry's default, so a comparison with air
            // catches typos.
            assertTrue(BuiltInRegistries.ITEM.getValue(Identifier.parse(chapter.icon())) != Items.AIR, chapter.icon());
            for (GuideBook.Entry entry : chapter.entries()) {
                pages++;
                assertTrue(keys.add(entry.title(chapter)) && keys.add(entry.body(chapter)), entry.title(chapter));
                assertTrue(BuiltInRegistries.ITEM.getValue(Identifier.parse(entry.icon())) != Items.AIR, entry.icon());
                // An entry with no entity id shows no creature and is skipped.
                if (entry.entity() != null) {
                    var type = BuiltInRegistries.ENTITY_TYPE.getValue(Identifier.parse(entry.entity()));
                    assertNotNull(type, entry.entity());
                    // The creature is built in the client world, so this test needs the launcher's
                    // client level to exist.
                    assertTrue(type.create(Minecraft.getInstance().level, EntitySpawnReason.LOAD) instanceof LivingEntity, entry.entity());
                }
            }
        }
        // The total page count is pinned, so adding or removing an entry means updating this
        // number.
        assertEquals(79, pages);
    }
}
