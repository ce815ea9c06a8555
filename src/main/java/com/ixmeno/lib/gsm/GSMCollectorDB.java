package com.ixmeno.lib.gsm;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Build;
import android.text.TextUtils;

import com.ixmeno.lib.exchange.common.Dates;
import com.ixmeno.lib.exchange.common.Log;
import com.ixmeno.lib.utils.SDSQLiteOpenHelper;

import java.util.HashSet;

/**
 * Стандартный класс БД. вставка и чтение записей
 */
public class GSMCollectorDB
{
    /**
     * Created on the first getInstance call. After destroy, the next getInstance opens a new
     * helper.
     */
    static private GSMCollectorDB oAdapter = null;			//экземпляр класса

    /**
     * Not final. The constructor raises it to 5000 on API 14 and above, and destroy does not put
     * it back to 1000.
     */
    public static int MAX_COUNT = 1000; //  ограничение на число мест в БД

    public static final String KEY_ID = "id";
    private static final String DATABASE_NAME = "gsm.db";			//имя БД
    /**
     * Any change here runs onUpgrade, which drops the table and loses every stored cell.
     */
    private static final int DATABASE_VERSION = 2;			//версия БД
    private static final String DATABASE_TABLE_COMMON = "table_gsm_cells";	//имя основной таблицы

    /**
     * Возвращает единственный экземпляр класса
     * @param oContext контекст приложения
     * @return экземпляр класса
     */
    public static synchronized GSMCollectorDB getInstance(Context oContext)
    {
        if (oAdapter == null)
            oAdapter = new GSMCollectorDB(oContext).open();

        return oAdapter;
    }

    /**
     * Высвобождает ресурсы класса
     */
    public static void destroy()
    {
        if (oAdapter != null)
        {
            oAdapter.close();
            oAdapter = null;
        }
    }

    private myDbHelper dbHelper;		//экземпляр хелпера БД
    private Context oContext;			//контекст приложения

    private GSMCollectorDB(Context oContext)
    {
        this.oContext = oContext;
        dbHelper = new myDbHelper(this.oContext, DATABASE_NAME, null, DATABASE_VERSION);
        if (Build.VERSION.SDK_INT >= 14) MAX_COUNT = 5000;		//для API 14 и выше лимит больше
    }

    /**
     * открывает БД
     */
    private GSMCollectorDB open() throws SQLiteException
    {
        dbHelper.reopen();
        return this;
    }

    private void close()
    {
        dbHelper.close();
    }

    /**
     * Вставляет или заменяет запись в основной таблице
     * @param oItem элемент для записи в БД
     * @return true при успехе
     */
    public boolean insert(ItemCell oItem)
    {
        boolean bInserted = false;
        SQLiteDatabase db = dbHelper.getDB();
        if (db!=null)
        {
            try
            {
                // id is the primary key, so a repeated id replaces the stored row instead of
                // failing. The method returns false only when the DB is unavailable or the
                // statement throws.
                db.execSQL("INSERT OR REPLACE INTO " + DATABASE_TABLE_COMMON + " (id, data, timestamp) VALUES (?, ?, ?)",
                        new Object[] {oItem.getId(), oItem.getDataToStore(), oItem.getTs()});
                bInserted = true;
            } catch (Exception e)
            {
                Log.e("Database Exception: " + e.getMessage());
            }
        }
        return bInserted;
    }

    public void delete(HashSet<String> sIds) {
        SQLiteDatabase db = dbHelper.getDB();
        if (db != null) {
            try {
                //выбираем фильтр
                String sFilter = " WHERE id IN (";
                //формируем перечисление параметров, по одному на значение
                for (String sKey: sIds) {
                    // One placeholder per id keeps ids as bound arguments rather than SQL text.
                    // For example, ids {a, b} give " WHERE id IN (?,?)".
                    sFilter += "?,";
                }
                //убираем запятую, добавляем скобку
                sFilter = TextUtils.substring(sFilter, 0, sFilter.length() - 1) + ")";
                //удаляем
                Log.d("DELETE FROM " + DATABASE_TABLE_COMMON + sFilter);
                db.execSQL("DELETE FROM " + DATABASE_TABLE_COMMON + sFilter, sIds.toArray());
            } catch (Exception e) {
                Log.e("Exception:" + e.getMessage());
            }
        }
    }

