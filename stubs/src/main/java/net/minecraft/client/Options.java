// Stand-in of the host's API for this project: not the real host.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.resources.Identifier;

/** The player's settings, with their defaults. Keys are SDL scancodes and mouse buttons. */
public class Options {
    private static final KeyMapping.Category MOVEMENT =
            new KeyMapping.Category(Identifier.withDefaultNamespace("movement"));
    private static final KeyMapping.Category GAMEPLAY =
            new KeyMapping.Category(Identifier.withDefaultNamespace("gameplay"));
    private static final KeyMapping.Category INVENTORY =
            new KeyMapping.Category(Identifier.withDefaultNamespace("inventory"));

    public final KeyMapping keyJump = new KeyMapping("key.jump", InputConstants.Type.KEYBOARD, 44, MOVEMENT);
    public final KeyMapping keyInventory =
            new KeyMapping("key.inventory", InputConstants.Type.KEYBOARD, 8, INVENTORY);
    public final KeyMapping keyAttack = new KeyMapping("key.attack", InputConstants.Type.MOUSE, 1, GAMEPLAY);
    public final KeyMapping keyUse = new KeyMapping("key.use", InputConstants.Type.MOUSE, 3, GAMEPLAY);
    public boolean skipMultiplayerWarning;
    private final OptionInstance<Integer> fov = new OptionInstance<>(70);
    private final OptionInstance<Double> fovEffectScale = new OptionInstance<>(1.0);
    private final OptionInstance<Boolean> darkMojangStudiosBackground = new OptionInstance<>(false);
    private final OptionInstance<Integer> renderDistance = new OptionInstance<>(12);
    private CameraType cameraType = CameraType.FIRST_PERSON;

    public OptionInstance<Integer> fov() { return fov; }

    public OptionInstance<Double> fovEffectScale() { return fovEffectScale; }

    public OptionInstance<Boolean> darkMojangStudiosBackground() { return darkMojangStudiosBackground; }

    public OptionInstance<Integer> renderDistance() { return renderDistance; }

    /**
     * This stub returns the option as set, while the real Options caps it by the render distance
     * the server has sent, when one has been sent.
     */
    public int getEffectiveRenderDistance() { return renderDistance.get(); }

    public CameraType getCameraType() { return cameraType; }

    public void setCameraType(CameraType cameraType) { this.cameraType = cameraType; }
}
