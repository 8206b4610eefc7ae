/*
 * Stand-in for the card library's Card (it.gmariotti.cardslib), which no registry here serves.
 * Only the members that the app's fragments use.
 */
package it.gmariotti.cardslib.library.internal;

import android.content.Context;

public class Card {

    /** The context the card was made with. */
    protected Context mContext;

    public Card(final Context context) {
        this.mContext = context;
    }
}
