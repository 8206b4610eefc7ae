/*
 * Holds one forum's server address and flags, plus what the server reported: forumInfo from the
 * info call and account from a successful sign-in. The can... checks read forumInfo and are false
 * while it is null.
 */
package com.wellaren.model.forum;

/**
 * One forum of the app: where its server is, what the server says of it (forumInfo) and who is
 * signed in to it (account). account is null while signed out; forumInfo is null until loaded.
 */
public final class ForumModule {

    public final long id;
    /**
     * The url is mutable, so the module can be pointed at another server; every server call reads
     * it afresh.
     */
    public String url;
    public boolean peopleDisabled;
    public ForumInfo forumInfo;
    public Account account;

    public ForumModule(final long id, final String url, final boolean peopleDisabled) {
        this.id = id;
        this.url = url;
        this.peopleDisabled = peopleDisabled;
    }

    public boolean isSignedIn() {
        return this.account != null;
    }

    public boolean isPeopleDisabled() {
        return this.peopleDisabled;
    }

    /** Whether guests may search the forum. */
    public boolean canSearch() {
        // Only the exact text 1 enables a feature; null, 0 or any other value disables it, so an
        // unloaded forumInfo hides the feature.
        return this.forumInfo != null && "1".equals(this.forumInfo.guestSearchEnabled);
    }

    public boolean canMessage() {
        return this.forumInfo != null && "1".equals(this.forumInfo.messagesEnabled);
    }

    public boolean canConversation() {
        return this.forumInfo != null && "1".equals(this.forumInfo.conversationsEnabled);
    }

    /** The signed-in member. */
    public static final class Account {
        public String userId;
        public String username;
        public String avatarUrl;
    }

    /** The forum's settings, each "1" or "0" as the server sends them. */
    public static final class ForumInfo {
        public String signUpEnabled;
        public String guestPeopleEnabled;
        public String guestSearchEnabled;
        public String messagesEnabled;
        public String conversationsEnabled;
    }
}
