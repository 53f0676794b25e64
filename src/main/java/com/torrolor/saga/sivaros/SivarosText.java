/*
 * Holds the English and Arabic text for the Sivaros story and feeds it, one entry at a time, into
 * whatever T the caller passes to all(). The walk is one long run of t(key, en, ar) calls in
 * source order, broken only by four short loops that number ambient NPC lines from String[][]
 * tables. No state is kept between runs, so calling all() again delivers the same entries in the
 * same order. What becomes of each entry, whether stored, written out or checked, is left entirely
 * to the sink.
 */
package com.torrolor.saga.sivaros;

/**
 * English and Arabic text for every Sivaros key, handed to a {@link T} one
 * entry at a time.
 */
public final class SivarosText {

    /**
     * Callback that receives the table. It has a single abstract method, so a lambda or method
     * reference can serve as the sink. It returns nothing, so the only way to stop the walk early
     * is to throw, and a throw ends all() with the remaining entries undelivered.
     */
    public interface T {
        /**
         * Receives one entry: the lookup key first, then the English text, then the Arabic text.
         * Some texts carry %s placeholders or typographic characters such as guillemets and
         * ellipses, and these are passed through exactly as written.
         */
        void t(String key, String en, String ar);
    }

    /**
     * Private so the class can't be instantiated; all access goes through the static all(), which
     * keeps no fields.
     */
    private SivarosText() {
    }

