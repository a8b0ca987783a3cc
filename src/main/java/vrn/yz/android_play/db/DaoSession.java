/*
 * Builds this session's one PkRecord DAO from a shared config map and registers it, so
 * session-level calls on PkRecord objects reach that DAO; clear() empties the DAO's cache of
 * loaded entities.
 */
package vrn.yz.android_play.db;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

public class DaoSession extends AbstractDaoSession {

    private final DaoConfig pkRecordDaoConfig;

    private final PkRecordDao pkRecordDao;

    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // Cloned so that the identity scope set up on the next line belongs to this session and
        // not to the shared map entry.
        pkRecordDaoConfig = daoConfigMap.get(PkRecordDao.class).clone();
        pkRecordDaoConfig.initIdentityScope(type);

        pkRecordDao = new PkRecordDao(pkRecordDaoConfig, this);

        // Registering maps the entity class to its DAO, which is how the base session finds it for
        // generic calls.
        registerDao(PkRecord.class, pkRecordDao);
    }

    public void clear() {
        pkRecordDaoConfig.clearIdentityScope();
    }

    public PkRecordDao getPkRecordDao() {
        return pkRecordDao;
    }

}
