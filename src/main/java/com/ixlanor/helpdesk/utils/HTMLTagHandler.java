/*
 * Html.fromHtml calls handleTag at each opening and closing of a tag it does not handle itself. An
 * opening call leaves a zero-length mark span at the current end. The closing call turns an open
 * mark of the same kind into a span over the text since then. List tags only add line breaks, and
 * any other tag is ignored.
 */
package com.ixlanor.helpdesk.utils;

import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.style.BulletSpan;
import android.text.style.StrikethroughSpan;

import org.xml.sax.XMLReader;

/**
 * Renders the tags Html.fromHtml leaves out: list items get a bullet on their own line, and
 * strike-through tags strike their text.
 */
public class HTMLTagHandler implements Html.TagHandler {

    @Override
    public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
        // Tag names are matched regardless of case.
        String name = tag.toLowerCase();
        if (name.equals("ul") || name.equals("ol")) {
            // Both the opening and the closing tag force a line break, so a list starts and ends
            // on its own line.
            newLine(output);
        } else if (name.equals("li")) {
            newLine(output);
            if (opening) {
                // 16 is the gap between the bullet and the text, in pixels.
                start(output, new BulletSpan(16));
            } else {
                end(output, BulletSpan.class);
            }
        } else if (name.equals("strike") || name.equals("s") || name.equals("del")) {
            if (opening) {
                start(output, new StrikethroughSpan());
            } else {
                end(output, StrikethroughSpan.class);
            }
        }
    }

    private static void newLine(Editable output) {
        // Adds a newline only when the text is not empty and does not already end in one, so
        // nested tags never stack blank lines.
        if (output.length() > 0 && output.charAt(output.length() - 1) != '\n') {
            output.append('\n');
        }
    }

    private static void start(Editable output, Object mark) {
        int length = output.length();
        // SPAN_MARK_MARK keeps this zero-length point where the tag opened while later text is
        // appended after it.
        output.setSpan(mark, length, length, Spannable.SPAN_MARK_MARK);
    }

    private static void end(Editable output, Class<?> kind) {
        int length = output.length();
        Object[] spans = output.getSpans(0, length, kind);
        for (int i = spans.length - 1; i >= 0; i--) {
            // Only spans still flagged SPAN_MARK_MARK are open; closed ones were reset to
            // EXCLUSIVE_EXCLUSIVE and are skipped.
            if (output.getSpanFlags(spans[i]) == Spannable.SPAN_MARK_MARK) {
                int start = output.getSpanStart(spans[i]);
                output.removeSpan(spans[i]);
                // An element with no text leaves no span at all.
                if (start != length) {
                    output.setSpan(spans[i], start, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                // Each closing tag closes only one mark.
                return;
            }
        }
    }
}
