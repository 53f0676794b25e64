// Stand-in of the host's API for this project: not the real host.
package net.neoforged.fml;

/** What a container tells about its mod. */
public final class ModInfo {
    private final String modId;
    private final String version;

    public ModInfo(String modId, String version) {
        this.modId = modId;
        this.version = version;
    }

    public String getModId() {
        return modId;
    }

    public String getVersion() {
        return version;
    }
}
