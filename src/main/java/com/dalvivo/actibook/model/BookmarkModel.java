/*
 * Reads and writes rows of the bookmark_master table through the writable database opened by
 * Model, with one shared instance per process via getInstance. Each query method stores its cursor
 * in the field c and closes it before returning, and close shuts both the database and that
 * cursor. Bookmarks are keyed by book id, book_csid and page number. Fetch and add filter on all
 * three, while delete filters on book_csid together with the row id or the book id.
 */
package com.dalvivo.actibook.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.dalvivo.actibook.entity.Bookmark;

import java.util.ArrayList;

public class BookmarkModel extends Model {
	private static final String TAG = "BookmarkModel";
	private static BookmarkModel mBookmarkModel = null;

	// カーソル
	private Cursor c;
	
	/**
	 * Creates the instance on the first call only; later calls return the existing object and
	 * ignore the context passed in.
	 */
	public static BookmarkModel getInstance(Context context) {
		if(mBookmarkModel == null) {
			mBookmarkModel = new BookmarkModel(context);
		}
		return mBookmarkModel;
	}
	
	private BookmarkModel(Context context) {
		super(context);

		Log.d(TAG, "BookmarkModel object created.");
	}

	@Override
	public void close() {
		Log.d(TAG, "db close");
		super.close();
		if( c != null)
			c.close();
	}
	
	// 指定ページブックマーク情報を取得
	public Bookmark getBookmark(String book_id,int bookCsid, int page_num) {
		Log.v(TAG, "getBookmark");


		String sql = "SELECT " +
				"id, " +
				"book_url, " +
				"book_id, " +
				"book_csid, " +
				"page_num, " +
				"page_name " +
				"FROM bookmark_master " +
				"WHERE " +
				"book_id = ?  " +
				"AND page_num = ? "+
				"AND book_csid = ? "+
				"ORDER BY id DESC";

		// All three values are bound as text. SQLite applies the INTEGER affinity of page_num and
		// book_csid to the bound value when comparing, so "3" still matches a stored 3.
		c = mDatabase.rawQuery(sql, new String[] { String.valueOf(book_id), String.valueOf(page_num), String.valueOf(bookCsid) });

		 // 複数あった場合は最新を取得
		// The query sorts by id DESC, so after moveToFirst the cursor is on the highest id, which
		// is the newest duplicate. A page without a bookmark gives null.
		Bookmark head = c.moveToFirst() ? getBookmark(c) : null;
		c.close();

		return head;
	}

	/**
	 * Builds a Bookmark from the row the cursor is currently on, looking up each column by name.
	 * The cursor must already be positioned and its query must select all six columns; this method
	 * neither moves nor closes the cursor.
	 */
	public Bookmark getBookmark(Cursor c) {
		Bookmark record = new Bookmark();
		int index;
		/* カラム属性取得 */
		index = c.getColumnIndex("id");
		record.setId(c.getInt(index));

		index = c.getColumnIndex("book_url");
		record.setBookUrl(c.getString(index));
		
		index = c.getColumnIndex("book_id");
		record.setBookId(c.getString(index));
		
		index = c.getColumnIndex("book_csid");
		record.setBookCsid(c.getInt(index));
		
		index = c.getColumnIndex("page_num");
		record.setPageNum(c.getInt(index));

		index = c.getColumnIndex("page_name");
		record.setPageName(c.getString(index));

		return record;
	}
	/****
	 * 全bookmark情報を一度に取得
	 */
	public ArrayList<Bookmark> getBookmarks(String bookid, int bookCsid) {
		Log.v(TAG, "getBookmarks");


		String sql = "SELECT " +
				"id, " +
				"book_url, " +
				"book_id, " +
				"book_csid, " +
				"page_num, " +
				"page_name " +
				"FROM bookmark_master " +
				"WHERE " +
				"book_id = ? "+
				"AND book_csid = ? "+
				"ORDER BY id DESC";
		c = mDatabase.rawQuery(sql, new String[] { String.valueOf(bookid), String.valueOf(bookCsid) });
		ArrayList<Bookmark> records = new ArrayList<Bookmark>();
		if (c.getCount() > 0) {
			c.moveToFirst();
			// Walks the rows in cursor order, so the list keeps the id DESC ordering of the query.
			for (int i = 0; i < c.getCount(); i++) {

				Bookmark record = getBookmark(c);
				records.add(record);
				
				c.moveToNext();
			}
			c.close();
			return records;
		} else {
			// 該当無しのケース
			c.close();
			return records;
		}
		
	}
	
