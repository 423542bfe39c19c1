package com.weldator.lock.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.weldator.lock.bean.LockBean;

import java.util.ArrayList;

/**
 * Process-wide singleton that holds one writable connection to the lock table and offers insert,
 * list, rename and delete by MAC address.
 */
public class DatabaseManager {
    private static DatabaseManager instance;
    private DatabaseHelper DBHelper = null;
    private SQLiteDatabase db = null;

    private DatabaseManager(Context context){
        DBHelper = new DatabaseHelper(context);
        db = DBHelper.getWritableDatabase();
    }

    /**
     * The Context of the first call creates the helper. Contexts passed in later calls are
     * ignored. synchronized stops two threads from each building an instance.
     */
    public static synchronized DatabaseManager getInstance(Context c){
        if(instance == null){
            instance= new DatabaseManager(c);
        }

        return instance;
    }

    //插入一条锁数据
    public void insertLock(String mac,String name){
        // SQLiteDatabase.insert returns -1 instead of throwing when it fails, so inserting a MAC
        // already present leaves the existing row and name unchanged.
        ContentValues values = new ContentValues();
        values.put("mac",mac);
        values.put("name",name);
        db.insert("t_lock",null,values);
    }

    //查询锁数据
    public ArrayList<LockBean> queryLock(){
        ArrayList<LockBean> locks = new ArrayList<>();
        Cursor cursor = db.query("t_lock",null,null,null,null,null,null);
        // moveToFirst returns false on an empty table, so the method returns an empty list rather
        // than null.
        if(cursor.moveToFirst()!=false){
            while(!cursor.isAfterLast()){
                String macaddr = cursor.getString(cursor.getColumnIndex("mac"));
                String  defName = cursor.getString(cursor.getColumnIndex("name"));
                LockBean tmpLock = new LockBean();
                tmpLock.setMac(macaddr);
                tmpLock.setName(defName);

                locks.add(tmpLock);

                cursor.moveToNext();
            }
        }
        cursor.close();
        return locks;
    }

    //更新锁别名
    public void updateName(String mac,String name){
        // Parameters bind in array order: name for SET, then mac for WHERE. If the MAC is unknown,
        // no row changes and no error is raised.
        String sql="UPDATE t_lock SET name = ? WHERE mac = ?";
        db.execSQL(sql, new Object[]{name, mac});
    }

    public void deleteLock(LockBean lock){
        String sql="delete from t_lock where mac = ?";
        db.execSQL(sql, new Object[]{lock.getMac()});
    }

    public void deleteLock(String mac){
        String sql="delete from t_lock where mac = ?";
        db.execSQL(sql, new Object[]{mac});
    }

}
