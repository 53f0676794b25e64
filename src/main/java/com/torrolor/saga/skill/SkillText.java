/*
 * Registers every text key used by the skill tree's screen, its toasts and its chat messages, by
 * handing each key with its English and Arabic text to a caller-supplied sink of type T. The
 * single entry point, all(t), calls the sink once for each fixed key and passes each gift to
 * gift(), which builds up to three keys from one id. The class keeps no state, so what happens to
 * each key (collecting, writing or checking) is up to the sink. Keys reach the sink in source
 * order: the screen texts first, then the branch names, then the gifts branch by branch.
 */
package com.torrolor.saga.skill;

/**
 * {@code aoso.skill.*} — the Tree of Power's screen, toasts and chat.
 */
public final class SkillText {

    /**
     * The class is only ever used through its static methods, so the private constructor blocks
     * instantiation.
     */
    private SkillText() {}

    /** A gift's name, its description, and optionally its summary line. */
    private static void gift(T t, String id, String name, String nameAr,
                             String desc, String descAr, String sum, String sumAr) {
        // Every gift key comes from its id under one prefix, so id "str_might" yields
        // "aoso.skill.str_might", "aoso.skill.str_might.desc" and "aoso.skill.str_might.sum";
        // renaming an id renames all three keys together.
        t.t("aoso.skill." + id, name, nameAr);
        t.t("aoso.skill." + id + ".desc", desc, descAr);
        // Only a non-null English summary produces a summary key, so gifts passed null here give
        // the sink two calls instead of three. In all(), ten of the thirty-six gifts take this
        // path, for example str_exec and def_unbreak.
        if (sum != null) t.t("aoso.skill." + id + ".sum", sum, sumAr);
    }

