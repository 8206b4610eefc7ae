/*
 * Collects a username and password, stores them in preferences and in the account store, then asks
 * the server on a background task whether they sign in. The answer comes back on the main thread.
 * If the module now has an account, the screen ends with RESULT_OK, which MainActivity turns into
 * a fresh account screen. Otherwise the server's or the exception's message is shown in a toast
 * and the screen stays open.
 */
package com.wellaren.activity.forum;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.global.one.world.news.app.R;
import com.wellaren.context.ApplicationContext;
import com.wellaren.manager.AccountStore;
import com.wellaren.model.forum.ForumModule;
import com.wellaren.task.BackgroundTask;
import com.wellaren.util.ErrorLogger;

/**
 * Signs in to the intent's forum module with a username and password. RESULT_OK once the module
 * has an account; otherwise it says why and stays.
 */
public class ForumSignInActivity extends AppCompatActivity {

    private ApplicationContext applicationContext;
    private ForumModule forumModule;
    private EditText username, password;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forum_sign_in);
        this.applicationContext = (ApplicationContext) getApplicationContext();
        // The module id comes from the intent's ARG_MODULE_ID, or 0 when that is missing.
        // loadForum answers with the app's single module only when the id matches it.
        this.forumModule = this.applicationContext.accountStore.loadForum(getIntent().getLongExtra("ARG_MODULE_ID", 0));
        this.username = (EditText) findViewById(R.id.username);
        this.password = (EditText) findViewById(R.id.password);
        findViewById(R.id.sign_in).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                signIn();
            }
        });
    }

    private void signIn() {
        final String name = this.username.getText().toString();
        final String secret = this.password.getText().toString();
        // If a field is empty, the Required error goes on the first empty one (username before
        // password) and the method returns before anything is stored.
        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(secret)) {
            (TextUtils.isEmpty(name) ? this.username : this.password).setError(getString(R.string.required));
            return;
        }
        // Credentials are saved before the server is asked, so a wrong password still leaves them
        // stored.
        this.applicationContext.credentials.setUsername(this.forumModule, name);
        this.applicationContext.credentials.setPassword(this.forumModule, secret);
        this.applicationContext.accountStore.saveCredentials(name, secret);
        new SignInTask().execute();
    }

    private final class SignInTask extends BackgroundTask {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Object doInBackground() {
            try {
                return applicationContext.accountStore.loadAccount(forumModule.id);
            } catch (final Exception ex) {
                ErrorLogger.log(ex);
                final AccountStore.Result<ForumModule.Account> failed = new AccountStore.Result<ForumModule.Account>();
                failed.message = ex.getMessage();
                return failed;
            }
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(final Object result) {
            // Success is read from the module, which loadAccount fills only on a successful
            // answer, rather than from the Result itself.
            if (forumModule.isSignedIn()) {
                setResult(RESULT_OK);
                finish();
            } else {
                Toast.makeText(ForumSignInActivity.this, ((AccountStore.Result<?>) result).message, Toast.LENGTH_LONG).show();
            }
        }
    }
}
