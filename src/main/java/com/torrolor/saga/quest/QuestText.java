/*
 * Supplies the English and Arabic text for the quest book: the book item, keybind and headings,
 * the chapter titles, quest states, toasts and chat lines, the goal labels and each quest's title
 * and description. It stores nothing. all pushes every string, in a fixed order, into a
 * caller-supplied T, one key with its English and Arabic text per call. q is the helper that turns
 * one quest id into its title and description keys. The caller owns the T implementation, so what
 * happens to the strings, and to a key sent twice, is up to the T passed in.
 */
package com.torrolor.saga.quest;

/**
 * Every title, desc, chapter line and goal label in The Book of Quests,
 * each in English and Arabic.
 */
public final class QuestText {

    /**
     * Private and empty so the class cannot be instantiated; everything is reached through the
     * static all method.
     */
    private QuestText() {
    }

    /**
     * Builds both keys from one id by string concatenation, sending the title first, then the
     * description, with each key's English text before its Arabic. For example, id "c1_ember"
     * yields "aoso.quest.c1_ember.title" and "aoso.quest.c1_ember.desc". Nothing checks the id. An
     * id of "book" would produce "aoso.quest.book.title", the same key as the book heading sent
     * earlier in all. A repeated id hands t the same two keys again.
     */
    private static void q(T t, String id, String titleEn, String titleAr, String descEn, String descAr) {
        t.t("aoso.quest." + id + ".title", titleEn, titleAr);
        t.t("aoso.quest." + id + ".desc", descEn, descAr);
    }

