/*
 * Shows a forum's account options and forum-wide options as two cards, built after a background
 * load of forum info and the signed-in account. onActivityCreated reads the module id argument,
 * gets the forum module from the account store, hides both card views and starts LoadCardsTask.
 * That task's onPostExecute builds fresh AccountCard and ForumCard objects from the module's
 * current state, installs them and invalidates the options menu. Each card row carries an action
 * string that its click listener maps to an activity launch or a sign-out dialog. The refresh item
 * and some activity results rerun the same load, and the fragment is also the search view's query
 * listener.
 */
package com.wellaren.forum.account;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.wellaren.model.forum.ForumModule;
import com.wellaren.activity.MainActivity;
import com.wellaren.activity.forum.ForumConversationActivity;
import com.wellaren.activity.forum.ForumMessageActivity;
import com.wellaren.activity.forum.ForumPeopleActivity;
import com.wellaren.activity.forum.ForumProfileActivity;
import com.wellaren.activity.forum.ForumSearchActivity;
import com.wellaren.activity.forum.ForumSettingsActivity;
import com.wellaren.activity.forum.ForumSignInActivity;
import com.wellaren.activity.forum.ForumSignUpActivity;
import com.wellaren.activity.forum.ForumStatisticsActivity;
import com.wellaren.forum.BaseFragment;
import com.wellaren.context.ApplicationContext;
import com.wellaren.util.ColorUtils;
import com.wellaren.util.ErrorLogger;
import com.wellaren.task.BackgroundTask;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.global.one.world.news.app.R;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;
import it.gmariotti.cardslib.library.prototypes.CardWithList;
import it.gmariotti.cardslib.library.view.CardViewNative;

import java.util.ArrayList;
import java.util.List;

public final class ForumAccountFragment extends BaseFragment implements SearchView.OnCloseListener, SearchView.OnQueryTextListener {

