/*
 * Turns plain text into a SpannableStringBuilder that colours either every case-insensitive match
 * of a keyword or the parts wrapped in <em>…</em> markers, which are removed. Both paths cut the
 * text into chunks that each end where a highlight ends, style one span per chunk with a
 * getSearchSpannable helper, then append the untouched tail. The colour comes from
 * R.color.text_highlight_color via SAContactsApplication.sContext.
 */
package com.quasavo.sacontacts.utils;

import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import com.quasavo.sacontacts.R;
import com.quasavo.sacontacts.SAContactsApplication;

import java.util.ArrayList;

public class SearchUtil {

    public static final String HIGHLIGHT_PREFIX = "<em>";
    public static final String HIGHLIGHT_SUFFIX = "</em>";

    /**
     * Consumes the text match by match: each pass appends everything up to and including the first
     * remaining match, then drops it, so matches never overlap. For "abcab" and "B", the chunks
     * "ab" and "cab" each get one coloured b, and the empty rest is appended. A null or empty
     * keyword returns the text unstyled.
     */
    public static SpannableStringBuilder getSearchSpannableStringBuilder(String allText, String keyWord) {
        SpannableStringBuilder resultText = new SpannableStringBuilder();
        while (!TextUtils.isEmpty(keyWord) && StringUtil.caseInsensitiveContains(allText, keyWord)) {
            int start = StringUtil.caseInsensitiveIndexOf(allText, keyWord);
            resultText.append(getSearchSpannable(allText.substring(0, start + keyWord.length()), keyWord));
            allText = allText.substring(start + keyWord.length());
        }
        resultText.append(allText);
        return resultText;
    }

    /**
     * Colours only the first occurrence in the chunk, which is the wanted one because the caller
     * ends each chunk at its first match.
     */
    private static SpannableStringBuilder getSearchSpannable(String allText, String keyWord) {
        int start = StringUtil.caseInsensitiveIndexOf(allText, keyWord);
        SpannableStringBuilder resultText = new SpannableStringBuilder(allText);
        resultText.setSpan(new ForegroundColorSpan(SAContactsApplication.sContext.getColor(R.color.text_highlight_color)),
                start, start + keyWord.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return resultText;
    }

    /**
     * Takes the slice from prefixStart to prefixEnd and shifts the span bounds by prefixStart so
     * they index the slice.
     */
    private static SpannableStringBuilder getSearchSpannable(String allText, int prefixStart, int prefixEnd, int start, int oldLength) {
        SpannableStringBuilder resultText = new SpannableStringBuilder(allText.substring(prefixStart, prefixEnd));
        resultText.setSpan(new ForegroundColorSpan(SAContactsApplication.sContext.getColor(R.color.text_highlight_color)),
                start - prefixStart, (start + oldLength) - prefixStart, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return resultText;
    }

    /**
     * The first pass strips the markers into sb and records where each highlight starts in the
     * stripped text and how long it is. For "a<em>b</em>c", that gives "abc" with one range at 1
     * of length 1. A missing </em> stops parsing, and the rest is kept with its markers.
     */
    public static SpannableStringBuilder getHighlightSpannableStringBuilder(String allText) {
        int startIndex = 0;
        StringBuilder sb = new StringBuilder();
        ArrayList<Range> highlightRanges = new ArrayList<>();
        while (startIndex < allText.length() - 1) {
            int prefixStart = allText.indexOf(HIGHLIGHT_PREFIX, startIndex);
            if (prefixStart < 0) {
                // Doesn't find <em>
                break;
            }
            int contentStart = prefixStart + HIGHLIGHT_PREFIX.length();
            int contentEnd = allText.indexOf(HIGHLIGHT_SUFFIX, contentStart);

            if (contentEnd < 0) {
                // Doesn't find </em>
                break;
            }
            sb.append(allText.substring(startIndex, prefixStart));
            Range r = new Range(sb.length(), contentEnd - prefixStart - HIGHLIGHT_PREFIX.length());
            highlightRanges.add(r);
            sb.append(allText.substring(contentStart, contentStart + r.length));
            startIndex = contentEnd + HIGHLIGHT_SUFFIX.length();
        }
        sb.append(allText.substring(startIndex));
        SpannableStringBuilder resultText = new SpannableStringBuilder();
        // With no complete marker pair, the input is returned unchanged, markers included.
        if (highlightRanges.size() == 0) {
            resultText.append(allText);
            return resultText;
        } else {
            String allUnhighlightedText = sb.toString();
            int startLoc = 0;
            for (int i = 0; i < highlightRanges.size(); i++) {
                Range r = highlightRanges.get(i);
                // Each chunk runs from the end of the previous highlight to the end of this one.
                resultText.append(getSearchSpannable(allUnhighlightedText, startLoc, r.location + r.length, r.location, r.length));
                startLoc = r.location + r.length;
                if (i == highlightRanges.size() - 1) {
                    resultText.append(allUnhighlightedText.substring(r.location + r.length));
                }
            }
        }
        return resultText;

    }

}
