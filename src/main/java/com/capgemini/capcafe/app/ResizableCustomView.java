/*
 * Works after layout, because line breaks are only known then. It waits for one global layout,
 * finds where the allowed lines end, and rebuilds the text with a clickable suffix that re-runs
 * itself in the other mode.
 */
package com.capgemini.capcafe.app;

import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;

/**
 * Shortens a long text in a TextView to a few lines, with a link that shows it whole and back.
 */
public class ResizableCustomView {

    /**
     * Once tv is laid out: with viewMore, cuts its text to maxLines lines ending in "... " and
     * expandText; else shows the whole text followed by expandText. Tapping expandText switches
     * between the two ("More" / "Less"). A text of at most maxLines lines is left as it is.
     */
    public static void doResizeTextView(final TextView tv, final int maxLines, final String expandText, final boolean viewMore) {
        final CharSequence text = tv.getText();
        tv.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed at once so it runs a single time; setting the text below triggers
                // another layout.
                tv.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                if (viewMore && tv.getLineCount() <= maxLines)
                    return;
                int end = viewMore ? Math.max(0, tv.getLayout().getLineEnd(maxLines - 1) - expandText.length() - 4) : text.length();
                SpannableStringBuilder shown = new SpannableStringBuilder(text.subSequence(0, end)).append(viewMore ? "... " : " ").append(expandText);
                shown.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        // The full original text is restored first, because the next run measures
                        // line ends on the text as it is laid out.
                        tv.setText(text);
                        doResizeTextView(tv, maxLines, viewMore ? "Less" : "More", !viewMore);
                    }
                }, shown.length() - expandText.length(), shown.length(), 0);
                tv.setText(shown);
                tv.setMovementMethod(LinkMovementMethod.getInstance());
            }
        });
    }
}
