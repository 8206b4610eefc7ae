/*
 * Stand-in for the card library's CardHeader (it.gmariotti.cardslib), which no registry here
 * serves. A header is inflated from its layout by CardViewNative and bound through
 * setupInnerViewElements(View).
 */
package it.gmariotti.cardslib.library.internal;

import android.content.Context;
import android.view.View;

public class CardHeader {

    /** The header's title. */
    public String mTitle;

    private final int layoutId;

    public CardHeader(final Context context, final int layoutId) {
        this.layoutId = layoutId;
    }

    public int getLayoutId() {
        return this.layoutId;
    }

    /** Binds the inflated header layout; subclasses fill its views. */
    public void setupInnerViewElements(final View view) {
    }
}
