// Stand-in of the host's API for this project: not the real host.
package net.minecraft.world.item;

public enum DyeColor {
    WHITE(0xFFFFFFFF),
    ORANGE(0xFFFF8000),
    MAGENTA(0xFFFF00FF),
    LIGHT_BLUE(0xFF80C0FF),
    YELLOW(0xFFFFFF00),
    LIME(0xFF80FF00),
    PINK(0xFFFF80C0),
    GRAY(0xFF404040),
    LIGHT_GRAY(0xFFA0A0A0),
    CYAN(0xFF00A0A0),
    PURPLE(0xFF8000C0),
    BLUE(0xFF0000FF),
    BROWN(0xFF805030),
    GREEN(0xFF008000),
    RED(0xFFFF0000),
    BLACK(0xFF000000);

    /**
     * These colors are not Minecraft's own dye colors; its white, for one, is not pure white.
     */
    private final int textureDiffuseColor;

    DyeColor(int textureDiffuseColor) {
        this.textureDiffuseColor = textureDiffuseColor;
    }

    public int getId() {
        return ordinal();
    }

    public static DyeColor byId(int id) {
        return id >= 0 && id < values().length ? values()[id] : WHITE;
    }

    public int getTextureDiffuseColor() {
        return textureDiffuseColor;
    }
}
