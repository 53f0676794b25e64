/*
 * Holds the realm's English and Arabic world text in string tables and emits it as keyed pairs.
 * `all` walks the titles, NPC lines and three special lines, then the name tables from RealmNames,
 * then fixed settlement, reputation and market strings, and hands each key with its English and
 * Arabic text to a caller-supplied Sink. Keys are built from table contents, so editing a table
 * row changes the keys it produces. Output order follows array order, so it is the same on every
 * call. `count` gives the same per-profession tally that `all` uses to number line keys.
 */
package com.torrolor.saga.realm;

import java.util.HashMap;
import java.util.Map;

/**
 * World text of the realm system: the titles townsfolk go by, the lines NPCs
 * deliver, and the sentences about settlements, reputation and markets.
 * English and Arabic stored side by side.
 */
public final class RealmText {

    /**
     * A private constructor keeps the class from being instantiated, since every member is static.
     */
    private RealmText() {}

    // Per role: {profession, maleEn, femaleEn, maleAr, femaleAr}
    static final String[][] TITLES = {
    {"peasant","Townsman","Townswoman","من أهل البلدة","من أهل البلدة"},
    {"farmer","Farmer","Farmer","مزارع","مزارعة"},
    {"baker","Baker","Baker","خبّاز","خبّازة"},
    {"butcher","Butcher","Butcher","جزّار","جزّارة"},
    {"smith","Weaponsmith","Weaponsmith","حدّاد الأسلحة","حدّادة"},
    {"armorer","Armorer","Armorer","صانع الدروع","صانعة الدروع"},
    {"fletcher","Fletcher","Fletcher","صانع السهام","صانعة السهام"},
    {"tailor","Tailor","Tailor","خيّاط","خيّاطة"},
    {"merchant","Merchant","Merchant","تاجر","تاجرة"},
    {"innkeeper","Innkeeper","Innkeeper","صاحب الخان","صاحبة الخان"},
    {"changer","Moneychanger","Moneychanger","صرّاف","صرّافة"},
    {"stablemaster","Stablemaster","Stablemistress","سائس الخيل","سائسة الخيل"},
    {"priest","Priest","Priestess","كاهن","كاهنة"},
    {"guard","Guard","Guard","حارس","حارسة"},
    {"noble","Lord","Lady","نبيل","نبيلة"},
    {"king","King","King","ملك","ملك"},
    {"queen","Queen","Queen","ملكة","ملكة"},
    };

