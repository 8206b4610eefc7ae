/*
 * Base class for the Robolectric tests. Before each test it starts ForumServer on a private copy
 * of its data file and points the app's single forum module at the server's address; afterwards it
 * stops the server and deletes the copy. Tests then adjust the data with setData, store
 * credentials, open MainActivity with startMain, and read or tap the cards through texts and tap.
 * The app and the module are the same objects the app code uses, so changes a test makes to them
 * are what the screens see.
 */
package com.wellaren;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.global.one.world.news.app.R;
import com.wellaren.activity.MainActivity;
import com.wellaren.context.ApplicationContext;
import com.wellaren.model.forum.ForumModule;

import forumserver.ForumServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Starts the forum server stand-in on a copy of its data and points the app's forum at it. */
public abstract class ForumTestSupport {

    protected ForumServer server;
    protected Path data;
    protected ApplicationContext app;
    protected ForumModule forum;

    @Before
    public void startServer() throws Exception {
        this.data = Files.createTempFile("forum", ".properties");
        // A temporary copy for each test lets setData change flags without touching the file that
        // other tests start from.
        Files.copy(Paths.get("stubs/forumserver/forum.properties"), this.data, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        this.server = new ForumServer(this.data, 0);
        this.app = (ApplicationContext) RuntimeEnvironment.getApplication();
        // This is the same module object the account store hands out, so changing its url
        // redirects every call the app makes.
        this.forum = this.app.accountStore.loadForum(this.app.forumModuleId);
        this.forum.url = this.server.url();
    }

    @After
    public void stopServer() throws Exception {
        this.server.stop();
        Files.deleteIfExists(this.data);
    }

    /** Sets one entry of the server's data file. */
    protected void setData(final String key, final String value) throws java.io.IOException {
        // Rewrites the whole file: it loads it, changes one key and stores it again, and
        // Properties.store drops any comments the file had.
        final java.util.Properties properties = new java.util.Properties();
        try (java.io.InputStream in = Files.newInputStream(this.data)) {
            properties.load(in);
        }
        properties.setProperty(key, value);
        try (java.io.OutputStream out = Files.newOutputStream(this.data)) {
            properties.store(out, null);
        }
    }

    /** Stores the credentials the app signs in with when it opens. */
    protected void storeCredentials(final String username, final String password) {
        this.app.credentials.setUsername(this.forum, username);
        this.app.credentials.setPassword(this.forum, password);
    }

    /** Starts the app and waits until the account screen shows its cards. */
    protected MainActivity startMain() throws InterruptedException {
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> activity.findViewById(R.id.card_account) != null
                && activity.findViewById(R.id.card_account).getVisibility() == View.VISIBLE);
        return activity;
    }

    /** Runs the main looper and its clock until the condition holds; background tasks run meanwhile. */
    public static void waitFor(final BooleanSupplier condition) throws InterruptedException {
        // Runs up to 1000 rounds. Each round advances the looper clock by 10 ms and sleeps 10 ms
        // of real time so that the BackgroundTask worker thread can progress, which allows about
        // 10 seconds before giving up.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
            Thread.sleep(10);
        }
        // A last idle runs anything the final round posted, and then the condition is checked once
        // more.
        shadowOf(Looper.getMainLooper()).idle();
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }

    /** The header title and then each row's label ("label=value" where a value shows). */
    public static List<String> texts(final View card) {
        final List<String> texts = new ArrayList<>();
        final ViewGroup group = (ViewGroup) card;
        for (int i = 0; i < group.getChildCount(); i++) {
            final View child = group.getChildAt(i);
            final TextView title = child.findViewById(R.id.card_header_title);
            // A child holding a header title counts as the header; every other child must have
            // row_label and row_value, or this throws.
            if (title != null) {
                texts.add(title.getText().toString());
            } else {
                final String value = ((TextView) child.findViewById(R.id.row_value)).getText().toString();
                texts.add(((TextView) child.findViewById(R.id.row_label)).getText() + (value.isEmpty() ? "" : "=" + value));
            }
        }
        return texts;
    }

    /** Taps the card's row with this label. */
    public static void tap(final View card, final String label) {
        final ViewGroup group = (ViewGroup) card;
        for (int i = 0; i < group.getChildCount(); i++) {
            final TextView row = group.getChildAt(i).findViewById(R.id.row_label);
            if (row != null && row.getText().toString().equals(label)) {
                // The click goes to the row view that contains the label, not to the label itself.
                group.getChildAt(i).performClick();
                return;
            }
        }
        throw new AssertionError("no row " + label + " in " + texts(card));
    }
}
