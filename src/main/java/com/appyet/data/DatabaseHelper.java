/*
 * Maps three SQLite tables to Module, Feed and FeedItem objects. Every item list goes through
 * list(), which adds the deleted filter, the optional unread filter, a caller's WHERE fragment,
 * the sort order and LIMIT/OFFSET. moduleWhere turns a module into such a fragment by its type,
 * and in() expands id lists into placeholders. Each fragment helper appends its bound values to a
 * shared args list in the same order as its '?' marks. items() turns any result into FeedItems
 * with their Feed attached.
 */
package com.appyet.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.appyet.context.ApplicationContext;
import com.appyet.context.Settings;
import com.appyet.metadata.Metadata;
import com.appyet.metadata.MetadataModule;
import com.appyet.metadata.MetadataModuleFeed;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.feed.model.FeedGroupData;

/**
 * The app's SQLite database of modules, feeds and their items. Item lists leave deleted rows out and
 * follow the hide-read and sort order settings.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * Indexed by Settings.getSortOrder(), which must be 0, 1 or 2: newest first, oldest first, or
     * title ignoring case. Each ends on FeedItemId, so rows with equal dates or titles keep one
     * fixed order across LIMIT/OFFSET pages.
     */
    private static final String[] ORDERS = {"PubDate DESC, FeedItemId DESC", "PubDate ASC, FeedItemId ASC",
            "Title COLLATE NOCASE ASC, FeedItemId ASC"};
    private final ApplicationContext appContext;

    public DatabaseHelper(ApplicationContext appContext) {
        super(appContext, "feeds.db", null, 1);
        this.appContext = appContext;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE Module (ModuleId INTEGER PRIMARY KEY AUTOINCREMENT, Guid TEXT, Name TEXT, Type TEXT,"
                + " Layout TEXT, JsonData TEXT, IsActive INTEGER DEFAULT 1)");
        db.execSQL("CREATE TABLE Feed (FeedId INTEGER PRIMARY KEY AUTOINCREMENT, ModuleId INTEGER, Guid TEXT, Link TEXT,"
                + " Title TEXT)");
        // UNIQUE (FeedId, Guid) lets insertFeedItem skip an article its feed already delivered;
        // the same guid under another feed is still allowed.
        db.execSQL("CREATE TABLE FeedItem (FeedItemId INTEGER PRIMARY KEY AUTOINCREMENT, FeedId INTEGER, Guid TEXT,"
                + " Title TEXT, Link TEXT, Description TEXT, PubDate INTEGER, EnclosureLink TEXT,"
                + " EnclosureDuration INTEGER, EnclosureCurrentPosition INTEGER, Thumbnail TEXT, IsRead INTEGER DEFAULT 0,"
                + " IsStar INTEGER DEFAULT 0, IsDeleted INTEGER DEFAULT 0, UNIQUE (FeedId, Guid))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** Inserts the metadata's modules and feeds when the database holds no module yet. */
    public void fillFromMetadata(Metadata metadata) {
        SQLiteDatabase db = getWritableDatabase();
        // Any existing module row counts as filled, so metadata is applied once and later metadata
        // is not merged in.
        if (metadata == null || DatabaseUtils.queryNumEntries(db, "Module") > 0)
            return;
        // insertModule and insertFeed fetch getWritableDatabase() themselves and get this same
        // connection, so their inserts join this transaction and either all land or none do.
        db.beginTransaction();
        try {
            for (MetadataModule mm : metadata.MetadataModules) {
                Module m = new Module();
                // The metadata's own id is kept so each metadata feed's ModuleId below points at
                // the right row.
                m.setModuleId(mm.Id);
                m.setGuid(mm.Guid);
                m.setName(mm.Name);
                m.setType(mm.Type);
                m.setLayout(mm.Layout);
                m.setJsonData(mm.JsonData);
                insertModule(m);
            }
            for (MetadataModuleFeed mf : metadata.MetadataModuleFeeds) {
                Feed f = new Feed();
                f.setModuleId(mf.ModuleId);
                f.setGuid(mf.Guid);
                f.setLink(mf.Link);
                f.setTitle(mf.Title);
                insertFeed(f);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public long insertModule(Module m) {
        ContentValues v = new ContentValues();
        // A null id leaves the column out so AUTOINCREMENT picks one; a set id is inserted as
        // given.
        if (m.getModuleId() != null)
            v.put("ModuleId", m.getModuleId());
        v.put("Guid", m.getGuid());
        v.put("Name", m.getName());
        v.put("Type", m.getType());
        v.put("Layout", m.getLayout());
        v.put("JsonData", m.getJsonData());
        long id = getWritableDatabase().insert("Module", null, v);
        // insert returns -1 on failure, and that value becomes the object's id.
        m.setModuleId(id);
        return id;
    }

    public long insertFeed(Feed f) {
        ContentValues v = new ContentValues();
        v.put("ModuleId", f.getModuleId());
        v.put("Guid", f.getGuid());
        v.put("Link", f.getLink());
        v.put("Title", f.getTitle());
        long id = getWritableDatabase().insert("Feed", null, v);
        f.setFeedId(id);
        return id;
    }

    /** Returns false when the feed already holds an item with the same guid. */
    public boolean insertFeedItem(FeedItem i) {
        ContentValues v = new ContentValues();
        v.put("FeedId", i.getFeed().getFeedId());
        v.put("Guid", i.getGuid());
        v.put("Title", i.getTitle());
        v.put("Link", i.getLink());
        v.put("Description", i.getDescription());
        v.put("PubDate", i.getPubDate() == null ? null : i.getPubDate().getTime());
        v.put("EnclosureLink", i.getEnclosureLink());
        v.put("EnclosureDuration", i.getEnclosureDuration());
        v.put("EnclosureCurrentPosition", i.getEnclosureCurrentPosition());
        v.put("Thumbnail", i.getThumbnail());
        v.put("IsRead", i.getIsRead());
        v.put("IsStar", i.getIsStar());
        v.put("IsDeleted", i.getIsDeleted());
        // With CONFLICT_IGNORE a duplicate (FeedId, Guid) inserts nothing and returns -1 instead
        // of throwing; the item's id stays unchanged.
        long id = getWritableDatabase().insertWithOnConflict("FeedItem", null, v, SQLiteDatabase.CONFLICT_IGNORE);
        if (id == -1)
            return false;
        i.setFeedItemId(id);
        return true;
    }

    public List<Module> getModules() {
        return modules("SELECT * FROM Module WHERE IsActive = 1 ORDER BY ModuleId");
    }

    public Module getModule(Long id) {
        // A null id is bound as the text "null", matches no row, and the method returns null.
        List<Module> list = modules("SELECT * FROM Module WHERE ModuleId = ?", String.valueOf(id));
        return list.isEmpty() ? null : list.get(0);
    }

    public List<Feed> getFeeds() {
        return feeds("SELECT * FROM Feed WHERE ModuleId IN (SELECT ModuleId FROM Module WHERE IsActive = 1) ORDER BY FeedId");
    }


    public List<FeedItem> getAllFeedItems(long limit, long offset) {
        // A null fragment adds no condition, so this pages through all undeleted items, unread
        // only when hide-read is on.
        return list(null, new ArrayList<>(), limit, offset);
    }

    public List<FeedItem> getModuleFeedItems(Long moduleId, long limit, long offset) {
        List<String> args = new ArrayList<>();
        return list(moduleWhere(moduleId, args), args, limit, offset);
    }

    public List<FeedItem> getFeedGroupItems(FeedGroupData data, long limit, long offset) {
        List<String> args = new ArrayList<>();
        return list(in("FeedId", data.feedIds, args), args, limit, offset);
    }

    public List<FeedItem> searchFeedItems(String term, long limit, long offset) {
        List<String> args = new ArrayList<>();
        // The term gets % on both sides, once per placeholder, so it matches anywhere in title or
        // description; "tea" becomes "%tea%". A % or _ inside the term also acts as a wildcard.
        args.add("%" + term + "%");
        args.add("%" + term + "%");
        return list("Title LIKE ? OR Description LIKE ?", args, limit, offset);
    }

    public List<FeedItem> getDownloadFeedItems(String where, List<Long> ids, long limit, long offset) {
        List<String> args = new ArrayList<>();
        // The caller's condition is parenthesised so an OR inside it can't escape the AND with the
        // id list; only the ids are bound, the condition is inserted as text.
        return list("(" + where + ") AND " + in("FeedItemId", ids, args), args, limit, offset);
    }

    public List<FeedItem> queryFeedItems(String condition, long limit, long offset) {
        return list(condition, new ArrayList<>(), limit, offset);
    }

    /** Reads the given items again by id; nulls in the list are skipped. */
    public List<FeedItem> reloadFeedItems(List<FeedItem> items) {
        List<Long> ids = new ArrayList<>();
        for (FeedItem i : items)
            if (i != null && i.getFeedItemId() != null)
                ids.add(i.getFeedItemId());
        List<FeedItem> result = new ArrayList<>();
        // Ids go in chunks of 500 to stay under SQLite's bound-variable limit; 1,200 ids give
        // chunks 0–499, 500–999 and 1,000–1,199. This bypasses list(), so deleted and read items
        // come back too, in SQLite's order rather than the input order.
        for (int k = 0; k < ids.size(); k += 500) {
            List<String> args = new ArrayList<>();
            String where = in("FeedItemId", ids.subList(k, Math.min(k + 500, ids.size())), args);
            result.addAll(items("SELECT * FROM FeedItem WHERE " + where, args));
        }
        return result;
    }

    public void updateStar(Long id, boolean star) {
        update("IsStar", star ? 1 : 0, id);
    }

    public void updateRead(FeedItem item, boolean read) {
        // Unlike markRead, this leaves the item's own isRead flag unchanged.
        update("IsRead", read ? 1 : 0, item.getFeedItemId());
    }

    public void updateEnclosurePosition(Long id, Integer position) {
        update("EnclosureCurrentPosition", position, id);
    }

    public void markModuleRead(Long moduleId) {
        List<String> args = new ArrayList<>();
        String where = moduleWhere(moduleId, args);
        ContentValues v = new ContentValues();
        v.put("IsRead", 1);
        // Marks every item of the module, deleted ones included, whatever the hide-read setting;
        // loaded objects are not touched.
        getWritableDatabase().update("FeedItem", v, where, args.toArray(new String[0]));
    }

    public void markReadByQuery(String condition) {
        ContentValues v = new ContentValues();
        v.put("IsRead", 1);
        getWritableDatabase().update("FeedItem", v, condition, null);
    }

    public void markRead(List<FeedItem> items) {
        updateEach(items, "IsRead", true);
    }

    /** Sets or clears the deleted flag of each item and returns how many rows changed. */
    public int setFeedItemsDeleted(List<FeedItem> items, boolean deleted) {
        return updateEach(items, "IsDeleted", deleted);
    }

    public void setFeedItemDeleted(FeedItem item, boolean deleted) {
        // The object's flag changes before the write, even if the write affects no row.
        item.setIsDeleted(deleted);
        update("IsDeleted", deleted ? 1 : 0, item.getFeedItemId());
    }

    public void setModuleActive(Long moduleId, boolean active) {
        ContentValues v = new ContentValues();
        // A boolean value is stored as 1 or 0, the form getModules and getFeeds compare with
        // IsActive = 1.
        v.put("IsActive", active);
        getWritableDatabase().update("Module", v, "ModuleId = ?", new String[]{String.valueOf(moduleId)});
    }

    public void updateModuleLayout(Long moduleId, String layout) {
        ContentValues v = new ContentValues();
        v.put("Layout", layout);
        getWritableDatabase().update("Module", v, "ModuleId = ?", new String[]{String.valueOf(moduleId)});
    }

    /** Drops the items of feeds whose module is inactive. */
    public void cleanUp() {
        // Only items go; the Module and Feed rows stay, so reactivating a module brings its feeds
        // back with no items.
        getWritableDatabase().delete("FeedItem",
                "FeedId IN (SELECT FeedId FROM Feed WHERE ModuleId IN (SELECT ModuleId FROM Module WHERE IsActive = 0))", null);
    }

    public int getUnreadCount(Long moduleId) {
        List<String> args = new ArrayList<>();
        String where = moduleWhere(moduleId, args);
        // Counts unread, undeleted items whatever the hide-read setting, with the same module
        // condition the item lists use.
        return (int) DatabaseUtils.queryNumEntries(getReadableDatabase(), "FeedItem",
                "IsRead = 0 AND IsDeleted = 0 AND " + where, args.toArray(new String[0]));
    }

    /**
     * Builds the fragment selecting a module's items and appends its bound values to args.
     * FeedGroup uses the feed ids in its JSON; FeedQuery uses the metadata cache's query; anything
     * else, or a FeedQuery with no cached query, selects feeds whose ModuleId is this id. Example:
     * ordinary module 7 gives "FeedId IN (SELECT FeedId FROM Feed WHERE ModuleId = ?)" with "7"
     * appended.
     */
    private String moduleWhere(Long moduleId, List<String> args) {
        Module m = getModule(moduleId);
        if (m != null && "FeedGroup".equals(m.getType())) {
            FeedGroupData data = new Gson().fromJson(m.getJsonData(), FeedGroupData.class);
            // Gson returns null for null JSON; a null data and null feedIds both end as an empty
            // IN list that matches no item.
            return in("FeedId", data == null ? null : data.feedIds, args);
        }
        String query = m != null && "FeedQuery".equals(m.getType()) ? appContext.metadataCache.getQuery(m) : null;
        if (query != null)
            return "(" + query + ")";
        args.add(String.valueOf(moduleId));
        return "FeedId IN (SELECT FeedId FROM Feed WHERE ModuleId = ?)";
    }

    /**
     * Expands ids into "column IN (?,?,...)" and appends each id as text to args in the same
     * order; ids [3, 8] give "FeedId IN (?,?)" plus "3" and "8". A null or empty list gives
     * "column IN ()", which SQLite accepts and matches nothing.
     */
    private static String in(String column, List<Long> ids, List<String> args) {
        StringBuilder sb = new StringBuilder(column).append(" IN (");
        if (ids != null)
            for (int k = 0; k < ids.size(); k++) {
                sb.append(k == 0 ? "?" : ",?");
                args.add(String.valueOf(ids.get(k)));
            }
        return sb.append(")").toString();
    }

    /**
     * args must already hold where's values, because LIMIT and OFFSET are appended after them to
     * match their place at the end of the SQL. Example: getModuleFeedItems(7, 20, 40) binds "7",
     * "20", "40"; the hide-read filter has no placeholder, so it shifts nothing.
     */
    private List<FeedItem> list(String where, List<String> args, long limit, long offset) {
        Settings settings = appContext.settings;
        String sql = "SELECT * FROM FeedItem WHERE IsDeleted = 0" + (settings.isHideRead() ? " AND IsRead = 0" : "")
                + (where == null ? "" : " AND (" + where + ")") + " ORDER BY " + ORDERS[settings.getSortOrder()] + " LIMIT ? OFFSET ?";
        args.add(String.valueOf(limit));
        args.add(String.valueOf(offset));
        return items(sql, args);
    }

    private void update(String column, Integer value, Long id) {
        ContentValues v = new ContentValues();
        v.put(column, value);
        getWritableDatabase().update("FeedItem", v, "FeedItemId = ?", new String[]{String.valueOf(id)});
    }

    /**
     * Runs one transaction over the non-null items and returns the summed count of changed rows.
     * Any column other than "IsRead" is mirrored into the object's isDeleted flag.
     */
    private int updateEach(List<FeedItem> items, String column, boolean value) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues v = new ContentValues();
        v.put(column, value);
        int count = 0;
        db.beginTransaction();
        try {
            for (FeedItem i : items) {
                if (i == null)
                    continue;
                // An item whose row is gone adds 0 but still gets its flag set below.
                count += db.update("FeedItem", v, "FeedItemId = ?", new String[]{String.valueOf(i.getFeedItemId())});
                if (column.equals("IsRead"))
                    i.setIsRead(value);
                else
                    i.setIsDeleted(value);
            }
            // Without this call endTransaction rolls back; an exception midway undoes this call's
            // rows, while objects already changed keep their new flags.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return count;
    }

    private List<Module> modules(String sql, String... args) {
        List<Module> list = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery(sql, args)) {
            while (c.moveToNext()) {
                Module m = new Module();
                m.setModuleId(num(c, "ModuleId"));
                m.setGuid(str(c, "Guid"));
                m.setName(str(c, "Name"));
                m.setType(str(c, "Type"));
                m.setLayout(str(c, "Layout"));
                m.setJsonData(str(c, "JsonData"));
                list.add(m);
            }
        }
        return list;
    }

    private List<Feed> feeds(String sql, String... args) {
        List<Feed> list = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery(sql, args)) {
            while (c.moveToNext()) {
                Feed f = new Feed();
                f.setFeedId(num(c, "FeedId"));
                f.setModuleId(num(c, "ModuleId"));
                f.setGuid(str(c, "Guid"));
                f.setLink(str(c, "Link"));
                f.setTitle(str(c, "Title"));
                list.add(f);
            }
        }
        return list;
    }

    private List<FeedItem> items(String sql, List<String> args) {
        Map<Long, Feed> feedMap = new HashMap<>();
        // All feeds, active or not, are loaded on each call so every item can be given its feed.
        for (Feed f : feeds("SELECT * FROM Feed"))
            feedMap.put(f.getFeedId(), f);
        List<FeedItem> list = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery(sql, args.toArray(new String[0]))) {
            while (c.moveToNext()) {
                FeedItem i = new FeedItem();
                i.setFeedItemId(num(c, "FeedItemId"));
                Feed f = feedMap.get(num(c, "FeedId"));
                // An item whose feed row is missing gets a bare Feed holding only its id, so
                // getFeed() is never null here.
                if (f == null) {
                    f = new Feed();
                    f.setFeedId(num(c, "FeedId"));
                }
                i.setFeed(f);
                i.setGuid(str(c, "Guid"));
                i.setTitle(str(c, "Title"));
                i.setLink(str(c, "Link"));
                i.setDescription(str(c, "Description"));
                Long date = num(c, "PubDate");
                i.setPubDate(date == null ? null : new Date(date));
                i.setEnclosureLink(str(c, "EnclosureLink"));
                Long duration = num(c, "EnclosureDuration");
                i.setEnclosureDuration(duration == null ? null : duration.intValue());
                Long position = num(c, "EnclosureCurrentPosition");
                i.setEnclosureCurrentPosition(position == null ? null : position.intValue());
                i.setThumbnail(str(c, "Thumbnail"));
                // Flags are stored as 1 or 0, with the columns defaulting to 0, so comparing with
                // 1 gives the boolean.
                i.setIsRead(num(c, "IsRead") == 1);
                i.setIsStar(num(c, "IsStar") == 1);
                i.setIsDeleted(num(c, "IsDeleted") == 1);
                list.add(i);
            }
        }
        return list;
    }

    private static String str(Cursor c, String column) {
        return c.getString(c.getColumnIndexOrThrow(column));
    }

    private static Long num(Cursor c, String column) {
        int i = c.getColumnIndexOrThrow(column);
        // getLong returns 0 for NULL, so isNull is checked first to keep a missing value apart
        // from zero.
        return c.isNull(i) ? null : c.getLong(i);
    }
}
