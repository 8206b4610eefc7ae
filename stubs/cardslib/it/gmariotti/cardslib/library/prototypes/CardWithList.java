/*
 * Stand-in for the card library's CardWithList (it.gmariotti.cardslib), which no registry here
 * serves: a card with a header and one row per child, shown by CardViewNative.
 */
package it.gmariotti.cardslib.library.prototypes;

import android.content.Context;
import android.view.View;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;

import java.util.List;

public abstract class CardWithList extends Card {

    private CardHeader header;
    private List<ListObject> children;

    public CardWithList(final Context context) {
        super(context);
    }

    protected abstract CardHeader initCardHeader();

    protected abstract void initCard();

    protected abstract List<ListObject> initChildren();

    public abstract int getChildLayoutId();

    /** Binds one row, inflated from getChildLayoutId(), to its child. */
    public abstract View setupChildView(ListObject object, View convertView);

    /** Builds the card: its header, its own settings, then its children. */
    public void init() {
        this.header = initCardHeader();
        initCard();
        this.children = initChildren();
    }

    /** Whether the card shows an empty view when it has no rows; this replacement shows none. */
    public void setUseEmptyView(final boolean useEmptyView) {
    }

    public CardHeader getCardHeader() {
        return this.header;
    }

    public List<ListObject> getChildren() {
        return this.children;
    }

    /** One row of the list. */
    public interface ListObject {
        OnItemClickListener getOnItemClickListener();
    }

    /** Called when a row is tapped. */
    public interface OnItemClickListener {
        void onItemClick(ListObject object);
    }

    public class DefaultListObject implements ListObject {

        protected final Card parentCard;
        private OnItemClickListener listener;

        public DefaultListObject(final Card parentCard) {
            this.parentCard = parentCard;
        }

        /** Sets the row's click listener. */
        public void setOnItemClickListener(final OnItemClickListener listener) {
            this.listener = listener;
        }

        @Override
        public OnItemClickListener getOnItemClickListener() {
            return this.listener;
        }
    }
}
