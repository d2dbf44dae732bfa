/*
 * Maps HistoryBook objects to and from rows of history_book_master. getHistoryBook reads a cursor
 * row into a new object, getContentValues turns an object into column values, and every list or
 * count query goes through getHistoryBookList or getCount with bound ? arguments. The shelf is the
 * set of rows with is_in_bookshelf = 1 inside one book_group_id, ordered by sort_no; the history
 * list is the rows with is_in_historylist = 1, ordered by history_date. Removing books from the
 * shelf takes several calls in order: shift or renumber the others, delete rows not in the history
 * list, then mark the rest as off the shelf.
 */
package com.dalvivo.actibook.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.dalvivo.actibook.constants.AppConstants;
import com.dalvivo.actibook.entity.Book;
import com.dalvivo.actibook.entity.HistoryBook;

import java.util.ArrayList;

/**
 * Singleton over history_book_master. A row is identified by id and book_csid. The model is used
 * from background threads as well as the UI thread, so every query keeps its cursor in a local
 * variable instead of a shared field.
 */
public class HistoryBookModel extends Model {
	private static final String TAG = "HistoryBookModel";
	/**
	 * The one shared instance; close sets it back to null so the next getInstance builds a fresh
	 * model.
	 */
	private static HistoryBookModel mHistoryBookModel = null;

	/**
	 * Creates the instance on the first call with that call's context; later calls return it and
	 * ignore their context.
	 */
	public static HistoryBookModel getInstance(Context context) {
		if(mHistoryBookModel == null) {
			mHistoryBookModel = new HistoryBookModel(context);
		}
		return mHistoryBookModel;
	}

	private HistoryBookModel(Context context) {
		super(context);
		Log.d(TAG, "HistoryBookModel object created.");
	}

	@Override
	public void close() {
		Log.d(TAG, "db close");
		// The database is closed before the reference is dropped, so a later getInstance never
		// hands back the closed model.
		super.close();
		mHistoryBookModel = null;
	}

	/**
	 * Reads the row the cursor is on and never moves it. A column that is missing or NULL leaves
	 * the HistoryBook default; text columns are never null.
	 */
	public HistoryBook getHistoryBook(Cursor c) {
		HistoryBook record = new HistoryBook();

		// Each read passes the value record already holds as the default, so whatever the
		// HistoryBook constructor set survives a query that leaves a column out.
		record.setId(getString(c, "id", record.getId()));
		record.setCsid(getInt(c, "book_csid", record.getCsid()));
		record.setPassword(getString(c, "password", record.getPassword()));
		record.setBookUrl(getString(c, "book_url", record.getBookUrl()));
		record.setUserID(getString(c, "user_id", record.getUserID()));
		record.setUserGroupID(getString(c, "user_group_id", record.getUserGroupID()));
		record.setAuthorString(getString(c, "author_string", record.getAuthorString()));
		record.setAuthVersion(getString(c, "auth_version", record.getAuthVersion()));
		record.setName(getString(c, "name", record.getName()));
		record.setTitle(getString(c, "title", record.getTitle()));
		record.setTotal(getString(c, "total", record.getTotal()));
		record.setToright(getBoolean(c, "toright", record.isToright()));
		record.setCover(getBoolean(c, "cover", record.isCover()));
		record.setW(getString(c, "w", record.getW()));
		record.setH(getString(c, "h", record.getH()));
		record.setDivW(getString(c, "div_w", record.getDivW()));
		record.setDivH(getString(c, "div_h", record.getDivH()));
		record.setXmlkey(getString(c, "xml_key", record.getXmlkey()));
		record.setBookMusicFileName(getString(c, "book_music_file_name", record.getBookMusicFileName()));
		record.setZooms(getString(c, "zooms", record.getZooms()));
		record.setParsingDiv(getBoolean(c, "is_parsing_div", record.isParsingDiv()));
		record.setParsingStep(getBoolean(c, "is_parsing_step", record.isParsingStep()));
		record.setParsedError(getBoolean(c, "is_parsed_error", record.isParsedError()));
		record.setBookXMLParsedLocalOnly(getBoolean(c, "is_book_xml_parsed_local_only", record.isBookXMLParsedLocalOnly()));
		record.setHavingCover(getBoolean(c, "is_having_cover", record.isHavingCover()));
		record.setToLeft(getBoolean(c, "is_to_left", record.isToLeft()));
		record.setHavingDownloadMode(getBoolean(c, "is_having_download_mode", record.isHavingDownloadMode()));
		record.setHavingisNoCache(getBoolean(c, "is_having_nocache", record.isHavingisNoCache()));
		record.setSortNo(getInt(c, "sort_no", record.getSortNo()));
		record.setDownloadCompleted(getBoolean(c, "is_download_completed", record.getIsDownloadCompleted()));
		// Read as text even though the bulk update writes the integer 0; a cursor's getString
		// returns that as "0".
		record.setDownloadedFileCount(getString(c, "downloaded_file_count", record.getDownloadedFileCount()));
		record.setDownloadedTotalFileCount(getInt(c, "downloaded_file_totalcount", record.getDownloadedTotalFileCount()));
		record.setIsDrm(getBoolean(c, "is_drm", record.isDrm()));
		record.setBookGroupId(getInt(c, "book_group_id", record.getBookGroupId()));
		record.setHistory_date(getString(c, "history_date", record.getHistory_date()));
		record.setReaded(getBoolean(c, "is_readed", record.isReaded()));
		record.setIsInBookShelf(getBoolean(c, "is_in_bookshelf", record.isInBookShelf()));
		record.setIsInHistoryList(getBoolean(c, "is_in_historylist", record.isInHistoryList()));
		record.setSpread(getBoolean(c, "is_spread", record.isSpread()));

		return record;
	}

