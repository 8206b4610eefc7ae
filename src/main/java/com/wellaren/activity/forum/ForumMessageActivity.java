package com.wellaren.activity.forum;

import android.support.v7.app.AppCompatActivity;

/** A screen outside the account and statistics screens: it opens with its title, nothing more. */
public class ForumMessageActivity extends AppCompatActivity {
}