    /**
     * Delivers the whole table to s synchronously, on the calling thread, before returning. If s
     * is null, the first s.t call throws NullPointerException and nothing is delivered. Keys are
     * not checked for clashes here; if a sink puts entries into a map, a repeated key would leave
     * only the text delivered last. The order of calls matters only to sinks that care about
     * order, such as one writing a file line by line, because lookups go by key.
     */
    public static void all(T s) {
        // ---------------- ENTITIES ----------------
        s.t("entity.aoso.sivaros_folk", "Folk of Sivaros", "أهل سيفاروس");
        // The same id, king_sivaros, reappears in the spawn egg key further down, so renaming one
        // without the other would break the pairing between egg and entity text.
        s.t("entity.aoso.king_sivaros", "King Sivaros", "الملك سيفاروس");

        // Role names for the town's people share the entity.aoso.sivaros. stem with a one-word
        // suffix. The English and Arabic need not be word-for-word matches: here the Arabic reads
        // as one of the people of Sivaros rather than a townsman.
        s.t("entity.aoso.sivaros.citizen", "Townsman of Sivaros", "من أهل سيفاروس");
        s.t("entity.aoso.sivaros.merchant", "Merchant", "تاجر");
        // The guard's English name ties him to Neptune, which is also where the story's scenes
        // take place in the dialogue below.
        s.t("entity.aoso.sivaros.guard", "Guard of Neptune", "حارس نبتون");
        s.t("entity.aoso.sivaros.jailer", "Prison Guard", "حارس السجن");
        s.t("entity.aoso.sivaros.doctor", "Prison Doctor", "طبيب السجن");
        // Executioner, jailer and doctor are separate keys even though they appear in the same
        // prison scenes, so each can be looked up on its own.
        s.t("entity.aoso.sivaros.executioner", "The Executioner", "الجلاد");
        s.t("entity.aoso.sivaros.shield", "Throne Shield Warrior", "محارب درع العرش");
        // Ozmak has both a name key here and an indexed set of idle lines under
        // aoso.sivaros.ozmak.line.N further down.
        s.t("entity.aoso.sivaros.ozmak", "Ozmak", "أوزماك");

        // Honoga and the image of the king sit in the same entity namespace as the townsfolk, even
        // though they are named characters rather than roles.
        s.t("entity.aoso.sivaros.honoga", "Honoga", "هونوغا");
        s.t("entity.aoso.sivaros.image", "Image of the King", "صورة الملك");
        // This key has no entity. prefix and lives in the aoso.sivaros. namespace with the
        // dialogue, so any lookup must use this exact string. The English adds a parenthetical
        // that the Arabic mirrors word for word.
        s.t("aoso.sivaros.honoga_mind", "Honoga (telepathy)", "هونوغا (تخاطر)");

        // ---------------- ITEM ----------------
        s.t("item.aoso.blue_gem", "Blue Gem", "الجوهرة الزرقاء");
        // Descriptions follow the item key with a .desc suffix. The text mixes guillemets, an em
        // dash and a single-character ellipsis, so the source must be compiled with an encoding
        // that covers them, such as UTF-8; otherwise these and all the Arabic arrive garbled.
        s.t("item.aoso.blue_gem.desc",
                "«The only antidote is in… that gem» — dug from the Earth and shaped by the wizards of the Northern Village to cure the dying King of Krickles. Fly with Gandi toward Krickles carrying it…",
                "«الترياق الوحيد موجود في… تلك الجوهرة» — استُخرجت من باطن الأرض وعدّلها سحرة القرية الشمالية لشفاء ملك كريكلس المحتضر. احملها وطِر مع غاندي نحو كريكلس…");

        // The sigil is the only item here with four extra lines: desc, power, power2 and dark.
        // Each is its own key, so they can be shown or left out independently.
        s.t("item.aoso.burning_sigil", "Burning Sigil of Zafodil", "شعار زافوديل المتوهّج");
        // The description is a quoted line of narration rather than an explanation of the item.
        // The same sentence appears again, unquoted, in the cine.ignite.1 entry below.
        s.t("item.aoso.burning_sigil.desc",
                "«The sigil of Zafodil on his arm began to blaze»",
                "«بدأ شعار عائلة زافوديل على ذراعه يتوهج بشدة»");
        // English names the control as right-click, while the Arabic spells out the right mouse
        // button in words; both describe the same input.
        s.t("item.aoso.burning_sigil.power",
                "Right-click: a beam that tears through everything in its line",
                "زر أيمن: شعاعٌ مدمّر يمزّق كل ما في طريقه");
        // The second power names a key combination, sneak plus right-click. The Arabic inserts an
        // extra quoted phrase that the English does not have, so the two versions differ in
        // length.
        s.t("item.aoso.burning_sigil.power2",
                "Sneak + right-click: the sigil's whole light at once, all round",
                "تسلّل + زر أيمن: «إشعاعه الأقصى» — نور الشعار كله دفعةً واحدة حولك");
        // A short status line, separate from the power lines above.
        s.t("item.aoso.burning_sigil.dark", "The sigil is dark.", "الشعار مطفأ.");

        // The item id uses the spelling krekels, while the English and Arabic texts say Krickles.
        // Any lookup has to use the key exactly as written, whatever the display text says.
        s.t("item.aoso.krekels_medal", "Medal of the Krekels Mission", "وسام مهمة كريكلس");
        // The medal's description quotes the King of Krickles, whose cure is scripted in the
        // aoso.krickles.king.cure entries at the end of the table.
        s.t("item.aoso.krekels_medal.desc",
                "From the King of Krickles, to whoever carried him the blue gem: «I owe my life to a blue gem… and to the one who carried it to me»",
                "من ملك كريكلس لمن حمل إليه الجوهرة الزرقاء: «أنا مدينٌ بحياتي لجوهرةٍ زرقاء… ولمن حملها إليّ»");

        // The three food items each follow the same name-plus-.desc pattern. Each description is
        // quoted narration.
        s.t("item.aoso.neptune_roast", "Neptunian Roast", "لحمٌ مشويّ نبتوني");
        // The roast's description ends with a clause outside the quotation marks, naming it as the
        // condemned man's last meal; the cell.meal line below is the scene that serves it.
        s.t("item.aoso.neptune_roast.desc",
                "«Roast meat spiced in a way Aoso had never tasted» — the last meal of the condemned.",
                "«لحم مشوي متبّل بطريقة لم يذقها أوسو من قبل» — الوجبة الأخيرة للمحكوم.");
        // The rice is also mentioned by a citizen's idle line and a merchant's, though those lines
        // live in the indexed tables rather than referring to this key.
        s.t("item.aoso.neptune_rice", "Neptunian Rice", "أرزٌّ نبتوني");
        s.t("item.aoso.neptune_rice.desc",
                "«Neptunian rice with a scent all its own»",
                "«أرز نبتونيّ ذو رائحة مميزة»");
        // The juice description echoes the citizen line about the planet's famous fruit juice.
        s.t("item.aoso.neptune_juice", "Neptune Fruit Juice", "عصير فواكه نبتون");
        s.t("item.aoso.neptune_juice.desc",
                "«The fresh fruit juice this planet is famous for»",
                "«عصير الفواكه الطازجة التي يشتهر بها هذا الكوكب»");

        // spawn eggs
        s.t("item.aoso.sivaros_folk_spawn_egg", "Sivaros Folk Spawn Egg", "بيضة استدعاء أهل سيفاروس");
        // The English follows the pattern "<entity name> Spawn Egg", and the Arabic builds its own
        // phrase around the entity name.
        s.t("item.aoso.king_sivaros_spawn_egg", "King Sivaros Spawn Egg", "بيضة استدعاء الملك سيفاروس");

        // Status effect names use the effect.aoso. prefix. The English reads Royal Wrath, while
        // the Arabic speaks of the sigil's wrath, so each language's wording stands on its own.
        s.t("effect.aoso.royal_wrath", "Royal Wrath", "غضب الشعار");

        // ---------------- CITIZEN ----------------
        String[][] citizen = {
                {"Welcome, stranger… your clothes are strange. Which kingdom are you from?",
                        "مرحبًا أيها الغريب… ملابسك غريبة. من أي مملكةٍ أنت؟"},
                {"King Sivaros is young… but his eyes frighten me.",
                        "الملك سيفاروس شابٌّ… لكن عينيه تخيفانني."},
                {"They say the Throne Shield has never been beaten.",
                        "يقولون إن كتيبة درع العرش لا تُهزم أبدًا."},
                {"There's Neptunian rice in the market like nowhere else… try it.",
                        "في السوق أرزٌّ نبتونيّ لا مثيل له… جرّبه."},
                {"Our fruit juice is the most famous on the whole planet.",
                        "عصير الفواكه عندنا هو الأشهر في الكوكب كله."},
                {"I can't remember when these houses were built… as if they'd always been here.",
                        "لا أذكر متى بُنيت هذه البيوت… كأنها كانت هنا منذ الأزل."},
                {"Sometimes, at night… the walls look like smoke.",
                        "أحيانًا، في الليل… تبدو الأسوار كأنها دخان."},
                {"The executioner? Don't speak of him… whoever goes in to him doesn't come out.",
                        "الجلاد؟ لا تذكره أمامي… من يدخل إليه لا يخرج."}
        };
        // Turns the citizen table into keys numbered from 1. With the eight rows above, i runs
        // from 0 to 7 and produces aoso.sivaros.citizen.line.1 through line.8. Adding a row adds
        // line.9 with no other change. Column 0 must be English and column 1 Arabic; a row with
        // fewer than two strings throws ArrayIndexOutOfBoundsException partway through the walk.
        for (int i = 0; i < citizen.length; i++) {
            // The parentheses around i + 1 are needed. Without them, string concatenation would
            // append i and then the digit 1, so the first row would become "line.01" instead of
            // "line.1".
            s.t("aoso.sivaros.citizen.line." + (i + 1), citizen[i][0], citizen[i][1]);
        }

        // ---------------- MERCHANT ----------------
        String[][] merchant = {
                {"Come and see! Roast meat spiced like you've never tasted!",
                        "تفضّل! لحمٌ مشويٌّ متبّل كما لم تذقه من قبل!"},
                {"Rough cloth, strong cloth… it lasts a lifetime.",
                        "أقمشةٌ خشنة، متينة… تدوم عمرًا."},
                {"Only two gold pieces… what a price!",
                        "قطعتان ذهبيتان فقط… يا له من سعرٍ لا يُقاوم!"},
                {"Step away from the stall if you're not buying!",
                        "ابتعد عن البسطة إن لم تكن ستشتري!"}
        };
        // Same numbering scheme as the citizen loop. The four merchant rows become
        // aoso.sivaros.merchant.line.1 to line.4, in the order written.
        for (int i = 0; i < merchant.length; i++) {
            // Only the first two columns of each row are read; any extra strings in a row would be
            // ignored silently.
            s.t("aoso.sivaros.merchant.line." + (i + 1), merchant[i][0], merchant[i][1]);
        }

        // ---------------- GUARD ----------------
        String[][] guard = {
                {"Move along. The king's orders.", "ابتعد. أوامر الملك."},
                {"Watch your step, stranger.", "انتبه لخطواتك أيها الغريب."},
                {"No one is allowed to wander here alone.", "لا يُسمح لأحدٍ بالتجوّل هنا وحده."},
                {"The Throne Shield watches everything.", "كتيبة درع العرش تراقب كل شيء."}
        };
        // The four guard rows become aoso.sivaros.guard.line.1 to line.4. This set is separate
        // from the cell.guard.N and gate.N entries used in scripted scenes.
        for (int i = 0; i < guard.length; i++) {
            // Column 0 is English and column 1 is Arabic, the same as the other tables; swapping
            // them would put each language's text under the other's slot in the sink.
            s.t("aoso.sivaros.guard.line." + (i + 1), guard[i][0], guard[i][1]);
        }

        // ---------------- OZMAK ----------------
        String[][] ozmak = {
                {"Stay close to me, Aoso.", "ابقَ قريبًا مني يا أوسو."},
                {"Don't worry… we'll get out of here.", "لا تقلق… سنخرج من هنا."},
                {"Forty cups of Northern coffee… that's what I need right now.",
                        "أربعون كوبًا من القهوة الشمالية… هذا ما أحتاجه الآن."},
                {"Master Honoga is going to be very angry…", "المعلم هونوغا سيغضب كثيرًا…"},
                {"Are you all right, little one?", "هل أنت بخير يا صغيري؟"},
                {"Come on, we have no time.", "هيا، لا وقت لدينا."}
        };
        // The six Ozmak rows become aoso.sivaros.ozmak.line.1 to line.6. This is the largest of
        // the three companion-style tables after the citizen one.
        for (int i = 0; i < ozmak.length; i++) {
            // The loop bound comes from the array length, so the numbered keys stay contiguous
            // from 1 with no gaps.
            s.t("aoso.sivaros.ozmak.line." + (i + 1), ozmak[i][0], ozmak[i][1]);
        }

        // ================= S1 — THE AMBUSH =================
        s.t("aoso.sivaros.ambush.1",
                "Gandi: «There's someone out there… in the void, no helmet, no suit… he's looking straight at us.»",
                "غاندي: «هناك شخصٌ في الخارج… في الفراغ، بلا خوذة ولا بدلة… إنه ينظر إلينا مباشرة.»");
        // The ambush beats are numbered 1 to 5 without gaps. The text itself gives the scene's
        // order: first a stranger in the void, then the message, then the Battalion, then the blow
        // and the flight to Neptune.
        s.t("aoso.sivaros.ambush.2",
                "He touches the orb — and stands in the house: «I am not permitted to say my name. I bring a message from King Sivaros, ruler of Neptune. You carry a gem stolen from his palace.»",
                "لمس الكرة… وظهر داخل المنزل: «غير مُصرَّح لي بقول اسمي. جئتُ حاملًا رسالة من الملك سيفاروس، حاكم كوكب نبتون. معكم جوهرةٌ مسروقة من قصره.»");
        // Twelve is written out in both languages here and again in the title.shield.sub entry; it
        // is part of the text, not a placeholder.
        s.t("aoso.sivaros.ambush.3",
                "Twelve warriors stand in the void round Gandi, moving as one body — the Throne Shield Battalion. «Who said it was your choice?»",
                "اثنا عشر محاربًا يقفون في الفضاء حول غاندي، يتحركون كأنهم كيانٌ واحد — كتيبة درع العرش. «ومن قال إن الأمر من اختيارك؟»");
        s.t("aoso.sivaros.ambush.4",
                "A blow faster than the eye… Gandi falls dark. The Battalion carries you all toward Neptune.",
                "ضربةٌ أسرع من العين… فقد غاندي وعيه. وحملتكم الكتيبة جميعًا نحو كوكب نبتون.");
        // Short enough to fit on one line with its Arabic counterpart; like the other entries, it
        // is a single key with two strings.
        s.t("aoso.sivaros.ambush.5",
                "Neptune… with its blue halo.", "نبتون… بهالته الزرقاء.");
        // rise.1 and rise.2 form a two-step narration. A similar pair exists under cine.rise.1 and
        // cine.rise.2 with slightly different wording, and both pairs are delivered.
        s.t("aoso.sivaros.rise.1",
                "Neptune. Meaningless rubble… as if it had been nothing but a smoky reflection.",
                "نبتون. أنقاضٌ لا معنى لها… كأنها لم تكن سوى انعكاسٍ دخاني.");
        s.t("aoso.sivaros.rise.2",
                "And then — out of the rubble — something begins to rise.",
                "ثم… من بين الأنقاض، بدأ شيءٌ يرتفع.");
        // S1 — THE ARREST
        s.t("aoso.sivaros.arrest.1",
                "I am not permitted to say my name. I bring a message from King Sivaros, ruler of Neptune. I am of the Throne Shield Battalion.",
                "غير مُصرَّح لي بقول اسمي. لقد جئت حاملًا رسالة من الملك سيفاروس، حاكم كوكب نبتون. أنا من كتيبة درع العرش.");
        // The arrest exchange runs from arrest.1 to arrest.11 without gaps. The speaker
        // alternates, but no speaker is recorded in the key, so any caller has to know whose line
        // each number is.
        s.t("aoso.sivaros.arrest.2", "Are you Ozmak?", "أأنت أوزماك؟");
        s.t("aoso.sivaros.arrest.3", "Yes… I am Ozmak.", "نعم… أنا هو أوزماك.");
        s.t("aoso.sivaros.arrest.4",
                "There is a warrant for your arrest. We were told you carry a gem stolen from King Sivaros. You must surrender to justice at once.",
                "عليك أمر اعتقال. وصلنا بلاغ بأنك تحمل جوهرة مسروقة من الملك سيفاروس. وعليك تسليم نفسك للعدالة فورًا.");
        // The em dash and quotation in the English are matched by Arabic punctuation, which
        // differs in detail; both are passed through exactly as written.
        s.t("aoso.sivaros.arrest.5",
                "A stolen gem?! I've never stolen a thing in my life! The gem is vital to the King of Krickles — I can't leave it, nor my mission. I'm sorry.",
                "جوهرة مسروقة؟! لم أسرق شيئًا في حياتي! الجوهرة ضرورية لسلامة ملك كريكلس، ولا يمكنني تركها أو ترك مهمتي. أنا آسف.");
        s.t("aoso.sivaros.arrest.6",
                "Will you come with us respectfully… or shall we force you?",
                "هل ستأتي معنا الآن باحترام… أم نُرغمك على القدوم؟");
        // The line breaks off mid-word. The English marks this with an em dash and the Arabic with
        // an ellipsis.
        s.t("aoso.sivaros.arrest.7",
                "Over my dead body! I won't let you do anything! I'll tell th—",
                "على جثتي! لن أسمح لكم بفعل شيء! سأخبر الـ…");
        // Stage directions are written inline in parentheses at the start of the spoken text
        // rather than kept under a separate key.
        s.t("aoso.sivaros.arrest.8",
                "(he sees the mark on your arm) You… are of a royal family?",
                "(لاحظ العلامة على ذراعك) أأنت… من عائلة ملكية؟");
        s.t("aoso.sivaros.arrest.9",
                "Yes. I am the son of King Zaf… of the line of Zafodil.",
                "نعم. أنا ابن الملك زاف… من نسل عائلة زافوديل.");
        // This line's rule, that royal blood is not to be touched, is quoted again in the beaten
        // entry below.
        s.t("aoso.sivaros.arrest.10",
                "Royal blood is not to be touched. I have no right to harm you. If you wish… you may only come with us.",
                "الدم الملكي لا يُمس. لا يحق لي إلحاق الأذى بك. إن أردت… يمكنك مرافقتنا فقط.");
        s.t("aoso.sivaros.arrest.11",
                "All right… I'll come with you.", "حسنًا… سأرافقكم.");

        // ================= S2 — THE THRONE ROOM =================
        s.t("aoso.sivaros.title.shield", "The Throne Shield", "كتيبة درع العرش");
        // Titles follow a base key plus .sub pattern. The pairs are shield, sigil, end, kingdom
        // and honoga, each with a main line and a subtitle.
        s.t("aoso.sivaros.title.shield.sub",
                "Twelve warriors… moving as one body", "اثنا عشر محاربًا… يتحركون كأنهم جسدٌ واحد");
        // The throne scene is numbered 1 to 10, and the struck.N keys hold an alternate branch.
        // Keeping them under a separate suffix keeps them out of the numeric run.
        s.t("aoso.sivaros.throne.1", "Why did you not bow to me?", "لماذا لم تنحنِ لي؟");
        s.t("aoso.sivaros.throne.2",
                "Forgive us, Your Majesty. This child carries royal blood — a prince, heir to the throne of Zafodil.",
                "أعذرنا يا جلالة الملك. هذا الطفل يحمل دمًا ملكيًا. إنه أمير، وريث عرش مملكة زافوديل.");
        s.t("aoso.sivaros.throne.3", "And what are you doing with this man… little prince?",
                "ماذا تفعل مع هذا الشخص… أيها الأمير الصغير؟");
        s.t("aoso.sivaros.throne.4",
                "He's no criminal, King. We were sent to carry an important gem to Krickles — by order of my teacher, Master Honoga.",
                "إنه ليس مجرمًا، أيها الملك. لقد كُلِّفنا بمهمة نقل جوهرة مهمة إلى كوكب كريكلس… بأمر معلمي، السيد هونوغا.");
        s.t("aoso.sivaros.throne.5", "So… you are no longer a prince?",
                "إذًا… أنت لم تعد أميرًا؟");
        s.t("aoso.sivaros.throne.6", "Yes. I am no longer a prince.", "نعم. لم أعد أميرًا.");
        // The order in the text matters for the scene: the prince is first named, then asked
        // whether he is still a prince, and only after his answer is the arrest ordered.
        s.t("aoso.sivaros.throne.7",
                "Arrest him… and take him with Ozmak to the dungeon.",
                "اعتقلوه… وخذوه مع أوزماك إلى الزنزانة.");
        s.t("aoso.sivaros.throne.8",
                "Wait! Why are you doing this? How can you do this to one of royal blood?",
                "مهلًا! لماذا تفعل هذا؟ كيف يمكنك أن تفعل هذا بشخص يحمل دمًا ملكيًا؟");
        s.t("aoso.sivaros.throne.9", "Royal blood… is worth nothing without a kingdom.",
                "الدم الملكي… لا يساوي شيئًا من دون مملكة.");
        s.t("aoso.sivaros.throne.10",
                "Throw them in the dungeon at once. Tomorrow… I shall sentence them to death.",
                "ألقوا بهما في الزنزانة فورًا. غدًا… سأحكم عليهما بالإعدام.");
        // A two-line pair separate from the main throne run, so it can be used on its own.
        s.t("aoso.sivaros.throne.struck.1", "How… dare… you?", "كيف… تجرؤ…؟");
        // The wording echoes throne.10's order to throw prisoners in the dungeon at once, but it
        // is a separate key with its own text.
        s.t("aoso.sivaros.throne.struck.2", "Seize him! Throw him in the dungeon at once!", "أمسكوه! ارموه في الزنزانة فورًا!");
        // the blue gem changing hands
        s.t("aoso.sivaros.gem_taken", "The Throne Shield takes the blue gem from you.", "أخذت كتيبة درع العرش الجوهرة الزرقاء منك.");
        // Three short notices cover the blue gem changing hands: taken, recovered and returned.
        // Each is its own key, so each can be shown at the matching moment.
        s.t("aoso.sivaros.gem_got", "The blue gem — taken back from the gilded table.", "الجوهرة الزرقاء… استعدتها من على الطاولة المذهّبة.");
        // Unlike gem_got, which speaks of recovering the gem from the table, this line ties the
        // gem's return to the kingdom being gone.
        s.t("aoso.sivaros.gem_back", "The kingdom that took your blue gem is gone; the gem is yours again.", "المملكة التي أخذت جوهرتك الزرقاء لم تعد موجودة… والجوهرة عادت إليك.");
        // The guillemet-quoted phrase repeats arrest.10's words, and the rest of the line narrates
        // the outcome.
        s.t("aoso.sivaros.beaten",
                "«Royal blood is not to be touched» — you are beaten down, not killed.",
                "«الدم الملكي لا يُمس» — أُسقطت أرضًا… ولم تُقتل.");

        // ================= THE CELL =================
        s.t("aoso.sivaros.cell.0", "An hour later… iron bars, stone walls. The dungeon under the palace.",
                "بعد ساعة… قضبانٌ حديدية، وجدرانٌ حجرية. سجنٌ تحت الأرض.");
        // The cell scene starts at cell.0, a narration line, then runs from cell.1 to cell.13. The
        // named extras, cell.meal, cell.guard.1 and 2, and cell.out.1 and 2, use word suffixes so
        // they never collide with the numbered run.
        s.t("aoso.sivaros.cell.1", "What… happened? How did we get here?", "ماذا… حدث؟ كيف وصلنا إلى هنا؟");
        s.t("aoso.sivaros.cell.2",
                "Simply… they hit you on the head, you passed out, they brought us to their planet, and the king ordered us locked up.",
                "ببساطة… ضربوك على رأسك، فقدت وعيك، أحضرونا إلى كوكبهم، والملك أمر بسجننا.");
        s.t("aoso.sivaros.cell.3", "We must tell Master Honoga at once.",
                "علينا… أن نخبر المعلم هونوغا فورًا.");
        s.t("aoso.sivaros.cell.4",
                "Aaah… my head… I can't! Reaching the master… it hurts! Something… is stopping me.",
                "آااه… رأسي… لا أستطيع! الاتصال بالمعلم… مؤلم جدًا! هناك شيء… يمنعني.");
        s.t("aoso.sivaros.cell.5", "Uncle Ozmak! Are you all right? What's happening?",
                "عم أوزماك! هل أنت بخير؟ ماذا يحدث؟");
        s.t("aoso.sivaros.cell.6",
                "I can't use telepathy here… there's a barrier, or a power. I need time.",
                "لا أستطيع استخدام التخاطر هنا… ربما هناك حاجز… أو قوة تمنعني. أحتاج إلى وقت.");
        // cell.meal sits between cell.6 and cell.7 in the source. The position only affects the
        // order the sink receives entries, not lookups by key.
        s.t("aoso.sivaros.cell.meal", "Here… your last meal.", "تفضلا… طعامكما الأخير.");
        s.t("aoso.sivaros.cell.7",
                "Eat… you need your strength back.", "كل… عليك أن تستعيد طاقتك.");
        s.t("aoso.sivaros.cell.8",
                "The Throne Shield… their speed and strength can't be matched. Face them and we die in seconds. There must be another way.",
                "كتيبة درع العرش… سرعتهم وقوتهم لا يمكن مجاراتها. إن حاولت مواجهتهم سنموت في ثوانٍ. لا بد من طريقة أخرى.");
        // A scream from the corridor is written inside parentheses and guillemets within the same
        // entry as the speaker's reply, so both reach the player as one text.
        s.t("aoso.sivaros.cell.9",
                "(a scream down the corridor: «Kill me here, but don't take me to the executioner!») …The executioner. They take prisoners to him all the time. That could be our way out.",
                "(صراخٌ في الممر: «اقتلوني هنا، لكن لا تأخذوني إلى الجلاد!») …الجلاد. هذا يعني أنهم ينقلون السجناء إليه باستمرار… هذا المكان قد يكون ثغرة.");
        s.t("aoso.sivaros.cell.10",
                "But… didn't you say you'd get your strength back and reach Master Honoga before tomorrow?",
                "لكن… ألم تقل إنك ستستعيد قوتك وتخاطر بالمعلم هونوغا قبل الغد؟");
        s.t("aoso.sivaros.cell.11",
                "Listen. I'll make trouble with the guard… they'll take me to the executioner. From there I'll watch everything — the corridors, the doors, the guards. When I come back, we'll make our plan.",
                "اسمع… سأفتعل مشكلة مع الحارس… سيأخذونني إلى الجلاد. من هناك سأراقب كل شيء: الممرات… الأبواب… عدد الحراس. وعندما أعود، سنضع خطة للهروب.");
        // The guard's two lines in the cell scene get their own numbering under cell.guard. and
        // interleave with Ozmak's cell.12 and cell.13.
        s.t("aoso.sivaros.cell.guard.1", "What did you do?!", "ماذا فعلت؟!");
        s.t("aoso.sivaros.cell.12",
                "Oops… seems it slipped out of my hand by accident.",
                "أوبس… يبدو أنه انزلق من يدي عن طريق الخطأ.");
        s.t("aoso.sivaros.cell.guard.2",
                "Every new prisoner talks like that — and comes back to us like a boiled rat.",
                "كل سجين جديد يقول هذا الكلام، ثم يعود إلينا كالجرذ المسلوق.");
        s.t("aoso.sivaros.cell.13",
                "Take me to him, then — and I'll show you who'll be the boiled rat.",
                "حسنًا… خذاني إليه وسأريكما من سيكون الجرذ المسلوق.");
        // The executioner scene has two numbered lines plus exec.won, a word key for the outcome.
        s.t("aoso.sivaros.exec.1",
                "We'll see now who gets boiled… Sit him in the chair, tie his hands and feet. Let the breaking begin.",
                "سنرى الآن من يُسلق… اجلساه على الكرسي، واربطوا يديه وقدميه. لنبدأ مرحلة التكسير.");
        s.t("aoso.sivaros.exec.2",
                "I was ignoring what you said… because it's nonsense. — You two like the sound of frying?",
                "كنت أتجاهل كلامك… لأنه مجرد هراء. — أتحبان سماع صوت القلي؟");
        s.t("aoso.sivaros.exec.won",
                "Boiled rats, you said?… Now — a uniform.",
                "جرذٌ مسلوق، قلتم؟… والآن — زيٌّ رسمي.");
        // These three cutscene lines use a different prefix, aoso.cutscene.sivaros., rather than
        // aoso.sivaros., so a lookup has to use that exact prefix.
        s.t("aoso.cutscene.sivaros.exec.1",
                "Behind the dungeon walls, the chains came off.",
                "خلف جدران السجن… سقطت الأغلال.");
        s.t("aoso.cutscene.sivaros.exec.2", "Come on, then. All three of you.",
                "هيا إذًا… ثلاثتكم.");
        s.t("aoso.cutscene.sivaros.exec.3", "Who's the boiled rat now?",
                "من الجرذ المسلوق الآن؟");
        // doctor.found, doctor.found.2, doctor.fight and doctor.drink sit here, away from the
        // doctor.1 to doctor.12 run below. The word suffixes keep them apart from the numbers, and
        // a suffix like found.2 nests under found without clashing.
        s.t("aoso.sivaros.doctor.found", "Wait… that voice. You're no guard — you're the one from the cell!", "انتظر… هذا الصوت. أنت لست حارسًا… أنت سجين الزنزانة!");
        s.t("aoso.sivaros.doctor.found.2", "Took you long enough, doctor.", "أخذتَ وقتك أيها الطبيب.");
        s.t("aoso.sivaros.doctor.fight", "Then I'll open you both up myself!", "إذًا سأشرّحكما بنفسي!");
        s.t("aoso.sivaros.doctor.drink", "Not yet… not by a child!", "ليس بعد… ليس على يد طفل!");
        // An objective key placed outside the objectives block. Its text is a lowercase phrase in
        // the same style as the other obj.* entries.
        s.t("aoso.sivaros.obj.doctor", "the doctor has seen through you — bring him down", "الطبيب كشفكما — أسقِطه");
        // cell.out.1 and cell.out.2 close the cell scene after the doctor lines, even though their
        // keys share the cell prefix.
        s.t("aoso.sivaros.cell.out.1",
                "It's me. Come… quickly. Act as if I'm taking you to the executioner.",
                "إنه أنا. هيا… بسرعة. تظاهر أنني آخذك إلى الجلاد.");
        s.t("aoso.sivaros.cell.out.2",
                "Uncle Ozmak?! You look just like one of their guards!",
                "عم أوزماك؟! تبدو تمامًا كأحد حراسهم!");

        // ================= OBJECTIVES =================
        s.t("aoso.sivaros.obj", "Krekels Mission — %s", "مهمة كريكلس — %s");
        // Objective phrases are lowercase fragments shaped to sit after the dash in the
        // aoso.sivaros.obj entry, whose one %s is the slot. For example, substituting "wait for
        // Ozmak to come back" in String.format style yields "Krekels Mission — wait for Ozmak to
        // come back".
        s.t("aoso.sivaros.obj.cell", "the dungeon of Sivaros: wait with Ozmak", "زنزانة سيفاروس: انتظر مع أوزماك");
        s.t("aoso.sivaros.obj.wait", "wait for Ozmak to come back", "انتظر عودة أوزماك");
        s.t("aoso.sivaros.obj.follow", "follow Ozmak (in the guard's uniform)", "اتبع أوزماك (بزيّ الحرّاس)");
        // This entry carries two %s slots, in the same order in both languages. With arguments 3
        // and 10, the English formats to "fight your way out — guards 3/10"; passing only one
        // argument to String.format would throw MissingFormatArgumentException.
        s.t("aoso.sivaros.obj.guards", "fight your way out — guards %s/%s", "اشقّ طريقك — الحراس %s/%s");
        // A longer objective split over two source lines. It is still a single key, with one
        // English string and one Arabic string.
        s.t("aoso.sivaros.obj.tunnel",
                "through the black door: run the dark tunnel to the old wooden door",
                "عبر الباب الأسود: اركض في النفق المظلم حتى الباب الخشبي القديم");
        s.t("aoso.sivaros.obj.market", "the market of Sivaros", "سوق سيفاروس");
        // The gate, gandi and palace objectives name Ozmak and Gandi in the text itself; none of
        // them has a placeholder.
        s.t("aoso.sivaros.obj.gate", "go with Ozmak to the kingdom's main gate",
                "اذهب مع أوزماك إلى بوابة المملكة الرئيسية");
        s.t("aoso.sivaros.obj.gandi", "free Gandi at the archery tower by the gate",
                "حرّر غاندي عند برج الرماية بجانب البوابة");
        s.t("aoso.sivaros.obj.palace", "to the palace gate — with Ozmak and Gandi",
                "إلى بوابة القصر — مع أوزماك وغاندي");
        s.t("aoso.sivaros.obj.hall", "into the royal hall", "ادخل إلى البهو الملكي");
        // Names the gilded table in the room beside the hall, the same place described in tele.7
        // and gem_got.
        s.t("aoso.sivaros.obj.gem",
                "take the blue gem from the gilded table in the room beside the hall",
                "خذ الجوهرة الزرقاء من الطاولة المذهّبة في الغرفة المجاورة للبهو");
        // Two %s slots again. With 2 and 5 the English reads "the great pillars 2/5". The
        // battalion.4 line gives five blows per pillar as fixed text, which is a different number
        // from any pillar count passed in here.
        s.t("aoso.sivaros.obj.pillars", "bring the hall down — the great pillars %s/%s",
                "أسقط البهو — الأعمدة العظيمة %s/%s");
        // Same two-slot pattern as the guards and pillars objectives, so all three can be
        // formatted with a pair of numbers.
        s.t("aoso.sivaros.obj.shields", "erase the Throne Shield Battalion — %s/%s",
                "امحُ كتيبة درع العرش — %s/%s");
        // Just the king's name under an obj key, with no verb and no placeholder, unlike the other
        // objectives.
        s.t("aoso.sivaros.obj.king", "King Sivaros", "الملك سيفاروس");

        // ================= THE DOCTOR =================
        s.t("aoso.sivaros.doctor.1", "Who is this child? Did he do that to you?",
                "من هذا الطفل؟ هل هو من فعل بك هذا الجرح؟");
        // The doctor scene runs from doctor.1 to doctor.12 without gaps, and escape.1 follows as
        // its closing line under a different key.
        s.t("aoso.sivaros.doctor.2", "Yes, doctor — he did it.", "نعم أيها الطبيب، هو من فعلها.");
        s.t("aoso.sivaros.doctor.3", "Then why didn't you take him straight to the executioner?",
                "ولماذا لم تأخذه مباشرة إلى الجلاد إذًا؟");
        s.t("aoso.sivaros.doctor.4", "I will… but my hand first.", "سأفعل… لكن أعالج يدي أولًا.");
        s.t("aoso.sivaros.doctor.5", "I'll call a guard to take the child instead, while I treat you.",
                "سأنادي أحد الحراس ليأخذ الطفل إلى الجلاد بدلًا عنك، بينما أنا أعالجك.");
        s.t("aoso.sivaros.doctor.6",
                "No! I'll take him myself and watch him suffer… nobody steals that pleasure from me. — I'm new here. Can I go out for a while?",
                "كلا! سآخذه بنفسي كي أراه يتعذّب أمامي… لن أترك أحدًا يسرق مني تلك المتعة. — أنا جديدٌ هنا… هل يُسمح لي بالخروج قليلًا؟");
        // This line names the black door and the market. The obj.tunnel and obj.market objectives
        // above refer to the same places.
        s.t("aoso.sivaros.doctor.7",
                "You can go out through the guards' own passage. The black door beside my room… leads straight to the market.",
                "يمكنك الخروج من ممر الحراس الخاص. الباب الأسود بجانب غرفتي… يؤدي مباشرة إلى السوق.");
        s.t("aoso.sivaros.doctor.8", "Thank you, doctor… that was an excellent gift indeed.",
                "شكرًا لك أيها الطبيب… كانت هدية ممتازة فعلًا.");
        s.t("aoso.sivaros.doctor.9", "What are you doing with the child?", "ماذا تفعل بالطفل؟");
        s.t("aoso.sivaros.doctor.10", "Nothing… he's bored and wants to go out a little.",
                "لا شيء… إنه يشعر بالملل ويريد أن يخرج قليلًا.");
        s.t("aoso.sivaros.doctor.11", "Are you joking with me?", "أتمزح معي؟");
        s.t("aoso.sivaros.doctor.12", "Yes… absolutely, you fool.", "نعم… بكل تأكيد أيها الأحمق.");
        // A single closing line under its own escape prefix.
        s.t("aoso.sivaros.escape.1", "Come on… quickly — the black door!", "هيا… بسرعة — الباب الأسود!");

        // ================= THE MARKET =================
        s.t("aoso.sivaros.market.0",
                "A huge market square, teeming with people, sellers, noise and smells — a world apart from the dark of the prison.",
                "ساحة سوقٍ ضخمة تعج بالبشر، والباعة، والضوضاء والروائح… عالمٌ مختلفٌ كليًا عن ظلام السجن.");
        // market.0 is narration, and market.1 to market.4 are the dialogue. The same zero-based
        // opening is used for cell.0, announce.0 and collapse.0.
        s.t("aoso.sivaros.market.1", "Aoso… where is Gandi?", "يا أوسو… أين غاندي؟");
        s.t("aoso.sivaros.market.2", "They left him at the kingdom's main gate.",
                "لقد تركوه عند البوابة الرئيسية للمملكة.");
        // The longest market line lays out the plan. The Arabic is noticeably longer than the
        // English, so any display must handle text of different lengths.
        s.t("aoso.sivaros.market.3",
                "Since I'm in the prison guards' uniform, I'll go to the main gate and tell them King Sivaros ordered me to take that person to the prison. Then we wait for Gandi to wake… and he flies us straight to Krickles.",
                "بما أنني الآن أرتدي زيّ حراس السجن، سأذهب إلى البوابة الرئيسية وأخبرهم أن الملك سيفاروس أمرني بأخذ ذلك الشخص إلى السجن. وبعدها… ننتظر حتى يستيقظ غاندي، ليطير بنا مباشرة إلى كوكب كريكلس.");
        s.t("aoso.sivaros.market.4", "Great plan, Uncle Ozmak! Let's do it.",
                "خطة رائعة، يا عم أوزماك! هيا ننفذها.");

        // ================= THE GATE AND THE TOWER =================
        s.t("aoso.sivaros.gate.1",
                "His Majesty ordered me to bring the person the Throne Shield handed you… it's been decided to imprison him.",
                "لقد أمرني جلالة الملك بإحضار الشخص الذي سلمته لكم كتيبة درع العرش… فقد تقرّر سجنه.");
        // The gate exchange runs from gate.1 to gate.7, and the tower exchange that follows is
        // numbered separately under tower.
        s.t("aoso.sivaros.gate.2", "He's there, guard — by the archery tower.",
                "إنه هناك، أيها الحارس — عند برج الرماية.");
        s.t("aoso.sivaros.gate.3",
                "Stop, guard! Who is this child with you? We saw him come into the kingdom with that person.",
                "توقّف أيها الحارس! من هذا الطفل الذي معك؟ لقد رأيناه يدخل المملكة برفقة ذلك الشخص.");
        s.t("aoso.sivaros.gate.4", "This child… is the one who helped us arrest the criminals.",
                "هذا الطفل… هو الذي ساعدنا في اعتقال المجرمين.");
        s.t("aoso.sivaros.gate.5", "Amazing! For his age… that's quite something.",
                "مذهل! بالنسبة لعمره… هذا إنجاز كبير.");
        s.t("aoso.sivaros.gate.6",
                "That's why… he'll be called on to help with some of the Throne Shield's missions.",
                "لهذا السبب… سيتم استدعاؤه مستقبلًا للمساعدة في بعض مهام كتيبة درع العرش.");
        s.t("aoso.sivaros.gate.7", "Very well… good luck to you both. Go on, do your work.",
                "حسنًا… موفقان. هيا، أدِّ عملك.");
        s.t("aoso.sivaros.tower.1", "His Majesty sent me to move this person to the dungeon.",
                "لقد أرسلني جلالة الملك لنقل هذا الشخص إلى الزنزانة.");
        // Whispered lines mark the whisper with a parenthetical at the start of the text, in both
        // languages.
        s.t("aoso.sivaros.tower.2", "(whispering) Don't be afraid… it's me, Ozmak.",
                "(همسًا) لا تخف… إنه أنا، أوزماك.");
        s.t("aoso.sivaros.tower.3", "I knew you by your voice, my friend! I'm glad you're both all right.",
                "عرفتك من صوتك، يا صديقي! أنا سعيد لأنكما بخير.");
        s.t("aoso.sivaros.tower.4", "Can you go on with our journey to Krickles?",
                "هل تستطيع متابعة رحلتنا إلى كوكب كريكلس؟");
        s.t("aoso.sivaros.tower.5", "Yes… of course I can.", "نعم… بكل تأكيد أستطيع.");
        s.t("aoso.sivaros.tower.6", "Great! Let's go up, Aoso.", "عظيم! هيا نصعد، يا أوسو.");
        s.t("aoso.sivaros.tower.7", "Wait a moment! … Did you forget the gem?",
                "مـهـلًا لحظة! … هل نسيت الجوهرة؟");
        // The repeated exclamation is part of the string; nothing in this code repeats or builds
        // text.
        s.t("aoso.sivaros.tower.8", "Damn! Damn! Damn! How did I forget the gem?! What do we do now?!",
                "تبًّا! تبًّا! تبًّا! كيف نسيت الجوهرة؟! ماذا سنفعل الآن؟!");
        s.t("aoso.sivaros.tower.9", "Can't we get another one?", "ألا يمكننا أن نحصل على واحدة أخرى؟");
        s.t("aoso.sivaros.tower.10",
                "No, Aoso! This gem is one of a kind… Honoga said it's the only thing that can save the King of Krickles.",
                "كلا يا أوسو! هذه الجوهرة فريدة من نوعها… هونوغا قال إنها الوحيدة القادرة على إنقاذ ملك كريكلس.");
        s.t("aoso.sivaros.tower.11", "I'll reach Master Honoga by telepathy.",
                "سأتواصل مع المعلم هونوغا عبر التخاطر.");

        // ================= TELEPATHY =================
        s.t("aoso.sivaros.tele.1", "Hello, Ozmak… how are you?", "مرحبًا يا أوزماك… كيف حالك؟");
        s.t("aoso.sivaros.tele.2",
                "Fine, master… sort of. We never reached Krickles. We're on Neptune — the Throne Shield arrested us… and took the gem.",
                "بخير، يا معلم… نوعًا ما. لم نصل إلى كريكلس. نحن الآن على كوكب نبتون. كتيبة درع العرش اعتقلتنا… وأخذوا الجوهرة منا.");
        s.t("aoso.sivaros.tele.3",
                "Who are these people? And who is King Sivaros?! This is the first I've heard of him… That gem came out of our own planet and our wizards shaped it — it has nothing to do with Neptune!",
                "من هؤلاء أصلًا؟ ومن هو الملك سيفاروس؟! هذه أول مرة أسمع باسمه… الجوهرة استخرجناها من باطن كوكبنا بأنفسنا، وعدّلها السحرة لدينا… لا علاقة لنبتون بها!");
        // The English writes the hour count in words, while the Arabic uses the digits 30; each
        // text is stored as written, with no number substituted.
        s.t("aoso.sivaros.tele.4",
                "Ozmak… the King of Krickles is dying. If he doesn't have the antidote within thirty hours at most… he dies. And the only antidote is in… that gem.",
                "أوزماك… ملك كريكلس يحتضر. إن لم يحصل على الترياق خلال 30 ساعة كحد أقصى… سيموت. والترياق الوحيد موجود في… تلك الجوهرة.");
        s.t("aoso.sivaros.tele.5",
                "The king has sentenced us — at dawn, in ten hours. And the Throne Shield is far stronger than me.",
                "الملك أصدر حكمًا بإعدامنا فجرًا… بعد عشر ساعات. وكتيبة درع العرش أقوى مني بكثير.");
        // Another long entry split over source lines. Java joins nothing here, because each
        // language's text is a single literal.
        s.t("aoso.sivaros.tele.6",
                "Even at the speed of light I'd need twenty hours to reach you. So the gem is yours to recover, Ozmak. By any means. Do the impossible… but don't come back without it.",
                "حتى لو سافرت بسرعة الضوء، سأحتاج إلى عشرين ساعة كاملة للوصول إليكما. ولهذا… مهمة استعادة الجوهرة تقع على عاتقك أنت. بأي وسيلة. افعل المستحيل… لكن لا تعُد بدون الجوهرة.");
        s.t("aoso.sivaros.tele.7",
                "Uncle Ozmak — I saw the gem when we went into the palace: on a gilded table, in the room beside the royal hall.",
                "يا عم أوزماك، رأيت الجوهرة بعد دخولنا القصر… كانت على طاولة مذهّبة، في الغرفة المجاورة للبهو الملكي.");
        s.t("aoso.sivaros.tele.8",
                "Then we know where it is… the trouble is, the Throne Shield guards it.",
                "عظيم! هذا يعني أن مكانها معروف… لكن المشكلة أن كتيبة درع العرش تحرس البهو.");

        // ================= THE ANNOUNCEMENT =================
        s.t("aoso.sivaros.announce.0", "An important announcement from His Majesty King Sivaros!",
                "إعلان مهم من جلالة الملك سيفاروس!");
        // The announcement runs from announce.0 to announce.6. The last line, announce.6, is a
        // reaction rather than part of the proclamation, though it shares the prefix.
        s.t("aoso.sivaros.announce.1",
                "Great people! We regret to inform you of a serious breach of security within the kingdom! Two prisoners have escaped from the palace prison!",
                "أيها الشعب العظيم! نأسف لإبلاغكم بحدوث خرق أمني خطير داخل المملكة! لقد هرب اثنان من المساجين من سجن القصر!");
        s.t("aoso.sivaros.announce.2", "The first… a small child dressed in black.",
                "الأول… طفل صغير يرتدي ملابس سوداء.");
        s.t("aoso.sivaros.announce.3", "The second… a huge man with a plain bruise on his face.",
                "والثاني… رجل ضخم عليه كدمة واضحة على وجهه.");
        s.t("aoso.sivaros.announce.4", "Whoever sees them, or knows where they are, must report to the palace at once.",
                "على من يشاهدهم أو يعرف مكانهم… أن يُبلغ القصر فورًا.");
        // The capitals in the English are part of the text. The Arabic has no letter case and
        // writes the sum in words.
        s.t("aoso.sivaros.announce.5", "And the King will give TEN THOUSAND GOLD PIECES to whoever helps capture them!",
                "وسيمنح الملك مكافأة مالية قدرها عشرة آلاف قطعة ذهبية لمن يساعد في القبض عليهم!");
        s.t("aoso.sivaros.announce.6", "This is getting more dangerous than I thought.",
                "لقد أصبح الوضع أخطر مما توقعت.");

        // The orb planning scene runs from orb.1 to orb.11 in one contiguous sequence.
        s.t("aoso.sivaros.orb.1", "Quick… hide in one of my orbs!", "هيا… اختبئا داخل إحدى كراتي فورًا!");
        s.t("aoso.sivaros.orb.2", "We're finished, Gandi… it's over.", "لقد قُضي علينا يا غاندي… الأمر انتهى.");
        s.t("aoso.sivaros.orb.3", "Calm down, my friend. I won't let them catch you, whatever happens.", "اهدأ يا صديقي. لن أدعهم يمسكون بكما مهما كان.");
        s.t("aoso.sivaros.orb.4", "The whole kingdom is hunting us! How do we get the gem back in this madness?",
                "نحن الآن ملاحقون من المملكة كلها! كيف سنستعيد الجوهرة وسط هذا الجنون؟");
        s.t("aoso.sivaros.orb.5", "Since the Throne Shield isn't in the palace now, we might get in and…",
                "بما أن كتيبة درع العرش ليست في القصر الآن، قد نتمكن من الدخول…");
        s.t("aoso.sivaros.orb.6",
                "Impossible! The Battalion comes back the moment it's called — in one second! We'd never even raise our weapons.",
                "هذا مستحيل! الكتيبة تعود فورًا بمجرد استدعائها… خلال ثانية واحدة فقط! لن نلحق حتى برفع سلاحنا.");
        s.t("aoso.sivaros.orb.7",
                "I've got it! You're still in the prison guard's uniform, aren't you? You'll pretend you caught Aoso and are taking him to the king yourself. The guards will let you straight in.",
                "وجدتها! أنت ما زلت ترتدي زي حراس السجن، أليس كذلك؟ ستُمثّل أنك أمسكت بأوسو لإعادته للملك شخصيًا. الحراس سيسمحون لك بالدخول فورًا.");
        s.t("aoso.sivaros.orb.8",
                "And once you're inside… I'll blow up one of my orbs in the palace! One explosion is enough for total chaos — the guards and the Battalion will all rush to it.",
                "وعندما تدخل القصر… سأفجر إحدى كراتي داخله! انفجار واحد يكفي لخلق فوضى كاملة. سيندفع الحراس ورجال الكتيبة للسيطرة على الوضع.");
        // The plan in this line names the black door and the dark tunnel, tying back to obj.tunnel
        // and doctor.7.
        s.t("aoso.sivaros.orb.9",
                "Then you, Ozmak, keep King Sivaros busy with everything you've got… while Aoso slips to the gem and takes it. Then out through the prison — the black door, the dark tunnel. I'll be there.",
                "حينها، أنت يا أوزماك ستشغل الملك سيفاروس بكل قوتك… بينما يتسلل أوسو سريعًا إلى مكان الجوهرة ويأخذها. بعدها تهربون إلى السجن… الباب الأسود… النفق المظلم… وستجدونني هناك.");
        s.t("aoso.sivaros.orb.10", "You're… mad! Literally.", "أنت… مجنون! حرفيًا.");
        s.t("aoso.sivaros.orb.11",
                "Maybe… but there's no other choice! The King of Krickles' life… and his planet's fate… are in our hands now. Let's go, my friends.",
                "ربما… لكن لا خيار آخر! حياة ملك كريكلس… ومصير كوكبه… بين أيدينا الآن. هيا بنا… يا أصدقائي.");
        // The palace gate exchange has four lines, and the heist begins under its own heist
        // prefix.
        s.t("aoso.sivaros.palace.1", "What do you want?", "ماذا تريد؟");
        s.t("aoso.sivaros.palace.2", "We've caught the child — he's with us now.", "لقد أمسكنا الطفل، وهو بحوزتنا الآن.");
        s.t("aoso.sivaros.palace.3", "Why do you say «we»? And where is the child?", "ولماذا تتحدث بصيغة الجمع؟ وأين الطفل؟");
        s.t("aoso.sivaros.palace.4", "This is the child. Let us in to hand him over at once.", "هذا هو الطفل. دعونا ندخل لنسلّمه فورًا.");
        // heist.1 to heist.14 form the numbered run. heist.gandi.1, heist.gandi.2 and heist.guard
        // use word suffixes and are delivered between heist.6 and heist.7 in source order.
        s.t("aoso.sivaros.heist.1",
                "(whispering) All right, Aoso… time to scream. Act as if I'm holding you hard.",
                "(همسًا) حسنًا يا أوسو… الآن وقت الصراخ. تظاهر بأنني أمسكك بقوة.");
        s.t("aoso.sivaros.heist.2", "Let go of me, you vile guard! Leave me alone!",
                "دعني أيها الحارس الحقير! دعني وشأني!");
        s.t("aoso.sivaros.heist.3",
                "Your Majesty… I've caught this child in black. Isn't he the one?",
                "يا جلالة الملك الموقر… لقد أمسكت هذا الطفل ذي الزي الأسود. أليس هذا هو المطلوب؟");
        s.t("aoso.sivaros.heist.4",
                "Yes… it's him! You wretched little child! Your execution is today… once your big friend, the jewel thief, is caught.",
                "بلى… هو! أيها الطفل الصغير الوضيع! سيحين موعد إعدامك اليوم… بعد القبض على صاحبك الكبير، سارق المجوهرات.");
        s.t("aoso.sivaros.heist.5",
                "Well done, guard… you've earned half the reward for catching one of them.",
                "أحسنت أيها الحارس… تستحق نصف الجائزة لأنك أمسكت بواحد منهما.");
        // The five thousand coins here are half of the ten thousand gold in announce.5, matching
        // heist.5's half reward; both numbers are fixed in the text.
        s.t("aoso.sivaros.heist.6", "Go and bring him five thousand coins.",
                "اذهب وأحضر له خمسة آلاف قطعة نقدية.");
        s.t("aoso.sivaros.heist.gandi.1",
                "(by the fountain) Too cramped to blow it here… I'll give this orb to a guard to hold for me.",
                "(عند النافورة) المكان ضيّق جدًا… سأعطي هذه الكرة للحارس ليحملها.");
        s.t("aoso.sivaros.heist.gandi.2",
                "Thank you, guard… for minding my priceless orb! And for not dropping it — it's full of tiny jewels that scatter at the slightest knock.",
                "شكرًا لك أيها الحارس… على حراسة كرتي التي لا تُقدَّر بثمن! والأهم أنك لم تُسقطها… فهي مليئة بالجواهر الصغيرة التي تتناثر عند أقل ارتطام.");
        // The guard's aside is marked with a parenthetical at the start, the same convention as
        // the whispered and stage-direction lines.
        s.t("aoso.sivaros.heist.guard",
                "(to himself) If I had that orb, I'd quit, buy a big house, marry, live like a king… Swap it with a sphere off the fountain — who'd notice? …My new life, at last!",
                "(لنفسه) لو حصلت على هذه الكرة… سأستقيل، أشتري بيتًا كبيرًا، أتزوج، وأعيش ملكًا… سأبدلها بإحدى كرات النافورة، لن يلاحظ أحد… أهلًا بحياتي الجديدة!");
        s.t("aoso.sivaros.heist.7", "Well done, Gandi… — Go!", "أحسنت يا غاندي… — هيا!");
        s.t("aoso.sivaros.heist.8", "Why did you let him go?", "لماذا تركته؟");
        s.t("aoso.sivaros.heist.9", "To kill you.", "لأقتلك.");
        s.t("aoso.sivaros.heist.10", "Do you know what I hate most? Injustice.", "أتعرف أكثر شيء أكرهه؟ الظلم.");
        s.t("aoso.sivaros.heist.11",
                "You threw me and the child in a dungeon without evidence… without even hearing us… what a vile king you are.",
                "رميتني أنا والطفل في الزنزانة دون دليل… دون حتى أن تسمعنا… يا لك من ملك وضيع.");
        s.t("aoso.sivaros.heist.12", "(laughing, blood at his mouth) Your end has come now… you fool.",
                "(يضحك والدماء تسيل من فمه) حانت نهايتك الآن… أيها الغبي.");
        s.t("aoso.sivaros.heist.13", "Look around you.", "انظر حولك.");
        s.t("aoso.sivaros.heist.14", "What did you do?", "ماذا فعلت؟");
        // The Battalion scene runs from battalion.1 to battalion.5.
        s.t("aoso.sivaros.battalion.1",
                "No one will save you… not in this world, nor in any other.",
                "لن ينقذك أحد… لا في هذا العالم ولا في غيره.");
        s.t("aoso.sivaros.battalion.2",
                "Master Honoga! Come now! We'll be killed!",
                "يا معلم هونوغا! تعال حالًا! سنُقتل!");
        s.t("aoso.sivaros.battalion.3", "I'm on my way… hold on.", "أنا في الطريق… اثبت.");
        // The blow count is written into the text as fixed words in both languages. If the
        // required number of blows per pillar ever changes, this text needs editing by hand, since
        // it has no placeholder.
        s.t("aoso.sivaros.battalion.4",
                "Ozmak fights like a beast, surrounded — but the Battalion is far stronger. Strike the great pillars that hold up the palace (5 blows each).",
                "أوزماك يقاتل بشراسة وهو محاصر… لكن الكتيبة أقوى بكثير. اضرب الأعمدة العظيمة التي تحمل القصر (خمس ضربات لكل عمود).");
        s.t("aoso.sivaros.battalion.5",
                "If this is the end… let it be an end for both sides.",
                "إن كانت هذه هي النهاية… فلتكن نهاية للطرفين معًا.");
        // collapse.0 and collapse.1 narrate the fall of the hall; outside.1 to outside.7 follow in
        // the same scene order.
        s.t("aoso.sivaros.collapse.0",
                "The great pillars give way — and the whole hall comes down.",
                "انهارت الأعمدة العظيمة… وبدأ البهو كله ينهار.");
        s.t("aoso.sivaros.collapse.1",
                "A guard catches you — and throws you out of the palace!",
                "لكن أمسكك أحد الحراس… ورماك خارج القصر!");
        // The outside exchange runs from outside.1 to outside.7 without gaps.
        s.t("aoso.sivaros.outside.1", "What's happening?", "ماذا يحصل؟");
        s.t("aoso.sivaros.outside.2",
                "We've been found out… the Battalion is coming to kill us.",
                "لقد انكشف أمرنا… الكتيبة قادمة لتقتلنا.");
        s.t("aoso.sivaros.outside.3", "And where is Ozmak?", "وأين أوزماك؟");
        s.t("aoso.sivaros.outside.4",
                "I… failed! — I won't let him die!",
                "لقد... فشلت! — لن أسمح بموته!");
        s.t("aoso.sivaros.outside.5",
                "Don't try anything now… Ozmak has got what he deserved. You've cost us a great deal — and your friend has paid dearly for it.",
                "لا تحاول فعل شيء الآن… لقد نال أوزماك ما يستحقه. سببتم لنا خسائر مادية كثيرة. وها هو صديقك قد دفع الثمن غاليًا.");
        s.t("aoso.sivaros.outside.6", "Impossible...", "مستحيل...");
        s.t("aoso.sivaros.outside.7",
                "It's over, little one… Ozmak is dead.",
                "انتهى الأمر أيها الصغير… أوزماك قد مات.");
        // wrath.1 to wrath.5 lead into the sigil title. wrath.5 is narration, while the others are
        // speech.
        s.t("aoso.sivaros.wrath.1",
                "Uncle Ozmak was my dearest friend in this world — and you took him from me! Why? For money and power? Damn money… and damn power!",
                "كان عمي أوزماك… أعزّ صديق لدي في هذه الدنيا وسلبتموه مني! لماذا؟ ... لأجل المال والسلطة؟ ...تبًّا للمال… وتبًّا للسلطة!");
        s.t("aoso.sivaros.wrath.2",
                "You're no match for us, little one. We'll finish you now, and make you pay for what you did in the palace.",
                "أنت لست ندًّا لنا أيها الصغير. سنقضي عليك الآن، ونجعلك تدفع ثمن ما فعلته في القصر.");
        s.t("aoso.sivaros.wrath.3",
                "Is that all you care about? Money, and more money? Look what your greed has made of you.",
                "هذا كل ما يهمكم؟ المال ثم المال؟ انظروا لما وصلتم إليه بسبب جشعكم!");
        s.t("aoso.sivaros.wrath.4",
                "If money and power are the dearest things you have… then get ready to lose them forever.",
                "إن كان المال والسلطة أغلى ما لديكم… فاستعدوا لخسارتهما للأبد.");
        s.t("aoso.sivaros.wrath.5",
                "They screamed as they burned… until nothing was left of the Throne Shield but brittle black remains.",
                "صرخوا وهم يحترقون… حتى لم يبقَ من كتيبة درع العرش شيء سوى بقايا سوداء هشة.");
        // title.sigil and its .sub line follow the same title pattern as the shield title earlier.
        s.t("aoso.sivaros.title.sigil", "The Royal Sigil", "الشعار الملكي");
        s.t("aoso.sivaros.title.sigil.sub", "Aoso's star is burning", "نجمة أوسو تشتعل");
        // king.1, king.2 and king.summon are the king's final lines. The summon uses a word suffix
        // and sits after the numbered pair.
        s.t("aoso.sivaros.king.1",
                "I warn you, little one… don't come near! Don't come near!",
                "أحذرك أيها الصغير… لا تقترب! لا تقترب!");
        s.t("aoso.sivaros.king.2",
                "…Then come. Let us see what is left of you.",
                "…إذًا تعال. لنرَ ما الذي تبقّى منك.");
        s.t("aoso.sivaros.king.summon", "Guards! To me!", "أيها الحراس! إليّ!");
        // vanish.1 to vanish.3 are a three-line narration; a second, longer vanishing sequence
        // lives under cine.vanish.
        s.t("aoso.sivaros.vanish.1",
                "And suddenly… with no warning at all… he was gone.",
                "وفجأة… وبلا أي تحذير… اختفى!");
        s.t("aoso.sivaros.vanish.2",
                "«What's happening?! What is this?»",
                "«ماذا يحدث؟! ما هذا؟»");
        s.t("aoso.sivaros.vanish.3",
                "Only seconds passed… and everything was gone.",
                "لم تمرّ سوى ثوانٍ… حتى اختفى كل شيء.");
        // The aftermath runs from after.1 to after.16 without gaps, the longest numbered sequence
        // in this table.
        s.t("aoso.sivaros.after.1",
                "Uncle Ozmak?! … Uncle Ozmak! You're alive! I can't believe it… I thought the rubble had killed you!",
                "عم أوزماك؟! … عم أوزماك! أنت حي! لا أصدق… ظننت أن الأنقاض قتلتك!");
        s.t("aoso.sivaros.after.2",
                "You little fool… you think a few rocks can kill a man like me? Impossible.",
                "أيها الأحمق الصغير… أتريد من بعض الصخور أن تقتل رجلًا مثلي؟ هذا محال.");
        s.t("aoso.sivaros.after.3",
                "I'm sorry… I'm truly sorry! I didn't mean to bring the palace down on you… I lost control completely.",
                "أنا آسف… أنا آسف حقًا! لم أقصد أن أُسقط القصر فوقك… فقدت السيطرة تمامًا.");
        s.t("aoso.sivaros.after.4",
                "It's all right, little one… you didn't hurt me. You did what you had to. — But what happened to you?",
                "لا بأس يا صغيري… لم تؤذِني. فعلت ما كان يجب أن تفعله… لكن ما بك؟ ما الذي حدث؟");
        s.t("aoso.sivaros.after.5",
                "Master Honoga! How did you get here so fast?",
                "معلم هونوغا! كيف وصلت بهذه السرعة إلى هنا؟");
        s.t("aoso.sivaros.after.6",
                "Shut up… what you saw is none of your business. Forget it entirely. — What happened here?",
                "اخرس… ليس لك أي شأن بما رأيت. انسَه تمامًا. — ماذا حدث هنا؟");
        s.t("aoso.sivaros.after.7",
                "A king… a whole kingdom… on Neptune? I know every kingdom in this solar system, one by one. This planet is lifeless.",
                "ملك؟ مملكة كاملة… على نبتون؟ أنا أعرف كل الممالك في هذا النظام الشمسي… واحدًا واحدًا. هذا الكوكب خالٍ من الحياة!");
        s.t("aoso.sivaros.after.8",
                "Aoso saved us from death.", "لقد أنقذنا أوسو من الموت.");
        s.t("aoso.sivaros.after.9",
                "You missed everything, Master Honoga… Aoso lost control. He wiped out the whole Throne Shield by himself — the Battalion that beat Ozmak and me with ease — in moments.",
                "لقد فاتك كل شيء يا سيد هونوغا… أوسو فقد السيطرة بالكامل. قتل كتيبة درع العرش بأكملها! تلك الكتيبة التي هزمتني وهزمت أوزماك بسهولة… محاهم من الوجود خلال لحظات.");
        s.t("aoso.sivaros.after.10",
                "This little one amazes me more every day...",
                "هذا الصغير يدهشني يومًا بعد يوم...");
        s.t("aoso.sivaros.after.11",
                "I'm sorry, master… I failed the mission. The gem—",
                "أنا آسف يا معلمي… فشلت في المهمة. الجوهرة…");
        // The three spare copies mentioned here give the story's reason the blue gem is still
        // available, which after.16 and gem_back then report to the player.
        s.t("aoso.sivaros.after.12",
                "Never mind, Ozmak. From the start I had the wizards of the Northern Village make three spare copies, in case of any disaster. Now — let's go and save Krickles.",
                "لا عليك يا أوزماك. لقد أمرت سحرة القرية الشمالية منذ البداية بصنع ثلاث نسخ احتياطية من الجوهرة تحسبًا لأي كارثة. الآن… هيا بنا ننقذ كوكب كريكلس.");
        // The Korz are named only here in the text.
        s.t("aoso.sivaros.after.13",
                "It was no real kingdom… an echo of another dimension's remains — a blurred memory of an ancient kingdom of the Korz, dropped onto our reality for a while. And now… wiped away.",
                "لم تكن مملكة حقيقية… بل صدى من بقايا بُعد آخر… أشبه بذكرى مشوشة لمملكةٍ قديمة من عالم الكورز، أُسقطت على واقعنا مؤقتًا. والآن… مُسحت تمامًا.");
        s.t("aoso.sivaros.after.14",
                "(to himself) Every old memory can distort the present, and make the future impossible. So… it must be destroyed.",
                "(لنفسه) كل ذكرى قديمة… قادرة على تشويه الحاضر، وجعل المستقبل مستحيلًا. لذلك… يجب أن تُدمَّر.");
        s.t("aoso.sivaros.after.15",
                "Honoga laid his hand on each brow… and that part of their memory was gone forever. Of Neptune there remained only meaningless rubble.",
                "وضع هونوغا يده على جبين كلٍّ منهم… ومحا هذا الجزء من ذاكرتهم إلى الأبد. ولم يبقَ من نبتون إلا أنقاضٌ لا معنى لها.");
        s.t("aoso.sivaros.after.16",
                "The blue gem is with you. Carry it to the King of Krickles — he is dying, and waiting.",
                "الجوهرة الزرقاء معك. احملها إلى ملك كريكلس… إنه يحتضر، وينتظر.");
        // titles and narrated beats
        s.t("aoso.sivaros.title.end", "The Krekels Mission", "مهمة كريكلس");
        // The .sub lines for the end, kingdom and honoga titles each pair with the base key just
        // above them.
        s.t("aoso.sivaros.title.end.sub",
                "Who can drag a whole dimension's memory into reality?",
                "من يستطيع سحب ذكرى بُعدٍ كامل إلى الواقع؟");
        // The kingdom title's main text is just the name, the same word used across the entity and
        // dialogue keys.
        s.t("aoso.sivaros.title.kingdom", "Sivaros", "سيفاروس");
        s.t("aoso.sivaros.title.kingdom.sub",
                "A kingdom that appeared whole… on a lifeless planet",
                "مملكةٌ ظهرت كاملة… على كوكبٍ بلا حياة");
        // This title shares the word Honoga with the entity name, but it lives under a separate
        // key.
        s.t("aoso.sivaros.title.honoga", "Honoga", "هونوغا");
        s.t("aoso.sivaros.title.honoga.sub",
                "A black aura Ozmak had never seen in all his life",
                "هالةٌ سوداء لم يرَ أوزماك مثلها في حياته كلها");
        // The cine.* keys are a separate set of cinematic captions. They are grouped by beat name,
        // rise, ignite, kazanov, death, vanish and honoga, each numbered from 1.
        s.t("aoso.sivaros.cine.rise.1",
                "Neptune… meaningless rubble.", "نبتون… أنقاضٌ لا معنى لها.");
        s.t("aoso.sivaros.cine.rise.2",
                "Then… stone by stone… a kingdom rises out of its own ruins.",
                "ثم… حجرًا حجرًا… بدأت مملكةٌ ترتفع من بين أنقاضها.");
        // cine.ignite.1 repeats the sentence quoted in the burning sigil's description.
        s.t("aoso.sivaros.cine.ignite.1",
                "In that moment… the sigil of Zafodil on his arm began to blaze.",
                "في تلك اللحظة… بدأ شعار عائلة زافوديل على ذراعه يتوهج بشدة.");
        // cine.kazanov.1 is delivered between cine.ignite.1 and cine.ignite.2, but the keys
        // differ, so the source order affects only what the sink receives first.
        s.t("aoso.sivaros.cine.kazanov.1",
                "…and his strength crossed the dark between the worlds, faster than any light.",
                "…فعبرت قوّته الظلامَ بين العوالم، أسرع من أي ضوء.");
        s.t("aoso.sivaros.cine.ignite.2",
                "On the Earth, Kazanov saw his little brother's star alight… and laid his hand on it, and gave him his strength.",
                "وعلى الأرض، رأى كازانوف نجمة أخيه الصغير تشتعل… فوضع يده على الشعار، ونقل إليه طاقته.");
        s.t("aoso.sivaros.cine.ignite.3",
                "Then he screamed a scream that split the sky — and the whole kingdom shook.",
                "ثم صرخ صرخةً شقّت السماء، ارتجفت معها المملكة بأكملها!");
        // cine.death.1 to cine.death.3 form a three-line sequence with no gaps.
        s.t("aoso.sivaros.cine.death.1",
                "Me? Nothing… just a shadow.", "أنا؟ لا شيء… مجرد ظل.");
        s.t("aoso.sivaros.cine.death.2",
                "Don't worry… it won't happen again. Because we simply… do not exist.",
                "لا تقلقوا… لن يتكرر هذا مجددًا. لأننا ببساطة… غير موجودين.");
        s.t("aoso.sivaros.cine.death.3",
                "I have enjoyed you all very much… farewell.",
                "لقد استمتعت كثيرًا معكم… إلى اللقاء.");
        // cine.vanish.3 repeats the closing image of rise.1, which speaks of a smoky reflection.
        s.t("aoso.sivaros.cine.vanish.1",
                "Then the soldiers began to vanish… then the guards… then the people…",
                "ثم بدأ الجنود يختفون… ثم الحراس… ثم الناس…");
        s.t("aoso.sivaros.cine.vanish.2",
                "…then the houses. The whole kingdom faded, little by little.",
                "…ثم البيوت. بدأت المملكة كلها تتلاشى شيئًا فشيئًا.");
        s.t("aoso.sivaros.cine.vanish.3",
                "As if it had been nothing but a smoky reflection.",
                "كأنها لم تكن سوى انعكاسٍ دخاني.");
        // A single caption under the honoga beat, numbered 1 even though no second one follows
        // here.
        s.t("aoso.sivaros.cine.honoga.1",
                "In a moment the air shook, as if something had pierced space itself.",
                "وخلال لحظات… اهتز الهواء بعنف، وكأن شيئًا اخترق الفضاء ذاته.");
        // This and the three cure lines use the aoso.krickles. prefix rather than aoso.sivaros.,
        // so they belong to a separate namespace. The text instructs the player to leave and
        // reopen the world, and warns that anything built on Krickles will be gone.
        s.t("aoso.krickles.regenerate",
                "Krickles will be made again — the great kingdom — the next time this world is opened. Go back to Earth, leave the world, and open it again. (Anything built on Krickles will be gone.)",
                "ستُصنع كريكلس من جديد — المملكة العظيمة — في المرة القادمة التي يُفتح فيها هذا العالم. ارجع إلى الأرض، واخرج من العالم، ثم افتحه مرة أخرى. (كل ما بُني على كريكلس سيزول.)");
        // The cure sequence runs from cure.1 to cure.3. The medal handed over in cure.3 is the
        // krekels_medal item defined near the top of the table.
        s.t("aoso.krickles.king.cure.1",
                "The gem… the blue gem! Quickly — to the physician!",
                "الجوهرة… الجوهرة الزرقاء! أسرعوا بها إلى الطبيب!");
        s.t("aoso.krickles.king.cure.2",
                "(five minutes later) …It's… it's coming back. I can feel the warmth in my veins again.",
                "(بعد خمس دقائق) …إنه… إنه يعود. أشعر بالدفء يعود إلى عروقي.");
        s.t("aoso.krickles.king.cure.3",
                "Take this medal, friend of Krickles… and let the whole kingdom feast for three days!",
                "خذ هذا الوسام يا صديق كريكلس… ولتحتفل المملكة كلها ثلاثة أيام!");
    }
}