	private static String getString(Cursor c, String column, String defaultValue) {
		int index = c.getColumnIndex(column);
		// getColumnIndex gives -1 for a column the query did not select; testing isNull first
		// keeps a NULL from coming back as 0 from getInt or null from getString.
		if (index == -1 || c.isNull(index)) {
			return defaultValue;
		}
		return c.getString(index);
	}

	private static int getInt(Cursor c, String column, int defaultValue) {
		int index = c.getColumnIndex(column);
		if (index == -1 || c.isNull(index)) {
			return defaultValue;
		}
		return c.getInt(index);
	}

	/**
	 * Only a stored 1 counts as true, as in PageModel.
	 */
	private static boolean getBoolean(Cursor c, String column, boolean defaultValue) {
		int index = c.getColumnIndex(column);
		if (index == -1 || c.isNull(index)) {
			return defaultValue;
		}
		// Any other stored number, such as 0 or 2, reads as false; the Boolean values written
		// through getContentValues land as 1 or 0 and read back unchanged.
		return c.getInt(index) == 1;
	}

	/**
	 * Every column that HistoryBook holds, except the key columns id and book_csid. Booleans are stored as 1
	 * or 0.
	 */
	private ContentValues getContentValues(HistoryBook historyBook) {
		// Shared by insert and update; because the key columns are left out, an update never
		// rewrites a row's key, and insertOrUpdateHistoryBook adds them itself for an insert.
		ContentValues values = new ContentValues();
		values.put("password", historyBook.getPassword());
		values.put("book_url", historyBook.getBookUrl());
		values.put("user_id", historyBook.getUserID());
		values.put("user_group_id", historyBook.getUserGroupID());
		values.put("author_string", historyBook.getAuthorString());
		values.put("auth_version", historyBook.getAuthVersion());
		values.put("name", historyBook.getName());
		values.put("title", historyBook.getTitle());
		values.put("total", historyBook.getTotal());
		values.put("toright", historyBook.isToright());
		values.put("cover", historyBook.isCover());
		values.put("w", historyBook.getW());
		values.put("h", historyBook.getH());
		values.put("div_w", historyBook.getDivW());
		values.put("div_h", historyBook.getDivH());
		values.put("xml_key", historyBook.getXmlkey());
		values.put("book_music_file_name", historyBook.getBookMusicFileName());
		values.put("zooms", historyBook.getZooms());
		values.put("is_parsing_div", historyBook.isParsingDiv());
		values.put("is_parsing_step", historyBook.isParsingStep());
		values.put("is_parsed_error", historyBook.isParsedError());
		values.put("is_book_xml_parsed_local_only", historyBook.isBookXMLParsedLocalOnly());
		values.put("is_having_cover", historyBook.isHavingCover());
		values.put("is_to_left", historyBook.isToLeft());
		values.put("is_having_download_mode", historyBook.isHavingDownloadMode());
		values.put("is_having_nocache", historyBook.isHavingisNoCache());
		values.put("sort_no", historyBook.getSortNo());
		values.put("is_download_completed", historyBook.getIsDownloadCompleted());
		values.put("downloaded_file_count", historyBook.getDownloadedFileCount());
		values.put("downloaded_file_totalcount", historyBook.getDownloadedTotalFileCount());
		values.put("is_drm", historyBook.isDrm());
		values.put("book_group_id", historyBook.getBookGroupId());
		values.put("history_date", historyBook.getHistory_date());
		values.put("is_readed", historyBook.isReaded());
		values.put("is_in_bookshelf", historyBook.isInBookShelf());
		values.put("is_in_historylist", historyBook.isInHistoryList());
		values.put("is_spread", historyBook.isSpread());
		return values;
	}

