package app.core.model.forum;

/**
 * The user signed in to a forum.
 */
public class ForumUser {
    public String userId;
    public String userName;
    public String avatarUrl;
}
