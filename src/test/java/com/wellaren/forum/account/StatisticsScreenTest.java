package com.wellaren.forum.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.global.one.world.news.app.R;
import com.sun.net.httpserver.HttpServer;
import com.wellaren.ForumTestSupport;
import com.wellaren.activity.forum.ForumStatisticsActivity;
import com.wellaren.model.forum.ForumModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** The statistics screen in ForumStatisticsActivity, against the forum server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class StatisticsScreenTest extends ForumTestSupport {

    private ForumStatisticsActivity open() {
        return Robolectric.buildActivity(ForumStatisticsActivity.class,
                new Intent().putExtra("ARG_MODULE_ID", this.forum.id)).setup().get();
    }

    private static View card(final Activity activity) {
        return activity.findViewById(R.id.card_statistics_stats);
    }

    private static void waitForCard(final Activity activity) throws InterruptedException {
        waitFor(() -> card(activity).getVisibility() == View.VISIBLE);
    }

    /** Serves one fixed answer, for what the stand-in never answers. */
    private HttpServer answering(final String json) throws Exception {
        final HttpServer fake = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        fake.createContext("/", exchange -> {
            final byte[] body = json.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        fake.start();
        this.forum.url = "http://127.0.0.1:" + fake.getAddress().getPort();
        this.forum.forumInfo = new ForumModule.ForumInfo();
        return fake;
    }

    @Test
    public void showsTheServersNumbersGroupedByTheLocale() throws Exception {
        setData("thread.3", String.join(",", java.util.Collections.nCopies(1234, "carol")));
        final ForumStatisticsActivity activity = open();
        waitForCard(activity);
        assertEquals("1", this.forum.forumInfo.signUpEnabled);
        assertEquals(Arrays.asList("Statistics", "Threads=3", "Posts=1,238", "Members=3", "Active members=3",
                "Online=0", "Guests online=1"), texts(card(activity)));
        assertEquals(View.GONE, activity.findViewById(R.id.empty).getVisibility());
    }

    @Test
    public void refreshAndResult111ReloadWithTheIconByContrast() throws Exception {
        this.app.appearance.colors.ActionBarBgColor = "#FFFFFF";
        final ForumStatisticsActivity activity = open();
        waitForCard(activity);
        assertEquals(R.drawable.ic_refresh_black_24dp,
                shadowOf(shadowOf(activity).getOptionsMenu().findItem(R.id.menu_refresh).getIcon()).getCreatedFromResId());
        setData("member.4", "dave:diver");
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        waitFor(() -> texts(card(activity)).contains("Members=4"));
        setData("thread.3", "dave");
        activity.getSupportFragmentManager().getFragments().get(0).onActivityResult(111, Activity.RESULT_OK, null);
        waitFor(() -> texts(card(activity)).contains("Threads=3"));
    }

    @Test
    public void longValuesAreCutAndATapToastsTheWholeValue() throws Exception {
        final HttpServer fake = answering("{\"success\":true,\"totalPosts\":123456789012345678,\"totalMembers\":12345678901234}");
        try {
            final ForumStatisticsActivity activity = open();
            waitForCard(activity);
            assertEquals(Arrays.asList("Statistics", "Posts=123,456,789,012,345...", "Members=12,345,678,901,234"),
                    texts(card(activity)));
            tap(card(activity), "Posts");
            assertEquals("123,456,789,012,345,678", ShadowToast.getTextOfLatestToast());
        } finally {
            fake.stop(0);
        }
    }

    @Test
    public void noStatisticsOrAFailedFetchShowTheEmptyView() throws Exception {
        final HttpServer fake = answering("{\"success\":true}");
        try {
            final ForumStatisticsActivity activity = open();
            waitFor(() -> activity.findViewById(R.id.empty).getVisibility() == View.VISIBLE);
            assertEquals(View.GONE, card(activity).getVisibility());
            assertNull(ShadowToast.getTextOfLatestToast());
        } finally {
            fake.stop(0);
        }
        this.forum.url = this.server.url() + "/nowhere";
        final ForumStatisticsActivity failed = open();
        waitFor(() -> failed.findViewById(R.id.empty).getVisibility() == View.VISIBLE);
        assertEquals("No such page: /nowhere/statistics", ShadowToast.getTextOfLatestToast());
    }
}
