/*
 * Stores per-page settings of a book in the page table, namely whether its video is downloaded and
 * the video size, keyed by book_id and page_no. Query methods share the cursor field c and close
 * it before returning. close() also clears the static instance, so the next getInstance builds a
 * new helper and reopens the database. The static delete helpers follow that pattern: fetch the
 * instance, delete, close.
 */
package com.dalvivo.actibook.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.dalvivo.actibook.entity.Page;

import java.util.ArrayList;
import java.util.List;

public class PageModel extends Model {
	private static final String TAG = "PageModel";
	private static PageModel mPageModel = null;

	// カーソル
	private Cursor c;
	
	public static PageModel getInstance(Context context) {
		if(mPageModel == null) {
			mPageModel = new PageModel(context);
		}
		return mPageModel;
	}
	
	private PageModel(Context context) {
		super(context);

		Log.d(TAG, "PageModel object created.");
	}

	@Override
	public void close() {
		Log.d(TAG, "db close");
		super.close();
		if( c != null)
			c.close();

		mPageModel = null;
	}
	
	// 指定ページ情報を取得
	public Page getPage(String bookid, int pageNo) {
		Log.v(TAG, "getPage");

		String sql = "SELECT " +
				"book_id, " +
				"page_no, " +
				"download_video, " +
				"download_video_size " +
				"FROM page " +
				"WHERE " +
				"book_id = ? "+
				" AND page_no = ? "+
				"";

		c = mDatabase.rawQuery( sql, new String[] { String.valueOf(bookid), String.valueOf(pageNo) } );

		Page page = new Page();
		if( c.getCount() <= 0 )
		{
			c.close();
			return page; // 該当無しのケース
		}


		c.moveToFirst();
		int index;

		// 情報の生成
		index = c.getColumnIndex( "book_id" );
		page.setBookID( c.getString( index ) );

		index = c.getColumnIndex( "page_no" );
		page.setPageNo( c.getInt( index ) );
		
		index = c.getColumnIndex( "download_video" );
		// Only a stored 1 counts as downloaded; 0 or NULL gives false.
		if(c.getInt( index ) == 1)
			page.setDownloadVideo( true );
		else
			page.setDownloadVideo( false );

		index = c.getColumnIndex( "download_video_size" );
		// Concatenating with "" turns a NULL size column into the text "null" rather than a null
		// field.
		page.setMovieSize( ""+c.getString( index ) );
		
		c.close();

		return page;
	}
	
	/**
	 * Reads first to decide between insert and update, so this method writes at most one row per
	 * book and page. It returns true unless the write throws.
	 */
	public boolean insertOrUpdatePage(Page page) {
		int result = 0;
		// 既存データチェック
		String sql = "SELECT * FROM page " +
				"WHERE " +
				"book_id = ? AND " + 
				"  page_no = ? " + 
				"";
		
		c = mDatabase.rawQuery(sql, new String[] { String.valueOf(page.getBookID()), String.valueOf(page.getPageNo()) });
		/* 既存データあり */
		if (c.getCount() > 0) {
			result = 1;	// UPDATE
		}
		
		c.close();
		
		try {
			ContentValues values = new ContentValues();

			values.put( "book_id", page.getBookID() );
			values.put( "page_no", page.getPageNo() );
			values.put( "download_video_size", page.getMovieSize() );
			// ContentValues binds the boolean as 1 or 0, which is the value getPage compares
			// against.
			values.put( "download_video", page.isDownloadVideoi() );
			
			if( result == 0 )
			{
				mDatabase.insert( "page", null, values );
				Log.v(TAG, "INSERT");
			}
			else
			{
				String update_where = "book_id = ? AND " + "  page_no = ? " ;
				mDatabase.update( "page", values, update_where,
						new String[] { String.valueOf(page.getBookID()), String.valueOf(page.getPageNo()) } );
				Log.v(TAG, "UPDATE");
			}

			return true;
		} catch (Exception e) {
			// INSERTエラー
			// 例外の発生場所、発生理由など
			e.printStackTrace();
		}
		return false;
	}
	
	public boolean deletePagesByBookId(String bookId) {
    	boolean ret = false;
		try {
			mDatabase.delete("page", "book_id = ?", new String[] { String.valueOf(bookId) });
			Log.v(TAG, "DELETE");
			ret = true;
		} catch (Exception e) {
			// DELETEエラー
			// 例外の発生場所、発生理由
			e.printStackTrace();
		}
		return ret;
	}
	
	/**
	 * Deletes the pages of several books. bookId holds a comma-separated list that splitIdList
	 * parses, and one ? placeholder is added per id. For 'b1','b2' the statement is DELETE FROM
	 * page WHERE book_id IN (?,?) with args [b1, b2].
	 */
	public boolean delePagesByBookId(String bookId) {
    	boolean ret = false;
		try {
			List<String> ids = splitIdList( bookId );
			StringBuffer sql = new StringBuffer();
			sql.append("DELETE FROM page WHERE book_id IN (");
			for( int i = 0; i < ids.size(); i++ )
			{
				sql.append( i == 0 ? "?" : ",?" );
			}
			sql.append( ")" );
			mDatabase.execSQL( sql.toString(), ids.toArray() );
			
			Log.v(TAG, "DELETE");
			ret = true;
		} catch (Exception e) {
			// DELETEエラー
			// 例外の発生場所、発生理由

			e.printStackTrace();
			e.getStackTrace();
		}
		return ret;
	}
	
	/**
	 * Splits a comma-separated list into ids. Single or double quotes wrap a value, and a doubled
	 * quote inside them is one literal quote. Whitespace outside quotes is dropped and empty
	 * unquoted entries are skipped. For example, 'a', "b",c d,,'' gives [a, b, cd, ""], and
	 * 'it''s' gives [it's]. An unclosed quote takes the rest of the string, commas included, and
	 * null gives an empty list.
	 */
	private static List<String> splitIdList(String ids) {
		List<String> values = new ArrayList<String>();
		if( ids == null )
			return values;
		StringBuilder cur = new StringBuilder();
		// Marks that the current entry has content or an opening quote, so an empty quoted value
		// still counts while ,, does not.
		boolean hasToken = false;
		char quote = 0;
		for( int i = 0; i < ids.length(); i++ )
		{
			char ch = ids.charAt( i );
			if( quote != 0 )
			{
				if( ch == quote )
				{
					if( i + 1 < ids.length() && ids.charAt( i + 1 ) == quote ) { cur.append( ch ); i++; }
					else quote = 0;
				}
				else cur.append( ch );
			}
			else if( ch == '\'' || ch == '"' ) { quote = ch; hasToken = true; }
			else if( ch == ',' )
			{
				if( hasToken ) values.add( cur.toString() );
				cur.setLength( 0 );
				hasToken = false;
			}
			else if( !Character.isWhitespace( ch ) ) { cur.append( ch ); hasToken = true; }
		}
		if( hasToken ) values.add( cur.toString() );
		return values;
	}

	/**
	 * Closing here also clears the shared instance, so the next getInstance opens a new one.
	 */
	public static void deletePagesByBookId(Context context, String bookId) {
		PageModel model = getInstance(context);
		model.deletePagesByBookId( bookId );
		model.close();
	}
	
	public static void delePagesByBookId(Context context, String bookId) {
		PageModel model = getInstance(context);
		model.delePagesByBookId( bookId );
		model.close();
	}
}