	private ArrayList<HistoryBook> getHistoryBookList(String sql, String[] args) {
		// args may be null when the SQL has no ? marks; each row becomes a new HistoryBook.
		Cursor c = mDatabase.rawQuery(sql, args);
		ArrayList<HistoryBook> records = new ArrayList<HistoryBook>();
		// When nothing matches, the result is an empty list, never null.
		while (c.moveToNext()) {
			records.add(getHistoryBook(c));
		}
		// Every record is fully built before the cursor is closed, so the list stays usable
		// afterwards.
		c.close();
		return records;
	}

	private int getCount(String sql, String[] args) {
		Cursor c = mDatabase.rawQuery(sql, args);
		int count = 0;
		// A COUNT(*) query always yields one row; count stays 0 only if the cursor comes back
		// empty.
		if (c.moveToFirst()) {
			count = c.getInt(0);
		}
		c.close();
		return count;
	}

	/**
	 * Ids of the bulk methods come wrapped in single quotes ("'b1'"), as BookShelfActivity builds
	 * them for LinkModel.deleLinks. The quotes are removed before the id is bound.
	 */
	private static String unquote(String id) {
		// Example: "'b1'" gives "b1"; an unquoted "b1" and a lone "'" are returned as they are,
		// since the length test stops one quote from being read as both ends.
		if (id.length() >= 2 && id.startsWith("'") && id.endsWith("'")) {
			return id.substring(1, id.length() - 1);
		}
		return id;
	}

	/**
	 * "(id = ? AND book_csid = ?) OR ..." for each pair, with the unquoted ids and the csids in
	 * args.
	 */
	private static String getIdsWhere(String[] ids, String[] csids, ArrayList<String> args) {
		// Example: ids {"'b1'","'b2'"} and csids {"3","4"} give "(id = ? AND book_csid = ?) OR (id
		// = ? AND book_csid = ?)" with args b1, 3, b2, 4, in the same order as the ? marks. csids
		// must be at least as long as ids; an empty ids array gives an empty string and no args.
		StringBuffer where = new StringBuffer();
		for (int i = 0; i < ids.length; i++) {
			if (i > 0) {
				where.append(" OR ");
			}
			where.append("(id = ? AND book_csid = ?)");
			// trim runs before unquote, so " 'b1' " also becomes b1.
			args.add(unquote(ids[i].trim()));
			args.add(csids[i].trim());
		}
		return where.toString();
	}

	// 全履歴を取得
	public ArrayList<HistoryBook> getHistoryBooks() {
		Log.v(TAG, "getHistoryBooks");
		return getHistoryBookList("SELECT * FROM history_book_master", null);
	}

	/**
	 * The row of the book, or null when there is none.
	 */
	public HistoryBook getHistoryBookByBookId(String bookId, int bookCsid) {
		Log.v(TAG, "getHistoryBookByBookId");
		// Both values are bound as text; String.valueOf turns a null bookId into the string
		// "null".
		String sql = "SELECT * FROM history_book_master WHERE id = ? AND book_csid = ?";
		ArrayList<HistoryBook> records = getHistoryBookList(sql,
				new String[] { String.valueOf(bookId), String.valueOf(bookCsid) });
		// If more than one row shares the key, the first one SQLite returns is used.
		return records.isEmpty() ? null : records.get(0);
	}

	/**
	 * The row of a book the shelf is deleting. After the deletion it is null for a book that was
	 * not in the history list, whose row is gone.
	 */
	public HistoryBook getDeleteHistoryBookByBookId(String bookId, int bookCsid) {
		return getHistoryBookByBookId(bookId, bookCsid);
	}