    /**
     * Holds the current or most recent load. The refresh menu item checks its status before
     * starting another one.
     */
    private LoadCardsTask loadTask;
    /**
     * Read from the ARG_MODULE_ID argument and forwarded under that same key in every intent this
     * fragment builds.
     */
    protected long moduleId;
    /**
     * Card containers from the activity layout. They stay hidden until the first load finishes,
     * and each later load gives them new card objects.
     */
    private CardViewNative forumCard, accountCard;
    protected ApplicationContext applicationContext;
    /**
     * Shared by the menu, both cards and both tasks. Cards read its account and forumInfo when
     * they are built, so they show the module's state at the moment onPostExecute runs.
     */
    private ForumModule forumModule;
    /**
     * Kept so onQueryTextSubmit can collapse the search field after launching a search. It is null
     * until onCreateOptionsMenu runs.
     */
    protected MenuItem searchItem = null;
    private SearchView searchView;

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
        // invoked.
        setHasOptionsMenu(true);
        // The cast assumes the application object is an ApplicationContext. Appearance,
        // accountStore and credentials are all read from it later.
        this.applicationContext = (ApplicationContext) getActivity().getApplicationContext();
    }

    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // The theme string must equal DARK exactly. Any other value, including a different case,
        // selects the light layout.
        if (this.applicationContext.appearance.colors.PrimaryBgColor.equals("DARK")) {
            return inflater.inflate(R.layout.forum_account_dark, null);
        }
        return inflater.inflate(R.layout.forum_account_light, null);
    }

    @Override
    public final void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // getArguments must be non-null. If ARG_MODULE_ID is missing, getLong returns 0 and that
        // id is passed to loadForum.
        final Bundle bundle = getArguments();
        this.moduleId = bundle.getLong("ARG_MODULE_ID");
        this.forumModule = this.applicationContext.accountStore.loadForum(this.moduleId);

        // Views are found through the activity, not through this fragment's own view, so these ids
        // must be unique in the activity's hierarchy.
        this.accountCard = (CardViewNative) getActivity().findViewById(R.id.card_account);
        this.accountCard.setVisibility(View.GONE);
        this.forumCard = (CardViewNative) getActivity().findViewById(R.id.card_forum);
        this.forumCard.setVisibility(View.GONE);
        // Initial load. The cards are created only in the task's onPostExecute.
        this.loadTask = new LoadCardsTask();
        this.loadTask.execute();
    }


    @Override
    public final void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Any exception below is logged and the menu is left as inflated.
        inflater.inflate(R.menu.forum_browse_option_menu, menu);
        try {
            final MenuItem refreshItem = menu.findItem(R.id.menu_refresh);
            this.searchItem = menu.findItem(R.id.menu_search);
            // Search is shown only when the forum allows searching or a user is signed in, and
            // only when the host is MainActivity. Otherwise the item is hidden and neither icon is
            // recolored.
            if ((this.forumModule.canSearch() || this.forumModule.isSignedIn()) && (getActivity() instanceof MainActivity)) {
                this.searchItem.setVisible(true);
                this.searchView = (SearchView) this.searchItem.getActionView();
                try {
                    this.searchView.setIconifiedByDefault(true);
                    this.searchView.setQueryHint(getString(R.string.search_hint));
                    // If no search service is returned, searchable info is simply not set. Submits
                    // still work because onQueryTextSubmit starts the search activity itself.
                    final SearchManager searchManager = (SearchManager) this.applicationContext.getSystemService(Context.SEARCH_SERVICE);
                    if (searchManager != null) {
                        final SearchableInfo info = searchManager.getSearchableInfo(getActivity().getComponentName());
                        this.searchView.setSearchableInfo(info);
                    }

                    this.searchView.setOnQueryTextListener(this);
                    this.searchView.setOnCloseListener(this);
                } catch (Exception ex) {
                    ErrorLogger.log(ex);
                }

                // Picks white or black icons by their contrast with the action bar color.
                // parseColor throws on a malformed color string, and that exception reaches the
                // outer catch with the default icons kept.
                if (ColorUtils.getContrastColor(Color.parseColor(this.applicationContext.appearance.colors.ActionBarBgColor)) == Color.WHITE) {
                    refreshItem.setIcon(R.drawable.ic_refresh_white_24dp);
                    this.searchItem.setIcon(R.drawable.ic_search_white_24dp);
                } else {
                    refreshItem.setIcon(R.drawable.ic_refresh_black_24dp);
                    this.searchItem.setIcon(R.drawable.ic_search_black_24dp);
                }
            } else {
                this.searchItem.setVisible(false);
            }

        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public final boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_refresh:
                // A new load starts only when none exists or the last one reports FINISHED, so
                // taps during a running load are ignored.
                if (this.loadTask == null || (this.loadTask != null && this.loadTask.status == BackgroundTask.TaskStatus.FINISHED)) {
                    this.loadTask = new LoadCardsTask();
                    this.loadTask.execute();
                }
                break;
        }

        // Every item, refresh included, is also passed to the superclass, and its return value is
        // used.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 111 triggers a reload. Any other result goes to the superclass only.
        switch (requestCode) {
            case 111:
                this.loadTask = new LoadCardsTask();
                this.loadTask.execute();
                break;
        }
    }

    /**
     * Account actions that depend on sign-in state. Calling init() on it in onPostExecute builds
     * the header and rows from the forum module as it stands at that moment.
     */
    public final class AccountCard extends CardWithList
    {
        /**
         * Replaced on every initChildren call, so rows are never carried over between builds.
         */
        private List<ListObject> items;

        public AccountCard(final Context context) {
            super(context);
        }

        @Override
		protected final CardHeader initCardHeader() {
            final AccountCardHeader header = new AccountCardHeader(this.mContext);
            // The username is used only when the user is signed in and the name is non-empty.
            // Otherwise a generic title is shown and avatarUrl stays null, so the header shows a
            // default avatar.
            if (ForumAccountFragment.this.forumModule.isSignedIn() && !TextUtils.isEmpty(ForumAccountFragment.this.forumModule.account.username)) {
            	header.mTitle = ForumAccountFragment.this.forumModule.account.username;
            	header.avatarUrl = ForumAccountFragment.this.forumModule.account.avatarUrl;
            } else {
            	header.mTitle = ForumAccountFragment.this.getString(R.string.account);
            }
            return header;
        }

        @Override
		protected final void initCard() {
            // The list is never empty. A signed-out user gets at least the sign-in row, and a
            // signed-in user gets at least profile and sign-out.
            setUseEmptyView(false);
        }

        @Override
		protected final List<ListObject> initChildren() {
            // The order of these checks fixes the row order. Example: a signed-out user on a forum
            // whose signUpEnabled is "1" sees sign in, then sign up. A signed-in user whose forum
            // allows messages but not conversations sees messages, profile, then sign out.
            this.items = new ArrayList<ListObject>();

            if (!ForumAccountFragment.this.forumModule.isSignedIn()) {
                final AccountCardItem item = new AccountCardItem(this);
                item.title = ForumAccountFragment.this.getString(R.string.sign_in);
                item.action = "SIGNIN";
                item.iconRes = R.drawable.ic_person_grey600_18dp;
                this.items.add(item);
            }

            // Sign-up appears only for a signed-out user, and only when forum info is loaded and
            // its flag is exactly the string "1". A null info object, a null flag or any other
            // value leaves it out.
            if (!ForumAccountFragment.this.forumModule.isSignedIn()
                    && ForumAccountFragment.this.forumModule.forumInfo != null
                    && ForumAccountFragment.this.forumModule.forumInfo.signUpEnabled != null
                    && ForumAccountFragment.this.forumModule.forumInfo.signUpEnabled.equals("1")) {
                final AccountCardItem item = new AccountCardItem(this);
                item.title = ForumAccountFragment.this.getString(R.string.sign_up);
                item.action = "SIGNUP";
                item.iconRes = R.drawable.ic_person_grey600_18dp;
                this.items.add(item);
            }

            // Messages and conversations each need a signed-in user plus the module's own
            // permission check.
            if (ForumAccountFragment.this.forumModule.isSignedIn() && ForumAccountFragment.this.forumModule.canMessage()) {
                final AccountCardItem item = new AccountCardItem(this);
                item.title = ForumAccountFragment.this.getString(R.string.messages);
                item.action = "MESSAGE";
                item.iconRes = R.drawable.ic_message_grey600_18dp;
                this.items.add(item);
            }

            if (ForumAccountFragment.this.forumModule.isSignedIn() && ForumAccountFragment.this.forumModule.canConversation()) {
                final AccountCardItem item = new AccountCardItem(this);
                item.title = ForumAccountFragment.this.getString(R.string.conversations);
                item.action = "CONVERSATION";
                item.iconRes = R.drawable.ic_message_grey600_18dp;
                this.items.add(item);
            }
            
            if (ForumAccountFragment.this.forumModule.isSignedIn()) {
                final AccountCardItem item = new AccountCardItem(this);
                item.title = ForumAccountFragment.this.getString(R.string.profile);
                item.action = "PROFILE";
                item.iconRes = R.drawable.ic_account_circle_grey600_48dp;
                this.items.add(item);
            }

            if (ForumAccountFragment.this.forumModule.isSignedIn()) {
                final AccountCardItem item = new AccountCardItem(this);
                item.title = ForumAccountFragment.this.getString(R.string.sign_out);
                item.action = "SIGNOUT";
                item.iconRes = R.drawable.ic_person_grey600_18dp;
                this.items.add(item);
            }

            return this.items;
        }

        @Override
		public final View setupChildView(final ListObject object, final View convertView) {
            final TextView itemLabel = (TextView) convertView.findViewById(R.id.row_label);
            final TextView itemValue = (TextView) convertView.findViewById(R.id.row_value);
            final ImageView itemIcon = (ImageView) convertView.findViewById(R.id.icon);
            final AccountCardItem item = (AccountCardItem) object;
            itemLabel.setText(item.title);
            itemValue.setText(item.value);
            itemIcon.setImageResource(item.iconRes);
            // Applies one fixed translucent tint with alpha 200 of 255. It replaces the icon's own
            // colors, so every row icon looks the same whatever the drawable.
            itemIcon.setColorFilter(Color.argb(200, 60, 178, 239));
            return convertView;
        }

        @Override
		public final int getChildLayoutId() {
            // Uses the same DARK test as onCreateView, so the rows match the screen's theme.
            if (applicationContext.appearance.colors.PrimaryBgColor.equals("DARK")) {
                return R.layout.forum_account_cardwithlist_item_dark;
            }
            return R.layout.forum_account_cardwithlist_item_light;
        }

        /**
         * Header with an avatar image and a title. avatarUrl is set only by initCardHeader, and
         * only for a signed-in user with a name.
         */
        public final class AccountCardHeader extends CardHeader {
        	public String avatarUrl;

            public AccountCardHeader(final Context context) {
                super(context, R.layout.forum_account_cardwithlist_header_main);
            }

            @Override
            public final void setupInnerViewElements(final View view) {
            	// Each view is looked up and skipped if absent, so the header layout can omit the
            	// image or the title.
            	if (view != null) {
	            	final SimpleDraweeView im = (SimpleDraweeView) view.findViewById(R.id.card_header_ico);
	            	if (im != null) {
	            		try {
	            			// An empty URL selects a bundled default avatar that matches the
	            			// theme. Otherwise the URL is parsed and loaded through Fresco.
	            			// setOldController lets the drawee reuse its previous controller when
	            			// the header is rebound.
	            			if (TextUtils.isEmpty(this.avatarUrl)) {
	            				if (applicationContext.appearance.colors.PrimaryBgColor.equals("DARK")) {
	            					im.setController(Fresco.newDraweeControllerBuilder()
	            							.setImageRequest(ImageRequestBuilder.newBuilderWithResourceId(R.drawable.default_avatar_dark).build())
	            							.setTapToRetryEnabled(false)
	            							.setOldController(im.getController())
	            							.build());
	            				} else {
	            					im.setController(Fresco.newDraweeControllerBuilder()
	            							.setImageRequest(ImageRequestBuilder.newBuilderWithResourceId(R.drawable.default_avatar_light).build())
	            							.setTapToRetryEnabled(false)
	            							.setOldController(im.getController())
	            							.build());
	            				}
	            			} else {
	            				im.setController(Fresco.newDraweeControllerBuilder()
	            						.setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.parse(this.avatarUrl)).build())
	            						.setTapToRetryEnabled(false)
	            						.setOldController(im.getController())
	            						.build());
	            			}
	            		} catch (final Exception ex) {
	            			// A bad URL or a pipeline error is logged and leaves the image
	            			// unchanged. The title below is still set.
	            			ErrorLogger.log(ex);
	            		}
	            	}

	                final TextView tv = (TextView) view.findViewById(R.id.card_header_title);
	                if (tv != null) {
	                    tv.setText(mTitle);
	
	                    // The title color follows the theme string, the same way as the row
	                    // layouts do.
	                    if (applicationContext.appearance.colors.PrimaryBgColor.equals("DARK")) {
	                        tv.setTextColor(applicationContext.getResources().getColor(R.color.theme_dark_title));
	                    } else {
	                        tv.setTextColor(applicationContext.getResources().getColor(R.color.theme_light_title));
	                    }
	                }
            	}
            }
        }

        /**
         * Row model. action is the key the click listener dispatches on, and it must be set
         * because equals is called on it.
         */
        public final class AccountCardItem extends DefaultListObject
        {
            public String title;
            public String value;
            public int iconRes;
            public String action;

            public AccountCardItem(final Card parentCard) {
                super(parentCard);
                // The listener acts on the clicked listObject it receives, not on the item that
                // installed it.
                setOnItemClickListener(new CardWithList.OnItemClickListener() {
                    @Override
					public final void onItemClick(final ListObject listObject) {
                        final AccountCardItem item = (AccountCardItem) listObject;
                        // Each launch passes the module id so the target screen works on the same
                        // forum.
                        if (item.action.equals("MESSAGE")) {
                            final Intent intent = new Intent(ForumAccountFragment.this.applicationContext, ForumMessageActivity.class);
                            intent.putExtra("ARG_MODULE_ID", ForumAccountFragment.this.moduleId);
                            applicationContext.startActivity(intent);

                        } else if (item.action.equals("CONVERSATION")) {
                            final Intent intent = new Intent(ForumAccountFragment.this.applicationContext, ForumConversationActivity.class);
                            intent.putExtra("ARG_MODULE_ID", ForumAccountFragment.this.moduleId);
                            applicationContext.startActivity(intent);
                        } else if (item.action.equals("SETTINGS")) {
                            final Intent intent = new Intent(ForumAccountFragment.this.applicationContext, ForumSettingsActivity.class);
                            intent.putExtra("ARG_MODULE_ID", ForumAccountFragment.this.moduleId);
                            applicationContext.startActivity(intent);
                            
                        } else if (item.action.equals("PEOPLE")) {
                            final Intent intent = new Intent(ForumAccountFragment.this.applicationContext, ForumPeopleActivity.class);
                            intent.putExtra("ARG_MODULE_ID", ForumAccountFragment.this.moduleId);
                            applicationContext.startActivity(intent);
                        } else if (item.action.equals("PROFILE")) {
                        	// Sign-in is checked again at click time because the card may be older
                        	// than a sign-out. The account's username and id go to the profile
                        	// screen.
                        	if (forumModule.isSignedIn()) {
	                            final Intent intent = new Intent(ForumAccountFragment.this.applicationContext, ForumProfileActivity.class);
	                            intent.putExtra("ARG_MODULE_ID", ForumAccountFragment.this.moduleId);
	                            intent.putExtra("ARG_USER_NAME", ForumAccountFragment.this.forumModule.account.username);
	                            intent.putExtra("ARG_USER_ID", ForumAccountFragment.this.forumModule.account.userId);
	                            applicationContext.startActivity(intent);
                        	}
                        } else if (item.action.equals("SIGNIN")) {
                            // Sign-in and sign-up start through the host activity with request
                            // codes 3 and 7. Their results are delivered to that activity's
                            // onActivityResult.
                            final Intent intent = new Intent(ForumAccountFragment.this.applicationContext, ForumSignInActivity.class);
                            intent.putExtra("ARG_MODULE_ID", ForumAccountFragment.this.moduleId);
                            ForumAccountFragment.this.getActivity().startActivityForResult(intent, 3);
                        } else if (item.action.equals("SIGNUP")) {
                            final Intent intent = new Intent(ForumAccountFragment.this.applicationContext, ForumSignUpActivity.class);
                            intent.putExtra("ARG_MODULE_ID", ForumAccountFragment.this.moduleId);
                            ForumAccountFragment.this.getActivity().startActivityForResult(intent, 7);
                        } else if (item.action.equals("SIGNOUT")) {
                            // Asks for confirmation first. Only the positive button acts, and the
                            // negative button just dismisses the dialog.
                            new AlertDialog.Builder(ForumAccountFragment.this.getActivity())
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .setMessage(ForumAccountFragment.this.getString(R.string.sign_out_prompt))
                                    .setPositiveButton(ForumAccountFragment.this.getString(R.string.yes), new DialogInterface.OnClickListener() {
                                        @Override
										public final void onClick(final DialogInterface dialog, final int whichButton) {
                                            // Clears the in-memory account and the stored username
                                            // and password on the UI thread, then SignOutTask
                                            // removes the stored account and session. MainActivity
                                            // is told the account changed; these cards are not
                                            // rebuilt here.
                                            ForumAccountFragment.this.forumModule.account = null;
                                            ForumAccountFragment.this.applicationContext.credentials.setUsername(forumModule, null);
                                            ForumAccountFragment.this.applicationContext.credentials.setPassword(forumModule, null);
                                            new SignOutTask().execute();
                                            if (getActivity() instanceof MainActivity) {
                                                ((MainActivity) getActivity()).onAccountChanged();
                                            }
                                        }
                                    }).setNegativeButton(getString(R.string.no), null).show();
                        }
                    }
                });
            }
        }

    }

    /**
     * Forum-wide actions that do not depend on a particular user, apart from the people row.
     */
    public final class ForumCard extends CardWithList
    {
        private List<ListObject> items;

        public ForumCard(final Context context) {
            super(context);
            
        }

        @Override
		protected final CardHeader initCardHeader() {
            final ForumCardHeader header = new ForumCardHeader(this.mContext);
            // The title is fixed, and unlike AccountCard no avatar URL is given.
            header.mTitle = getString(R.string.forum);
            return header;
        }

        @Override
		protected final void initCard() {
            setUseEmptyView(false);
        }

        @Override
		protected final List<ListObject> initChildren() {
            // Example: a guest on a forum whose guestPeopleEnabled is "0" sees only statistics.
            // After signing in, people is listed first.
            this.items = new ArrayList<ListObject>();
            
            // People needs forum info, must not be disabled, and is open to guests only when the forum allows it
            if (forumModule.forumInfo != null && !forumModule.isPeopleDisabled()
                    && ((forumModule.forumInfo.guestPeopleEnabled != null && forumModule.forumInfo.guestPeopleEnabled.equals("1"))
                    || forumModule.isSignedIn())) {
            	final ForumCardItem item = new ForumCardItem(this);
            	item.title = getString(R.string.people);
            	item.action = "PEOPLE";
            	item.iconRes = R.drawable.ic_group_grey600_48dp;
            	this.items.add(item);
            }
            
            {
            		// Statistics is added unconditionally, so this card always has at least one
            		// row.
            		final ForumCardItem item = new ForumCardItem(this);
                	item.title = getString(R.string.statistics);
                	item.action = "STATISTICS";
                	item.iconRes = R.drawable.ic_view_list_grey600_18dp;
                	this.items.add(item);
            }
            
            return this.items;
        }

        @Override
		public final View setupChildView(final ListObject object, final View convertView) {
            // Works like AccountCard's version. value is never set, so row_value shows empty.
            final TextView itemLabel = (TextView) convertView.findViewById(R.id.row_label);
            final TextView itemValue = (TextView) convertView.findViewById(R.id.row_value);
            final ImageView itemIcon = (ImageView) convertView.findViewById(R.id.icon);
            final ForumCardItem item = (ForumCardItem) object;
            itemLabel.setText(item.title);
            itemValue.setText(item.value);
            itemIcon.setImageResource(item.iconRes);
            itemIcon.setColorFilter(Color.argb(200, 60, 178, 239));
            return convertView;
        }

        @Override
		public final int getChildLayoutId() {
            // The row layouts are shared with AccountCard, so both cards look the same in either
            // theme.
            if (applicationContext.appearance.colors.PrimaryBgColor.equals("DARK")) {
                return R.layout.forum_account_cardwithlist_item_dark;
            }
            return R.layout.forum_account_cardwithlist_item_light;
        }

        public final class ForumCardHeader extends CardHeader {
        	/**
        	 * initCardHeader never assigns this field, so it stays null unless other code sets it.
        	 */
        	public String avatarUrl;

            public ForumCardHeader(final Context context) {
                super(context, R.layout.forum_account_cardwithlist_header_main);
            }

            @Override
            public final void setupInnerViewElements(final View view) 
            {
            	if (view != null) {
	            	final SimpleDraweeView im = (SimpleDraweeView) view.findViewById(R.id.card_header_ico);
	            	if (im != null) {
	            		// An empty URL hides the icon instead of showing a default image, unlike
	            		// the account header.
	            		if (TextUtils.isEmpty(this.avatarUrl)) {
	            			im.setVisibility(View.GONE);
	            		} else {
		            		try {
		            			im.setController(Fresco.newDraweeControllerBuilder()
		            					.setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.parse(this.avatarUrl)).build())
		            					.setTapToRetryEnabled(false)
		            					.setOldController(im.getController())
		            					.build());
		            		} catch (final Exception ex) {
		            			// A failed image request is logged, and the title is still set
		            			// below.
		            			ErrorLogger.log(ex);
		            		}
	            		}
	            	}

	                final TextView tv = (TextView) view.findViewById(R.id.card_header_title);
	                if (tv != null) {
	                    tv.setText(mTitle);
	
	                    if (applicationContext.appearance.colors.PrimaryBgColor.equals("DARK")) {
	                        tv.setTextColor(applicationContext.getResources().getColor(R.color.theme_dark_title));
	                    } else {
	                        tv.setTextColor(applicationContext.getResources().getColor(R.color.theme_light_title));
	                    }
	                }
            	}


            }
        }


        /**
         * Handles only STATISTICS and PEOPLE. A click on any other action does nothing.
         */
        public final class ForumCardItem extends DefaultListObject
        {
            public String title;
            public String value;
            public int iconRes;
            public String action;

            public ForumCardItem(final Card parentCard) 
            {
                super(parentCard);
                setOnItemClickListener(new CardWithList.OnItemClickListener() {
                    @Override
					public final void onItemClick(final ListObject listObject) {
                        final ForumCardItem item = (ForumCardItem) listObject;
                        if (item.action.equals("STATISTICS")) {
                            final Intent intent = new Intent(ForumAccountFragment.this.applicationContext, ForumStatisticsActivity.class);
                            intent.putExtra("ARG_MODULE_ID", ForumAccountFragment.this.moduleId);
                            applicationContext.startActivity(intent);
                            
                        } else if (item.action.equals("PEOPLE")) {
                            final Intent intent = new Intent(ForumAccountFragment.this.applicationContext, ForumPeopleActivity.class);
                            intent.putExtra("ARG_MODULE_ID", ForumAccountFragment.this.moduleId);
                            applicationContext.startActivity(intent);
                        }
                    }
                });
            }
        }

    }
    
    /**
     * Sets the bar to GONE when the fade-out ends, so it stays hidden after the animation
     * completes.
     */
    final class ProgressFadeListener implements Animation.AnimationListener {

        private ProgressBar progressBar;

        public ProgressFadeListener(final ProgressBar progressBar) {
            this.progressBar = progressBar;
        }

        @Override
        public final void onAnimationStart(final Animation animation) {

        }

        @Override
        public final void onAnimationRepeat(final Animation animation) {
        }

        @Override
        public final void onAnimationEnd(final Animation animation) {
            this.progressBar.setVisibility(View.GONE);
        }

    }
    @Override
    public final boolean onClose() {
        // Returning false lets SearchView apply its default close behaviour.
        return false;
    }

    @Override
    public final boolean onQueryTextSubmit(final String query) {
    	final Intent intent = new Intent(this.applicationContext, ForumSearchActivity.class);
	    intent.putExtra("ARG_MODULE_ID", this.moduleId);
	    intent.putExtra("ARG_SEARCH_QUERY", query);
	    this.applicationContext.startActivity(intent);
        this.searchItem.collapseActionView();
        return true;
    }

    @Override
    public final boolean onQueryTextChange(final String newText) {
        // Returning false leaves text changes to SearchView's default handling.
        return false;
    }

    /**
     * Loads forum info and the account in doInBackground, then rebuilds both cards and fades out
     * the progress bar in onPostExecute.
     */
    private final class LoadCardsTask extends BackgroundTask {

        @Override
		protected final void onPreExecute() {
            try {
                // getView can be null if the view is gone. The resulting exception is logged and
                // the bar stays as it was.
                final ProgressBar progress = (ProgressBar) getView().findViewById(R.id.progress);
                progress.setVisibility(View.VISIBLE);
            } catch (final Exception ex) {
                ErrorLogger.log(ex);
            }
        }

        @Override
        protected final Object doInBackground() {
            // Returns true on success, or false if loading threw.
            return loadAccount();
        }

        @Override
		protected final void onCancelled() {
        }

        @Override
		protected final void onPostExecute(final Object result) {
            // Skips all UI work when the fragment is no longer attached, because getString,
            // getActivity and the views need a host.
            if (isAdded()) {
                final AccountCard accountCardView = new AccountCard(ForumAccountFragment.this.applicationContext);
                accountCardView.init();

                // setCard is used on the first load and replaceCard on later ones, so the existing
                // view is rebound to the new card.
                if (ForumAccountFragment.this.accountCard.getCard() == null) {
                    ForumAccountFragment.this.accountCard.setCard(accountCardView);
                } else {
                    ForumAccountFragment.this.accountCard.replaceCard(accountCardView);
                }
                ForumAccountFragment.this.accountCard.setVisibility(View.VISIBLE);

                final ForumCard forumCardView = new ForumCard(ForumAccountFragment.this.applicationContext);
                forumCardView.init();

                if (ForumAccountFragment.this.forumCard.getCard() == null) {
                    ForumAccountFragment.this.forumCard.setCard(forumCardView);
                } else {
                    ForumAccountFragment.this.forumCard.replaceCard(forumCardView);
                }
                ForumAccountFragment.this.forumCard.setVisibility(View.VISIBLE);
                // The search item depends on the forum info and account that this load found.
                getActivity().invalidateOptionsMenu();

                try {
                    // The fade runs only while the fragment still has a view. Its listener sets
                    // the bar to GONE at the end.
                    if (getView() != null) {
                        final ProgressBar progress = (ProgressBar) getView().findViewById(R.id.progress);
                        final Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
                        animation.setAnimationListener(new ProgressFadeListener(progress));
                        progress.startAnimation(animation);
                    }
                } catch (final Exception ex) {
                    ErrorLogger.log(ex);
                }

            }

        }

        /**
         * Fetches forum info when it is missing. Then, only if no account is loaded, it seeds the
         * account store with the stored username and password if the store has no credentials, and
         * loads this module's account. Any exception is logged and returns false.
         */
        private Boolean loadAccount() {
            try {
            	// Skipped when forumInfo is already present, so a refresh does not fetch it again.
            	if (forumModule.forumInfo == null) {
            		applicationContext.accountStore.loadForumInfo(moduleId);
            	}
                if (ForumAccountFragment.this.forumModule.account == null) {
                	// Stored credentials are copied only when the account store has none, so
                	// existing store credentials are never overwritten. After sign-out the stored
                	// values were set to null, and those nulls are what would be saved.
                	if (!applicationContext.accountStore.hasCredentials()) {
		                String username = ForumAccountFragment.this.applicationContext.credentials.getUsername(ForumAccountFragment.this.forumModule);
		                String password = ForumAccountFragment.this.applicationContext.credentials.getPassword(ForumAccountFragment.this.forumModule);
		                applicationContext.accountStore.saveCredentials(username, password);
                	}
                    applicationContext.accountStore.loadAccount(ForumAccountFragment.this.moduleId);
                }
                return true;
            } catch (final Exception ex) {
                ErrorLogger.log(ex);
                return false;
            }
        }

    }

    /**
     * Removes this module's account from the account store and drops the store's session id and
     * key. All the work happens in doInBackground.
     */
    private final class SignOutTask extends BackgroundTask {

        private boolean cleared = false;

        @Override
		protected final void onPreExecute() {
        }

        @Override
        protected final Object doInBackground() {
            // The removal result is kept in cleared. The session fields are set to null whether or
            // not removal succeeded.
            this.cleared = ForumAccountFragment.this.applicationContext.accountStore.removeAccount(ForumAccountFragment.this.moduleId);
            ForumAccountFragment.this.applicationContext.accountStore.sessionId = null;
            ForumAccountFragment.this.applicationContext.accountStore.sessionKey = null;
            return null;
        }

        @Override
		protected final void onCancelled() {
        }

        @Override
		protected final void onPostExecute(final Object result) {
            try {
                if (isAdded()) {

                }
            } catch (final Exception ex) {
                ErrorLogger.log(ex);
            }
        }

    }

}
