/*
 * Drives the account screen end to end. Each test opens MainActivity through startMain, with the
 * server data and stored credentials set beforehand, and compares the rows of the account and
 * forum cards as texts lists. Started screens are read back from Robolectric's queues of started
 * intents, and sign-in is played through a real ForumSignInActivity whose result is handed back to
 * MainActivity. Some tests change the shared module or appearance in memory between two startMain
 * calls to check that the next screen picks up the change.
 */
package com.wellaren.forum.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.SearchView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.global.one.world.news.app.R;
import com.wellaren.ForumTestSupport;
import com.wellaren.activity.MainActivity;
import com.wellaren.activity.forum.ForumConversationActivity;
import com.wellaren.activity.forum.ForumMessageActivity;
import com.wellaren.activity.forum.ForumPeopleActivity;
import com.wellaren.activity.forum.ForumProfileActivity;
import com.wellaren.activity.forum.ForumSearchActivity;
import com.wellaren.activity.forum.ForumSignInActivity;
import com.wellaren.activity.forum.ForumSignUpActivity;
import com.wellaren.activity.forum.ForumStatisticsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

/** The account screen in MainActivity, against the forum server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountScreenTest extends ForumTestSupport {

    private static View account(final Activity activity) {
        return activity.findViewById(R.id.card_account);
    }

    private static View forumCard(final Activity activity) {
        return activity.findViewById(R.id.card_forum);
    }

    /**
     * Pops the next started intent from Robolectric's queue, so each call consumes one.
     */
    private Intent nextStarted() {
        return shadowOf(this.app).getNextStartedActivity();
    }

    /**
     * When signed out, the first load fetches the forum info, where the copied data has sign-up
     * on, so both Sign in and Sign up show. The progress view ends GONE and the header still loads
     * an image.
     */
    @Test
    public void opensSignedOutWithForumInfoAndFadesTheProgressOut() throws Exception {
        final MainActivity activity = startMain();
        assertEquals("1", this.forum.forumInfo.signUpEnabled);
        assertEquals(Arrays.asList("Account", "Sign in", "Sign up"), texts(account(activity)));
        assertEquals(Arrays.asList("Forum", "People", "Statistics"), texts(forumCard(activity)));
        waitFor(() -> activity.findViewById(R.id.progress).getVisibility() == View.GONE);
        final SimpleDraweeView avatar = account(activity).findViewById(R.id.card_header_ico);
        waitFor(() -> avatar.getHierarchy().hasImage());
    }

    /**
     * Credentials stored before start make the first load sign in: the header title becomes the
     * username and the member rows replace the guest ones.
     */
    @Test
    public void opensSignedInWithStoredCredentialsAndTheirAvatar() throws Exception {
        storeCredentials("alice", "wonderland");
        final MainActivity activity = startMain();
        assertEquals(Arrays.asList("alice", "Messages", "Conversations", "Profile", "Sign out"), texts(account(activity)));
        final SimpleDraweeView avatar = account(activity).findViewById(R.id.card_header_ico);
        waitFor(() -> avatar.getHierarchy().hasImage());
    }

    /**
     * Only the exact text DARK selects the dark colours, and lower-case dark falls back to light.
     * Each startMain builds a new activity that reads the changed value.
     */
    @Test
    public void darkThemePicksTheDarkLayoutsAndAnythingElseTheLight() throws Exception {
        this.app.appearance.colors.PrimaryBgColor = "DARK";
        assertTheme(startMain(), R.color.theme_dark_bg, R.color.theme_dark_title);
        this.app.appearance.colors.PrimaryBgColor = "dark";
        assertTheme(startMain(), R.color.theme_light_bg, R.color.theme_light_title);
    }

    private void assertTheme(final MainActivity activity, final int background, final int text) {
        // Fragment 0 is the account fragment that MainActivity placed in android.R.id.content, and
        // its root view carries the theme background.
        final View screen = activity.getSupportFragmentManager().getFragments().get(0).getView();
        assertEquals(this.app.getResources().getColor(background), ((ColorDrawable) screen.getBackground()).getColor());
        // Child 0 is the card header, so child 1 is the first row.
        final TextView row = ((ViewGroup) account(activity)).getChildAt(1).findViewById(R.id.row_label);
        assertEquals(this.app.getResources().getColor(text), row.getCurrentTextColor());
    }

    /**
     * With the four flags off, a guest sees only Sign in and Statistics. A member sees People even
     * with guest people off, while Messages and Conversations stay hidden because the server still
     * reports them off. peopleDisabled, a module setting, hides People for members too once the
     * screen is rebuilt.
     */
    @Test
    public void rowsFollowTheForumFlags() throws Exception {
        setData("signUpEnabled", "0");
        setData("messagesEnabled", "0");
        setData("conversationsEnabled", "0");
        setData("guestPeopleEnabled", "0");
        MainActivity activity = startMain();
        assertEquals(Arrays.asList("Account", "Sign in"), texts(account(activity)));
        assertEquals(Arrays.asList("Forum", "Statistics"), texts(forumCard(activity)));

        this.forum.forumInfo = null;
        storeCredentials("bob", "builder");
        final MainActivity signedIn = startMain();
        assertEquals(Arrays.asList("bob", "Profile", "Sign out"), texts(account(signedIn)));
        assertEquals(Arrays.asList("Forum", "People", "Statistics"), texts(forumCard(signedIn)));

        this.forum.peopleDisabled = true;
        signedIn.onAccountChanged();
        waitFor(() -> texts(forumCard(signedIn)).equals(Arrays.asList("Forum", "Statistics")));
    }

    /**
     * Each row starts its screen through the plain started-intent queue, and the module id is the
     * configured 1. Profile also carries the member's name and the server's user id 1.
     */
    @Test
    public void signedInRowsStartTheirScreens() throws Exception {
        storeCredentials("alice", "wonderland");
        final MainActivity activity = startMain();
        tap(account(activity), "Messages");
        Intent intent = nextStarted();
        assertEquals(ForumMessageActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(1L, intent.getLongExtra("ARG_MODULE_ID", 0));
        tap(account(activity), "Conversations");
        assertEquals(ForumConversationActivity.class.getName(), nextStarted().getComponent().getClassName());
        tap(account(activity), "Profile");
        intent = nextStarted();
        assertEquals(ForumProfileActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("alice", intent.getStringExtra("ARG_USER_NAME"));
        assertEquals("1", intent.getStringExtra("ARG_USER_ID"));
        tap(forumCard(activity), "People");
        assertEquals(ForumPeopleActivity.class.getName(), nextStarted().getComponent().getClassName());
        tap(forumCard(activity), "Statistics");
        intent = nextStarted();
        assertEquals(ForumStatisticsActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(1L, intent.getLongExtra("ARG_MODULE_ID", 0));
    }

    /**
     * Sign in and Sign up are started for a result with request codes 3 and 7, the codes on which
     * MainActivity.onActivityResult rebuilds.
     */
    @Test
    public void signInAndSignUpStartForResultThroughTheActivity() throws Exception {
        final MainActivity activity = startMain();
        tap(account(activity), "Sign in");
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ForumSignInActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(3, started.requestCode);
        assertEquals(1L, started.intent.getLongExtra("ARG_MODULE_ID", 0));
        tap(account(activity), "Sign up");
        started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ForumSignUpActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(7, started.requestCode);
    }

    private static IntentForResult tapSignIn(final MainActivity main) {
        tap(account(main), "Sign in");
        return shadowOf(main).getNextStartedActivityForResult();
    }

    /**
     * Builds a fresh sign-in screen from the started intent, so it gets the same ARG_MODULE_ID,
     * then fills both fields and presses the button; callers may reuse one intent for several
     * attempts.
     */
    private static ForumSignInActivity fillSignIn(final IntentForResult started, final String name, final String password) {
        final ForumSignInActivity signIn = Robolectric.buildActivity(ForumSignInActivity.class, started.intent).setup().get();
        ((EditText) signIn.findViewById(R.id.username)).setText(name);
        ((EditText) signIn.findViewById(R.id.password)).setText(password);
        signIn.findViewById(R.id.sign_in).performClick();
        return signIn;
    }

    @Test
    public void signingInShowsTheMemberBackInMainActivity() throws Exception {
        final MainActivity main = startMain();
        final IntentForResult started = tapSignIn(main);
        final ForumSignInActivity signIn = fillSignIn(started, "alice", "wonderland");
        // Sign-in finishes only after the background task answers, so the test waits for it.
        waitFor(signIn::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(signIn).getResultCode());
        assertEquals("wonderland", this.app.credentials.getPassword(this.forum));
        // Hands RESULT_OK back to MainActivity as if the sign-in screen had returned. Robolectric
        // matches the intent to request code 3, which makes MainActivity rebuild the account
        // screen.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, null);
        waitFor(() -> texts(account(main)).equals(Arrays.asList("alice", "Messages", "Conversations", "Profile", "Sign out")));
    }

    @Test
    public void signInRefusesAnEmptyFieldAndSaysWhyAWrongPasswordFails() throws Exception {
        final IntentForResult started = tapSignIn(startMain());
        final ForumSignInActivity empty = fillSignIn(started, "alice", "");
        // The error text comes from R.string.required, and the early return leaves nothing stored,
        // so the username is still null.
        assertEquals("Required", ((EditText) empty.findViewById(R.id.password)).getError().toString());
        assertNull(this.app.credentials.getUsername(this.forum));

        final ForumSignInActivity wrong = fillSignIn(started, "alice", "rabbit");
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // The toast shows the server's own message for the refused sign-in, and the screen stays
        // open.
        assertEquals("Wrong password for alice", ShadowToast.getTextOfLatestToast());
        assertFalse(wrong.isFinishing());
        assertFalse(this.forum.isSignedIn());
    }

    @Test
    public void signOutAsksFirstAndYesSignsOutEverywhere() throws Exception {
        storeCredentials("alice", "wonderland");
        final MainActivity main = startMain();
        tap(account(main), "Sign out");
        // The negative button keeps the member signed in with the credentials intact.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(() -> !ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertTrue(this.forum.isSignedIn());
        assertEquals("alice", this.app.credentials.getUsername(this.forum));

        tap(account(main), "Sign out");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> texts(account(main)).equals(Arrays.asList("Account", "Sign in", "Sign up")));
        assertNull(this.app.credentials.getUsername(this.forum));
        assertNull(this.app.credentials.getPassword(this.forum));
        // The positive button clears the stored credentials and the session, and the rows go back
        // to the guest set; the server then counts nobody online.
        assertNull(this.app.accountStore.sessionId);
        assertEquals(0L, (long) this.app.accountStore.getStatistics(this.forum.id).data.totalOnline);
    }

    @Test
    public void refreshReloadsBothCardsOneLoadAtATimeAndResult111Reloads() throws Exception {
        final MainActivity main = startMain();
        // Counts account-card rebuilds: each rebuild adds a new header, which is the one child
        // holding card_header_title.
        final AtomicInteger loads = new AtomicInteger();
        ((ViewGroup) account(main)).setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(final View parent, final View child) {
                loads.addAndGet(child.findViewById(R.id.card_header_title) != null ? 1 : 0);
            }

            @Override
            public void onChildViewRemoved(final View parent, final View child) {
            }
        });
        // These flags are changed only on the module in memory, and the rebuilt cards must reflect
        // them.
        this.forum.forumInfo.signUpEnabled = "0";
        this.forum.forumInfo.guestPeopleEnabled = "0";
        shadowOf(main).clickMenuItem(R.id.menu_refresh);
        // A second refresh while the first load runs must not start another load; the sleep and
        // the second wait confirm that no late load arrives.
        shadowOf(main).clickMenuItem(R.id.menu_refresh);
        waitFor(() -> loads.get() == 1);
        Thread.sleep(200);
        waitFor(() -> loads.get() == 1);
        assertEquals(Arrays.asList("Account", "Sign in"), texts(account(main)));
        assertEquals(Arrays.asList("Forum", "Statistics"), texts(forumCard(main)));

        // Request code 111 makes the fragment reload even with a cancelled result.
        main.getSupportFragmentManager().getFragments().get(0).onActivityResult(111, Activity.RESULT_CANCELED, null);
        waitFor(() -> loads.get() == 2);
    }

    private MenuItem searchItem(final MainActivity main) {
        return shadowOf(main).getOptionsMenu().findItem(R.id.menu_search);
    }

    @Test
    public void searchShowsForGuestSearchOrAMemberOnlyInMainActivityWithIconsByContrast() throws Exception {
        // By ColorUtils, #FFEB3B has brightness 220, so the icons are black; #3F51B5 later gives
        // 87, so they are white.
        this.app.appearance.colors.ActionBarBgColor = "#FFEB3B";
        final MainActivity guest = startMain();
        assertFalse(searchItem(guest).isVisible());
        // Guests see search only once the module's guestSearchEnabled is 1 and the menu has been
        // refreshed.
        this.forum.forumInfo.guestSearchEnabled = "1";
        shadowOf(guest).clickMenuItem(R.id.menu_refresh);
        waitFor(() -> searchItem(guest).isVisible());
        assertEquals(R.drawable.ic_search_black_24dp, shadowOf(searchItem(guest).getIcon()).getCreatedFromResId());
        assertEquals(R.drawable.ic_refresh_black_24dp,
                shadowOf(shadowOf(guest).getOptionsMenu().findItem(R.id.menu_refresh).getIcon()).getCreatedFromResId());

        this.forum.forumInfo.guestSearchEnabled = "0";
        this.app.appearance.colors.ActionBarBgColor = "#3F51B5";
        storeCredentials("alice", "wonderland");
        final MainActivity member = startMain();
        // A member sees search even with guest search off.
        assertTrue(searchItem(member).isVisible());
        assertEquals(R.drawable.ic_search_white_24dp, shadowOf(searchItem(member).getIcon()).getCreatedFromResId());

        final ForumSearchActivity other = Robolectric.buildActivity(ForumSearchActivity.class).setup().get();
        final ForumAccountFragment fragment = new ForumAccountFragment();
        fragment.setArguments(member.getSupportFragmentManager().getFragments().get(0).getArguments());
        // The same fragment with the member's arguments, hosted in another activity, keeps search
        // hidden; commitNow attaches it at once.
        other.getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commitNow();
        waitFor(() -> account(other).getVisibility() == View.VISIBLE);
        assertFalse(shadowOf(other).getOptionsMenu().findItem(R.id.menu_search).isVisible());
    }

    @Test
    public void submittingASearchStartsTheSearchScreenAndCollapsesTheField() throws Exception {
        storeCredentials("alice", "wonderland");
        final MenuItem search = searchItem(startMain());
        // Setting the query with submit true starts the search screen with the query and module
        // id, and the field collapses afterwards.
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("cats", true);
        final Intent intent = nextStarted();
        assertEquals(ForumSearchActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("cats", intent.getStringExtra("ARG_SEARCH_QUERY"));
        assertEquals(1L, intent.getLongExtra("ARG_MODULE_ID", 0));
        assertFalse(search.isActionViewExpanded());
    }
}
