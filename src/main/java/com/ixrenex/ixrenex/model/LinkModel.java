/*
 * Reads and writes rows of the link table, each tied to a book_id and a page_no, through the
 * database handle inherited from Model, and turns each row into a Link with getLink(Cursor). Like
 * the other models, a single shared instance comes from getInstance and is dropped by close, which
 * also closes the last cursor kept in field c. Queries bind book_id as a parameter and write the
 * integer page_no into the SQL text. Rows can be deleted by one link id, by one book_id, or by a
 * list of book ids.
 */
package com.ixrenex.ixrenex.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.dalvivo.actibook.entity.Link;
import com.dalvivo.actibook.model.Model;

import java.util.ArrayList;

public class LinkModel extends Model {
    private static final String TAG = "LinkModel";
    private Cursor c;
    /**
     * Shared instance: null until the first getInstance call, and null again after close.
     */
    private static LinkModel mLinkModel = null;

    public static LinkModel getInstance(Context context) {
        if (mLinkModel == null){
            mLinkModel = new LinkModel(context);
        }
        return mLinkModel;
    }

    /**
     * Protected rather than private, so subclasses can call it. Other code gets the shared
     * instance through getInstance.
     */
    protected LinkModel(Context context) {
        super(context);
        Log.d(TAG, "LinkModel object created.");
    }

    @Override
    public void close() {
        Log.d(TAG, "db close");
        super.close();
        if (c!=null) c.close();
        // Clearing the shared reference makes the next getInstance build a fresh model.
        mLinkModel = null;
    }

    /**
     * ブックIDとページ番号でリンクを取得
     *
     * @param book_id
     * @param page_no
     * @return link
     */
    public Link getLink(String book_id, int page_no) {
        Log.v(TAG, "getLink");
        // Selects the same seven columns that getLink(Cursor) reads by name.
        String sql = "SELECT id, book_id, page_no, goto_page_no, comment, url, kind FROM link WHERE book_id = ?  AND page_no = "+page_no+" ";
        c = mDatabase.rawQuery(sql , new String[]{String.valueOf(book_id)});
        // Only the first matching row is turned into a Link.
        c.moveToFirst();
        Link link = getLink(c);
        c.close();
        return link;
    }

    /**
     * Maps the row at the cursor's current position. The caller must position the cursor first,
     * and the query must include all seven columns named here.
     */
    public Link getLink(Cursor c) {
        Link link = new Link();
        link.setId(c.getInt(c.getColumnIndex("id")));
        link.setBookId(c.getString(c.getColumnIndex("book_id")));
        link.setPage(c.getInt(c.getColumnIndex("page_no")));
        link.setGoToLinkPageNo(c.getInt(c.getColumnIndex("goto_page_no")));
        link.setComment(c.getString(c.getColumnIndex("comment")));
        link.setUrl(c.getString(c.getColumnIndex("url")));
        link.setKind(c.getInt(c.getColumnIndex("kind")));

        return link;
    }

    /**
     * リンクリストを取得
     *
     * @param book_id
     * @param page_no
     * @return ArrayList<Link>
     */
    public ArrayList<Link> getLinks(String book_id, int page_no) {
        Log.v(TAG, "getLinks");
        String sql = "SELECT id, book_id, page_no, goto_page_no, comment, url, kind FROM link WHERE book_id = ?  AND page_no = "+page_no+" ";
        c = mDatabase.rawQuery(sql , new String[]{String.valueOf(book_id)});
        ArrayList<Link> records = new ArrayList<Link>();
        // No links on that page gives an empty list, not null.
        if (c.getCount() == 0) {
            c.close();
            return records;
        }
        c.moveToFirst();
        // The cursor starts on the first row, so reading and then advancing getCount times maps
        // each row once.
        for(int i = 0; i < c.getCount(); i++) {
            Link link = getLink(c);
            records.add(link);
            c.moveToNext();
        }
        c.close();
        return records;
    }

    /**
     * リンクをinsertする
     *
     * @param link
     * @return boolean 成否
     */
    public boolean insertLink(Link link) {
        boolean flag = true;
        try {
            ContentValues values = new ContentValues();
            // No id is put, so the id is left to the table.
            values.put("book_id", link.getBookId());
            values.put("page_no", link.getPage());
            values.put("goto_page_no", link.getGoToLinkPageNo());
            values.put("url", link.getUrl());
            values.put("comment", link.getComment());
            values.put("kind", link.getKind());
            mDatabase.insert("link", null, values);
            Log.v(TAG, "INSERT");
        } catch (Exception e) {
            e.getStackTrace();
            flag = false;
        }

        return flag;
    }

    /**
     * リンクをdeleteする
     *
     * @param link
     * @return boolean 成否
     */
    public boolean deleteLink(Link link) {
        boolean flag = true;
        try {
            // Removes the row whose id matches link.getId(). A missing id deletes nothing and
            // still returns true.
            mDatabase.delete("link", "id = '" + link.getId() + "'" , null);
            Log.v(TAG, "DELETE");
        } catch (Exception e) {
            e.getStackTrace();
            flag = false;
        }

        return flag;
    }

    /**
     * リンクをdeleteする
     *
     * @param book_id
     * @return boolean 成否
     */
    public boolean deleteLinks(String book_id) {
        boolean flag = true;
        try {
            // Removes every link of the book, on all pages.
            mDatabase.delete("link", "book_id = ?" , new String[]{String.valueOf(book_id)});
            Log.v(TAG, "DELETE");
        } catch (Exception e) {
            e.getStackTrace();
            flag = false;
        }

        return flag;
    }

    /**
     * リンクを削除する
     *
     * @return boolean 成否
     */
    public boolean deleLinks(String book_ids) {
        boolean flag = true;
        try {
            // book_ids is placed as-is inside IN (...). The caller must pass a list already
            // written as SQL, for example quoted values separated by commas.
            String sql = "DELETE FROM link WHERE book_id IN ("+ book_ids +")";
            System.out.println(sql);
            mDatabase.execSQL(sql);
            Log.v(TAG, "DELETE");
        } catch (Exception e) {
            e.printStackTrace();
            e.getStackTrace();
            flag = false;
        }

        return flag;
    }
}
