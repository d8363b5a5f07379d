/*
 * Holds one forum module's state: its module id, the feature flags the server reported and the
 * signed-in user. Each feature check returns false while forumInfo is still null, so callers can
 * ask before the server has answered without a null check of their own.
 */
package app.core.model.forum;

/**
 * One forum module's account: the forum's info and the signed-in user, if any.
 */
public class ForumAccount {
    public long moduleId;
    public ForumInfo forumInfo;
    public ForumUser user;

    public ForumAccount(long moduleId) {
        this.moduleId = moduleId;
    }

    public boolean isSignedIn() {
        return user != null;
    }

    public boolean isGuestSearchEnabled() {
        return forumInfo != null && forumInfo.guestSearch;
    }

    public boolean isSignUpEnabled() {
        return forumInfo != null && forumInfo.signUp;
    }

    public boolean isMessageEnabled() {
        return forumInfo != null && forumInfo.messages;
    }

    public boolean isConversationEnabled() {
        return forumInfo != null && forumInfo.conversations;
    }

    public boolean isPeopleEnabled() {
        return forumInfo != null && forumInfo.people;
    }

    public boolean isStatisticsEnabled() {
        return forumInfo != null && forumInfo.statistics;
    }
}