    /**
     * Sends the whole fixed key set through t in one pass, with no branching apart from the
     * summary check in gift(); calling it twice sends every key twice, and the sink decides what
     * that means.
     */
    public static void all(T t) {
        // This key sits outside the "aoso.skill." namespace that every other key here uses, so
        // code that filters keys by that prefix will not see it.
        t.t("key.aoso.skills", "The Tree of Power", "شجرة القوة");

        t.t("aoso.skill.title", "The Tree of Power", "شجرة القوة");
        // The %s slots are filled in order by whoever formats the text, so each placeholder count
        // must stay in step with the arguments the caller supplies; level_up below takes two
        // values, the level and then the points.
        t.t("aoso.skill.level", "Power Level %s", "مستوى القوة %s");
        t.t("aoso.skill.max", "The summit of power", "قمة القوة");
        t.t("aoso.skill.points", "Points: %s", "النقاط: %s");
        // The plain reset label and its ".sure" variant both take the same single level count, so
        // a two-click confirmation can switch between them without changing its arguments.
        t.t("aoso.skill.reset", "Forget all (%s levels)", "انسَ الكل (%s مستوى)");
        t.t("aoso.skill.reset.sure", "Sure? Click again (%s levels)", "متأكد؟ اضغط مجددًا (%s مستوى)");
        t.t("aoso.skill.reset.cost", "Forgetting the tree costs %s experience levels.",
                "نسيان الشجرة يكلّف %s مستوى من الخبرة.");
        t.t("aoso.skill.reset.done", "The tree is forgotten — its points are yours again.",
                "نُسيت الشجرة — نقاطها عادت إليك.");
        t.t("aoso.skill.hint", "Drag · wheel to zoom · click a gift (right-click: learn) · Space: centre",
                "اسحب · العجلة للتقريب · اضغط على مهارة (الزر الأيمن: تعلّم) · المسافة: الوسط");
        t.t("aoso.skill.level_up", "Power Level %s — points to spend: %s [Y]",
                "مستوى القوة %s — نقاط للإنفاق: %s [Y]");
        t.t("aoso.skill.level_up.chat", "Your power rises: Power Level %s. Points to spend in the Tree of Power [Y]: %s.",
                "ترتفع قوتك: مستوى القوة %s. نقاط تنتظرك في شجرة القوة [Y]: %s.");
        t.t("aoso.skill.rank", "Rank %s of %s", "الرتبة %s من %s");
        t.t("aoso.skill.now", "All ranks now: %s", "الآن بكل رتبك: %s");
        t.t("aoso.skill.cost", "Cost: %s point(s) a rank", "الكلفة: %s نقطة لكل رتبة");
        t.t("aoso.skill.needs", "Its way opens from: %s", "يُفتح طريقها من: %s");
        // The leading and trailing spaces are part of the value, so joining gift names with it
        // gives "A or B"; trimming it would run the names together.
        t.t("aoso.skill.or", " or ", " أو ");
        t.t("aoso.skill.learn", "Learn (−%s)", "تعلّم (−%s)");
        t.t("aoso.skill.raise", "Raise a rank (−%s)", "ارفع رتبة (−%s)");
        t.t("aoso.skill.mastered", "Mastered", "أتقنتها");
        t.t("aoso.skill.locked", "Its way is shut", "طريقها مغلق");
        t.t("aoso.skill.no_points", "Not enough points", "لا تكفي النقاط");
        // The three kind keys end in minor, notable and keystone, the suffixes a caller must use
        // to find a label for a gift's kind.
        t.t("aoso.skill.kind.minor", "Gift", "مهارة");
        t.t("aoso.skill.kind.notable", "Great gift", "مهارة عظيمة");
        t.t("aoso.skill.kind.keystone", "Keystone", "حجر الأساس");

        // There are six branch keys, and the gift ids below begin with a matching three-letter
        // prefix (str, agi, arc, for, vit, def) in the same order.
        t.t("aoso.skill.branch.strength", "Strength", "القوة");
        t.t("aoso.skill.branch.agility", "Agility", "السرعة");
        t.t("aoso.skill.branch.arcana", "The Arcane", "السحر");
        t.t("aoso.skill.branch.fortune", "Fortune", "الحظ");
        t.t("aoso.skill.branch.vitality", "Vitality", "التحمّل");
        t.t("aoso.skill.branch.defense", "Defense", "الدرع");

        t.t("aoso.skill.summary.title", "The Tree of Power", "شجرة القوة");
        // The text is built from concatenated pieces with "\n\n" between paragraphs, so whatever
        // displays it must honour line breaks or the paragraphs will run together.
        t.t("aoso.skill.summary.how",
                "Power is earned by what you bring down (the stronger, the more; a lord, most of all — shared with all who fought), and by every quest in the Book of Quests. "
                        + "Every Power Level is a point to spend; every fifth, two.\n\n"
                        + "The gifts open from the heart outward: learn the first on a branch, and the ones beyond it open.",
                "تُكتسب القوة بما تُسقطه (كلما كان أقوى كان أكثر، والأسياد أكثر من الجميع — وتتقاسمها مع كل من قاتل معك)، وبكل مهمة في كتاب المهام. "
                        + "كل مستوى قوة نقطة تنفقها، وكل خامس مستوى نقطتان.\n\n"
                        + "المهارات تُفتح من القلب إلى الخارج: تعلّم الأولى في الفرع فتُفتح التي بعدها.");
        t.t("aoso.skill.summary.yours", "Your power now", "قوتك الآن");
        t.t("aoso.skill.summary.none", "Nothing learned yet.", "لم تتعلّم شيئًا بعد.");

        // These three short texts are separate from the gift names, although "Second Wind" and
        // "Unbreakable" are also the names of gifts vit_wind and def_unbreak.
        t.t("aoso.skill.evaded", "Evaded!", "مراوغة!");
        t.t("aoso.skill.second_wind", "Second Wind!", "النفَس الثاني!");
        t.t("aoso.skill.unbreakable", "Unbreakable!", "لا ينكسر!");

        // ---- Strength ----
        gift(t, "str_might", "Mighty Arm", "ذراع جبّارة",
                "+%s%% melee damage for each rank.",
                "+%s%% من ضرر الضرب القريب لكل رتبة.",
                "+%s%% melee damage", "+%s%% ضرر الضرب القريب");
        // The first %s is the attack damage and the second the knockback, in that order in both
        // languages and in the summary line.
        gift(t, "str_heavy", "Heavy Blows", "ضربات ثقيلة",
                "+%s attack damage and +%s knockback for each rank.",
                "+%s ضرر هجوم و+%s دفع لكل رتبة.",
                "+%s attack damage, +%s knockback", "+%s ضرر هجوم، +%s دفع");
        gift(t, "str_crit", "Brutal Crits", "ضربات قاتلة",
                "Your critical blows deal %s%% more for each rank, and your sweeps cut deeper.",
                "ضرباتك الحرجة تضرب أشد بـ%s%% لكل رتبة، وكنساتك تجرح أعمق.",
                "Critical blows +%s%%", "الضربات الحرجة +%s%%");
        // Passing null for both summaries means this gift only ever has a name and a description
        // key. The first %s is the extra damage and the second the life threshold, so arguments 50
        // and 20 read "50% more to anything below 20% of its life".
        gift(t, "str_exec", "Executioner", "الجلاد",
                "Your blows deal %s%% more to anything below %s%% of its life.",
                "ضرباتك تضرب أشد بـ%s%% كل ما نزلت حياته عن %s%%.", null, null);
        gift(t, "str_blood", "Bloodlust", "شهوة الدم",
                "Every blow heals you %s%% of the damage it deals, for each rank.",
                "كل ضربة تشفيك %s%% من ضررها لكل رتبة.",
                "Heal %s%% of the damage you deal", "تُشفى بـ%s%% من الضرر الذي تُحدثه");
        // The first slot takes the count of blows in a run and the second the share of the blow
        // dealt around the foe; there is no summary key for this gift.
        gift(t, "str_titan", "Titan's Wrath", "غضب العملاق",
                "Every %sth blow in a run breaks the ground round your foe: everything near it takes %s%% of the blow and is thrown.",
                "كل ضربة رقم %s في سلسلة ضرباتك تشقّ الأرض حول خصمك: كل ما حوله يتلقى %s%% من الضربة ويُقذف.", null, null);

        // ---- Agility ----
        gift(t, "agi_swift", "Swift Feet", "أقدام سريعة",
                "+%s%% movement speed for each rank.",
                "+%s%% سرعة حركة لكل رتبة.",
                "+%s%% movement speed", "+%s%% سرعة حركة");
        gift(t, "agi_hands", "Quick Hands", "أيدٍ خاطفة",
                "+%s%% attack speed for each rank.",
                "+%s%% سرعة هجوم لكل رتبة.",
                "+%s%% attack speed", "+%s%% سرعة هجوم");
        gift(t, "agi_leap", "Light Step", "خطوة خفيفة",
                "+%s%% jump and %s%% less fall damage for each rank; at the second rank you step up whole blocks.",
                "+%s%% قفز و%s%% ضرر سقوط أقل لكل رتبة؛ وفي الرتبة الثانية تصعد الكتل كاملة بخطوة.",
                "+%s%% jump, −%s%% fall damage", "+%s%% قفز، −%s%% ضرر سقوط");
        // The description promises an extra effect when another mod is present; the text only
        // describes that effect and does not check for the mod.
        gift(t, "agi_evade", "Evasion", "المراوغة",
                "%s%% chance for each rank to evade a creature's attack completely. (With AOSO: Combat, each rank also widens the instant of a perfect dodge.)",
                "%s%% فرصة لكل رتبة لتراوغ هجوم مخلوق تمامًا. (مع AOSO: Combat، كل رتبة توسّع لحظة المراوغة المثالية أيضًا.)",
                "%s%% chance to evade", "%s%% فرصة للمراوغة");
        // Two percentages, mining first and then swimming, and no summary key.
        gift(t, "agi_nimble", "Quicksilver", "الزئبق",
                "Break blocks %s%% faster and swim %s%% faster.",
                "تكسر الكتل أسرع بـ%s%% وتسبح أسرع بـ%s%%.", null, null);
        gift(t, "agi_wind", "Wind Walker", "ماشي الريح",
                "Jump again in mid-air — a second leap, and no fall damage before it — and +%s%% movement speed. (With AOSO: Combat, the focus of a perfect dodge lasts two seconds longer.)",
                "اقفز مرة ثانية في الهواء — قفزة ثانية بلا ضرر سقوط قبلها — و+%s%% سرعة حركة. (مع AOSO: Combat، يطول تركيز المراوغة المثالية ثانيتين.)", null, null);

        // ---- Arcana ----
        gift(t, "arc_mind", "Arcane Mind", "العقل المسحور",
                "Everything you deal not with your own hand — spells, relics, seals, the sigil, arrows, weapons of light — deals %s%% more for each rank.",
                "كل ما تُصيب به بغير يدك — التعاويذ والآثار والأختام والشعار والسهام وأسلحة النور — يضرب أشد بـ%s%% لكل رتبة.",
                "+%s%% damage of powers and projectiles", "+%s%% ضرر القدرات والمقذوفات");
        gift(t, "arc_rites", "Swift Rites", "طقوس سريعة",
                "Your items' cooldowns run %s%% faster for each rank.",
                "انتظار أغراضك يمضي أسرع بـ%s%% لكل رتبة.",
                "Cooldowns %s%% faster", "الانتظار أسرع بـ%s%%");
        gift(t, "arc_wisdom", "Wisdom", "الحكمة",
                "+%s%% experience gained for each rank.",
                "+%s%% من الخبرة المكتسبة لكل رتبة.",
                "+%s%% experience", "+%s%% خبرة");
        gift(t, "arc_ward", "Arcane Ward", "الدرع المسحور",
                "A ward of %s absorption health about you, rebuilt every %s seconds.",
                "درع من %s صحة امتصاص حولك، يُبنى من جديد كل %s ثانية.", null, null);
        // The chance comes first and the damage bonus second; only the chance is repeated in the
        // summary line.
        gift(t, "arc_echo", "Spell Echo", "صدى التعويذة",
                "%s%% chance for each rank that your powers and projectiles call down lightning: %s%% more damage.",
                "%s%% فرصة لكل رتبة أن تستدعي قدراتك ومقذوفاتك صاعقة: ضرر أكثر بـ%s%%.",
                "%s%% chance of lightning", "%s%% فرصة للصاعقة");
        // The 15-second interval is written into the text itself, while damage, share and radius
        // come in as three slots in that order.
        gift(t, "arc_overflow", "Arcane Overflow", "فيض السحر",
                "Every 15 seconds, your next blow unleashes an arcane nova: %s damage and %s%% of the blow to everything within %s blocks, slowing it.",
                "كل 15 ثانية تُطلق ضربتك التالية نجمًا سحريًا: %s ضرر و%s%% من الضربة لكل ما ضمن %s كتل، ويبطئه.", null, null);

        // ---- Fortune ----
        gift(t, "for_luck", "Lucky Star", "نجمة الحظ",
                "+%s luck for each rank: better fishing, better chests.",
                "+%s حظ لكل رتبة: صيد أفضل وصناديق أفضل.",
                "+%s luck", "+%s حظ");
        gift(t, "for_spoils", "Spoils", "الغنائم",
                "%s%% chance for each rank that what you slay drops its spoils twice.",
                "%s%% فرصة لكل رتبة أن يُسقط ما تقتله غنائمه مرتين.",
                "%s%% chance of double spoils", "%s%% فرصة لغنائم مضاعفة");
        gift(t, "for_prospect", "Prospector", "المنقّب",
                "%s%% chance for each rank that an ore gives twice.",
                "%s%% فرصة لكل رتبة أن يعطي الخام ضعفين.",
                "%s%% chance of double ore", "%s%% فرصة لخام مضاعف");
        gift(t, "for_treasure", "Treasure Hunter", "صائد الكنوز",
                "%s%% chance for each rank that a hostile you slay leaves a treasure: gems, gold, pearls, apples.",
                "%s%% فرصة لكل رتبة أن يترك العدو الذي تقتله كنزًا: جواهر أو ذهبًا أو لآلئ أو تفاحًا.",
                "%s%% chance of treasure", "%s%% فرصة لكنز");
        gift(t, "for_chance", "Second Chance", "الفرصة الثانية",
                "%s%% chance for each rank that a harmful effect does not take hold of you.",
                "%s%% فرصة لكل رتبة ألا يصيبك تأثير ضار.",
                "%s%% chance to shrug off harm", "%s%% فرصة لصدّ الأذى");
        // "%s×" takes a multiplier rather than a percentage, for example 2 giving "2× experience";
        // the second slot is a percentage.
        gift(t, "for_fate", "Favour of Fate", "حظوة القدر",
                "What you slay gives %s× experience, and its treasure comes %s%% more often.",
                "ما تقتله يعطي %s× من الخبرة، وكنزه يأتي أكثر بـ%s%%.", null, null);

        // ---- Vitality ----
        gift(t, "vit_vigor", "Vigor", "العنفوان",
                "+%s max health (a heart) for each rank.",
                "+%s صحة قصوى (قلب) لكل رتبة.",
                "+%s max health", "+%s صحة قصوى");
        // The 4-second period is fixed in both the description and the summary, so only the amount
        // healed is filled in.
        gift(t, "vit_regen", "Regeneration", "التجدّد",
                "Heal %s health every 4 seconds for each rank, while you are not starving.",
                "تُشفى %s صحة كل 4 ثوانٍ لكل رتبة، ما دمت لست جائعًا.",
                "Heal %s every 4 seconds", "تُشفى %s كل 4 ثوانٍ");
        gift(t, "vit_breath", "Deep Breath", "النفَس العميق",
                "+%s%% stamina and its recovery (AOSO: Epic Combat), and you hold your breath longer, for each rank.",
                "+%s%% من الطاقة واستعادتها (AOSO: Epic Combat)، وتحبس نفَسك أطول، لكل رتبة.",
                "+%s%% stamina", "+%s%% طاقة");
        // Both slots are numbers, the health threshold percentage and then the cooldown in
        // seconds.
        gift(t, "vit_wind", "Second Wind", "النفَس الثاني",
                "When you fall below %s%% health: Regeneration III and Absorption — once every %s seconds.",
                "حين تنزل صحتك عن %s%%: تجدّد قوي وامتصاص — مرة كل %s ثانية.", null, null);
        gift(t, "vit_stomach", "Iron Stomach", "معدة حديدية",
                "Every 40 seconds you are fed %s hunger for each rank.",
                "كل 40 ثانية تُطعم %s من الجوع لكل رتبة.",
                "Fed %s hunger every 40 seconds", "تُطعم %s كل 40 ثانية");
        // The first slot is flat max health and the second a percentage bonus to healing; there is
        // no summary key.
        gift(t, "vit_mountain", "Heart of the Mountain", "قلب الجبل",
                "+%s max health, and every healing you receive is %s%% stronger.",
                "+%s صحة قصوى، وكل شفاء تتلقاه أقوى بـ%s%%.", null, null);

        // ---- Defense ----
        gift(t, "def_skin", "Iron Skin", "جلد حديدي",
                "+%s armour for each rank.",
                "+%s درع لكل رتبة.",
                "+%s armour", "+%s درع");
        gift(t, "def_temper", "Tempered", "المُقسّى",
                "+%s armour toughness for each rank.",
                "+%s صلابة درع لكل رتبة.",
                "+%s toughness", "+%s صلابة");
        gift(t, "def_root", "Rooted", "الراسخ",
                "+%s%% knockback resistance, against blows and blasts, for each rank.",
                "+%s%% مقاومة للدفع، من الضربات والانفجارات، لكل رتبة.",
                "+%s%% knockback resistance", "+%s%% مقاومة دفع");
        gift(t, "def_bulwark", "Bulwark", "الحصن",
                "Take %s%% less damage for each rank.",
                "تتلقى ضررًا أقل بـ%s%% لكل رتبة.",
                "−%s%% damage taken", "−%s%% من الضرر المتلقى");
        gift(t, "def_thorns", "Thorns of Will", "أشواك الإرادة",
                "Creatures that strike you take back %s%% of the blow, for each rank.",
                "المخلوقات التي تضربك تتلقى %s%% من ضربتها، لكل رتبة.",
                "Reflect %s%% of blows", "ترد %s%% من الضربات");
        // A single slot, the cooldown in seconds; like the other null-summary gifts it adds no
        // rank-based summary.
        gift(t, "def_unbreak", "Unbreakable", "لا ينكسر",
                "A blow that would kill you leaves you standing, shielded for a moment — once every %s seconds.",
                "الضربة التي كانت ستقتلك تتركك واقفًا، محميًّا للحظة — مرة كل %s ثانية.", null, null);
    }

    /** Receives one translation key with its English and Arabic text. */
    public interface T {
        /**
         * Called once for each key in the order all() sends them; the English and Arabic values
         * for a key always arrive together in that one call.
         */
        void t(String key, String en, String ar);
    }
}