	/**
	 * ブックマーク追加
	 * 
	 * @param Bookmark
	 */
	public boolean addBookmark(Bookmark Bookmark) {
		boolean bookmarked = true;
		// 既存データチェック
		
		
		String sql = "SELECT " +
				"* " +
				"FROM bookmark_master " +
				"WHERE " +
				"book_id = ? "+
				"AND book_csid = ? "+
				"AND page_num = ?";
		
		c = mDatabase.rawQuery(sql, new String[] { String.valueOf(Bookmark.getBookId()),
				String.valueOf(Bookmark.getBookCsid()), String.valueOf(Bookmark.getPageNum()) });
		/* 既存データあり */
		if (c.getCount() > 0) {
			c.close();
		} else {
			c.close();
			/* 新規追加 */
			try {
				// id is left out because it is the INTEGER PRIMARY KEY, so SQLite assigns the next
				// rowid.
				ContentValues values = new ContentValues();
				values.put("book_url", Bookmark.getBookUrl());
				values.put("book_id", Bookmark.getBookId());
				values.put("book_csid",Bookmark.getBookCsid());
				values.put("page_num", Bookmark.getPageNum());
				values.put("page_name", Bookmark.getPageName());
				mDatabase.insert("bookmark_master", null, values);
				Log.v(TAG, "INSERT");
			} catch (Exception e) {
				// INSERTエラー
				// 例外の発生場所、発生理由など
				e.getStackTrace();
				bookmarked = false;
			}
		}
		return bookmarked;
	}
	
	/**
	 * ブックマーク削除
	 * 
	 * @param Bookmark
	 */
	public boolean deleteBookmark(Bookmark Bookmark) {
    	boolean deleted = false;
		try {
			// delete
			mDatabase.delete("bookmark_master", "id = ? AND book_csid = ? ",
					new String[] { String.valueOf(Bookmark.getId()) ,String.valueOf(Bookmark.getBookCsid())});
			Log.v(TAG, "DELETE");
			deleted = true;
		} catch (Exception e) {
			// DELETEエラー
			// 例外の発生場所、発生理由
			e.getStackTrace();
		}
		return deleted;
	}

	/**
	 * Removes all bookmarks of one book and csid. As in deleteBookmark, true only means the delete
	 * call did not throw.
	 */
	public boolean deleteBookmarks(String bookid, int bookCsid) {
		boolean deleted = false;
		try {
			// delete
			mDatabase.delete("bookmark_master", "book_id = ? AND book_csid = ? ",
					new String[] { bookid ,String.valueOf(bookCsid)});
			Log.v(TAG, "DELETE");
			deleted = true;
		} catch (Exception e) {
			// DELETEエラー
			// 例外の発生場所、発生理由
			e.getStackTrace();
		}
		return deleted;
	}
	/**
	 * Deletes bookmarks for several (book id, csid) pairs in one statement. bookids[i] pairs with
	 * booksids[i], so booksids needs at least as many entries as bookids. For two books the SQL
	 * becomes DELETE FROM bookmark_master WHERE (book_id = ? AND book_csid = ?) OR (book_id = ?
	 * AND book_csid = ?) with args [b1, 1, b2, 2].
	 */
	public boolean deleBookmarksBybookidAndCsid(String[] bookids,String[] booksids){
		boolean deleted = false;
		try {
			// delete
			StringBuffer sql = new StringBuffer();
			// Two bound values per pair: the id goes at index 2i and the csid at 2i+1.
			Object[] args = new Object[bookids.length * 2];
			// The first pair opens the DELETE statement and each later pair appends an OR clause.
			// The regex below removes at most one quote at each end, so an id given without quotes
			// binds unchanged.
			for(int i = 0;i<bookids.length;i++){

				if(i == 0){
					sql.append("DELETE FROM bookmark_master WHERE (book_id = ?  AND book_csid = ?)");
				}else{
					sql.append(" OR (book_id = ?  AND book_csid = ?)");
				}
				// The ids come as SQL literals ("'b1'", BookShelfActivity); bind them unquoted.
				args[i * 2] = bookids[i].replaceAll("^'|'$", "");
				args[i * 2 + 1] = booksids[i];
			}
			mDatabase.execSQL(sql.toString(), args);
			Log.v(TAG, "DELETE");
			deleted = true;
		} catch (Exception e) {
			// DELETEエラー
			// 例外の発生場所、発生理由

			e.printStackTrace();
		}
		return deleted;
    }
}