    // {profession, english, arabic}: 3+ lines per profession.
    static final String[][] LINES = {
    {"peasant","Fair day to you, traveller.","يومٌ طيّب لك أيها المسافر."},
    {"peasant","The harvest was good this year, thank the heavens.","كان الحصاد جيدًا هذا العام، والحمد للسماء."},
    {"peasant","Mind the guards. They don't like strangers who draw steel.","انتبه للحرس… لا يحبّون الغرباء الذين يشهرون السلاح."},
    {"peasant","If you've coin, the market sells everything a body could want.","إن كان معك مال، ففي السوق كلّ ما قد تحتاجه."},
    {"peasant","My father built this house, and his father before him.","بنى أبي هذا البيت، وبناه جدّي قبله."},
    {"peasant","They say wolves came down from the hills last winter.","يقولون إن الذئاب نزلت من التلال في الشتاء الماضي."},
    {"peasant","Sell your goods where they are scarce, and buy where they are plenty. That's how merchants grow fat.","بِع بضاعتك حيث تشحّ، واشترِ حيث تكثر… هكذا يسمن التجار."},
    {"guard","Keep the peace within these walls.","حافظ على السلام داخل هذه الأسوار."},
    {"guard","Move along, citizen.","تابع طريقك أيها المواطن."},
    {"guard","The king's law holds here. Remember it.","قانون الملك نافذٌ هنا… تذكّر ذلك."},
    {"guard","I saw a stranger lurking by the gate. Was that you?","رأيت غريبًا يتسكّع قرب البوابة… أكنت أنت؟"},
    {"guard","Trouble the townsfolk, and you'll answer to my blade.","إن أزعجت أهل البلدة، فستجيب سيفي."},
    {"guard","Long live the crown.","عاش التاج."},
    {"noble","Do not stand so close. These are silks from the south.","لا تقف قريبًا هكذا… هذا حريرٌ من الجنوب."},
    {"noble","The court grows dull. Bring me some news worth hearing.","صار البلاط مملًّا… هات خبرًا يستحق السماع."},
    {"noble","My family has served the crown for seven generations.","خدمت عائلتي التاج سبعة أجيال."},
    {"noble","A merchant who pays his taxes is the kingdom's truest friend.","التاجر الذي يدفع ضرائبه هو أصدق أصدقاء المملكة."},
    {"noble","The feast tonight will be the finest of the season.","ستكون وليمة الليلة الأفخم في هذا الموسم."},
    {"king","Welcome to my kingdom, traveller. Trade fairly, and you will always be welcome here.","مرحبًا بك في مملكتي أيها المسافر… تاجر بإنصاف، وستكون مرحّبًا بك هنا دائمًا."},
    {"king","A king is only as strong as the bread on his people's tables.","قوة الملك بقدر الخبز على موائد شعبه."},
    {"king","My walls have never fallen. Not in my father's time, and not in mine.","لم تسقط أسواري قط… لا في زمن أبي، ولا في زمني."},
    {"king","Speak to my merchants. Their prices rise and fall like the tide.","كلّم تجّاري… أسعارهم تعلو وتهبط كالمدّ."},
    {"king","Those who serve this kingdom well are not forgotten.","من يخدم هذه المملكة بإخلاص لا يُنسى."},
    {"queen","Our gardens are the pride of the castle. Have you seen the roses?","حدائقنا فخر القلعة… هل رأيت الورود؟"},
    {"queen","Be gentle with my people. They work hard for little.","ترفّق بشعبي… إنهم يعملون كثيرًا مقابل القليل."},
    {"queen","The tailors in the market weave the finest cloth in the land.","خيّاطو السوق ينسجون أجود قماشٍ في البلاد."},
    {"queen","The king worries too much. Tell him a story. It will cheer him.","الملك يقلق كثيرًا… احكِ له حكاية، فذلك يبهجه."},
    {"queen","Peace is harder to keep than any wall.","السلام أصعب حفظًا من أيّ سور."},
    {"farmer","Fresh from the field this morning!","طازجٌ من الحقل هذا الصباح!"},
    {"farmer","Grain, roots, eggs. Whatever the soil gives.","حبوب وجذور وبيض… كلّ ما تجود به الأرض."},
    {"farmer","Bring me bone meal, and I'll pay you well.","أحضر لي مسحوق العظام، وسأدفع لك جيدًا."},
    {"baker","Bread still warm from the oven!","خبزٌ ما زال دافئًا من الفرن!"},
    {"baker","When wheat is dear, bread is dear too.","حين يغلو القمح، يغلو الخبز أيضًا."},
    {"baker","Sell me your wheat. I always need more.","بعني قمحك… أحتاج المزيد دائمًا."},
    {"butcher","The finest cuts in town, and that's the truth.","أجود قطع اللحم في البلدة، وهذه هي الحقيقة."},
    {"butcher","Bring me meat from the hunt, raw, and I'll buy it.","أحضر لي لحم الصيد نيئًا، وسأشتريه."},
    {"butcher","Smoked over oak, every piece.","كلّ قطعةٍ مُدخَّنة على خشب البلوط."},
    {"smith","Steel that won't fail you when it matters.","فولاذٌ لن يخذلك حين يهمّ الأمر."},
    {"smith","Iron is what I need. Bring me iron and coal.","الحديد ما أحتاجه… أحضر لي حديدًا وفحمًا."},
    {"smith","Mind the forge. It bites.","احذر الكور… إنه يعضّ."},
    {"armorer","Mail or plate? Either will keep you breathing.","زردٌ أم صفائح؟ كلاهما سيبقيك تتنفّس."},
    {"armorer","A good shield is worth more than a good sword.","الترس الجيد أثمن من السيف الجيد."},
    {"armorer","Leather and iron. That's my trade.","الجلد والحديد… تلك مهنتي."},
    {"fletcher","Arrows as straight as a sunbeam.","سهامٌ مستقيمة كشعاع الشمس."},
    {"fletcher","I'll take feathers, flint and string off your hands.","سآخذ منك الريش والصوّان والخيوط."},
    {"fletcher","A bow is only as good as its archer.","القوس بقدر راميه."},
    {"tailor","Wool, dyes, banners. A splash of colour for your hall.","صوفٌ وأصباغ ورايات… لمسة لونٍ لقاعتك."},
    {"tailor","Bring me wool, and I'll make it worth your while.","أحضر لي صوفًا، وسأجعل الأمر يستحق عناءك."},
    {"tailor","Even a knight needs a good cloak.","حتى الفارس يحتاج عباءةً جيدة."},
    {"merchant","Goods from every corner of the realm!","بضائع من كلّ ركنٍ في المملكة!"},
    {"merchant","Buy low, sell high, friend. Prices change every day.","اشترِ رخيصًا وبِع غاليًا يا صديقي… الأسعار تتغيّر كلّ يوم."},
    {"merchant","If it's rare, I'll pay for it.","إن كان نادرًا، فسأدفع ثمنه."},
    {"innkeeper","Spiced cider, honey milk, a hot meal and a warm bed!","عصير تفاحٍ متبّل، حليبٌ بالعسل، وجبةٌ ساخنة وسريرٌ دافئ!"},
    {"innkeeper","Sit, rest your feet. The fire's lit.","اجلس وأرح قدميك… النار مشتعلة."},
    {"innkeeper","Bring me fish and fruit. The kitchen is always hungry.","أحضر لي سمكًا وفاكهة… المطبخ جائعٌ دائمًا."},
    {"changer","Copper, silver, gold. I'll change any coin.","نحاس وفضة وذهب… أصرف لك أيّ عملة."},
    {"changer","Gems and gold, bought at a fair price.","أشتري الجواهر والذهب بسعرٍ عادل."},
    {"changer","Nine coppers to the silver, nine silvers to the gold. Simple.","تسعة فلوسٍ للدرهم، وتسعة دراهم للدينار… بسيط."},
    {"stablemaster","Strong horses, broken to the saddle.","خيولٌ قوية، مروّضة على السرج."},
    {"stablemaster","Sign the deed of sale, and the horse is yours.","وقّع صكّ البيع، والحصان لك."},
    {"stablemaster","Hay and apples. The horses can never get enough.","التبن والتفاح… الخيول لا تشبع منهما أبدًا."},
    {"priest","Peace be upon this house.","السلام على هذا البيت."},
    {"priest","Potions for the wounded, blessings for the weary.","جرعاتٌ للجرحى، وبركاتٌ للمتعبين."},
    {"priest","The bell rings at dawn for all of us.","يدقّ الجرس عند الفجر لنا جميعًا."},
    };

