/*
 * Static helpers for the PK_RECORD table, each going through one DAO fetched from the
 * application's session.
 */
package vrn.yz.android_play.db;

import java.util.List;

import vrn.yz.android_play.Base.BaseApplication;

public class DBTool {
    /**
     * Fetched when the class loads, so the application's session must already exist before any
     * method here is first called.
     */
    private static PkRecordDao pkRecordDao = BaseApplication.getInstance().getDaoSession().getPkRecordDao();

    public static long insertRecord(PkRecord data){
        return pkRecordDao.insert(data);
    }

    public static List<PkRecord> getAllRecord(){
        // Ids autoincrement, so sorting by id descending lists the newest rows first.
        return pkRecordDao.queryBuilder().orderDesc(PkRecordDao.Properties.Id).build().list();
    }

    public static void deleteRecord(PkRecord data){
        pkRecordDao.delete(data);
    }

    public static void deleteAllRecord(){
        pkRecordDao.deleteAll();
    }


}
