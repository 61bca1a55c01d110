/*
 * Matches search queries against display strings, so Chinese text can be found by its pinyin
 * spelling or pinyin initials as well as by plain substring. Strings are normalized by
 * lowercasing, trimming and stripping accents. Han characters are run through ICU's Han-Latin
 * transliterator. Both results are cached per input string. matches(String, String) derives these
 * forms on every call. keyOf instead precomputes them into a SearchKey, which matches(SearchKey,
 * String) checks without transliterating again.
 */
package com.minecolonies.autorecipes.client;

import com.ibm.icu.text.Transliterator;

import java.text.Normalizer;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class PinyinSearch {
    private static final Transliterator HAN_TO_LATIN = Transliterator.getInstance("Han-Latin");
    /**
     * Both caches gain one entry per distinct input, and nothing in this class removes entries.
     */
    private static final Map<String, String> NORMALIZED_CACHE = new ConcurrentHashMap<>();
    private static final Map<String, String> TRANSLITERATED_CACHE = new ConcurrentHashMap<>();

    private PinyinSearch() {
    }

    /**
     * A null or empty query matches everything. A query made only of punctuation or spaces, such
     * as "--", compacts to empty and fails once the plain substring check misses.
     */
    static boolean matches(String candidate, String query) {
        String normalizedQuery = normalize(query);
        if (normalizedQuery.isEmpty()) {
            return true;
        }

        String normalizedCandidate = normalize(candidate);
        if (normalizedCandidate.contains(normalizedQuery)) {
            return true;
        }

        String compactQuery = compact(normalizedQuery);
        if (compactQuery.isEmpty()) {
            return false;
        }

        // The fallback compares the compacted query with the pinyin stripped of separators, and
        // with the first letter of each pinyin word.
        String transliterated = transliterate(candidate);
        return compact(transliterated).contains(compactQuery)
                || initials(transliterated).contains(compactQuery);
    }

    static SearchKey keyOf(String candidate) {
        String normalized = normalize(candidate);
        String transliterated = transliterate(candidate);
        return new SearchKey(normalized, compact(normalized), transliterated,
                compact(transliterated), initials(transliterated));
    }

    /**
     * This overload also compares the compacted query with the compacted normalized candidate. So
     * "iron-ingot" matches "Iron Ingot" through "ironingot".
     */
    static boolean matches(SearchKey candidate, String query) {
        String normalizedQuery = normalize(query);
        if (normalizedQuery.isEmpty()) {
            return true;
        }

        if (candidate.normalized().contains(normalizedQuery)) {
            return true;
        }

        String compactQuery = compact(normalizedQuery);
        if (compactQuery.isEmpty()) {
            return false;
        }

        return candidate.compactNormalized().contains(compactQuery)
                || candidate.compactTransliterated().contains(compactQuery)
                || candidate.initials().contains(compactQuery);
    }

    private static String normalize(String value) {
        if (value == null || value.isEmpty()) {
            return "";
        }

        return NORMALIZED_CACHE.computeIfAbsent(value, PinyinSearch::normalizeUncached);
    }

    /**
     * NFD splits accented letters into a base letter plus combining marks, which \p{M}+ then
     * removes, so "Café " becomes "cafe". Tone marks in Han-Latin output are removed the same way,
     * because transliterate normalizes its result.
     */
    private static String normalizeUncached(String value) {
        String lowerCase = value.toLowerCase(Locale.ROOT).trim();
        String decomposed = Normalizer.normalize(lowerCase, Normalizer.Form.NFD);
        return decomposed.replaceAll("\\p{M}+", "");
    }

    private static String transliterate(String value) {
        if (value == null || value.isEmpty()) {
            return "";
        }

        return TRANSLITERATED_CACHE.computeIfAbsent(value,
                source -> normalize(HAN_TO_LATIN.transliterate(source)));
    }

    private static String compact(String value) {
        return value.replaceAll("[^a-z0-9]", "");
    }

    /**
     * Keeps the first letter or digit of each run of a-z and 0-9, and any other character ends a
     * run. So "zhong wen" gives "zw" and "a1 b" gives "ab".
     */
    private static String initials(String value) {
        StringBuilder result = new StringBuilder();
        boolean tokenStart = true;
        for (int index = 0; index < value.length(); index++) {
            char character = value.charAt(index);
            if ((character >= 'a' && character <= 'z')
                    || (character >= '0' && character <= '9')) {
                if (tokenStart) {
                    result.append(character);
                }
                tokenStart = false;
            } else {
                tokenStart = true;
            }
        }
        return result.toString();
    }

    record SearchKey(String normalized, String compactNormalized,
            String transliterated, String compactTransliterated, String initials) {
    }
}
