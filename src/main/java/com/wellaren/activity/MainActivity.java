/*
 * Hosts the forum account screen as the whole content of the window and rebuilds it whenever the
 * account may have changed: at first start, after a sign-in or sign-up returns successfully, and
 * when the screen reports a sign-out. Each rebuild creates a new ForumAccountFragment for the
 * configured module id, which replaces the old one.
 */
package com.wellaren.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.wellaren.context.ApplicationContext;
import com.wellaren.forum.account.ForumAccountFragment;

/** The app's start: the account screen of the forum module named in the settings. */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the fragment manager restores the existing fragment, so a new one is added
        // only on a fresh start.
        if (savedInstanceState == null) {
            showAccount();
        }
    }

    /** Called when the user signs out: the account screen is made anew for the new state. */
    public void onAccountChanged() {
        showAccount();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 3 is sign-in and 7 sign-up, both started by the account screen.
        if ((requestCode == 3 || requestCode == 7) && resultCode == RESULT_OK) {
            showAccount();
        }
    }

    private void showAccount() {
        final Bundle arguments = new Bundle();
        arguments.putLong("ARG_MODULE_ID", ((ApplicationContext) getApplication()).forumModuleId);
        final ForumAccountFragment fragment = new ForumAccountFragment();
        fragment.setArguments(arguments);
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
    }
}