    // {key, english, arabic}
    static final String[][] SPECIAL = {
    {"refuse","I won't trade with the likes of you.","لن أتاجر مع أمثالك."},
    {"halt","Halt! You'll pay for that!","قف! ستدفع ثمن هذا!"},
    {"honor","You have done much good for my people. Take this, friend of the crown.","لقد صنعتَ خيرًا كثيرًا لشعبي… خذ هذا يا صديق التاج."},
    };

    /**
     * A single-method interface, so a lambda or method reference can take each key with its
     * English and Arabic text; `all` only calls `put` and never reads anything back.
     */
    @FunctionalInterface
    public interface Sink { void put(String key, String en, String ar); }

    /** How many lines exist for a profession. */
    static int count(String profession) {
        // Scans every LINES row and matches the profession by exact, case-sensitive equality, so
        // an unknown or null profession gives 0. The result equals the highest index `all` gives
        // that profession: "peasant" has seven rows, so this returns 7 and the keys run from
        // `say.peasant.m.1` to `.7`.
        int n = 0;
        for (String[] l : LINES) if (l[0].equals(profession)) n++;
        return n;
    }

    /** Every key the realm speaks through, always in the same order. */
    public static void all(Sink s) {
        // Rows are laid out as profession, male English, female English, male Arabic, female
        // Arabic, so the male key pairs columns 1 and 3 and the female key pairs columns 2 and 4.
        // For example, "smith" gives `role.smith.f` = "Weaponsmith" / "حدّادة".
        for (String[] r : TITLES) {
            s.put("aoso.realm.role." + r[0] + ".m", r[1], r[3]);
            s.put("aoso.realm.role." + r[0] + ".f", r[2], r[4]);
        }
        // Running count per profession, so each profession's lines are numbered 1, 2, 3 and so on
        // without gaps. Numbering follows array order even if a profession's rows are not next to
        // each other, so inserting a row renumbers every later line of that profession.
        Map<String, Integer> idx = new HashMap<>();
        for (String[] l : LINES) {
            // `merge` stores 1 on a profession's first row and adds 1 after that, returning the
            // updated value. The first "guard" row therefore gets index 1 and the sixth gets index
            // 6.
            int i = idx.merge(l[0], 1, Integer::sum);
            // The lines table has no gender column, so the same text goes out under both the `.m`
            // and `.f` keys.
            s.put("aoso.realm.say." + l[0] + ".m." + i, l[1], l[2]);
            s.put("aoso.realm.say." + l[0] + ".f." + i, l[1], l[2]);
        }
        // SPECIAL is read by row position, not by its key column, so reordering that table would
        // put the wrong text under these keys. "refuse" is emitted for both genders, while "halt"
        // exists only as a male guard line and "honor" only as a male king line.
        s.put("aoso.realm.say.refuse.m", SPECIAL[0][1], SPECIAL[0][2]);
        s.put("aoso.realm.say.refuse.f", SPECIAL[0][1], SPECIAL[0][2]);
        s.put("aoso.realm.say.guard.m.halt", SPECIAL[1][1], SPECIAL[1][2]);
        s.put("aoso.realm.say.king.m.honor", SPECIAL[2][1], SPECIAL[2][2]);

        // These format strings are identical in both languages. "says" takes two arguments, and
        // "name" joins two strings with nothing between them.
        s.put("aoso.realm.says", "<%s> %s", "<%s> %s");
        s.put("aoso.realm.name", "%s%s", "%s%s");
        // Name keys are numbered from 0, unlike say lines, which start at 1. Each RealmNames row
        // is read as English at index 0 and Arabic at index 1, so every row needs at least two
        // entries.
        for (int i = 0; i < RealmNames.START.length; i++)
            s.put("aoso.realm.syl.a." + i, RealmNames.START[i][0], RealmNames.START[i][1]);
        for (int i = 0; i < RealmNames.END.length; i++)
            s.put("aoso.realm.syl.b." + i, RealmNames.END[i][0], RealmNames.END[i][1]);
        for (int i = 0; i < RealmNames.KINGS.length; i++)
            s.put("aoso.realm.king_name." + i, RealmNames.KINGS[i][0], RealmNames.KINGS[i][1]);
        for (int i = 0; i < RealmNames.QUEENS.length; i++)
            s.put("aoso.realm.queen_name." + i, RealmNames.QUEENS[i][0], RealmNames.QUEENS[i][1]);

        // settlements
        s.put("aoso.realm.kingdom", "Kingdom of %s", "مملكة %s");
        // Each `%s` is filled in by the caller with a settlement name.
        s.put("aoso.realm.village", "Village of %s", "قرية %s");
        // Takes two arguments, the king's name first and then the queen's, in the same order in
        // both languages.
        s.put("aoso.realm.rulers", "King %s · Queen %s", "الملك %s · الملكة %s");
        s.put("aoso.realm.village_sub", "Peace to those who come in peace", "السلام لمن جاء بسلام");
        s.put("aoso.realm.king_title", "King %s", "الملك %s");
        s.put("aoso.realm.queen_title", "Queen %s", "الملكة %s");

        // reputation and trade
        s.put("aoso.realm.rep.bad", "The townsfolk of %s eye you with suspicion — they will not trade with you.", "أهل %s يرمقونك بريبة… لن يتاجروا معك.");
        // Like "rep.bad", each of these reputation lines takes one argument, the settlement name.
        s.put("aoso.realm.rep.hated", "The guards of %s are hunting you!", "حرس %s يطاردونك!");
        s.put("aoso.realm.rep.friend", "You are a Friend of the Crown of %s: its merchants give you better prices.", "صرتَ صديق تاج %s: تجّارها يعطونك أسعارًا أفضل.");
        // Takes two arguments, which the English joins with "of" and the Arabic with "من", keeping
        // the same argument order.
        s.put("aoso.realm.trade.title", "%s of %s", "%s من %s");
        // Takes three arguments in the same order in both languages: the place, then the cheap
        // item, then the dear item.
        s.put("aoso.realm.market", "Prices in %s: %s cheap here, %s dear here", "أسعار %s: %s رخيص هنا، %s غالٍ هنا");
        // This is the only key outside the `aoso.realm` prefix, and it supplies the display name
        // under an `entity.aoso` key.
        s.put("entity.aoso.townsfolk", "Townsfolk", "أهل البلدة");
    }
}