    /**
     * Returns null rather than an empty set when the DB is unavailable or the table has no rows.
     */
    public HashSet<ItemCell> get()
    {
        HashSet<ItemCell> oRes = null;
        SQLiteDatabase db = dbHelper.getDB();
        if (db!=null)
        {
            Cursor oCursor = db.query(DATABASE_TABLE_COMMON, null, null, null, null, null, null);
            if (oCursor.moveToFirst())
            {
                oRes = new HashSet<ItemCell>(oCursor.getCount());

                // Only the data column is read. Each item is rebuilt from that string alone.
                int nIdData = oCursor.getColumnIndex("data");

                do {
                    oRes.add(ItemCellFactory.createItem(oCursor.getString(nIdData)));
                }
                while (oCursor.moveToNext());

                oCursor.close();
            } else oCursor.close();

        }
        return oRes;
    }

    /**
     * Returns -1 when the DB is unavailable or the query throws. Callers must treat -1 as an
     * unknown size, not as an empty table.
     */
    public int getSize()
    {
        SQLiteDatabase db = dbHelper.getDB();
        if (db==null)
            return -1;
        int nSize = -1;
        try
        {
            Cursor oCursor = db.query(DATABASE_TABLE_COMMON, new String[] {KEY_ID}, null, null, null, null, null);
            nSize = oCursor.getCount();
            oCursor.close();
        } catch (Exception e)
        {
            Log.e("Database Exception: " + e.getMessage());
        }
        return nSize;
    }

    /**
     * удаление записей старше 2 недель или если записей больше лимита (то удаляем старые просто)
     */
    public void clearOldData()
    {
        SQLiteDatabase db = dbHelper.getDB();
        if (db!=null)
        {
            try
            {
                // Fourteen days in milliseconds is 14*24*60*60*1000 = 1,209,600,000, which still
                // fits in int arithmetic. The timestamp column must use the same clock as
                // Dates.getTimeNow().
                db.execSQL("DELETE FROM " + DATABASE_TABLE_COMMON + " WHERE timestamp < " + (Dates.getTimeNow() - 14 * 24 * 60 * 60 * 1000));
                int nCurSize = getSize();
                // A -1 from getSize never exceeds the limit, so the trim is skipped when the count
                // fails.
                if (nCurSize > MAX_COUNT)
                {
                    //удаляем самые старые записи
                    String s = "DELETE FROM "+DATABASE_TABLE_COMMON+" WHERE " + KEY_ID + " in (SELECT " +  KEY_ID +
                            " FROM "+DATABASE_TABLE_COMMON+" ORDER BY timestamp ASC LIMIT "+((int) (MAX_COUNT*0.3))+")";
                    // Removes the oldest 30% of the limit, not the excess: 300 rows at 1000, 1500
                    // at 5000. If more rows than that are over the limit, the table stays above
                    // MAX_COUNT until the next call.
                    db.execSQL(s);
                }
            } catch (Exception e)
            {
                Log.e("Exception:" + e.getMessage());
            }
        }
    }

    /**
     * Returns the number of deleted rows, or 0 when the DB is unavailable.
     */
    public int drop() {
        int nCount;
        SQLiteDatabase db = dbHelper.getDB();
        if (db == null) {
            nCount = 0;
        }
        else {
            // A null where-clause deletes every row, and the call returns that row count.
            nCount = db.delete(DATABASE_TABLE_COMMON, null, null);
            dbHelper.upgrade(db);
        }

        return nCount;
    }

    /**
     * класс-помощник
     */
    private static class myDbHelper extends SDSQLiteOpenHelper {

        private static int nStoreMode = 1;

        //создание основной таблицы
        private static final String CREATE_TABLE_COMMON =
                "create table " + DATABASE_TABLE_COMMON + " (" +
                        KEY_ID         + " text primary key," +
                        "data text," +
                        "timestamp int8);";						//время получения

        public myDbHelper(Context context, String sName, SQLiteDatabase.CursorFactory oFactory, int nVersion)
        {
            super(context, sName, oFactory, nVersion, nStoreMode, 40);
        }

        @Override
        public void onCreate(SQLiteDatabase _db)
        {
            String sSql;
            sSql = CREATE_TABLE_COMMON;
            _db.execSQL(sSql);
        }

        @Override
        public void onUpgrade(SQLiteDatabase _db, int _oldVersion, int _newVersion)
        {
            upgrade(_db);
        }

        public void upgrade(SQLiteDatabase _db)
        {
            // An upgrade discards all data instead of migrating it.
            _db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_COMMON);
            onCreate(_db);
        }
    }
}
