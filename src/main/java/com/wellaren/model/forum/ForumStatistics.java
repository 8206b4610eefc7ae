/*
 * Holds the counts from the statistics call; they are boxed Long so that a missing count stays
 * null, distinct from a real 0.
 */
package com.wellaren.model.forum;

/** A forum's statistics; a number the server did not send stays null. */
public final class ForumStatistics {
    public Long totalThreads;
    public Long totalPosts;
    public Long totalMembers;
    public Long activeMembers;
    public Long totalOnline;
    public Long guestOnline;
}
