/*
 * Builds realm and ruler names from fixed tables whose rows pair a Latin-script form with an
 * Arabic one. pick turns seed bits into four indices, pack stores them with a royal flag in one
 * long, and unpack and kingdom read them back; place, king and queen turn indices into
 * translatable text.
 */
package com.torrolor.saga.realm;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public final class RealmNames {
    private RealmNames() {}

    public static final String[][] START = {
        {"Val","فال"},{"Aer","آير"},{"Thor","ثور"},{"Brin","برين"},{"Cal","كال"},
        {"Dun","دَن"},{"Eld","إلد"},{"Gal","غال"},{"Hal","هال"},{"Ost","أوست"},
        {"Mar","مار"},{"Ros","روز"},{"Sel","سيل"},{"Tar","تار"},{"Wyn","وين"},
        {"Kor","كور"},{"Lor","لور"},{"Ar","آر"},{"Bel","بيل"},{"Fen","فين"},
        {"Ash","آش"},{"Rav","راف"},{"Ced","سيد"},{"Mor","مور"}};

    public static final String[][] END = {
        {"mor","مور"},{"dale","ديل"},{"heim","هايم"},{"gard","غارد"},{"wick","ويك"},
        {"ford","فورد"},{"haven","هيفن"},{"mere","مير"},{"crest","كرست"},{"stad","ستاد"},
        {"burg","بورغ"},{"ria","ريا"},{"ion","يون"},{"oth","وث"},{"wen","وين"},
        {"holt","هولت"},{"vale","فيل"},{"stone","ستون"}};

    public static final String[][] KINGS = {
        {"Aldric","ألدريك"},{"Edmund","إدموند"},{"Roderic","رودريك"},{"Baldwin","بالدوين"},
        {"Leopold","ليوبولد"},{"Godfrey","غودفري"},{"Osric","أوسريك"},{"Alaric","ألاريك"},
        {"Theodric","ثيودريك"},{"Cedric","سيدريك"},{"Harald","هارالد"},{"Magnus","ماغنوس"},
        {"Bertram","برترام"},{"Leofric","ليوفريك"}};

    public static final String[][] QUEENS = {
        {"Isolde","إيزولد"},{"Matilda","ماتيلدا"},{"Eleanor","إليانور"},{"Rowena","روينا"},
        {"Adela","أديلا"},{"Beatrix","بياتريكس"},{"Sibyl","سيبيل"},{"Cecily","سيسيلي"},
        {"Gwendolyn","غويندولين"},{"Elfrida","إلفريدا"},{"Ysolde","يزولد"},{"Margery","مارجري"}};

    /** Name indices (start, end, king, queen) taken from different seed bits. */
    static int[] pick(long bits) {
        // Each index comes from a different shift, and floorMod keeps it between 0 and length
        // minus one; for bits = 8 only bits >>> 3 is nonzero (1), giving START index 1 and zero
        // for the other three.
        return new int[] {
            (int) Math.floorMod(bits >>>  3, START.length),
            (int) Math.floorMod(bits >>> 11, END.length),
            (int) Math.floorMod(bits >>> 19, KINGS.length),
            (int) Math.floorMod(bits >>> 27, QUEENS.length)
        };
    }

    /** Translation component for a start/end syllable index pair. */
    public static MutableComponent place(int a, int b) {
        // The two syllable keys are nested as arguments of the name key, so the combined text is
        // resolved per language when shown.
        return Component.translatable("aoso.realm.name",
            Component.translatable("aoso.realm.syl.a." + a),
            Component.translatable("aoso.realm.syl.b." + b));
    }

    public static MutableComponent king(int i) {
        return Component.translatable("aoso.realm.king_name." + i);
    }

    public static MutableComponent queen(int i) {
        return Component.translatable("aoso.realm.queen_name." + i);
    }

    static long pack(int[] idx, boolean royal) {
        // Indices take one byte each from bit 24 down, and the royal flag sits at bit 40; indices
        // {1,0,2,3} with royal give (1L<<40)|(1<<24)|(2<<8)|3.
        return (royal ? 1L << 40 : 0L)
            | ((long) idx[0] << 24) | ((long) idx[1] << 16)
            | ((long) idx[2] << 8) | idx[3];
    }

    static int[] unpack(long l) {
        // Masking with 255 drops the flag and neighbouring bytes, reversing pack.
        return new int[] {(int) (l >>> 24) & 255, (int) (l >>> 16) & 255,
            (int) (l >>> 8) & 255, (int) l & 255};
    }

    static boolean kingdom(long l) {
        return ((l >>> 40) & 1L) != 0;
    }
}
