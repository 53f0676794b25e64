// Stand-in of the host's API for this project: not the real host.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.language.LanguageManager;
import net.minecraft.client.sounds.MusicManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.HitResult;

/** The client: holds what the launcher sets, each part null until set. Draws nothing. */
public class Minecraft {
    /**
     * Made once when the class loads, with every field null. The real client sets its instance in
     * its constructor and builds its window, sound, texture and resource managers there. In this
     * stub, each getter below returns null until its matching setter is called.
     */
    private static final Minecraft INSTANCE = new Minecraft();

    public ClientLevel level;
    public LocalPlayer player;
    public Options options;
    public Font font;
    public Gui gui;
    public GameRenderer gameRenderer;
    public MouseHandler mouseHandler;
    public HitResult hitResult;
    public Entity crosshairPickEntity;
    private Window window;
    private SoundManager soundManager;
    private MusicManager musicManager;
    private DeltaTracker deltaTracker;
    private TextureManager textureManager;
    private ItemModelResolver itemModelResolver;
    private LanguageManager languageManager;
    private ResourceManager resourceManager;
    private Entity cameraEntity;
    private boolean paused;

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    /** Runs the task now: the stand-in has one thread. */
    public void execute(Runnable task) {
        task.run();
    }

    /** Asks the client to quit; the stand-in's launcher ends by itself. */
    public void stop() {
    }

    public Window getWindow() { return window; }

    public void setWindow(Window window) { this.window = window; }

    public SoundManager getSoundManager() { return soundManager; }

    public void setSoundManager(SoundManager soundManager) { this.soundManager = soundManager; }

    public MusicManager getMusicManager() { return musicManager; }

    public void setMusicManager(MusicManager musicManager) { this.musicManager = musicManager; }

    public DeltaTracker getDeltaTracker() { return deltaTracker; }

    public void setDeltaTracker(DeltaTracker deltaTracker) { this.deltaTracker = deltaTracker; }

    public TextureManager getTextureManager() { return textureManager; }

    public void setTextureManager(TextureManager textureManager) { this.textureManager = textureManager; }

    public ItemModelResolver getItemModelResolver() { return itemModelResolver; }

    public void setItemModelResolver(ItemModelResolver resolver) { this.itemModelResolver = resolver; }

    public LanguageManager getLanguageManager() { return languageManager; }

    public void setLanguageManager(LanguageManager languageManager) { this.languageManager = languageManager; }

    public ResourceManager getResourceManager() { return resourceManager; }

    public void setResourceManager(ResourceManager resourceManager) { this.resourceManager = resourceManager; }

    /** The entity the camera follows: the one set, else the player. */
    public Entity getCameraEntity() { return cameraEntity != null ? cameraEntity : player; }

    public void setCameraEntity(Entity entity) { this.cameraEntity = entity; }

    public boolean isPaused() { return paused; }

    public void setPaused(boolean paused) { this.paused = paused; }

    /** The stand-in has no keyboard: no modifier key is ever held. */
    public boolean hasShiftDown() { return false; }
}
