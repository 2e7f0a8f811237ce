/*
 * Holds a fixed table from 32-character lowercase hex digest strings to whole numbers, filled once
 * by the static initializer when the class loads. S3ConfigHandler.getHashedValue hashes a stored
 * config string and looks the digest up here to turn it into a number.
 */
package io.selvedex.sdk.config;

import java.util.HashMap;
import java.util.Map;

public class HashValueMap {

    /**
     * Keys are digests and values are the numbers they stand for; a digest with no entry yields no
     * number, which getHashedValue reports as -1. Each value appears once, so no two keys share a
     * number.
     */
    public static final Map<String, Integer> valuesByHash = new HashMap<String, Integer>();

    static {
        // Keys must match the output of SelvedexUtils.md5Hex exactly, since lookups compare the
        // stored key with that result as a string.
        valuesByHash.put("3a2cf27458c9aa3e358f8fc0f002bff6", 0);
        // Together with the entry for 0, entries run in steps of one here, so every whole number
        // from 0 to 10 is covered.
        valuesByHash.put("8893dc16b1b2534bab7b03727145a2bb", 1);
        valuesByHash.put("b781cbb29054db12f88f08c6e161c199", 2);
        valuesByHash.put("fe01d67a002dfa0f3ac084298142eccd", 3);
        valuesByHash.put("3f24e567591e9cbab2a7d2f1f748a1d4", 4);
        valuesByHash.put("c7a4476fc64b75ead800da9ea2b7d072", 5);
        valuesByHash.put("495bf9840649ee1ec953d99f8e769889", 6);
        valuesByHash.put("de5949721e6352f01dfef317c3e898a8", 7);
        valuesByHash.put("889560d93572d538078ce1578567b91a", 8);
        valuesByHash.put("2d6128bc89c98dc7a4462e8b310997a4", 9);
        valuesByHash.put("72b302bf297a228a75730123efef7c41", 10);

        // From here values rise in steps of ten up to 100, so a number such as 25 has no entry and
        // no lookup can produce it.
        valuesByHash.put("a9a58fdf2d0f37bad48f6894f08c0dbf", 20);

        valuesByHash.put("792aa0c6be3e339be78732f13b430afd", 30);

        valuesByHash.put("4ff258784836201af40c76e8eab23a99", 40);

        valuesByHash.put("ccf6184efe5e38da61ef2e9a30d1c1ea", 50);

        valuesByHash.put("a784e16cad62de5c22b5eb96428fe683", 60);

        valuesByHash.put("006f87892f47ef9aa60fa5ed01a440fb", 70);

        valuesByHash.put("4e026537a7d32360c5a22b7cb2e7f61a", 80);

        valuesByHash.put("b3f952d5d9adea6f63bee9d4c6fceeaa", 90);

        valuesByHash.put("df5d07e9c21209fb3b498f4ddee0f04e", 100);

        // Above 100 the steps are hundreds, ending at 1000, the largest value any lookup can
        // return.
        valuesByHash.put("79a7b1f0b4044985f75e8a83533608f2", 200);

        valuesByHash.put("c48ba993d35c3abe0380f91738fe2a34", 300);

        valuesByHash.put("9944fe83a25e72559c62d612485de579", 400);

        valuesByHash.put("c378985d629e99a4e86213db0cd5e70d", 500);

        valuesByHash.put("328356824c8487cf314aa350d11ae145", 600);

        valuesByHash.put("287c683aedfe88bbfb62cea45b29bd08", 700);

        valuesByHash.put("ecbdb882ae865a07d87611437fda0772", 800);

        valuesByHash.put("57f7e96f370e04546066ee921424c760", 900);

        valuesByHash.put("cb2a6b634f36e7f2f79d58956819a2d8", 1000);
    }
}
