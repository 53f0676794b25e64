/*
 * Generates one language file's entries for a character's dialogue lines from a shared table of
 * keys with English and Arabic texts. The constructor fixes which text column the given locale
 * reads, and addTranslations then turns every table row into one entry under the key prefix
 * "aoso.arash.", so English and Arabic providers built from the same table always share the same
 * keys.
 */
package com.torrolor.saga.datagen;

import com.torrolor.saga.Aoso;

import net.minecraft.data.PackOutput;
import net.neoforged.neoforge.common.data.LanguageProvider;

public final class AosoLang extends LanguageProvider {

    // Dialogue line keys with their English and Arabic texts.
    static final String[][] ARASH_LINES = {
            {"glance", "...", "..."},
            {"glance2", "Do you know whose face you strike?", "أتعرف وجهَ مَن تضرب؟"},
            {"warn", "Enough. Do not do it again.", "كفى. لا تكرّرها."},
            {"warn2", "You are wearing out my patience.", "إنك تستنزف صبري."},
            {"awaken", "Then kneel... or burn.", "إذن... اركع، أو احترق."},
            {"rend", "The sky answers to me.", "السماء تُجيبني."},
            {"eden", "The fire of Eden.", "نار عدن."},
            {"heart", "Look into the heart of nothing.", "انظر في قلب العدم."},
            {"dust", "Dust.", "غبار."},
            {"calm", "...It is over.", "...انتهى الأمر."},
            {"end", "So even I... can end.", "إذن... حتى أنا أنتهي."},
            {"galaxy", "I call the galaxy down upon you.", "أستدعي المجرّة عليكم."},
            {"star", "Look up.", "ارفع رأسك... وانظر."},
            {"star2", "The sky itself is falling on you.", "السماء نفسها تسقط عليك."},
            {"quake", "Rise... and fall.", "ارتفعوا... ثم اسقطوا."},
            {"reveal1", "Do you know how long I have waited... for something worth waking for?", "أتعلم كم انتظرت... شيئًا يستحق أن أستيقظ لأجله؟"},
            {"reveal2", "I have watched galaxies be born. I have watched them die. I am still here.", "رأيتُ المجرّات تولد، ورأيتها تموت... وما زلتُ هنا."},
            {"reveal3", "A black hole tried to swallow me once. It is the one that was never seen again.", "حاول ثقبٌ أسود أن يبتلعني مرة... فهو الذي لم يُرَ بعدها."},
            {"reveal4", "Time does not pass over me. I am what passes over time.", "الزمن لا يمرّ عليّ... أنا الذي أمرّ عليه."},
            {"reveal5", "Your hour... has already struck.", "ساعتك... قد دقّت بالفعل."},
            {"hour", "Listen. That is your time, running out.", "اسمع... هذا وقتك، ينفد."},
            {"stars", "Come down, stars. Kneel on the earth.", "انزلي أيتها النجوم... واركعي على الأرض."},
            {"beam", "Even the bottom of the world is within my reach.", "حتى قاع العالم... في متناول يدي."},
            {"time", "Stop.", "قِف."},
            {"time2", "...and time moves again.", "...ويعود الزمن ليجري."},
            {"void", "Look into the dark that could not hold me.", "انظر في الظلام الذي عجز عن احتوائي."},
    };

    /** The column of the table this provider's locale reads: 1 English, 2 Arabic. */
    private final int column;

    /**
     * A locale starting with "ar", such as "ar_sa", reads column 2; any other, such as "en_us",
     * falls back to column 1, so adding a third language needs a new column and a new case here.
     */
    public AosoLang(PackOutput output, String locale) {
        // The mod id sets the namespace the generated lang file is written under.
        super(output, Aoso.MODID, locale);
        this.column = locale.startsWith("ar") ? 2 : 1;
    }

    @Override
    protected void addTranslations() {
        // Each row gives one entry, e.g. {"warn", ...} becomes "aoso.arash.warn" mapped to
        // "Enough. Do not do it again." for English; every row needs three cells because column
        // may be 2, and first-column keys should stay distinct.
        for (String[] line : ARASH_LINES) add("aoso.arash." + line[0], line[column]);
    }
}
