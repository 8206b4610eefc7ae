/*
 * Sets up the process-wide state that every screen reads. Fresco is started with Java-only image
 * handling, then the stored credentials and res/raw/settings.json are read. The settings provide
 * the colours in appearance and the single forum module; the account store is built around that
 * module and its id is kept in forumModuleId. Any failure while reading the settings stops the app
 * from starting.
 */
package com.wellaren.context;

import android.app.Application;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.ImageTranscoderType;
import com.facebook.imagepipeline.core.MemoryChunkType;
import com.global.one.world.news.app.R;
import com.wellaren.manager.AccountStore;
import com.wellaren.manager.Credentials;
import com.wellaren.model.forum.ForumModule;

import org.json.JSONObject;

import java.io.InputStream;
import java.util.Scanner;

/** The app: its appearance and its forum module, read from res/raw/settings.json, and Fresco. */
public class ApplicationContext extends Application {

    public Appearance appearance;
    public AccountStore accountStore;
    public Credentials credentials;
    /** The id of the forum module that the app opens on. */
    public long forumModuleId;

    @Override
    public void onCreate() {
        super.onCreate();
        // Buffer memory, the Java transcoder and disabled native code keep Fresco away from native
        // libraries.
        Fresco.initialize(this, ImagePipelineConfig.newBuilder(this)
                .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
                .setImageTranscoderType(ImageTranscoderType.JAVA_TRANSCODER)
                .experiment().setNativeCodeDisabled(true)
                .build());
        this.credentials = new Credentials(this);
        try (InputStream in = getResources().openRawResource(R.raw.settings);
             Scanner scanner = new Scanner(in, "UTF-8")) {
            // The \A delimiter makes the whole resource one token, so next() returns the entire
            // file.
            final JSONObject settings = new JSONObject(scanner.useDelimiter("\\A").next());
            final JSONObject colors = settings.getJSONObject("colors");
            this.appearance = new Appearance();
            this.appearance.colors.PrimaryBgColor = colors.getString("PrimaryBgColor");
            this.appearance.colors.ActionBarBgColor = colors.getString("ActionBarBgColor");
            final JSONObject forum = settings.getJSONObject("forum");
            this.forumModuleId = forum.getLong("id");
            // A missing url, peopleDisabled or id makes the getters throw JSONException, which
            // ends up in the catch below.
            this.accountStore = new AccountStore(new ForumModule(this.forumModuleId, forum.getString("url"),
                    forum.getBoolean("peopleDisabled")));
        } catch (final Exception ex) {
            throw new IllegalStateException("res/raw/settings.json cannot be read", ex);
        }
    }

    /**
     * These fields are public and mutable; the tests change them before starting a screen, and
     * that screen then reads the new values.
     */
    public static final class Appearance {
        public final Colors colors = new Colors();

        public static final class Colors {
            /** "DARK" for the dark theme; anything else is light. */
            public String PrimaryBgColor;
            /** The action bar's colour, as Color.parseColor reads it. */
            public String ActionBarBgColor;
        }
    }
}
