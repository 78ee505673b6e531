/*
 * A TextView that applies MainApplication.medium in all three constructors, whether it is built
 * from code or inflated from XML, so the font must be loaded in MainApplication.onCreate before
 * any of these views is created.
 */
package com.capgemini.capcafe.app;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

/** TextView with customized font  */
public class NativelyCustomTextView extends AppCompatTextView {

    public NativelyCustomTextView(Context context) {
        super(context);
        setTypeface(MainApplication.medium);
    }

    public NativelyCustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(MainApplication.medium);
    }

    public NativelyCustomTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setTypeface(MainApplication.medium);
    }
}
