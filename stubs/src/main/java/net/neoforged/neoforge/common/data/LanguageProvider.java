// Stand-in of the host's API for this project: not the real host.
package net.neoforged.neoforge.common.data;

/** Writes a language file of a mod's translations. */
public abstract class LanguageProvider {
}