	// 本棚の書籍を並び順に取得
	public ArrayList<HistoryBook> getHistoryBooksInBookShelf(int bookGroupId) {
		Log.v(TAG, "getHistoryBooksInBookShelf");
		// Rows with equal sort_no, such as several newly shelved books at 0, come back in no fixed
		// order among themselves.
		String sql = "SELECT * FROM history_book_master WHERE is_in_bookshelf = 1 AND book_group_id = ? ORDER BY sort_no";
		return getHistoryBookList(sql, new String[] { String.valueOf(bookGroupId) });
	}

	public int getHistoryBooksCountInBookShelf(int bookGroupId) {
		String sql = "SELECT COUNT(*) FROM history_book_master WHERE is_in_bookshelf = 1 AND book_group_id = ?";
		return getCount(sql, new String[] { String.valueOf(bookGroupId) });
	}

	/**
	 * Books of the shelf whose title contains searchWord. A blank word gives the whole shelf.
	 */
	public ArrayList<HistoryBook> getSearchResultInBookShelf(int bookGroupId, String searchWord) {
		Log.v(TAG, "getSearchResultInBookShelf");
		// The same blank test is used in getSearchResultCountInBookShelf, so the list and its
		// count agree for a blank word.
		if (searchWord == null || searchWord.trim().length() == 0) {
			return getHistoryBooksInBookShelf(bookGroupId);
		}
		String sql = "SELECT * FROM history_book_master WHERE is_in_bookshelf = 1 AND book_group_id = ? AND title LIKE ? ORDER BY sort_no";
		// searchWord is bound, not spliced into the SQL, and used untrimmed; % and _ inside it
		// still act as LIKE wildcards, and SQLite's LIKE ignores ASCII case.
		return getHistoryBookList(sql, new String[] { String.valueOf(bookGroupId), "%" + searchWord + "%" });
	}

	public int getSearchResultCountInBookShelf(int bookGroupId, String searchWord) {
		if (searchWord == null || searchWord.trim().length() == 0) {
			return getHistoryBooksCountInBookShelf(bookGroupId);
		}
		String sql = "SELECT COUNT(*) FROM history_book_master WHERE is_in_bookshelf = 1 AND book_group_id = ? AND title LIKE ?";
		// Same filter as getSearchResultInBookShelf without ORDER BY, so the count equals that
		// list's size.
		return getCount(sql, new String[] { String.valueOf(bookGroupId), "%" + searchWord + "%" });
	}

	/**
	 * Books on the shelf of the group (a book removed from the shelf keeps its group id but is
	 * not counted).
	 */
	public ArrayList<HistoryBook> getHistoryBooksByBookGroupId(int bookGroupId) {
		// Same rows and order as getHistoryBooksInBookShelf; only the order of the two conditions
		// differs.
		String sql = "SELECT * FROM history_book_master WHERE book_group_id = ? AND is_in_bookshelf = 1 ORDER BY sort_no";
		return getHistoryBookList(sql, new String[] { String.valueOf(bookGroupId) });
	}

	// 履歴リスト(新しい順)
	public ArrayList<HistoryBook> getHistoryBooksInHistoryBookListDescendingHistoryDate() {
		// SQLite puts NULL before every other value in ascending order, so rows with no
		// history_date come last here.
		String sql = "SELECT * FROM history_book_master WHERE is_in_historylist = 1 ORDER BY history_date DESC";
		return getHistoryBookList(sql, null);
	}

	// 履歴リスト(古い順)
	public ArrayList<HistoryBook> getHistoryBooksInHistoryBookListAscendingHistoryDate() {
		// Rows with a NULL history_date come first here.
		String sql = "SELECT * FROM history_book_master WHERE is_in_historylist = 1 ORDER BY history_date ASC";
		return getHistoryBookList(sql, null);
	}