    /**
     * Runs straight through with no branches, sending each string to t once per call, in source
     * order. Calling it twice sends every key twice. Every call passes the key, then the English
     * text, then the Arabic, and most keys sit under the "aoso.quest." prefix. A new string only
     * takes effect once it is added here in both languages.
     */
    public static void all(T t) {
        // Book, keybind and chapter headings.
        t.t("item.aoso.quest_book", "The Book of Quests", "كتاب المهام");
        // The "[U]" marker is written identically in the English and Arabic text, so whatever
        // treats it specially sees the same token in either language. The same marker recurs in
        // the chat lines further down.
        t.t("item.aoso.quest_book.desc", "The whole saga, step by step — and a gift for every step. [U]",
                "الملحمة كلها خطوة خطوة — ولكل خطوة هدية. [U]");
        // Uses the "key." prefix rather than "aoso.quest.". It carries the same wording as the
        // item name but is a separate key, so the two can be changed independently.
        t.t("key.aoso.quests", "The Book of Quests", "كتاب المهام");
        // Refers to opening the book both by [U] and by right-clicking it, so the message reads
        // correctly whichever way the player uses.
        t.t("aoso.quest.given", "You carry the Book of Quests. Open it with [U], or right-click it.",
                "معك كتاب المهام. افتحه بزر [U] أو بالزر الأيمن عليه.");
        t.t("aoso.quest.book.title", "The Book of Quests", "كتاب المهام");
        // Holds two %s placeholders, and the Arabic keeps both in the same order. If the
        // placeholders are filled like String.format with 3 and 40, the result is "3/40 quests".
        t.t("aoso.quest.book.total", "%s/%s quests", "%s/%s مهمة");
        // Each chapter N from 1 to 3 gets three keys: "chapter.N" for the full heading,
        // "chapter.N.short" and "chapter.N.sub". Chapter 1's keys are listed in a different order
        // from chapters 2 and 3, but the set of keys is the same. English headings number the
        // chapters with Roman numerals; the Arabic ones use Arabic-Indic digits.
        t.t("aoso.quest.chapter.1", "I · The Lords of Hell", "١ · حكام الجحيم");
        t.t("aoso.quest.chapter.1.short", "Lords of Hell", "حكام الجحيم");
        // The short labels drop the numeral, e.g. "I · The Lords of Hell" becomes "Lords of Hell".
        t.t("aoso.quest.chapter.2.short", "Krickles", "مهمة كريكلس");
        t.t("aoso.quest.chapter.3.short", "The Korz", "الكورز");
        // The subtitles put their quotation in «» guillemets in both languages.
        t.t("aoso.quest.chapter.1.sub", "«Hell, ruled by Hefastos — layers of fire and deathless armies.»",
                "«الجحيم، يحكمه هيفاستوس — طبقات من النار وجيوش لا تموت.»");
        t.t("aoso.quest.chapter.2", "II · The Krickles Mission", "٢ · مهمة كريكلس");
        t.t("aoso.quest.chapter.2.sub", "«The only antidote is in… that gem.» — and the realms of men",
                "«الترياق الوحيد في… تلك الجوهرة.» — وممالك البشر");
        t.t("aoso.quest.chapter.3", "III · The Korz", "٣ · الكورز");
        t.t("aoso.quest.chapter.3.sub", "«Entering the Korz is not like leaving it.»",
                "«دخول الكورز ليس كخروجه.»");

        // Box states, and what a box says for itself.
        t.t("aoso.quest.state.locked", "Locked — first finish:", "مقفلة — أكمل أولًا:");
        // The quest states are locked, open, done and claimed. The locked text ends in a colon, so
        // it reads as a lead-in to whatever is shown after it. The done and claimed texts differ
        // only in whether the gift is still waiting.
        t.t("aoso.quest.state.open", "Open — it can be taken up", "متاحة — يمكنك البدء بها");
        t.t("aoso.quest.state.done", "Done — its gift waits for you", "مكتملة — هديتها تنتظرك");
        t.t("aoso.quest.state.claimed", "Done — gift taken", "مكتملة — أخذت هديتها");
        t.t("aoso.quest.goals", "Goals", "الأهداف");
        t.t("aoso.quest.gifts", "Gift", "الهدية");
        // One placeholder, preceded by a literal "+": an argument of 50 gives "+50 experience".
        t.t("aoso.quest.xp", "+%s experience", "+%s خبرة");
        t.t("aoso.quest.claim", "Take the gift", "خذ الهدية");
        t.t("aoso.quest.claimed", "Gift taken", "أخذت الهدية");
        t.t("aoso.quest.not_yet", "Not done yet", "لم تكتمل بعد");
        // The single %s sits inside parentheses in both languages: a value of 4 gives "Take all
        // gifts (4)".
        t.t("aoso.quest.claim_all", "Take all gifts (%s)", "خذ كل الهدايا (%s)");
        // Names the number keys 1, 2 and 3, one for each of the three chapters defined above; the
        // Arabic text shows them as ١ ٢ ٣.
        t.t("aoso.quest.hint", "Drag to move · wheel to scroll · 1 2 3 chapters",
                "اسحب للتنقل · العجلة للتمرير · ١ ٢ ٣ للفصول");

        // Toasts and chat.
        t.t("aoso.quest.toast.done", "Quest done!", "اكتملت مهمة!");
        // A separate toast from toast.done, so a chapter finale can carry its own wording.
        t.t("aoso.quest.toast.finale", "Chapter finale!", "خاتمة الفصل!");
        // Its one %s is a count, e.g. 5 gives "…found 5 quests you had already done…". The English
        // wording stays plural even for a count of 1.
        t.t("aoso.quest.found",
                "The Book of Quests found %s quests you had already done — their gifts wait in it [U].",
                "وجد كتاب المهام %s مهمة أكملتها من قبل — هداياها تنتظرك فيه [U].");
        // Its %s is spliced into the sentence as a name, so the argument should already be the
        // display text of the quest title.
        t.t("aoso.quest.done.chat", "Quest done: %s — its gift waits in the Book of Quests [U].",
                "اكتملت المهمة: %s — هديتها تنتظرك في كتاب المهام [U].");

        // Generic goal labels.
        t.t("aoso.quest.goal.have", "Have %s ×%s", "احمل %s ×%s");
        // The "1" variants drop the count placeholder. "have" with arguments X and 3 gives "Have X
        // ×3", while "have1" with X gives just "Have X", without a "×1".
        t.t("aoso.quest.goal.have1", "Have %s", "احمل %s");
        t.t("aoso.quest.goal.kill1", "Bring down %s", "اهزم %s");
        t.t("aoso.quest.goal.visit", "Set foot in %s", "اطأ %s");
        // Takes the target first and the count second, in both languages, the same order as
        // "have". Swapping the arguments would print the count where the name belongs.
        t.t("aoso.quest.goal.kill", "Bring down %s ×%s", "اهزم %s ×%s");
        // Wraps its argument in «» in both languages, so the argument itself should carry no
        // quotation marks.
        t.t("aoso.quest.goal.adv", "Earn «%s»", "احصل على «%s»");

        // Quest-specific goal entries (and the dims a visit goal names).
        t.t("aoso.quest.dim.steam_city", "the Steam City", "مدينة البخار");
        // The English names carry their own article where one is needed, so "Set foot in %s" with
        // the Steam City text reads "Set foot in the Steam City", and with Neptune simply "Set
        // foot in Neptune".
        t.t("aoso.quest.dim.everglow", "the Cave of Eternal Glow", "كهف التوهج الأبدي");
        t.t("aoso.quest.dim.gandi_orb", "Gandi's house among the stars", "بيت غاندي بين النجوم");
        t.t("aoso.quest.dim.krickles", "the planet Krickles", "كوكب كريكلس");
        t.t("aoso.quest.dim.neptune", "Neptune", "نبتون");
        t.t("aoso.quest.dim.whisper_sector", "the Whisper sector", "قطاع الهمس");
        t.t("aoso.quest.dim.blood_sector", "the Blood sector", "قطاع الدم");
        // From here the goal labels take no placeholders; each is one whole sentence tied to a
        // single quest step.
        t.t("aoso.quest.goal.hades_meet", "Speak to Hades on his throne", "كلّم هاديس على عرشه");
        t.t("aoso.quest.goal.hades_deal", "Pay Hades's price: the Helm, the Obol or the Crown",
                "ادفع ثمن هاديس: الخوذة أو العملة أو التاج");
        // The coordinates are fixed text written into both languages, not a placeholder, so
        // changing them means editing both strings.
        t.t("aoso.quest.goal.palace", "Reach the Forge Palace in the Nether (X 0, Z −360)",
                "اصل إلى قصر المصهر في النذر (X 0, Z −360)");
        t.t("aoso.quest.goal.allies", "Meet Ozmak, Kudler and Eva at the gate of Hell",
                "التقِ بأوزماك وكودلر وإيفا عند باب الجحيم");
        t.t("aoso.quest.goal.hefastos", "Bring down Hefastos at his Great Anvil",
                "أسقط هيفاستوس عند سندانه العظيم");
        t.t("aoso.quest.goal.hades_wrath", "Beat Hades in his Furnace — until he kneels and pays",
                "اهزم هاديس في أتونه — حتى يركع ويدفع");
        t.t("aoso.quest.goal.crown", "Wear the Crown of Embers", "البس تاج الجمر");
        t.t("aoso.quest.goal.lords_done", "See the story of the Lords of Hell to its end",
                "أكمل قصة حكام الجحيم حتى نهايتها");
        t.t("aoso.quest.goal.keeper", "Break the Keeper of the Glow", "حطّم حارس التوهج");
        // Quotes two quest titles as fixed text inside «». Renaming the c1_lords_done or c1_keeper
        // titles below does not update this label.
        t.t("aoso.quest.goal.c1_all", "Finish «Lords of Hell» and «The Keeper of the Glow»",
                "أكمل «حكام الجحيم» و«حارس التوهج»");
        t.t("aoso.quest.goal.krickles_king", "Speak to King Krickles on his throne",
                "كلّم الملك كريكلس على عرشه");
        // Lists the same three weapons that the c2_energy description names, so a change to that
        // set has to be made in both places and in both languages.
        t.t("aoso.quest.goal.energy", "Forge a weapon of light (dagger, greatsword or bow)",
                "اصنع سلاحًا من النور (خنجر أو سيف عظيم أو قوس)");
        t.t("aoso.quest.goal.sivaros_rise", "Walk into Neptune's ruins with the gem — and watch Sivaros rise",
                "ادخل أطلال نبتون ومعك الجوهرة — وشاهد سيفاروس تنهض");
        // Read in order, the sivaros_* labels follow the same steps as the chapter II quests from
        // c2_battalion to c2_sivaros: the ruins, the cell, the escape, the tower, the heist, the
        // hall, the sigil and the king.
        t.t("aoso.quest.goal.sivaros_cell", "Be cast into the cell with Ozmak",
                "تُلقى في الزنزانة مع أوزماك");
        t.t("aoso.quest.goal.sivaros_escape", "Escape through the dark tunnel to the market",
                "اهرب عبر النفق المظلم إلى السوق");
        t.t("aoso.quest.goal.sivaros_tower", "Free Gandi at the archery tower",
                "حرّر غاندي عند برج الرماية");
        t.t("aoso.quest.goal.sivaros_heist", "Take the gem from the gilded table",
                "خذ الجوهرة من الطاولة المذهّبة");
        t.t("aoso.quest.goal.sivaros_hall", "Strike the great pillars and bring the hall down",
                "اضرب الأعمدة العظيمة وأسقط القاعة");
        t.t("aoso.quest.goal.sivaros_wrath", "The royal sigil burns in your hand",
                "الشعار الملكي يشتعل في يدك");
        t.t("aoso.quest.goal.sivaros_king", "Bring down King Sivaros", "أسقط الملك سيفاروس");
        // These three realm labels line up with the c2_village, c2_kingdom and c2_friend quests
        // described near the end of chapter II.
        t.t("aoso.quest.goal.realm_village", "Walk into a village of men", "ادخل قرية من قرى البشر");
        t.t("aoso.quest.goal.realm_kingdom", "Walk into a kingdom through its gates", "ادخل مملكة من بواباتها");
        t.t("aoso.quest.goal.realm_friend", "Be named a friend of a town's crown",
                "يسمّيك تاج بلدة صديقًا له");
        // The four Whisperer goals each end with taking a seal, matching the four seals that
        // goal.seals and c3_seals ask for.
        t.t("aoso.quest.goal.ruin", "Set the Ruin-Whisperer free — and take its seal",
                "حرّر هامس الخراب — وخذ خاتمه");
        t.t("aoso.quest.goal.armored", "Break the Armored Whisperer — and take its seal",
                "حطّم الهامس المدرّع — وخذ خاتمه");
        t.t("aoso.quest.goal.echo", "Defeat the Echo-Whisperer — and take its seal",
                "اهزم هامس الصدى — وخذ خاتمه");
        t.t("aoso.quest.goal.silent", "Defeat the Silent Whisperer — and take its seal",
                "اهزم الهامس الصامت — وخذ خاتمه");
        // Carries a "[J]" marker, kept identical in both languages, in the same way the book
        // strings carry "[U]".
        t.t("aoso.quest.goal.kazanov", "Call on Kazanov in the Korz, in a fight [J]",
                "نادِ كازانوف في الكورز أثناء القتال [J]");
        t.t("aoso.quest.goal.seals", "Set the four seals in the obelisk",
                "ضع الأختام الأربعة في المسلّة");
        t.t("aoso.quest.goal.prisoner", "Break a prisoner's chain in a camp",
                "اكسر سلسلة أسير في أحد المخيمات");
        t.t("aoso.quest.goal.bed", "Lie down on a bed in the camps",
                "استلقِ على سرير في المخيمات");
        // The count of seven is fixed text here and again in the c3_home description, so changing
        // it means editing four strings: two keys, each in two languages.
        t.t("aoso.quest.goal.home", "Set the seven rings — and open the way home",
                "ضع الخواتم السبعة — وافتح طريق العودة");

        // Chapter I.
        q(t, "c1_ember", "The Guiding Ember", "الجمرة الهادية",
                "A Heart of the Sea on top, blaze powder either side of a compass, magma cream under. Its flame leans toward the gate of fire under the sea.",
                "قلب البحر في الأعلى، ومسحوق البليز على جانبي البوصلة، وكريمة الصهارة في الأسفل. لهبها يميل نحو بوابة النار تحت البحر.");
        // Every quest id carries a chapter prefix, c1_, c2_ or c3_. Because q adds ".title" and
        // ".desc", "c1_hades_meet" yields "aoso.quest.c1_hades_meet.title", which cannot clash
        // with the goal key "aoso.quest.goal.hades_meet".
        q(t, "c1_steam", "The City Under the Sea", "المدينة التي تحت البحر",
                "Swim down into the fire where the sea boils, and come up in the Underworld: the Steam City.",
                "اغطس في النار حيث يغلي البحر، واخرج في العالم السفلي: مدينة البخار.");
        // Numbers inside descriptions, like "twenty-four" here, are spelled-out words rather than
        // %s placeholders, so these strings take no arguments and the figures are changed only by
        // editing the text.
        q(t, "c1_cogs", "Brass Cogs", "التروس النحاسية",
                "The city counts its money in brass cogs. Trade with the Brass Merchants on the Gate Plaza until you have twenty-four.",
                "المدينة تحسب مالها بالتروس النحاسية. تاجر مع التجار النحاسيين في ساحة البوابة حتى يصير معك أربعة وعشرون.");
        q(t, "c1_hades_meet", "The King of the Underworld", "ملك العالم السفلي",
                "Through the Great Hall, under the Great Clock, to the Furnace — and on the throne before the Heart Furnace, Hades.",
                "عبر القاعة الكبرى، تحت الساعة العظيمة، إلى الأتون — وعلى العرش أمام فرن القلب، هاديس.");
        // The three prices appear as a single fixed sentence; the goal label hades_deal lists the
        // same three items, Helm, Obol and Crown, in the same order.
        q(t, "c1_hades_deal", "The Price", "الثمن",
                "Hades names his prices. The Helm of Darkness for a heart of the forge, his Obol for thirty levels, the Crown of Embers for two hearts of your life.",
                "يسمّي هاديس أثمانه: خوذة الظلام مقابل قلب المصهر، وعملته مقابل ثلاثين مستوى، وتاج الجمر مقابل قلبين من حياتك.");
        q(t, "c1_palace", "The Forge Palace", "قصر المصهر",
                "Deep in the Nether, in a hollow carved out of the rock: the court of Hefastos. The pool of fire in the Furnace of Hades is the short way.",
                "في عمق النذر، في تجويف محفور في الصخر: بلاط هيفاستوس. بركة النار في أتون هاديس هي الطريق القصير.");
        // The closing count ("Break five") is fixed prose, as in the other hunt quests that
        // follow, such as the hounds with three.
        q(t, "c1_legion", "The Deathless Legion", "الفيلق الخالد",
                "Killed, they do not die. Strike the bones while they lie there, and they break for good. Break five.",
                "إذا قُتلوا لا يموتون. اضرب العظام وهي ملقاة فتنكسر إلى الأبد. اكسر خمسة.");
        q(t, "c1_hounds", "Ember Hounds", "كلاب الجمر",
                "Lava cooled into the shape of hounds, still burning inside. Keep out of their breath. Bring down three.",
                "حمم بردت على هيئة كلاب، وما زالت تشتعل في داخلها. ابقَ بعيدًا عن أنفاسها. أسقط ثلاثة.");
        q(t, "c1_wraith", "Ash Wraiths", "أطياف الرماد",
                "What is left of the ones who burned. They leave their ash behind — the Lost Souls take it.",
                "ما تبقى من الذين احترقوا. يتركون رمادهم خلفهم — والأرواح التائهة تأخذه.");
        q(t, "c1_beetle", "Roasted Beetle", "خنفساء مشوية",
                "Cinder Beetles graze in the Nether wastes, harmless. Roast one: a good meal.",
                "خنافس الرماد ترعى في براري النذر، لا تؤذي أحدًا. اشوِ واحدة: وجبة جيدة.");
        q(t, "c1_souls", "The Coin of the Dead", "عملة الموتى",
                "The Lost Souls pay in obols — for bones, Wraith Ash, Cinder Hearts. Gather ten.",
                "الأرواح التائهة تدفع بالأوبول — مقابل العظام ورماد الأطياف وقلوب الرماد. اجمع عشرة.");
        q(t, "c1_pomegranate", "The Fruit of the Dark", "ثمرة الظلام",
                "The only fruit that grows in the dark. Eat one, and for a while the fire does not take you.",
                "الثمرة الوحيدة التي تنمو في الظلام. كُل واحدة، فلا تأخذك النار لبعض الوقت.");
        // Names the same three companions as the goal label goal.allies, so renaming one means
        // editing both keys in both languages.
        q(t, "c1_allies", "Not Alone", "لست وحدك",
                "In the dark, Deth speaks — and out of a burst of ice come Ozmak, Kudler the frozen sage, and little Eva. They will not let you go into Hell alone.",
                "في الظلام يتكلم ديث — ومن انفجار جليدي يخرج أوزماك، وكودلر الحكيم المتجمد، والصغيرة إيفا. لن يتركوك تدخل الجحيم وحدك.");
        q(t, "c1_hefastos", "The Smith of the Nether", "حدّاد النذر",
                "A titan in the furnace mask, the harpe in his hand. Turn his blows aside, break his footing, and bring him down.",
                "عملاق في قناع الأتون، والمنجل في يده. ردّ ضرباته، واكسر ثباته، وأسقطه.");
        q(t, "c1_forge_gifts", "What the Smith Leaves", "ما يتركه الحدّاد",
                "The Forge Gauntlet and the Furnace Mask of Hefastos — both yours.",
                "قفاز المصهر وقناع الأتون لهيفاستوس — كلاهما لك.");
        q(t, "c1_hades_wrath", "The Wrath of Hades", "غضب هاديس",
                "His elder brother rises for the price. Beat him — and the Serpent of the Furnace — until the king kneels and pays.",
                "أخوه الأكبر ينهض من أجل الثمن. اهزمه — وأفعى الأتون — حتى يركع الملك ويدفع.");
        q(t, "c1_crown", "The Crown of Embers", "تاج الجمر",
                "In the Underworld and the Nether the fire does not take you, and your blows fall harder.",
                "في العالم السفلي والنذر لا تأخذك النار، وتقع ضرباتك أشد.");
        // Its title is also quoted inside the goal.c1_all label; the goal.lords_done label covers
        // the same step.
        q(t, "c1_lords_done", "The Lords of Hell", "حكام الجحيم",
                "Beaten, he kneels — and Honoga comes. What the king of the dead does then, you will see for yourself.",
                "مهزومًا يركع — وتأتي هونوغا. وما يفعله ملك الموتى بعدها، ستراه بنفسك.");

        // Chapter I, continued: the Everglow and the Keeper.
        q(t, "c1_everglow", "The Cave of Eternal Glow", "كهف التوهج الأبدي",
                "Lay the Everglow Shard on the Pale Pool, and step into the cave that has never once been dark.",
                "ضع شظية التوهج الأبدي على البركة الشاحبة، وادخل الكهف الذي لم يعرف الظلام قط.");
        q(t, "c1_crawlers", "Crystal Crawlers", "زواحف البلّور",
                "They grow crystal on their backs. A pickaxe goes through crystal. Shatter three.",
                "تنبت البلّور على ظهورها. والفأس يخترق البلّور. حطّم ثلاثة.");
        q(t, "c1_keeper", "The Keeper of the Glow", "حارس التوهج",
                "The last work of the Glowkeepers, set to guard the great crystal. It leaves the Key of the Deep.",
                "آخر ما صنعه حرّاس التوهج، وُضع ليحرس البلّورة العظيمة. يترك مفتاح الأعماق.");
        q(t, "c1_keeper_gifts", "Prism and Crown", "الموشور والتاج",
                "The Prism Blade, whose light leaps from foe to foe, and the Crown of Glow.",
                "نصل الموشور الذي يقفز نوره من عدو إلى عدو، وتاج التوهج.");
        // The c1_final description sums up three earlier quests: the smith (c1_hefastos), the
        // kneeling king (c1_hades_wrath) and the Glow's key (c1_keeper).
        q(t, "c1_final", "Ruler of Hell", "حاكم الجحيم",
                "The smith has fallen, the king of the dead has knelt, the Glow has given up its key. Hell knows your name.",
                "سقط الحدّاد، وركع ملك الموتى، وسلّم التوهج مفتاحه. الجحيم يعرف اسمك.");

        // Chapter II.
        q(t, "c2_orb", "Gandi's Orb", "كرة غاندي",
                "Amethyst above and below, glowstone at the sides, an Eye of Ender in the middle. Under the open sky, it calls the ferryman.",
                "جمشت فوقها وتحتها، وحجر التوهج على جانبيها، وعين إندر في وسطها. تحت السماء المفتوحة تنادي المعدّي.");
        // The c2_ quests begin here and run through c2_friend; the realm-of-men quests at the end
        // share the prefix, as the chapter.2 subtitle's "and the realms of men" implies.
        q(t, "c2_voyage", "Among the Stars", "بين النجوم",
                "Choose a planet on Gandi's star map, pay the fare, and ride in his house of marble and gold.",
                "اختر كوكبًا على خريطة نجوم غاندي، وادفع الأجرة، واركب في بيته المصنوع من الرخام والذهب.");
        q(t, "c2_krickles", "The Shining World", "العالم المضيء",
                "A white city in its walls, and over it, on its crag, the castle of King Krickles.",
                "مدينة بيضاء داخل أسوارها، وفوقها على صخرتها قلعة الملك كريكلس.");
        q(t, "c2_neptune", "The Blue Ice", "الجليد الأزرق",
                "A lifeless world of blue ice under a ringed sky — and the ruins of a kingdom that was never there.",
                "عالم بلا حياة من الجليد الأزرق تحت سماء ذات حلقات — وأطلال مملكة لم تكن موجودة قط.");
        q(t, "c2_king", "The Dying King", "الملك المحتضر",
                "In the throne hall of the cathedral-keep, King Krickles in his ermine. He is dying.",
                "في قاعة العرش داخل القلعة الكاتدرائية، الملك كريكلس بفرائه الملكي. إنه يحتضر.");
        q(t, "c2_sapphire", "Krekels Sapphire", "ياقوت كريكلس",
                "Found only on Krickles, deep in its white stone, as diamond is found at home.",
                "لا يوجد إلا على كريكلس، في عمق حجره الأبيض، كما يوجد الألماس عندنا.");
        q(t, "c2_armor", "Armour of Krickles", "درع كريكلس",
                "The full set: a ward of two hearts that comes back every half minute, and quicker hands.",
                "الطقم كاملًا: درع من قلبين يعود كل نصف دقيقة، وأيدٍ أسرع.");
        q(t, "c2_sigil", "The Royal Sigil", "الشعار الملكي",
                "Gold, amethyst and sapphire — used in the forging of the weapons of light, and given back.",
                "ذهب وجمشت وياقوت — يُستعمل في صنع أسلحة النور ثم يُعاد.");
        q(t, "c2_energy", "Weapons of Light", "أسلحة النور",
                "The Energy Dagger, the Energy Greatsword, the Energy Bow: AOSO's own energy in your hand.",
                "خنجر الطاقة، وسيف الطاقة العظيم، وقوس الطاقة: طاقة أوسو نفسها في يدك.");
        q(t, "c2_gem", "The Blue Gem", "الجوهرة الزرقاء",
                "Lapis at the corners, amethyst at the sides, a block of diamond in the middle: the cure the wizards of the Northern Village shaped.",
                "لازورد في الزوايا، وجمشت على الجوانب، وكتلة ألماس في الوسط: الدواء الذي صاغه سحرة القرية الشمالية.");
        // Opens the run of quests, through c2_sivaros, that the sivaros_* goal labels above follow
        // step by step.
        q(t, "c2_battalion", "The Throne Shield Battalion", "كتيبة درع العرش",
                "On the way to Krickles a man stands in the void with no helmet and no suit. Out of meaningless rubble, the Kingdom of Sivaros rises.",
                "في الطريق إلى كريكلس يقف رجل في الفراغ بلا خوذة ولا بدلة. ومن ركام لا معنى له، تنهض مملكة سيفاروس.");
        q(t, "c2_cell", "The Last Meal", "الوجبة الأخيرة",
                "The arrest, the throne, and the cell — with Ozmak.",
                "الاعتقال، ثم العرش، ثم الزنزانة — مع أوزماك.");
        q(t, "c2_escape", "The Escape", "الهروب",
                "Follow Ozmak. Fight your way out: the black door, the dark tunnel, and out into the market.",
                "اتبع أوزماك. قاتل لتخرج: الباب الأسود، والنفق المظلم، ثم إلى السوق.");
        q(t, "c2_gandi_free", "Gandi Freed", "تحرير غاندي",
                "They hold the ferryman at the archery tower. Set him free.",
                "يحتجزون المعدّي عند برج الرماية. حرّره.");
        q(t, "c2_heist", "The Gilded Table", "الطاولة المذهّبة",
                "In the room beside the hall of the palace of blue crystal, the gem lies on a gilded table. Take it back.",
                "في الغرفة المجاورة لقاعة قصر البلّور الأزرق، الجوهرة على طاولة مذهّبة. استرجعها.");
        q(t, "c2_hall", "The Hall Comes Down", "سقوط القاعة",
                "Five blows on each of the great pillars, and the hall of Sivaros comes down.",
                "خمس ضربات على كل عمود من الأعمدة العظيمة، فتسقط قاعة سيفاروس.");
        q(t, "c2_wrath", "The Sigil Burns", "الشعار يشتعل",
                "When Ozmak is lost, the royal sigil burns: you fly, and the sigil in your hand is a beam and a blast.",
                "حين يُفقد أوزماك يشتعل الشعار الملكي: تطير، والشعار في يدك شعاع وانفجار.");
        q(t, "c2_sivaros", "King Sivaros", "الملك سيفاروس",
                "Erase the Battalion — then the king. And the whole kingdom fades like smoke.",
                "امحُ الكتيبة — ثم الملك. فتتلاشى المملكة كلها كالدخان.");
        q(t, "c2_medal", "«I Owe My Life…»", "«أدين بحياتي…»",
                "Carry the blue gem to King Krickles at last. «I owe my life to a blue gem… and to the one who carried it to me.»",
                "احمل الجوهرة الزرقاء إلى الملك كريكلس أخيرًا. «أدين بحياتي لجوهرة زرقاء… ولمن حملها إليّ.»");
        // The first of the realm quests; each pairs with a realm_* goal label or, for coin and
        // horse, stands on its own description.
        q(t, "c2_village", "The Villages of Men", "قرى البشر",
                "A well in a little square, cottages of beam and daub, a chapel and its bell. Walk in, and the village's name comes up before you.",
                "بئر في ساحة صغيرة، وأكواخ من الخشب والطين، وكنيسة صغيرة بجرسها. ادخل فيظهر اسم القرية أمامك.");
        // The text implies nine copper bits to a mark and nine marks to a crown, so 9 × 9 = 81
        // copper bits to one gold crown. The figures are fixed prose in both languages.
        q(t, "c2_coin", "Gold Crown", "التاج الذهبي",
                "Nine copper bits make a silver mark, nine marks a gold crown. Trade until one is yours.",
                "تسع قطع نحاسية تصنع علامة فضية، وتسع علامات تصنع تاجًا ذهبيًا. تاجر حتى يصير معك واحد.");
        q(t, "c2_kingdom", "A Kingdom", "مملكة",
                "Walls ten high, three gates, a market square — and on the dais of the castle, the king and the queen.",
                "أسوار بارتفاع عشر كتل، وثلاث بوابات، وساحة سوق — وعلى منصة القلعة الملك والملكة.");
        q(t, "c2_horse", "A Horse of Your Own", "حصان لك",
                "The stablemasters sell the deed of a horse: use it on the ground, and your horse is led out to you, saddled.",
                "أصحاب الإسطبلات يبيعون سند الحصان: استعمله على الأرض فيُقاد إليك حصانك مسرجًا.");
        q(t, "c2_friend", "Friend of the Crown", "صديق التاج",
                "Every fair trade warms a town to you. Trade enough, and the crown names you its friend.",
                "كل تجارة عادلة تقرّب البلدة منك. تاجر بما يكفي فيسمّيك التاج صديقًا له.");

        // Chapter III.
        q(t, "c3_echo", "Echo Shards", "شظايا الصدى",
                "Found in the chests of the ancient cities, in the deep dark. The Korz is built of them.",
                "تُوجد في صناديق المدن القديمة في الظلام العميق. ومنها يُبنى الطريق إلى الكورز.");
        // Chapter III ids use the c3_ prefix; c3_echo_w has a suffix so that it stays apart from
        // c3_echo, the shards quest above.
        q(t, "c3_stone", "Whisper Stone", "حجر الهمس",
                "Eight stone around an echo shard: eight Whisper Stone. Build a frame, like a nether portal.",
                "ثمانية أحجار حول شظية صدى: ثمانية من حجر الهمس. ابنِ إطارًا كبوابة النذر.");
        q(t, "c3_enter", "The Korz", "الكورز",
                "Light the frame with another echo shard and step in. There is no way out but the seals.",
                "أشعل الإطار بشظية صدى أخرى وادخل. لا خروج إلا بالأختام.");
        q(t, "c3_ruin", "Now… Rest", "الآن… ارتح",
                "The north domain, a clearing of stumps. The silence right after its scream is the only opening.",
                "النطاق الشمالي، فسحة من جذوع مقطوعة. الصمت الذي يلي صرخته هو الثغرة الوحيدة.");
        q(t, "c3_armored", "The Flaw", "الثغرة",
                "Its armour turns every blow. Its weakness hides in another Whisperer's nature: a scream.",
                "درعه يردّ كل ضربة. وضعفه مختبئ في طبيعة هامس آخر: الصرخة.");
        q(t, "c3_echo_w", "Instinct", "الغريزة",
                "It hears your thoughts. Stop thinking — a blow struck just after it hits you always lands.",
                "يسمع أفكارك. توقف عن التفكير — الضربة التي تلي ضربته مباشرة تصيب دائمًا.");
        q(t, "c3_silent", "Silence", "الصمت",
                "It takes all sound away. Break its silence with a loud sound — a horn, a bell, an explosion.",
                "يمحو كل صوت. اكسر صمته بصوت عالٍ — بوق، أو جرس، أو انفجار.");
        q(t, "c3_raven", "Black Eyes", "العيون السوداء",
                "The ravens of the Whisper sector watch you from the tree tops. Follow them, and you find the water.",
                "غربان قطاع الهمس تراقبك من رؤوس الأشجار. اتبعها تجد الماء.");
        // Pairs with goal.kazanov and its "[J]" marker. The description text itself carries no
        // marker.
        q(t, "c3_kazanov", "Kazanov's Strength", "قوة كازانوف",
                "In the Korz, in a fight, call on Kazanov — and the same power as in the place of the Krickles comes into you.",
                "في الكورز، أثناء القتال، نادِ كازانوف — فتدخل فيك القوة نفسها التي في مكان الكريكلس.");
        q(t, "c3_seals", "The Four Seals", "الأختام الأربعة",
                "Set the four seals at the foot of the black obelisk. It sinks, and a rift opens where it stood.",
                "ضع الأختام الأربعة عند قاعدة المسلّة السوداء. فتغوص في الأرض، ويُفتح صدع مكانها.");
        q(t, "c3_blood", "The Red Sky", "السماء الحمراء",
                "Here the grass is red and the sky is red, and there is no night.",
                "هنا العشب أحمر والسماء حمراء، ولا ليل.");
        q(t, "c3_prisoner", "Broken Chains", "السلاسل المكسورة",
                "Prisoners kneel in chains round the blood fountains. An empty hand breaks a chain: he runs, and you are a little wiser.",
                "أسرى يركعون مقيدين حول نوافير الدم. اليد الفارغة تكسر السلسلة: يهرب، وتصبح أحكم قليلًا.");
        q(t, "c3_bed", "A Bed in the Camps", "سرير في المخيمات",
                "There is no night here, but the camps have beds. Lie on one, and if you die you wake on it.",
                "لا ليل هنا، لكن في المخيمات أسرّة. استلقِ على واحد، فإن متّ تستيقظ عليه.");
        q(t, "c3_thalaghor", "The First Ring", "الخاتم الأول",
                "Thalaghor in the north camp. His body barely feels your blows: strike the eye.",
                "ثالاغور في المخيم الشمالي. جسده بالكاد يشعر بضرباتك: اضرب العين.");
        q(t, "c3_mountain", "The Second Ring", "الخاتم الثاني",
                "The Mountain Entity under Blood Mountain. Cut every victim down — then kill the head.",
                "كيان الجبل تحت جبل الدم. أنزل كل ضحية — ثم اقتل الرأس.");
        q(t, "c3_falkreth", "The Third Ring", "الخاتم الثالث",
                "The giant, more than sixty blocks tall. Bring him to his knee — then strike the heart in his opened ribs.",
                "العملاق الذي يزيد طوله على ستين كتلة. أنزله على ركبته — ثم اضرب القلب بين أضلاعه المفتوحة.");
        // The recipe names the Ring of Falkreth, so in the text's own terms this quest follows
        // c3_falkreth, the third ring.
        q(t, "c3_hammer", "Falkreth's Hammer", "مطرقة فالكريث",
                "Forged: netherite, the Ring of Falkreth, hardened blood, a nether star, a bloodwood log.",
                "تُصنع من: النذرايت، وخاتم فالكريث، والدم المتصلب، ونجمة النذر، وجذع خشب الدم.");
        q(t, "c3_chained", "The Fourth Ring", "الخاتم الرابع",
                "The Chained Smile, in the cellar. Strike when the grin goes dark.",
                "الابتسامة المقيّدة، في القبو. اضرب حين تنطفئ الابتسامة.");
        q(t, "c3_priest", "Cut Threads", "الخيوط المقطوعة",
                "The Priest on his altar under the dome. Kill the puppets first. When he dies, his god comes.",
                "الكاهن على مذبحه تحت القبة. اقتل الدمى أولًا. وحين يموت يأتي إلهه.");
        q(t, "c3_rotten", "The Fifth Ring", "الخاتم الخامس",
                "The Three-Eyed Rotten. Do not look at his face. Walk, don't run.",
                "المتعفّن ذو العيون الثلاث. لا تنظر إلى وجهه. امشِ ولا تركض.");
        q(t, "c3_aigorthal", "The Sixth Ring", "الخاتم السادس",
                "Aigorthal comes down out of the eclipse — a god a hundred blocks tall. Bring him down.",
                "أيغورثال ينزل من الكسوف — إله بطول مئة كتلة. أسقطه.");
        q(t, "c3_chain", "The Chain of Aigorthal", "سلسلة أيغورثال",
                "Only from the god. Its blows rot time.",
                "لا تأتي إلا من الإله. ضرباتها تُفسد الزمن.");
        q(t, "c3_home", "The Way Home", "طريق العودة",
                "Set all seven rings under the dome. It comes down, and in its ruin a gate opens: the way home.",
                "ضع الخواتم السبعة كلها تحت القبة. فتسقط، وفي أنقاضها تُفتح بوابة: طريق العودة.");

        // Chapter III, continued: the pack, the blood and abyss gear, and the Balance.
        q(t, "c3_wolves", "The Pack Learns", "القطيع يتعلّم",
                "Every wolf that falls makes the rest faster and harder to kill the same way. Change your weapon as the pack thins. Bring down five.",
                "كل ذئب يسقط يجعل الباقين أسرع وأصعب قتلًا بالطريقة نفسها. غيّر سلاحك كلما قلّ القطيع. أسقط خمسة.");
        // The later c3_ quests keep the same prefix and the same q call form; nothing but source
        // order separates them from the rings above.
        q(t, "c3_ingot", "Blood Ingot", "سبيكة الدم",
                "Four blood essence make hardened blood. Smelt it into a Blood Ingot.",
                "أربع خلاصات دم تصنع دمًا متصلبًا. اصهره لتحصل على سبيكة دم.");
        q(t, "c3_sword", "The Blood Sword", "سيف الدم",
                "Two ingots over a bone. Its blows leave the enemy bleeding.",
                "سبيكتان فوق عظمة. ضرباته تترك العدو ينزف.");
        q(t, "c3_bow", "The Energy Bow", "قوس الطاقة",
                "It needs no arrows. Hold it three seconds and it overcharges into a lance of light.",
                "لا يحتاج إلى سهام. أمسكه ثلاث ثوانٍ فيفيض ويصير رمحًا من النور.");
        q(t, "c3_abyss", "The Greatsword of the Abyss", "سيف الهاوية العظيم",
                "Nine pieces, each as hard as anything in all the worlds — laid in the table, they make the greatsword.",
                "تسع قطع، كل واحدة أصعب من أي شيء في العوالم كلها — توضع في الطاولة فتصنع السيف العظيم.");
        q(t, "c3_abyssal", "The Abyssal Armour", "درع الهاوية",
                "Two and a half times netherite's plate. No knockback, no throw; fire does not touch you.",
                "ضعفان ونصف من صفائح النذرايت. لا ارتداد ولا قذف، والنار لا تمسّك.");
        // The "whole grid" is the 3 × 3 crafting grid, which is why nine greatswords fill it
        // exactly.
        q(t, "c3_heart", "Nine Made One", "تسعة صارت واحدًا",
                "Nine Greatswords of the Abyss in the whole grid of a table: the Heart of the Last Hope.",
                "تسعة سيوف عظيمة من الهاوية تملأ شبكة الطاولة كلها: قلب الأمل الأخير.");
        q(t, "c3_balance", "The Balance", "الميزان",
                "A netherite ingot between two gold blocks, a chain under it, three crying obsidian at the foot: the sword's own altar.",
                "سبيكة نذرايت بين كتلتي ذهب، وسلسلة تحتها، وثلاث أوبسيديان باكية عند القاعدة: مذبح السيف نفسه.");
        // Refers back to the Balance built in c3_balance, the quest just before it, and is the
        // last string all sends.
        q(t, "c3_last_hope", "The Last Hope", "الأمل الأخير",
                "Lay everything the sword takes in the Balance. The heavens turn, the planets fire, the scales break — and the Balance-Breaker comes down.",
                "ضع في الميزان كل ما يأخذه السيف. فتتبدل السماء، وتطلق الكواكب أشعتها، وتنكسر الكفتان — وينزل كاسر الموازين.");
    }

    /**
     * The only way strings leave this class. With a single abstract method it can be passed as a
     * lambda, e.g. all((key, en, ar) -> …).
     */
    public interface T {
        /**
         * Argument order is key, English, Arabic, and every call in all keeps it. Swapping the two
         * text arguments in a call would put the Arabic text under English.
         */
        void t(String key, String en, String ar);
    }
}
