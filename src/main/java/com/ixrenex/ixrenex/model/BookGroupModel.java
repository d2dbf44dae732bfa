/*
 * Reads and writes rows of the book_group_master table through the database handle inherited from
 * Model, turning each row into a BookGroup with getBookGroup(Cursor). One shared instance is
 * handed out by getInstance and dropped by close, so the first getInstance after close builds a
 * new model. Query methods keep their cursor in field c so that close can also close it.
 * insertBookGroup picks sort_no itself, one past the current maximum, so a new group comes last in
 * getBookGroups, which orders by sort_no.
 */
package com.ixrenex.ixrenex.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.ixrenex.ixrenex.entity.BookGroup;
import com.dalvivo.actibook.model.Model;

import java.util.ArrayList;

public class BookGroupModel extends Model {
        private static final String TAG = "BookGroupModel";
        private Cursor c;
        /**
         * Shared instance: null until the first getInstance call, and null again after close.
         */
        private static BookGroupModel mBookGroupModel = null;

        public static BookGroupModel getInstance(Context context) {
            // The context is used only when the instance is created; later calls with another
            // context get the existing instance.
            if (mBookGroupModel == null){
                mBookGroupModel = new BookGroupModel(context);
            }
            return mBookGroupModel;
        }

        private BookGroupModel(Context context) {
            super(context);
            Log.d(TAG, "BookGroupModel object created.");
        }

        @Override
        public void close() {
            Log.d(TAG, "db close");
            super.close();
            if (c!=null) c.close();
            // Clearing the shared reference makes the next getInstance build a fresh model instead
            // of returning this closed one.
            mBookGroupModel = null;
        }

    /**
     * ブックグループリストを取得
     *
     * @return ArrayList<BookGroup>
     */
    public ArrayList<BookGroup> getBookGroups() {
            Log.v(TAG, "getBookGroups");
            String sql = "SELECT * FROM book_group_master ORDER BY sort_no";
            c = mDatabase.rawQuery(sql , null);
            ArrayList<BookGroup> records = new ArrayList<BookGroup>();
            // An empty table gives an empty list, never null.
            if (c.getCount() <= 0) {
                c.close();
                return records;
            }
            c.moveToFirst();
            // The cursor was moved to the first row above, so reading and then advancing getCount
            // times visits each row once, in sort_no order.
            for(int i = 0; i < c.getCount(); i++) {
                BookGroup bookGroup = getBookGroup(c);
                records.add(bookGroup);
                c.moveToNext();
            }
            c.close();
            return records;
        }

    /**
     * Maps the row at the cursor's current position, so the caller must first move the cursor onto
     * a row. Columns are found by name, so the query must return id, book_group_name and sort_no;
     * SELECT * does.
     */
    public BookGroup getBookGroup(Cursor c) {
            BookGroup bookGroup = new BookGroup();
            bookGroup.setID(c.getInt(c.getColumnIndex("id")));
            bookGroup.setBookGroupName(c.getString(c.getColumnIndex("book_group_name")));
            bookGroup.setSortNo(c.getInt(c.getColumnIndex("sort_no")));

            return bookGroup;
    }

    /**
     * ブックグループをinsertする
     *
     * @param bookGroup
     * @return boolean 成否
     */
    public boolean insertBookGroup(BookGroup bookGroup) {
        boolean flag = true;
        int chk = 0;
        //DBにあるブックグループのsort_noの最大値によってsort_noを新しく付ける
        String sql = "SELECT sort_no FROM book_group_master WHERE sort_no = (SELECT MAX(sort_no) FROM book_group_master) ";
        // Returns the row or rows that hold the largest sort_no. On an empty table MAX gives NULL,
        // and sort_no = NULL matches nothing, so the cursor is empty.
        c = mDatabase.rawQuery(sql , null);
        // chk = 1 marks an empty table. That cursor is closed here; otherwise it stays open until
        // its value is read below.
        if(c.getCount() == 0) {
            chk = 1;
            c.close();
        }
        try {
            ContentValues values = new ContentValues();

            values.put("book_group_name", bookGroup.getBookGroupName());

            if(chk == 1) {
                // First group: with no rows, numbering starts at 1.
                values.put("sort_no", 1);
            } else {
                c.moveToFirst();
                // Column 0 is sort_no. For example, a maximum of 3 gives the new group 4. If
                // several rows share the maximum, the first one has the same value.
                values.put("sort_no", c.getInt(0) + 1);
                c.close();
            }
            
            // No id is put, so the id is left to the table.
            mDatabase.insert("book_group_master", null, values);
            Log.v(TAG, "INSERT");
        } catch (Exception e) {
            e.getStackTrace();
            // The method returns false only when an exception is thrown in this block.
            flag = false;
        }

        return flag;
    }

    /**
     * ブックグループをupdateする
     *
     * @param bookGroup
     * @return boolean 成否
     */
    public boolean updateBookGroup(BookGroup bookGroup) {
        boolean flag = true;
        try {
            ContentValues values = new ContentValues();
            values.put("id", bookGroup.getID());
            values.put("book_group_name", bookGroup.getBookGroupName());
            values.put("sort_no", bookGroup.getSortNo());
            // The row is matched by id, and all three columns are overwritten. The caller must
            // pass the group's current sort_no to keep its place in the order.
            mDatabase.update("book_group_master", values, "id = " + bookGroup.getID(), null);
        } catch (Exception e) {
            e.getStackTrace();
            flag = false;
        }

        return flag;
    }

    /**
     * ブックグループをdeleteする
     *
     * @param bookGroup
     * @return boolean 成否
     */
    public boolean deleteBookGroup(BookGroup bookGroup) {
        boolean flag = true;
        try {
            // If no row has this id, nothing is deleted and the method still returns true.
            mDatabase.delete("book_group_master", "id = " + bookGroup.getID() , null);
            Log.v(TAG, "DELETE");
        } catch (Exception e) {
            e.getStackTrace();
            flag = false;
        }

        return flag;
    }

    /**
     * ブックグループをグループIDによって取得
     *
     * @return BookGroup
     */
    public BookGroup getBookGroupByGroupId(int book_group_id) {
        Log.v(TAG, "getBookGroups");
        // Returns null when no row has this id.
        String sql = "SELECT * FROM book_group_master WHERE id = " + book_group_id;
        c = mDatabase.rawQuery(sql , null);
        BookGroup bookGroup = null;
        if (c.getCount() <= 0) {
            c.close();
            return bookGroup;
        }
        c.moveToFirst();
        // Only the first matching row is mapped.
        bookGroup = this.getBookGroup(c);
        c.close();
        return bookGroup;
    }


    }
