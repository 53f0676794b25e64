// Stand-in of the host's API for this project: not the real host.
package net.neoforged.neoforge.client.event;

import net.minecraft.sounds.Music;
import net.neoforged.bus.api.Event;

/** The music the client is about to play, which listeners may replace (null for none). */
public class SelectMusicEvent extends Event {
    private Music music;

    public SelectMusicEvent(Music music) {
        this.music = music;
    }

    public Music getMusic() {
        return music;
    }

    public void setMusic(Music music) {
        this.music = music;
    }
}
