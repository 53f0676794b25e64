// Stand-in of the host's API for this project: not the real host.
package net.neoforged.neoforge.common.data;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.data.PackOutput;

/** Writes a language file of a mod's translations: the stand-in keeps them and runs no data generation. */
public abstract class LanguageProvider {
    private final Map<String, String> data = new LinkedHashMap<>();

    protected LanguageProvider(PackOutput output, String modid, String locale) {
    }

    protected abstract void addTranslations();

    public void add(String key, String value) {
        if (data.put(key, value) != null) throw new IllegalStateException("Duplicate translation key " + key);
    }
}
