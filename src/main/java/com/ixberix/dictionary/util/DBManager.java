/*
 * Wraps a single SQLite dictionary database, the gd_dict_list table, behind query methods that
 * return rows as string-keyed HashMaps. getDB must be called first, because every other method
 * reads the shared db field directly and throws on null until it is opened. closeDB releases the
 * handle and clears it, so the next getDB reopens the file. Word lookups by id or text pass the
 * stored explain column through decode, while getAll returns it as stored and setData writes it
 * unchanged.
 */
package com.ixberix.dictionary.util;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.util.Base64;

import java.util.ArrayList;
import java.util.HashMap;

public class DBManager {

    /**
     * Single shared connection; null before getDB and after closeDB.
     */
    private SQLiteDatabase db;

    public DBManager() {
    }

    public SQLiteDatabase getDB() {
        // Opened lazily and reused until closeDB. OPEN_READWRITE without CREATE_IF_NECESSARY means the file
        // must already exist on external storage, otherwise opening throws.
        if (db == null)
            db = SQLiteDatabase.openDatabase(Environment.getExternalStorageDirectory()
                            + "/Android/data/com.ixberix.dictionary/dictionaryresource/dict.db",
                    null, SQLiteDatabase.OPEN_READWRITE);
        return db;
    }

    /**
     * 关闭数据库
     */
    public void closeDB() {
        // Throws NullPointerException if getDB was never called or closeDB already ran.
        db.close();
        db = null;
    }

    /**
     * 获取id大于6264的词汇
     * @return 词汇的id和explain列表
     */
    public ArrayList<HashMap<String, Object>> getAll() {
        // Rows carry only the keys id and explain. Explain is returned as stored, without decode,
        // unlike getWordFromId and getWordFromWord.
        HashMap<String, Object> map = null;
        ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
        String sql = "select * from gd_dict_list where id > '6264' order by vocabulary ";
        Cursor cursor = db.rawQuery(sql, null);
        while (cursor.moveToNext()) {
            map = new HashMap<String, Object>();
            String id = cursor.getString(cursor.getColumnIndex("id"));
            String explain = cursor.getString(cursor.getColumnIndex("explain"));
            map.put("id", id);
            map.put("explain", explain);
            list.add(map);
        }

        cursor.close();

        return list;
    }

    /**
     * 根据字母char获取相应的词汇列表
     * @param alphabet 字母： a,b,c,d...
     */
    public ArrayList<HashMap<String, Object>> getDicList(String alphabet) {
        HashMap<String, Object> map = null;
        ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
        String sql = "select * from gd_dict_list  where alphabet = ? order by vocabulary";
        // Lowercasing the argument means "A" and "a" select the same rows, so the alphabet column
        // is matched in lower case only.
        Cursor cursor = db.rawQuery(sql, new String[]{alphabet.toLowerCase()});


        while (cursor.moveToNext()) {
            map = new HashMap<String, Object>();
            String id = cursor.getString(cursor.getColumnIndex("id"));
            String vocabulary = cursor.getString(cursor
                    .getColumnIndex("vocabulary"));
            String paraphrase = cursor.getString(cursor
                    .getColumnIndex("paraphrase"));
            // This method uses the keys vocabulary and paraphrase, while getCollection, getSearch
            // and the word lookups put the same columns under english and chinese.
            map.put("id", id);
            map.put("vocabulary", vocabulary);
            map.put("paraphrase", paraphrase);
            list.add(map);
        }

        cursor.close();

        return list;
    }

    /**
     * 更新词汇的联想释义
     */
    public void setData(HashMap<String, Object> map) {

        //定义更新修改过的内容
        ContentValues cv = new ContentValues();
        // Both the explain and id keys must be present, otherwise toString throws
        // NullPointerException. The text is written exactly as given, and the word lookups later
        // run it through decode.
        cv.put("explain", map.get("explain").toString());
        db.update("gd_dict_list", cv, "id = ?", new String[]{map.get("id").toString()});

    }

    /**
     * 根据id列表获取词汇
     * @param ids 以逗号分隔的词汇id
     */
    public ArrayList<HashMap<String, Object>> getCollection(String ids) {
        HashMap<String, Object> map = null;
        ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();

        // Each id is trimmed and gets its own placeholder: "3, 7,12" becomes the args
        // {"3","7","12"} and the clause "in(?,?,?)". An empty string still yields one blank
        // argument and one placeholder.
        String[] idArgs = ids.split(",");
        StringBuilder placeholders = new StringBuilder();
        for (int i = 0; i < idArgs.length; i++) {
            idArgs[i] = idArgs[i].trim();
            if (i > 0) {
                placeholders.append(",");
            }
            placeholders.append("?");
        }

        // There is no order by, so rows come back in whatever order SQLite yields, not in the
        // order of ids.
        String sql = "select * from gd_dict_list where id in(" + placeholders + ")";

        // 查询数据
        Cursor cursor = db.rawQuery(sql, idArgs);
        while (cursor.moveToNext()) {
            map = new HashMap<String, Object>();
            String id = cursor.getString(cursor.getColumnIndex("id"));
            String vocabulary = cursor.getString(cursor
                    .getColumnIndex("vocabulary"));
            String paraphrase = cursor.getString(cursor
                    .getColumnIndex("paraphrase"));
            map.put("id", id);
            map.put("english", vocabulary);
            map.put("chinese", paraphrase);
            list.add(map);
        }

        cursor.close();

        return list;

    }

