/*
 * Owns the SQLite database "actibook" at schema version 11. The constructor opens it writable,
 * which makes SQLiteOpenHelper call onCreate for a new file or onUpgrade for an older one before
 * any subclass query runs. onCreate builds all five tables in their current form, while onUpgrade
 * walks stored versions forward with one guarded block per version step. Subclasses such as
 * BookmarkModel and PageModel query through the protected mDatabase field.
 */
package com.dalvivo.actibook.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class Model extends SQLiteOpenHelper implements DatabaseConst{
	private static final String TAG = "Model";
	/**
	 * Set once in the constructor and shared with subclasses; close() on the helper shuts it.
	 */
	protected SQLiteDatabase mDatabase = null;
	protected Model(Context context) {

		// Raising the 11 makes installed databases with a lower stored version run onUpgrade, so a
		// schema change in the create methods needs a matching block there for existing installs.
		super(context, "actibook", null, 11);
		// Opening here means any create or upgrade work runs inside the constructor, so a
		// subclass's first getInstance waits on it and any open failure surfaces from the
		// constructor.
		mDatabase = this.getWritableDatabase();
	}

	/**
	 * Runs only when the database file does not exist yet, creating every table at the version 11
	 * layout, so onUpgrade does not run for that install until the version is raised.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// DB作成
		createBookmarkTable(db);
		createHistoryBookTable(db);
		createPageTable(db);
		createRegistryLinkTable(db);
		createBookGroupTable(db);
	}
	private void createBookmarkTable(SQLiteDatabase db) {
		Log.v(TAG, "bookmark_master create start");

		StringBuffer sql = new StringBuffer();
		// id is an INTEGER PRIMARY KEY, so it aliases the rowid and SQLite fills it in on insert.
		sql.append("CREATE TABLE bookmark_master (id integer not null primary key, book_url text not null, book_id text not null, book_csid integer, page_num integer not null, page_name text not null )");

		db.execSQL(sql.toString());
	}

	private void createHistoryBookTable(SQLiteDatabase db) {
		Log.v(TAG, "history_book create start");

		StringBuffer sql = new StringBuffer();
		// book_group_id is NOT NULL with default 0, the same definition the version 6 step adds to
		// older tables.
		sql.append("CREATE TABLE history_book_master (id text, book_csid integer, password text, book_url text, user_id text, user_group_id text, author_string text, auth_version text, name text, title text, total text, toright integer, cover integer, w text, h text, div_w text, div_h text, stepx text, stepy text, xml_key text, book_music_file_name text, zooms text, zoom_levels text , is_parsing_name integer, is_parsing_title integer, is_parsing_total integer, is_parsing_w integer, is_parsing_h integer, is_parsing_div integer, is_parsing_step integer, is_parsing_xml_key integer, is_parsing_book_music integer, is_parsed_error integer, is_book_xml_parsed_local_only integer, is_having_cover integer, is_to_left integer, is_having_download_mode integer, is_having_nocache integer, sort_no integer, is_download_completed integer, downloaded_file_count integer, downloaded_file_totalcount integer, is_drm integer, book_group_id integer not null DEFAULT 0, history_date integer, is_readed integer, is_in_bookshelf integer, is_in_historylist integer, is_spread integer )");

		db.execSQL(sql.toString());
	}

	private void createPageTable(SQLiteDatabase db) {
		Log.v(TAG, "book_page create start");

		StringBuffer sql = new StringBuffer();
		// download_video defaults to 1 when an insert omits it.
		sql.append("CREATE TABLE page (book_id text not null , page_no integer not null , download_video_size text, download_video integer not null DEFAULT 1 )");

		db.execSQL(sql.toString());
	}

	private void createRegistryLinkTable(SQLiteDatabase db) {
		Log.v(TAG, "RegistryLink create start");

		StringBuffer sql = new StringBuffer();
		sql.append("CREATE TABLE link (id integer primary key , book_id integer not null , page_no integer not null , goto_page_no integer , url text , comment text , kind integer not null )");

		db.execSQL(sql.toString());
	}

	private void createBookGroupTable(SQLiteDatabase db) {
		Log.v(TAG, "book_group create start");

		StringBuffer sql = new StringBuffer();
		sql.append("CREATE TABLE book_group_master (id integer not null primary key, book_group_name text, sort_no integer not null)");

		db.execSQL(sql.toString());

	}
	/**************************************************************
	 * Function Name : onUpgrade
	 * Discription : DB upgrade
	 *    -> oldVersion=1
	 *    ・history_book_master  TABLE add is_download_mode_selected integer
	 *    ・history_book_master  TABLE add is_download_completed integer
	 *    ・history_book_master  TABLE add downloaded_file_count integer
	 *    -> oldVersion<4
	 *    ・history_book_master  TABLE add is_drm text
	 *    ・bookmark_master  TABLE add book_id text
	 *    -> oldVersion<5
	 *    ・page  TABLE create
	 *    -> oldVersion<6
	 *    ・history_book_master  TABLE add book_group_id INTEGER
	 *    ・history_book_master  TABLE add history_date INTEGER
	 *    ・history_book_master  TABLE add is_readed INTEGER
	 *    ・book_group_master  TABLE create
	 *    ・link  TABLE create
	 *    -> oldVersion<7
	 *    ・history_book_master  TABLE add is_in_bookshelf INTEGER
	 *    ・history_book_master  TABLE add is_in_historylist INTEGER
	 *    -> oldVersion<8
	 *    ・history_book_master  TABLE add user_id TEXT
	 *    ・history_book_master  TABLE add user_group_id TEXT
	 *    -> oldVersion<9
	 *    ・history_book_master TABLE add is_having_nocache
	 *    ・history_book_master TABLE add downloaded_file_totalcount
	 *    -> oldVersion<10
	 *    ・history_book_master TABLE add book_csid
	 *    ・bookmark_master TABLE add book_csid
	 *    -> oldVersion<11
	 *    ・history_book_master TABLE add is_spread
	 **************************************************************/
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Each version step below is its own if block with its own try. A failing statement skips
		// the rest of that step and is logged, and the later steps still run. Every block except
		// the first tests only oldVersion. For example, an install stored at version 8 runs the
		// blocks for below 9, below 10 and below 11, in that order.
		Log.d(TAG, "onUpgrade : oldVersion=" + oldVersion + ", newVersion=" + newVersion);

		// 旧バージョンから新バージョンへのバージョンアップで、履歴DBのカラム「is_download_mode_selected」を追加する.
		if((oldVersion == 1) && (newVersion > 1)){
			// Only a database stored at exactly version 1 enters this block; versions 2 and 3 skip
			// it. Existing rows get downloaded_file_count 0 instead of NULL.
			Log.d(TAG, "historybook_master table upgrade start");
			try{
				db.execSQL("ALTER TABLE history_book_master add is_download_mode_selected integer");
				//	   ダウンロード完了フラグを追加
				db.execSQL("ALTER TABLE history_book_master add is_download_completed integer");
				//	   ダウンロード済みファイル数を追加
				db.execSQL("ALTER TABLE history_book_master add downloaded_file_count integer");
				// ダウンロード済みファイル数
				db.execSQL("UPDATE history_book_master SET downloaded_file_count = 0");
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		// Adds book_id to bookmark_master and back-fills it. History ids and urls are read into
		// two parallel arrays, then each bookmark takes the id of the history row whose book_url
		// equals its own.
		if(oldVersion < 4 && newVersion >= 4)
		{
			Log.d(TAG, "bookmark_master table upgrade start");
			try
			{
				db.execSQL("ALTER TABLE history_book_master add is_drm TEXT");
				db.execSQL("ALTER TABLE bookmark_master add book_id TEXT");
				Log.d(TAG, "update db is finished.");

				StringBuffer sql = new StringBuffer();
				sql.append("SELECT ");
				sql.append("id, ");
				sql.append("book_url ");
				sql.append("FROM history_book_master");

				Cursor c = db.rawQuery(sql.toString(), null);

				String [] id = new String [c.getCount()];
				String [] book_url = new String [c.getCount()];

				int index;
				// With no history rows nothing is back-filled, and the new bookmark column stays
				// NULL.
				if (c.getCount() > 0){
					c.moveToFirst();
					for (int i = 0; i < c.getCount(); i++){
						index = c.getColumnIndex("id");
						id[i] = c.getString(index);

						index = c.getColumnIndex("book_url");
						book_url[i] = c.getString(index);

						c.moveToNext();
					}
					c.close();
					
					sql = new StringBuffer();
					sql.append("SELECT ");
					sql.append("id, ");
					sql.append("book_url ");
					sql.append("FROM bookmark_master");

					c = db.rawQuery(sql.toString(), null);
					
					if (c.getCount() > 0){
						c.moveToFirst();
						for (int i = 0; i < c.getCount(); i++){
							ContentValues values = new ContentValues();
							String book_id = "";
							
							// ブックマークのURLに一致する履歴のIDを設定
							for(int j = 0; j < book_url.length ; j++)
							{
								index = c.getColumnIndex("book_url");
								
								// The inner loop does not stop at a match, so when several history
								// rows share a url the last one read wins. For history rows (h1,
								// urlA) and (h2, urlA), a bookmark on urlA gets h2.
								if( book_url[j].equals( c.getString(index) ) )
								{
									book_id = id[j];
								}
							}
							
							// A bookmark whose url matches no history row gets the empty string.
							values.put("book_id", book_id);
							index = c.getColumnIndex("id");
							
							String update_where = "id = '"+ c.getString(index) +"'";
							db.update("bookmark_master", values, update_where, null);
							c.moveToNext();
						}
					}
					c.close();
				}

				Log.d(TAG, "update db is finished.");
			}catch(Exception e){
				Log.v(TAG, e.getMessage());
			}
		}

		// Creates the page table for databases from before version 5.
		if(oldVersion < 5)
		{
			Log.d(TAG, "page table create start");
			try
			{
				createPageTable( db );
				Log.d(TAG, "update db is finished.");
			}catch(Exception e){
				Log.v(TAG, e.getMessage());
			}
		}

		if(oldVersion < 6)
		{
			Log.d(TAG, "book_group table create start");
			Log.d(TAG, "page table create start");
			Log.d(TAG, "historybook_master table upgrade start");
			try
			{
				// SQLite only accepts ADD COLUMN with NOT NULL when a non-null default is given,
				// hence DEFAULT 0.
				db.execSQL("ALTER TABLE history_book_master add book_group_id integer not null DEFAULT 0");
				db.execSQL("ALTER TABLE history_book_master add history_date integer");
				db.execSQL("ALTER TABLE history_book_master add is_readed integer");

				ContentValues update_values = new ContentValues();
				update_values.put("book_group_id", 0);
				db.update("history_book_master", update_values, null, null);

				// Rows that existed before this step are marked as read (is_readed 1).
				ContentValues update_values2 = new ContentValues();
				update_values2.put( "is_readed", 1 );
				db.update("history_book_master", update_values2, null, null);

				// book_group_master and link first appear at this step.
				createBookGroupTable(db);
				createRegistryLinkTable(db);
				Log.d(TAG, "update db is finished.");
			}catch(Exception e){
				Log.v(TAG, e.getMessage());
			}
		}
		
		if(oldVersion < 7)
		{
			Log.d(TAG, "book_group table create start");
			Log.d(TAG, "page table create start");
			Log.d(TAG, "historybook_master table upgrade start");
			try
			{

				// Both new flags are set to 1 on every existing row, so books already stored show
				// up on the shelf and in the history list.
				db.execSQL("ALTER TABLE history_book_master add is_in_bookshelf integer");
				db.execSQL("ALTER TABLE history_book_master add is_in_historylist integer");

				/* IN BOOKSHELF FLUG SET */
				ContentValues update_values = new ContentValues();
				update_values.put("is_in_bookshelf", 1);
				db.update("history_book_master", update_values, null, null);
				
				/* IN HISTORYLIST FLUG SET */
				ContentValues update_values2 = new ContentValues();
				update_values2.put( "is_in_historylist", 1 );
				db.update("history_book_master", update_values2, null, null);

				createHistoryBookTable( db );
				Log.d(TAG, "update db is finished.");
			}catch(Exception e){
				Log.v(TAG, e.getMessage());
			}
		}
		// Adds the user columns with no back-fill, so existing rows hold NULL in them.
		if(oldVersion < 8)
		{
			Log.d(TAG, "historybook_master table upgrade starting,which is to app v5.0");
			try
			{
				db.execSQL("ALTER TABLE history_book_master add user_id text");
				db.execSQL("ALTER TABLE history_book_master add user_group_id text");
				Log.d(TAG, "update db is finished.");
			}
			catch(Exception e)
			{
				Log.v(TAG, e.getMessage());
			}
		}
		if(oldVersion < 9){
			Log.d(TAG, "historybook_master table upgrade starting,which is to app v7.0");
			try{

				db.execSQL("ALTER TABLE history_book_master add is_having_nocache integer");
				db.execSQL("UPDATE history_book_master SET is_having_download_mode = 1 WHERE is_having_streaming_mode = 1");
				db.execSQL("DELETE FROM history_book_master WHERE Name= is_having_streaming_mode");
				db.execSQL("DELETE FROM history_book_master WHERE Name= is_download_mode_selected");
				// downloaded_file_totalcount starts at 0 for existing rows, like
				// downloaded_file_count in the version 1 step.
				db.execSQL("ALTER TABLE history_book_master add downloaded_file_totalcount integer");
				db.execSQL("UPDATE history_book_master SET downloaded_file_totalcount = 0");
				Log.d(TAG, "update db is finished.");

			}
			catch (Exception e)
			{
				Log.v(TAG, e.getMessage());
			}
		}
		if(oldVersion < 10){
			Log.d(TAG, "historybook_master table upgrade starting,which is to app v8.0");
			try
			{
				// Existing rows in both tables get book_csid 1. BookmarkModel filters on book_csid
				// = ?, and a NULL there would never match, so older bookmarks would no longer be
				// found.
				db.execSQL("ALTER TABLE history_book_master add book_csid integer");
				db.execSQL("ALTER TABLE bookmark_master add book_csid integer");

				ContentValues update_values = new ContentValues();
				update_values.put("book_csid", 1);
				db.update("history_book_master", update_values,  null, null);

				ContentValues update_values1 = new ContentValues();
				update_values1.put("book_csid", 1);
				db.update("bookmark_master", update_values1,  null, null);

				Log.d(TAG, "update db is finished.");
			}
			catch (Exception e)
			{
				Log.v(TAG, e.getMessage());
			}
		}
		if(oldVersion < 11)
		{
			try
			{
				// is_spread is set to 1 for every row present at upgrade time.
				db.execSQL("ALTER TABLE history_book_master add is_spread integer");

				ContentValues update_values = new ContentValues();
				update_values.put("is_spread", 1);
				db.update("history_book_master", update_values,  null, null);

			}
			catch (Exception e)
			{
				Log.v(TAG, e.getMessage());
			}

		}
	}
}
