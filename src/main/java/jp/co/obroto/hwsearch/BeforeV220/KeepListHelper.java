/*
 * Stores kept job entries in a local SQLite table and reads them back for display. Each public
 * operation opens the database through the nested open helper, runs its statements and closes the
 * helper before returning. add() reads the entry from Intent extras, rejects a duplicate job
 * number or a full table through two count queries, then inserts. getList() returns the newest
 * rows with positions counted from 1. Values go into SQL text only after esc() doubles their
 * single quotes.
 */
package jp.co.obroto.hwsearch.BeforeV220;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class KeepListHelper {

    /**
     * One table row as returned by getList: corp_name comes from the jgshmei column, and
     * list_number is the row's position in the returned list rather than a stored column.
     */
    static public class KeepItem {
        public String kjno;        // 求人番号
        public String corp_name;    // 事業所名
        public String sksu;         // 募集人数
        public String kjyukoymd;    // 職業紹介年月日
        public int list_number;

        public KeepItem(String kjno, String corp_name, String sksu, String kjyukoymd,int list_number) {
            super();
            this.kjno = kjno;
            this.corp_name = corp_name;
            this.sksu = sksu;
            this.kjyukoymd = kjyukoymd;
            this.list_number = list_number;
        }
    }


    /**
     * kjno is the primary key, so the table holds at most one row per job number; add() checks for
     * this before inserting.
     */
    private final static String SQL_CREATE_TABLE = "CREATE TABLE IF NOT EXISTS keep_lists" +
            "(kjno TEXT PRIMARY KEY, jgshmei TEXT, sksu TEXT, kjyukoymd TEXT);";

    private final static String SQL_TRUNCATE_TABLE = "TRUNCATE TABLE IF EXISTS keep_lists;";
    private final static String SQL_DROP_TABLE = "DROP TABLE IF EXISTS keep_lists;";
    private final static String SQL_UPGRADE_TABLE = "DROP TABLE IF EXISTS keep_lists;";
    /**
     * ROWID grows with each insert, so descending order puts the newest first; the limit of 100
     * matches the cap in checkMaxRegist.
     */
    private final static String SQL_GET_TABLE = "SELECT * FROM keep_lists ORDER BY ROWID DESC LIMIT 100;";
    private static class DBHelper extends SQLiteOpenHelper {
        public DBHelper(Context context) {
            super(context, "sqlite_hellowork.db", null, 1);
        }
        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(SQL_CREATE_TABLE);
        }
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        }
    }

    protected Context context;
    private DBHelper mDBHelper;
    private SQLiteDatabase mDB;

    public KeepListHelper(Context context) {
        this.context = context;
        mDBHelper = new DBHelper(context);
    }

    public KeepListHelper openRead() {
        mDB = mDBHelper.getReadableDatabase();
        return this;
    }

    public KeepListHelper openWrite() {
        mDB = mDBHelper.getWritableDatabase();
        return this;
    }

    public void close() {
        mDBHelper.close();
    }

    /**
     * Returns at most 100 items, newest first; an empty table gives an empty list.
     */
    public ArrayList getList() {
        ArrayList array = new ArrayList<KeepItem>();

        this.openRead();

        Cursor cursor = mDB.rawQuery(SQL_GET_TABLE,null);
        int int_number = 0;
        try {
            while (cursor.moveToNext()) {
                KeepItem keep_item = new KeepItem(null,null, null, null,0);

                keep_item.kjno = cursor.getString(cursor.getColumnIndex("kjno"));
                keep_item.corp_name = cursor.getString(cursor.getColumnIndex("jgshmei"));
                keep_item.sksu = cursor.getString(cursor.getColumnIndex("sksu"));
                keep_item.kjyukoymd = cursor.getString(cursor.getColumnIndex("kjyukoymd"));
                // Pre-increment starts numbering at 1, so the first row gets 1 and the third gets
                // 3.
                keep_item.list_number = ++int_number;
                array.add(keep_item);
            }
        } finally {
            cursor.close();
        }

        this.close();

        return array;
    }

    public void clearAllForMigration(Context context){
        // where句 "1" で全行を削除
        this.openWrite();
        try {
            mDB.delete("keep_lists","1",null);
        }finally {
            this.close();
        }
    }

    /**
     * Returns result_code "1" after an insert and "0" with a message otherwise: the kjno extra is
     * missing or empty, the job is already kept, or 100 rows exist. Other missing extras are
     * stored as empty strings.
     */
    public HashMap<String, String> add(Intent intent) {

        HashMap<String, String> map = new HashMap<>();
        String kjno = "";
        String corp_name = "";
        String sksu = "";
        String kjyukoymd = "";

        if (intent.getStringExtra("kjno") != null) kjno = intent.getStringExtra("kjno");
        if (intent.getStringExtra("corp_name") != null) corp_name = intent.getStringExtra("corp_name");
        if (intent.getStringExtra("sksu") != null) sksu = intent.getStringExtra("sksu");
        if (intent.getStringExtra("kjyukoymd") != null) kjyukoymd = intent.getStringExtra("kjyukoymd");

        if (kjno.isEmpty()){
            map.put("result_code", "0");
            map.put("message", "求人番号が見つかりません");
            return map;
        }

        // The duplicate check runs first, so re-adding a kept job reports it as already registered
        // even when the list is full.
        if(!this.checkRegist(kjno)){

            if(this.checkMaxRegist()){
                map.put("result_code", "0");
                map.put("message", "検討リストの登録がいっぱいです");
                return map;
            }

            // Both checks close the helper before returning, so a writable database is opened here
            // just for the insert.
            this.openWrite();
            try {
                String sql_create = "INSERT INTO keep_lists (kjno, jgshmei, sksu, kjyukoymd) VALUES " +
                        "('" + this.esc(kjno) + "', '" + this.esc(corp_name) + "', '" + this.esc(sksu) + "', '" + this.esc(kjyukoymd) + "');";

                mDB.execSQL(sql_create);
            } finally {
                this.close();
            }
            map.put("result_code", "1");
            map.put("message", "検討リストに登録しました");
            return map;

        }else {
            map.put("result_code", "0");
            map.put("message", "検討リストに登録済みです");
            return map;
        }

    }


    /**
     * True when at least one row has this job number; null or empty returns false without opening
     * the database.
     */
    public boolean checkRegist(String kjno){

        if(kjno == null || kjno.isEmpty()){
            return false;
        }

        boolean reg = false;
        this.openRead();

        String sql = "SELECT count(*) AS cnt FROM keep_lists WHERE kjno='" + this.esc(kjno) + "'";
        Cursor cur = mDB.rawQuery(sql, null);

        try {
            if (cur.moveToNext()) {
                if (cur.getInt(cur.getColumnIndex("cnt")) >= 1) {
                    reg = true;
                }
            }
        } finally {
            cur.close();
        }
        this.close();
        return reg;
    }

    /**
     * True once 100 rows exist: with 99 rows add() inserts one more, with 100 it refuses.
     */
    private boolean checkMaxRegist(){
        boolean over = false;
        this.openRead();

        String sql = "SELECT count(*) AS cnt FROM keep_lists";
        Cursor cur = mDB.rawQuery(sql, null);

        try {
            if (cur.moveToNext()) {
                if (cur.getInt(cur.getColumnIndex("cnt")) >= 100){
                    over = true;
                }
            }
        } finally {
            cur.close();
        }
        this.close();
        return over;
    }



    /**
     * Doubles each single quote so the value fits inside a quoted SQL literal, e.g. a'b becomes
     * a''b; null becomes an empty string first.
     */
    private String esc(String s) {
        if (s == null) s = "";
        Pattern p = Pattern.compile("'");
        Matcher m = p.matcher(s);
        s = m.replaceAll("''");
        return s;
    }
}
