package app.core.model.forum;

/**
 * What a forum server says about itself: which features it offers.
 */
public class ForumInfo {
    public boolean guestSearch;
    public boolean signUp;
    public boolean messages;
    public boolean conversations;
    public boolean people;
    public boolean statistics;
}
