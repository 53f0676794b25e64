// Stand-in of the host's API for this project: not the real host.
package net.minecraft.client.resources.language;

/** The selected language code, e.g. "en_us". */
public class LanguageManager {
    private final String selected;

    public LanguageManager(String selected) {
        this.selected = selected;
    }

    public String getSelected() { return selected; }
}
