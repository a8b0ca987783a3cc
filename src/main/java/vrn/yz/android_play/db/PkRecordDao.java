/*
 * Maps PkRecord objects to rows of the PK_RECORD SQLite table for greenDAO. The Properties list,
 * createTable, both bindValues methods and both readEntity methods share one eleven-column order
 * with id first, so adding or moving a column means changing all of them together. On insert the
 * library binds values, runs the statement, then calls updateKeyAfterInsert to write the new row
 * id back into the entity. On load it calls readEntity with the cursor offset where this entity's
 * columns begin. The nullable Long id tells a stored entity from a new one.
 */
package vrn.yz.android_play.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

public class PkRecordDao extends AbstractDao<PkRecord, Long> {

    public static final String TABLENAME = "PK_RECORD";

    /**
     * Each entry gives ordinal, Java type, property name, whether it is the key, and column name;
     * the ordinal equals the offset that readEntity adds, and the column name must match
     * createTable.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Turn = new Property(1, String.class, "turn", false, "turn");
        /**
         * group is an SQL keyword and works as a column name only because createTable
         * double-quotes every name.
         */
        public final static Property Group = new Property(2, String.class, "group", false, "group");
        public final static Property Username = new Property(3, String.class, "username", false, "username");
        public final static Property Duration = new Property(4, int.class, "duration", false, "duration");
        public final static Property Difficulty = new Property(5, int.class, "difficulty", false, "difficulty");
        public final static Property Score = new Property(6, String.class, "score", false, "score");
        public final static Property Ranking = new Property(7, int.class, "ranking", false, "ranking");
        public final static Property Addtime = new Property(8, long.class, "addtime", false, "addtime");
        public final static Property Isupdate = new Property(9, boolean.class, "isupdate", false, "isupdate");
        /**
         * Unlike the other columns this one is named SELECT in upper case, matching createTable,
         * while the property is select.
         */
        public final static Property Select = new Property(10, boolean.class, "select", false, "SELECT");
    }


    public PkRecordDao(DaoConfig config) {
        super(config);
    }
    
    /**
     * The form DaoSession uses, tying this DAO to that session.
     */
    public PkRecordDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // ifNotExists true adds IF NOT EXISTS, so calling this on an existing table does nothing
        // instead of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Column order is bind order and cursor order: _id is parameter 1 and offset 0, SELECT is
        // parameter 11 and offset 10; booleans go into INTEGER columns, primitive fields are NOT
        // NULL, and text columns accept NULL.
        db.execSQL("CREATE TABLE " + constraint + "\"PK_RECORD\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"turn\" TEXT," + // 1: turn
                "\"group\" TEXT," + // 2: group
                "\"username\" TEXT," + // 3: username
                "\"duration\" INTEGER NOT NULL ," + // 4: duration
                "\"difficulty\" INTEGER NOT NULL ," + // 5: difficulty
                "\"score\" TEXT," + // 6: score
                "\"ranking\" INTEGER NOT NULL ," + // 7: ranking
                "\"addtime\" INTEGER NOT NULL ," + // 8: addtime
                "\"isupdate\" INTEGER NOT NULL ," + // 9: isupdate
                "\"SELECT\" INTEGER NOT NULL );"); // 10: select
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // With ifExists false the statement fails when the table is missing.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"PK_RECORD\"";
        db.execSQL(sql);
    }

    /**
     * Binds one entity to parameters 1 to 11 of an insert or update statement, in table column
     * order.
     */
    @Override
    protected final void bindValues(DatabaseStatement stmt, PkRecord entity) {
        // Needed because a statement can be reused: a null field skips its bind, and only clearing
        // first leaves that slot NULL instead of the previous entity's value.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // A null id leaves parameter 1 NULL, so SQLite assigns a fresh AUTOINCREMENT id on insert.
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String turn = entity.getTurn();
        if (turn != null) {
            stmt.bindString(2, turn);
        }
 
        String group = entity.getGroup();
        if (group != null) {
            stmt.bindString(3, group);
        }
 
        String username = entity.getUsername();
        if (username != null) {
            stmt.bindString(4, username);
        }
        // Primitive fields are bound every time, matching their NOT NULL columns.
        stmt.bindLong(5, entity.getDuration());
        stmt.bindLong(6, entity.getDifficulty());
 
        String score = entity.getScore();
        if (score != null) {
            stmt.bindString(7, score);
        }
        stmt.bindLong(8, entity.getRanking());
        stmt.bindLong(9, entity.getAddtime());
        // true is stored as 1 and false as 0; readEntity turns any non-zero value back into true.
        stmt.bindLong(10, entity.getIsupdate() ? 1L: 0L);
        stmt.bindLong(11, entity.getSelect() ? 1L: 0L);
    }

    /**
     * Same bindings as the DatabaseStatement version, for the platform SQLiteStatement, so both
     * must change together.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, PkRecord entity) {
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String turn = entity.getTurn();
        if (turn != null) {
            stmt.bindString(2, turn);
        }
 
        String group = entity.getGroup();
        if (group != null) {
            stmt.bindString(3, group);
        }
 
        String username = entity.getUsername();
        if (username != null) {
            stmt.bindString(4, username);
        }
        stmt.bindLong(5, entity.getDuration());
        stmt.bindLong(6, entity.getDifficulty());
 
        String score = entity.getScore();
        if (score != null) {
            stmt.bindString(7, score);
        }
        stmt.bindLong(8, entity.getRanking());
        stmt.bindLong(9, entity.getAddtime());
        stmt.bindLong(10, entity.getIsupdate() ? 1L: 0L);
        stmt.bindLong(11, entity.getSelect() ? 1L: 0L);
    }

    /**
     * offset is this entity's first column in the row, so the key is read there; a NULL id gives
     * null.
     */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    
 
    /**
     * Builds a new entity from eleven consecutive columns; with offset 0, _id comes from column 0
     * and SELECT from column 10.
     */
    @Override
    public PkRecord readEntity(Cursor cursor, int offset) {
        // Nullable columns are checked with isNull first so NULL becomes a Java null; NOT NULL
        // columns are read directly.
        PkRecord entity = new PkRecord( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // turn
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // group
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // username
            cursor.getInt(offset + 4), // duration
            cursor.getInt(offset + 5), // difficulty
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // score
            cursor.getInt(offset + 7), // ranking
            cursor.getLong(offset + 8), // addtime
            cursor.getShort(offset + 9) != 0, // isupdate
            cursor.getShort(offset + 10) != 0 // select
        );
        return entity;
    }
     
    /**
     * Overwrites every field of an existing entity from the row, with the same offsets and null
     * handling as the method above.
     */
    @Override
    public void readEntity(Cursor cursor, PkRecord entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setTurn(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setGroup(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setUsername(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setDuration(cursor.getInt(offset + 4));
        entity.setDifficulty(cursor.getInt(offset + 5));
        entity.setScore(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setRanking(cursor.getInt(offset + 7));
        entity.setAddtime(cursor.getLong(offset + 8));
        entity.setIsupdate(cursor.getShort(offset + 9) != 0);
        entity.setSelect(cursor.getShort(offset + 10) != 0);
     }
    
    /**
     * Gets SQLite's new row id after an insert; storing it in the entity lets later update and
     * delete calls find that row.
     */
    @Override
    protected final Long updateKeyAfterInsert(PkRecord entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }
    
    /**
     * Returns null for a null entity or one whose id is still unset.
     */
    @Override
    public Long getKey(PkRecord entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /**
     * Expects a non-null entity; true once an id is present, for example after
     * updateKeyAfterInsert.
     */
    @Override
    public boolean hasKey(PkRecord entity) {
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
}