	/**
	 * A book id for a new URL-direct book: AppConstants.URL_DIRECT_BOOK_ID_PREFIX followed by one
	 * more than the highest number used after that prefix so far (1 for the first).
	 */
	public String getNewUrlDirectBookId() {
		// Example with prefix P: ids P1, P7 and Pabc give max 7 and return P8, with Pabc dropped
		// by the parse. LIKE ignores ASCII case, so the startsWith test also drops rows whose
		// prefix differs only in case.
		String prefix = AppConstants.URL_DIRECT_BOOK_ID_PREFIX;
		Cursor c = mDatabase.rawQuery("SELECT id FROM history_book_master WHERE id LIKE ?",
				new String[] { prefix + "%" });
		long max = 0;
		while (c.moveToNext()) {
			String id = c.getString(0);
			if (id == null || !id.startsWith(prefix)) {
				continue;
			}
			try {
				// A negative number after the prefix never raises max above 0; a number beyond the
				// long range throws and is skipped like text.
				max = Math.max(max, Long.parseLong(id.substring(prefix.length())));
			} catch (NumberFormatException e) {
				// not a number after the prefix: not one of ours
			}
		}
		c.close();
		return prefix + (max + 1);
	}

	/**
	 * Inserts the book, or updates its row when one with the same id and book_csid exists.
	 */
	public boolean insertOrUpdateHistoryBook(HistoryBook historyBook) {
		// An existing key goes to updateHistoryBook, and that method's result is returned
		// unchanged.
		if (getHistoryBookByBookId(historyBook.getId(), historyBook.getCsid()) != null) {
			return updateHistoryBook(historyBook);
		}
		try {
			ContentValues values = getContentValues(historyBook);
			values.put("id", historyBook.getId());
			values.put("book_csid", historyBook.getCsid());
			// insert returns -1 on a failure
			boolean inserted = mDatabase.insert("history_book_master", null, values) != -1;
			Log.v(TAG, "INSERT");
			return inserted;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Writes every column of the book to its row (id and book_csid).
	 */
	public boolean updateHistoryBook(HistoryBook historyBook) {
		try {
			// The count of changed rows is not checked, so true also comes back when no row has
			// this key; only an exception gives false.
			mDatabase.update("history_book_master", getContentValues(historyBook), "id = ? AND book_csid = ?",
					new String[] { String.valueOf(historyBook.getId()), String.valueOf(historyBook.getCsid()) });
			Log.v(TAG, "UPDATE");
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * After a bulk delete from the shelf: the rows that are left (books still in the history
	 * list) are taken off the shelf, unread, with no download, as DraggableAdapter does for one
	 * book. ids are quoted, csids[i] belongs to ids[i].
	 */
	public boolean updateHistoryBook(String[] ids, String[] csids) {
		try {
			ArrayList<String> args = new ArrayList<String>();
			// getIdsWhere fills args in the same order as the ? marks in where.
			String where = getIdsWhere(ids, csids, args);
			ContentValues values = new ContentValues();
			// Booleans are stored as 1 or 0 here too, so getBoolean reads these columns back as
			// false.
			values.put("is_in_bookshelf", false);
			values.put("is_readed", false);
			values.put("downloaded_file_count", 0);
			values.put("is_download_completed", false);
			mDatabase.update("history_book_master", values, where, args.toArray(new String[args.size()]));
			Log.v(TAG, "UPDATE");
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Saves the sort_no of each book.
	 */
	public boolean updateSortNoHistoryBook(ArrayList<HistoryBook> historyBooks) {
		// All updates share one transaction: if any throws, setTransactionSuccessful is skipped,
		// endTransaction rolls every sort_no back, and false is returned.
		mDatabase.beginTransaction();
		try {
			for (HistoryBook historyBook : historyBooks) {
				ContentValues values = new ContentValues();
				values.put("sort_no", historyBook.getSortNo());
				mDatabase.update("history_book_master", values, "id = ? AND book_csid = ?",
						new String[] { String.valueOf(historyBook.getId()), String.valueOf(historyBook.getCsid()) });
			}
			mDatabase.setTransactionSuccessful();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			mDatabase.endTransaction();
		}
		return false;
	}

	/**
	 * Takes the book off the shelf of bookGroupId: the books after it move up one place, and its
	 * row is deleted unless the book is in the history list (the caller then updates that row as
	 * off the shelf).
	 */
	public boolean deleteHistoryBookFromBookShelf(HistoryBook historyBook, int bookGroupId) {
		try {
			// Uses the sort_no held in historyBook, not the stored one; the shift runs before the
			// delete, while the book's own row still exists.
			moveSortNoAhead(historyBook.getSortNo(), bookGroupId);
			if (!historyBook.isInHistoryList()) {
				mDatabase.delete("history_book_master", "id = ? AND book_csid = ?",
						new String[] { String.valueOf(historyBook.getId()), String.valueOf(historyBook.getCsid()) });
				Log.v(TAG, "DELETE");
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Deletes the rows of the books that are not in the history list. ids are quoted, csids[i]
	 * belongs to ids[i]. The shelf's sort numbers are mended by repairSortNo.
	 */
	public boolean deleteHistoryBookFromBookShelf(String[] ids, String[] csids) {
		try {
			ArrayList<String> args = new ArrayList<String>();
			// IS NULL is needed because NULL <> 1 is not true in SQL, so a row with a NULL
			// is_in_historylist would otherwise survive.
			String where = "(" + getIdsWhere(ids, csids, args) + ") AND (is_in_historylist IS NULL OR is_in_historylist <> 1)";
			mDatabase.delete("history_book_master", where, args.toArray(new String[args.size()]));
			Log.v(TAG, "DELETE");
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Moves the books after sortNo on the shelf of bookGroupId one place ahead.
	 */
	public boolean moveSortNoAhead(int sortNo, int bookGroupId) {
		try {
			// Example: sort numbers 1,2,3,4 with sortNo 2 become 1,2,2,3; the removed book keeps
			// its 2 until its row is deleted or taken off the shelf.
			mDatabase.execSQL("UPDATE history_book_master SET sort_no = sort_no - 1 WHERE book_group_id = ? AND is_in_bookshelf = 1 AND sort_no > ?",
					new Object[] { bookGroupId, sortNo });
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Numbers the books of the shelf 1..n in their present order, closing gaps and giving a
	 * newly shelved book (sort_no 0) the first place.
	 */
	public boolean repairSortNo(int bookGroupId) {
		// Example: sort numbers 0, 3, 5 come back in that order from the ORDER BY query and become
		// 1, 2, 3.
		ArrayList<HistoryBook> historyBooks = getHistoryBooksInBookShelf(bookGroupId);
		for (int i = 0; i < historyBooks.size(); i++) {
			historyBooks.get(i).setSortNo(i + 1);
		}
		// All writes happen in updateSortNoHistoryBook's single transaction, so a failure leaves
		// the old numbers in place.
		return updateSortNoHistoryBook(historyBooks);
	}

	/**
	 * Copies the data of the book's (re)read ibook.xml into historyBook, as
	 * BookRegisterActivity.registHistoryBook does; the caller saves it. isDownloadModeSelected is
	 * false for a nocache book and true otherwise; isDrm is what registHistoryBook stores (true).
	 */
	public void setHistoryBookData(HistoryBook historyBook, Book book, boolean isDownloadModeSelected, boolean isDrm) {
		// Only fields that come from ibook.xml, plus the two flags, are copied; key, user, url,
		// shelf, history and download-progress fields of historyBook stay as they were.
		historyBook.setAuthVersion(book.getAuthVersion());
		historyBook.setName(book.getName());
		historyBook.setTitle(book.getTitle());
		historyBook.setTotal(book.getTotal());
		historyBook.setToright(book.getToRight());
		historyBook.setCover(book.getCover());
		// Book.getW/getH give null when ibook.xml has no size; the row keeps "" then.
		historyBook.setW(book.getW() == null ? "" : book.getW().toString());
		historyBook.setH(book.getH() == null ? "" : book.getH().toString());
		historyBook.setDivW(book.getDivW());
		historyBook.setDivH(book.getDivH());
		historyBook.setXmlkey(book.getXmlkey());
		historyBook.setIsDrm(isDrm);
		historyBook.setBookMusicFileName(book.getBookMusicFileName());
		historyBook.setZooms(book.getZooms());
		historyBook.setParsingDiv(book.getIsParsingDiv());
		historyBook.setParsingStep(book.getIsParsingStep());
		historyBook.setParsedError(book.getIsParsedError());
		historyBook.setBookXMLParsedLocalOnly(book.getIsBookXMLParsedLocalOnly());
		historyBook.setHavingCover(book.getIsHavingCover());
		historyBook.setToLeft(book.getIsToLeft());
		historyBook.setHavingDownloadMode(isDownloadModeSelected);
		historyBook.setHavingisNoCache(book.getIsHavingNoCache());
		// is_spread is left alone: it holds the reader's own choice (ViewConfigHelper).
	}
}
