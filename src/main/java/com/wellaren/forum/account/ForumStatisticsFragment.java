/*
 * Shows one forum module's statistics as a list card, with a plain empty view when there is
 * nothing to show. onActivityCreated reads the module id, loads that module's forum record once
 * and starts a StatisticsTask. The task fetches forum info if the record lacks it, then fetches
 * the statistics. Its onPostExecute turns each non-null count into a formatted label/value row,
 * shows either the card or the empty view, and fades out the progress bar. The refresh menu item
 * and activity results with request code 111 start the task again, and the "DARK" theme string
 * picks the layouts and title colour.
 */
package com.wellaren.forum.account;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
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
import android.widget.Toast;

import com.wellaren.context.ApplicationContext;
import com.wellaren.manager.AccountStore;
import com.wellaren.model.LabelValue;
import com.wellaren.model.forum.ForumModule;
import com.wellaren.model.forum.ForumStatistics;
import com.wellaren.task.BackgroundTask;
import com.wellaren.util.ColorUtils;
import com.wellaren.util.ErrorLogger;
import com.facebook.drawee.view.SimpleDraweeView;
import com.global.one.world.news.app.R;

import it.gmariotti.cardslib.library.view.CardViewNative;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public final class ForumStatisticsFragment extends Fragment {

	protected ApplicationContext appContext;
	/**
	 * Comes from the ARG_MODULE_ID argument, so the fragment must be created with an arguments
	 * bundle; it keys every account-store call.
	 */
	protected long moduleId;
	private CardViewNative cardView;
	private TextView emptyView;

	/**
	 * Loaded once in onActivityCreated and not reloaded on refresh, so every later task checks
	 * this same snapshot for forumInfo.
	 */
	private ForumModule forumData;

	// #region Override Methods

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without this call the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
		// invoked, so the refresh item would never appear.
		setHasOptionsMenu(true);

		// get appContext
		appContext = (ApplicationContext) getActivity().getApplicationContext();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater,
	 * android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// inflate layout
		if (appContext.appearance.colors.PrimaryBgColor.equals("DARK")) {
			// The theme string is compared exactly to "DARK"; any other value, including other
			// casings, gets the light layout.
			return inflater.inflate(R.layout.forum_statistics_dark, null);
		} else {
			return inflater.inflate(R.layout.forum_statistics_light, null);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.support.v4.app.Fragment#onActivityCreated(android.os.Bundle)
	 */
	@Override
	public final void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// get arguments
		moduleId = getArguments().getLong("ARG_MODULE_ID");

		// Get ForumData
		forumData = appContext.accountStore.loadForum(moduleId);

		// find views
		cardView = (CardViewNative) getActivity().findViewById(R.id.card_statistics_stats);
		// Both the card and the empty view start hidden, so only the progress bar shows until the
		// first result decides which one to reveal.
		cardView.setVisibility(View.GONE);
		emptyView = (TextView) getActivity().findViewById(R.id.empty);
		emptyView.setVisibility(View.GONE);

		// load statistics
		statisticsTask = new StatisticsTask();
		statisticsTask.execute();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.support.v4.app.Fragment#onCreateOptionsMenu(android.view.Menu,
	 * android.view.MenuInflater)
	 */
	@Override
	public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		// Inflate the menu; this adds items to the action bar if it is present.
		inflater.inflate(R.menu.forum_statistics_option_menu, menu);
		try {
			MenuItem item = menu.findItem(R.id.menu_refresh);
			// Color.parseColor throws IllegalArgumentException on an unparseable action-bar
			// colour; the catch below logs it and leaves the menu's own icon in place.
			if (ColorUtils.getContrastColor(Color.parseColor(appContext.appearance.colors.ActionBarBgColor)) == Color.WHITE) {
				item.setIcon(R.drawable.ic_refresh_white_24dp);
			} else {
				item.setIcon(R.drawable.ic_refresh_black_24dp);
			}
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.support.v4.app.Fragment#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		// Handle action buttons
		switch (item.getItemId()) {
		case R.id.menu_refresh:
			// A refresh starts only when no task exists or the previous one is FINISHED, so
			// repeated taps while loading do not start overlapping loads.
			if (statisticsTask == null || statisticsTask.status == BackgroundTask.TaskStatus.FINISHED) {
				statisticsTask = new StatisticsTask();
				statisticsTask.execute();
			}
			break;
		default:
			break;
		}

		// The super result is returned even for refresh, so the item is not reported as consumed
		// here.
		return super.onOptionsItemSelected(item);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.support.v4.app.Fragment#onActivityResult(int, int,
	 * android.content.Intent)
	 */
	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		// Request code 111 starts a new task directly, without the running-task check used by the
		// refresh item.
		if (requestCode == 111) {
			statisticsTask = new StatisticsTask();
			statisticsTask.execute();
		}
	}

	// #endregion

	// #region StatisticsTask

	private StatisticsTask statisticsTask;

	/**
	 * Drives one load cycle: onPreExecute shows the progress bar, doInBackground calls
	 * loadStatistics, and onPostExecute builds or replaces the card and hides the bar.
	 */
	private final class StatisticsTask extends BackgroundTask {

		/*
		 * (non-Javadoc)
		 * 
		 * @see com.wellaren.task.BackgroundTask#onPreExecute()
		 */
		@Override
		protected final void onPreExecute() {
			// Show ProgressBar
			try {
				// Any failure here, for example getView() returning null, is only logged, and the
				// load still goes ahead.
				ProgressBar progress = (ProgressBar) getView().findViewById(R.id.progress);
				progress.setVisibility(View.VISIBLE);
			} catch (Exception e) {
				ErrorLogger.log(e);
			}
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see com.wellaren.task.BackgroundTask#doInBackground()
		 */
		@Override
		protected final Object doInBackground() {
			// The value returned here is what onPostExecute casts back to a statistics result; it
			// is null when loadStatistics caught an exception.
			return loadStatistics();
		}

		@Override
		protected final void onCancelled() {
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see com.wellaren.task.BackgroundTask#onPostExecute(java.lang.Object)
		 */
		@Override
		protected final void onPostExecute(Object result) {
			AccountStore.Result<ForumStatistics> statisticsData = (AccountStore.Result<ForumStatistics>) result;

			// getString and the view updates below need an attached fragment; getString throws
			// IllegalStateException when detached, so a late result is dropped.
			if (!isAdded()) {
				return;
			}

			// Success needs all three: a non-null result, its success flag and non-null data;
			// anything else takes the empty-view branch.
			if (statisticsData != null && statisticsData.success && statisticsData.data != null) {
				// A default DecimalFormat uses the default locale's grouping, so a count of 12345
				// shows as "12,345" in an English locale.
				DecimalFormat df = new DecimalFormat();
				List<LabelValue> items = new ArrayList<LabelValue>();
				// Total Threads
				if (statisticsData.data.totalThreads != null) {
					LabelValue item = new LabelValue();
					item.label = getString(R.string.total_threads);
					item.value = df.format(statisticsData.data.totalThreads);
					items.add(item);
				}
				// Total Posts
				if (statisticsData.data.totalPosts != null) {
					LabelValue item = new LabelValue();
					item.label = getString(R.string.total_posts);
					item.value = df.format(statisticsData.data.totalPosts);
					items.add(item);
				}
				// Total Members
				if (statisticsData.data.totalMembers != null) {
					LabelValue item = new LabelValue();
					item.label = getString(R.string.total_members);
					item.value = df.format(statisticsData.data.totalMembers);
					items.add(item);
				}
				// Active Members
				if (statisticsData.data.activeMembers != null) {
					LabelValue item = new LabelValue();
					item.label = getString(R.string.active_members);
					item.value = df.format(statisticsData.data.activeMembers);
					items.add(item);
				}
				// Total Online
				if (statisticsData.data.totalOnline != null) {
					LabelValue item = new LabelValue();
					item.label = getString(R.string.total_online);
					item.value = df.format(statisticsData.data.totalOnline);
					items.add(item);
				}
				// Guest Online
				if (statisticsData.data.guestOnline != null) {
					LabelValue item = new LabelValue();
					item.label = getString(R.string.guest_online);
					item.value = df.format(statisticsData.data.guestOnline);
					items.add(item);
				}
				// If every count was null the list stays empty, and the empty view is shown even
				// though the call succeeded.
				if (items.size() > 0) {
					StatsCard card = new StatsCard(appContext);
					// items must be set before init(), because initChildren iterates it and would
					// throw on null.
					card.items = items;
					card.init();

					// The first result attaches the card. On later loads, when a card is already
					// set, the new card goes through cardView.replaceCard instead.
					if (cardView.getCard() == null) {
						cardView.setCard(card);
					} else {
						cardView.replaceCard(card);
					}

					cardView.setVisibility(View.VISIBLE);
					emptyView.setVisibility(View.GONE);
				} else {
					cardView.setVisibility(View.GONE);
					emptyView.setVisibility(View.VISIBLE);
				}
			} else {
				// show empty view
				cardView.setVisibility(View.GONE);
				emptyView.setVisibility(View.VISIBLE);
				// display exception
				if (statisticsData != null && statisticsData.message != null && statisticsData.message.length() > 0) {
					Toast.makeText(getActivity(), statisticsData.message, Toast.LENGTH_LONG).show();
				}
			}

			// The fade runs only while the fragment still has a view; any exception while finding
			// or animating the bar is logged, not rethrown.
			try {
				if (getView() != null) {
					// Hide Progress Bar
					ProgressBar progress = (ProgressBar) getView().findViewById(R.id.progress);
					Animation hideAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
					// A fade-out that does not fill after leaves the bar visible again when it
					// ends, so the listener sets it to GONE to keep it hidden.
					hideAnimation.setAnimationListener(new HideProgressListener(progress));
					progress.startAnimation(hideAnimation);
				}
			} catch (Exception e) {
				ErrorLogger.log(e);
			}
		}

		// #region Private Methods

		private AccountStore.Result<ForumStatistics> loadStatistics() {
			AccountStore.Result<ForumStatistics> statisticsData = null;
			try {
				// When the cached record has no forumInfo, loadForumInfo runs for the module
				// before statistics are requested; its return value is not kept here.
				if (forumData.forumInfo == null) {
					appContext.accountStore.loadForumInfo(moduleId);
				}

				// Any exception from either account-store call is logged and leaves statisticsData
				// null, which onPostExecute treats as a failure.
				statisticsData = appContext.accountStore.getStatistics(moduleId);
			} catch (Exception ex) {
				// log exception
				ErrorLogger.log(ex);
			}
			return statisticsData;
		}

		// #endregion
	}

	/**
	 * Hide ProgressBar listener
	 */
	final class HideProgressListener implements Animation.AnimationListener {

		private ProgressBar progressBar;

		/**
		 * Holds the bar that the fade-out animation was started on, so onAnimationEnd can hide
		 * that same view.
		 */
		public HideProgressListener(ProgressBar progressBar) {
			this.progressBar = progressBar;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * android.view.animation.Animation.AnimationListener#onAnimationStart
		 * (android.view.animation.Animation)
		 */
		@Override
		public final void onAnimationStart(Animation animation) {

		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * android.view.animation.Animation.AnimationListener#onAnimationRepeat
		 * (android.view.animation.Animation)
		 */
		@Override
		public final void onAnimationRepeat(Animation animation) {

		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * android.view.animation.Animation.AnimationListener#onAnimationEnd
		 * (android.view.animation.Animation)
		 */
		@Override
		public final void onAnimationEnd(Animation animation) {
			progressBar.setVisibility(View.GONE);
		}
	}
	
	// #region Card

	public final class StatsCard extends it.gmariotti.cardslib.library.prototypes.CardWithList {
		/**
		 * Label/value pairs, already formatted, that initChildren turns into rows; set by
		 * onPostExecute before init().
		 */
		List<LabelValue> items;

		private List<ListObject> cardList;

		public StatsCard(Context context) {
			super(context);
		}

		@Override
		protected final List<ListObject> initChildren() {
			// Init cardList
			cardList = new ArrayList<ListObject>();

			for (LabelValue item : items) {
				// Each pair becomes one row with the same list icon, in the order the pairs were
				// added.
				StatsRow row = new StatsRow(this);
				row.label = item.label;
				row.value = item.value;
				row.iconRes = R.drawable.ic_view_list_grey600_18dp;
				cardList.add(row);
			}

			return cardList;
		}

		public final class StatsRow extends it.gmariotti.cardslib.library.prototypes.CardWithList.DefaultListObject {
			public String label;
			public String value;
			public int iconRes;

			public StatsRow(it.gmariotti.cardslib.library.internal.Card card) {
				super(card);
				// Tapping a row toasts its full value, which stays readable even when
				// setupChildView shortens it.
				setOnItemClickListener(new OnItemClickListener() {
					@Override
					public void onItemClick(ListObject caller) {
						StatsRow rowCard = (StatsRow) caller;
						Toast.makeText(appContext, rowCard.value, Toast.LENGTH_LONG).show();
					}
				});
			}

		}

		@Override
		public final View setupChildView(ListObject cardContent, View convertView) {
			TextView labelView = (TextView) convertView.findViewById(R.id.row_label);
			TextView valueView = (TextView) convertView.findViewById(R.id.row_value);
			ImageView iconView = (ImageView) convertView.findViewById(R.id.icon);

			StatsRow r = (StatsRow) cardContent;
			labelView.setText(r.label);
			// Values longer than 20 characters are cut: a 25-character value shows its first 19
			// characters plus "...", while one of exactly 20 shows unchanged.
			if (r.value.length() > 20) {
				valueView.setText(r.value.substring(0, 19) + "...");
			} else {
				valueView.setText(r.value);
			}

			iconView.setImageResource(r.iconRes);
			// The same semi-transparent tint is applied to every row icon, whatever the theme.
			iconView.setColorFilter(Color.argb(200, 60, 178, 239));
			return convertView;
		}

		@Override
		public final int getChildLayoutId() {
			// Row layouts follow the same exact "DARK" comparison as the fragment layout.
			if (appContext.appearance.colors.PrimaryBgColor.equals("DARK")) {
				return R.layout.forum_statistics_cardwithlist_item_dark;
			} else {
				return R.layout.forum_statistics_cardwithlist_item_light;
			}
		}

		@Override
		protected final it.gmariotti.cardslib.library.internal.CardHeader initCardHeader() {
			// The header's title is the statistics string; its avatar URL is left unset here.
			StatsHeaderCard header = new StatsHeaderCard(mContext);
			header.mTitle = getString(R.string.statistics);
			return header;
		}

		@Override
		protected final void initCard() {
			// The card's own empty view is turned off; when there are no rows, onPostExecute shows
			// the fragment's emptyView and builds no card.
			setUseEmptyView(false);
		}

		public final class StatsHeaderCard extends it.gmariotti.cardslib.library.internal.CardHeader {
			public String avatarUrl;

			public StatsHeaderCard(Context context) {
				super(context, R.layout.forum_statistics_cardwithlist_header_info);
			}

			@Override
			public final void setupInnerViewElements(View view) {
				if (view != null) {
					SimpleDraweeView icon = (SimpleDraweeView) view.findViewById(R.id.card_header_ico);
					if (icon != null) {
						// With an empty avatarUrl the header icon is hidden. Otherwise avatarUrl is
						// parsed as the image URI.
						if (TextUtils.isEmpty(avatarUrl)) {
							icon.setVisibility(View.GONE);
						} else {
							try {
								icon.setController(com.facebook.drawee.backends.pipeline.Fresco.newDraweeControllerBuilder()
										.setImageRequest(com.facebook.imagepipeline.request.ImageRequestBuilder.newBuilderWithSource(Uri.parse(avatarUrl)).build())
										.setTapToRetryEnabled(false)
										.setOldController(icon.getController()).build());
							} catch (Exception ex) {
								ErrorLogger.log(ex);
							}
						}
					}

					// The title text is mTitle from initCardHeader, and its colour follows the
					// theme, so it stays readable on either background.
					TextView title = (TextView) view.findViewById(R.id.card_header_title);
					if (title != null) {
						title.setText(mTitle);
						if (appContext.appearance.colors.PrimaryBgColor.equals("DARK")) {
							title.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
						} else {
							title.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
						}
					}
				}

			}
		}
	}

	// #endregion
}