    /**
     * 搜索
     * @param str 内容
     * @return vocabulary或paraphrase类似'%str%'的所有结果
     */
    public ArrayList<HashMap<String, Object>> getSearch(String str) {
        // Doubling each single quote keeps the text inside the SQL string literal, for example
        // don't becomes don''t.
        String strNew = str.replace("'", "''");
        HashMap<String, Object> map = null;
        ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();

        // Sorting on lower(vocabulary) ignores case, unlike getIds and getDicList, which sort on
        // vocabulary as stored.
        String sql = "select * from gd_dict_list where vocabulary like '%"
                + strNew + "%' or paraphrase like '%" + strNew
                + "%' order by lower(vocabulary) ";


        // 查询数据
        Cursor cursor = db.rawQuery(sql, null);
        while (cursor.moveToNext()) {
            map = new HashMap<String, Object>();
            String id = cursor.getString(cursor.getColumnIndex("id"));
            String vocabulary = cursor.getString(cursor
                    .getColumnIndex("vocabulary"));
            String paraphrase = cursor.getString(cursor
                    .getColumnIndex("paraphrase"));
            map.put("id", id);
            map.put("english", vocabulary);
            map.put("chinese", paraphrase);
            list.add(map);
        }

        cursor.close();

        return list;
    }

    /**
     * 根据词汇id查找
     * @param str 词汇id
     * @return 词汇的id vocabulary paraphrase explain pic
     */
    public HashMap<String, Object> getWordFromId(String str) {

        // If no row matches, the empty map is returned. Callers must check for missing keys rather
        // than null.
        HashMap<String, Object> map = new HashMap<String, Object>();

        String sql = "select * from gd_dict_list where id = ?";


        // 查询数据
        Cursor cursor = db.rawQuery(sql, new String[]{str});
        while (cursor.moveToNext()) {
            String id = cursor.getString(cursor.getColumnIndex("id"));
            String vocabulary = cursor.getString(cursor
                    .getColumnIndex("vocabulary"));
            String paraphrase = cursor.getString(cursor
                    .getColumnIndex("paraphrase"));
            String explain = cursor.getString(cursor
                    .getColumnIndex("explain"));
            String pic = cursor.getString(cursor
                    .getColumnIndex("formula_pic"));
            map.put("id", id);
            map.put("english", vocabulary);
            map.put("chinese", paraphrase);
            // decode throws NullPointerException when explain is null in the database.
            map.put("explain", decode(explain));
            map.put("pic",pic);
        }

        cursor.close();

        return map;

    }

    /**
     * 根据词汇查找
     * @param str 词汇
     * @return 词汇的id vocabulary paraphrase explain pic
     */
    public HashMap<String, Object> getWordFromWord(String str) {

        // Quotes are doubled for the same reason as in getSearch.
        String strNew = str.replace("'", "''");
        HashMap<String, Object> map = new HashMap<String, Object>();

        // The match is exact on either column, so both an English word and a Chinese paraphrase
        // can find the row. If several rows match, each overwrites the map and the last one wins.
        String sql = "select * from gd_dict_list where vocabulary ='" + strNew
                + "' or paraphrase = '" + strNew + "'";


        // 查询数据
        Cursor cursor = db.rawQuery(sql, null);
        while (cursor.moveToNext()) {
            String id = cursor.getString(cursor.getColumnIndex("id"));
            String vocabulary = cursor.getString(cursor
                    .getColumnIndex("vocabulary"));
            String paraphrase = cursor.getString(cursor
                    .getColumnIndex("paraphrase"));
            String explain = cursor.getString(cursor
                    .getColumnIndex("explain"));
            String pic = cursor.getString(cursor
                    .getColumnIndex("formula_pic"));
            map.put("id", id);
            map.put("english", vocabulary);
            map.put("chinese", paraphrase);
            map.put("explain",decode(explain));
            map.put("pic",pic);
        }

        cursor.close();

        return map;
    }

    /**
     * 按vocabulary排序后的位置索引
     * @return 第一个map为 id -> 位置，第二个map为 位置 -> id
     */
    public ArrayList<HashMap<String, Object>> getIds() {
        ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
        HashMap<String, Object> map_id = new HashMap<String, Object>();
        HashMap<String, Object> map_pos = new HashMap<String, Object>();

        // The row index i follows this ordering. For example, if id "42" is the third row, map_id
        // gets "42"->"2" and map_pos gets "2"->"42". Both keys and values are strings.
        String sql = "select id from gd_dict_list order by vocabulary";

        // 查询数据
        Cursor cursor = db.rawQuery(sql, null);
        int i = 0;
        while (cursor.moveToNext()) {
            String id = cursor.getString(cursor.getColumnIndex("id"));
            map_id.put(id, i + "");
            map_pos.put(i + "", id);
            i++;
        }

        // Callers rely on this order: index 0 is id to position, index 1 is position to id.
        list.add(map_id);
        list.add(map_pos);
        cursor.close();

        return list;
    }

    // 还原字符替换后做Base64解码
    public String decode(String result){
        // The replacements run in this exact order: L to =, then a to L, then comma to a.
        // Reordering them would rewrite characters produced by an earlier step. The result is then
        // Base64-decoded, and the bytes are turned into a String with the platform default
        // charset.
        return new String(Base64.decode(result.replace("L","=").replace("a","L").replace(",","a"),Base64.DEFAULT));
    }
}
