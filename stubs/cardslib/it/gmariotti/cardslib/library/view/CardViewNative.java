/*
 * Stand-in for the card library's CardViewNative (it.gmariotti.cardslib), which no registry here
 * serves: shows a CardWithList's header and one tappable row per child.
 */
package it.gmariotti.cardslib.library.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;
import it.gmariotti.cardslib.library.prototypes.CardWithList;

public class CardViewNative extends LinearLayout {

    private Card card;

    public CardViewNative(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public Card getCard() {
        return this.card;
    }

    public void setCard(final Card card) {
        this.card = card;
        removeAllViews();
        if (!(card instanceof CardWithList)) {
            return;
        }
        final CardWithList list = (CardWithList) card;
        final LayoutInflater inflater = LayoutInflater.from(getContext());
        final CardHeader header = list.getCardHeader();
        if (header != null) {
            final View headerView = inflater.inflate(header.getLayoutId(), this, false);
            header.setupInnerViewElements(headerView);
            addView(headerView);
        }
        for (final CardWithList.ListObject child : list.getChildren()) {
            final View row = list.setupChildView(child, inflater.inflate(list.getChildLayoutId(), this, false));
            row.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(final View view) {
                    if (child.getOnItemClickListener() != null) {
                        child.getOnItemClickListener().onItemClick(child);
                    }
                }
            });
            addView(row);
        }
    }

    /** Replaces the card shown. */
    public void replaceCard(final Card card) {
        setCard(card);
    }
}
