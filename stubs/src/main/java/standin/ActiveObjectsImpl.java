/* Stand-in for the Jira host (stubs/): ActiveObjects over net.java.ao 0.8.2 and an HSQLDB file database under <home>/data/ao. */
package standin;

import com.atlassian.activeobjects.external.ActiveObjects;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.java.ao.DBParam;
import net.java.ao.EntityManager;
import net.java.ao.Query;
import net.java.ao.RawEntity;
import net.java.ao.cache.RelationsCache;
import net.java.ao.db.HSQLDatabaseProvider;
import net.java.ao.schema.Default;
import net.java.ao.schema.UnderscoreFieldNameConverter;
import net.java.ao.schema.UnderscoreTableNameConverter;

public final class ActiveObjectsImpl implements ActiveObjects {

    /*
     * 0.8.2 turns its "net.java.ao" logger off in EntityManager's static block but keeps no reference to it,
     * so after a garbage collection the logger is made anew at the default level and logs every SQL
     * statement. Holding it here keeps the level (set in open(), after EntityManager's own setting).
     */
    private static final Logger AO_LOGGER = Logger.getLogger("net.java.ao");

    private final EntityManager manager;

    private ActiveObjectsImpl(EntityManager manager) {
        this.manager = manager;
    }

    /** Opens (or creates) the database <home>/data/ao/db and migrates the given entity interfaces. */
    public static ActiveObjectsImpl open(File home, List<Class<? extends RawEntity<?>>> entities) {
        File dir = new File(new File(home, "data"), "ao");
        dir.mkdirs();
        String uri = "jdbc:hsqldb:file:" + new File(dir, "db").getAbsolutePath() + ";hsqldb.write_delay=false";
        EntityManager manager = new EntityManager(new Provider(uri));
        AO_LOGGER.setLevel(Level.WARNING);
        manager.setTableNameConverter(new UnderscoreTableNameConverter(true));
        manager.setFieldNameConverter(new UnderscoreFieldNameConverter(true));
        guardRelationsCache(manager);
        @SuppressWarnings({"unchecked", "rawtypes"})
        Class<? extends RawEntity<?>>[] types = entities.toArray(new Class[0]);
        try {
            manager.migrate(types);
            startIdsAtOne(manager, types);
            primitivesDefaultToZero(manager, types);
        } catch (SQLException e) {
            manager.getProvider().dispose();
            throw new IllegalStateException("ActiveObjects: cannot migrate " + uri, e);
        }
        return new ActiveObjectsImpl(manager);
    }

    /** Writes everything to the files and shuts the database down. */
    public void close() {
        manager.flushAll();
        manager.getProvider().dispose();
    }

    @Override
    public <T extends RawEntity<K>, K> T create(Class<T> type, DBParam... params) {
        try {
            return manager.create(type, params);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void delete(RawEntity<?>... entities) {
        try {
            manager.delete(entities);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public <T extends RawEntity<K>, K> T[] find(Class<T> type, Query query) {
        try {
            return manager.find(type, query);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /*
     * HSQLDB identities start at 0; Jira's start at 1, and the plug-in reads 0 as "no parent". New tables
     * get START WITH 1 from the Provider; a table made with start 0 is restarted past its highest id.
     */
    private static void startIdsAtOne(EntityManager manager, Class<? extends RawEntity<?>>[] types) throws SQLException {
        try (Connection c = manager.getProvider().getConnection()) {
            for (Class<? extends RawEntity<?>> type : types) {
                String table = manager.getTableNameConverter().getName(type);
                String column = null;
                try (PreparedStatement ps = c.prepareStatement("SELECT COLUMN_NAME FROM INFORMATION_SCHEMA.COLUMNS"
                        + " WHERE TABLE_SCHEMA = 'PUBLIC' AND TABLE_NAME = ? AND IS_IDENTITY = 'YES' AND IDENTITY_START = '0'")) {
                    ps.setString(1, table);
                    try (ResultSet rs = ps.executeQuery()) {
                        if (rs.next()) {
                            column = rs.getString(1);
                        }
                    }
                }
                if (column == null) {
                    continue;
                }
                try (Statement st = c.createStatement()) {
                    long next = 1;
                    try (ResultSet rs = st.executeQuery("SELECT MAX(" + column + ") FROM " + table)) {
                        if (rs.next() && rs.getObject(1) != null) {
                            next = Math.max(1, rs.getLong(1) + 1);
                        }
                    }
                    st.execute("ALTER TABLE " + table + " ALTER COLUMN " + column + " RESTART WITH " + next);
                }
            }
        }
    }

    /*
     * Jira's ActiveObjects reads a NULL column of a primitive getter as 0 (false); 0.8.2 answers null, which
     * throws on unboxing. Primitive columns with no @Default get DEFAULT 0 (FALSE), and their NULLs become that.
     */
    private static void primitivesDefaultToZero(EntityManager manager, Class<? extends RawEntity<?>>[] types) throws SQLException {
        try (Connection c = manager.getProvider().getConnection(); Statement st = c.createStatement()) {
            for (Class<? extends RawEntity<?>> type : types) {
                String table = manager.getTableNameConverter().getName(type);
                for (Method method : type.getMethods()) {
                    Class<?> returned = method.getReturnType();
                    if (!returned.isPrimitive() || returned == void.class || method.getParameterCount() > 0
                            || method.getDeclaringClass().getName().startsWith("net.java.ao.")
                            || method.isAnnotationPresent(Default.class) || !method.getName().matches("(get|is)[A-Z].*")) {
                        continue;
                    }
                    String column = manager.getFieldNameConverter().getName(method);
                    String zero = returned == boolean.class ? "FALSE" : "0";
                    st.execute("ALTER TABLE " + table + " ALTER COLUMN " + column + " SET DEFAULT " + zero);
                    st.execute("UPDATE " + table + " SET " + column + " = " + zero + " WHERE " + column + " IS NULL");
                }
            }
        }
    }

    /*
     * 0.8.2's RAMRelationsCache.remove(entity, fields), called by every save(), takes its write lock with
     * tryLock(), ignores the result and then unlocks: when another thread is inside the cache at that moment,
     * save() throws IllegalMonitorStateException. Its put() can also store a one-to-many result read before
     * another thread's save, which then stays stale. The EntityManager keeps the cache in a private final
     * field with no setter, so the stand-in puts a cache there that holds nothing: every relation is read
     * from the database.
     */
    private static void guardRelationsCache(EntityManager manager) {
        try {
            Field field = EntityManager.class.getDeclaredField("relationsCache");
            field.setAccessible(true);
            field.set(manager, new NoRelationsCache());
        } catch (ReflectiveOperationException | RuntimeException e) {
            throw new IllegalStateException("ActiveObjects: cannot guard the relations cache", e);
        }
    }

    private static final class NoRelationsCache implements RelationsCache {
        @Override
        public void flush() {
        }

        @Override
        public void put(RawEntity<?> from, RawEntity<?>[] through, Class<? extends RawEntity<?>> throughType,
                RawEntity<?>[] to, Class<? extends RawEntity<?>> toType, String[] fields) {
        }

        @Override
        public <T extends RawEntity<?>> T[] get(RawEntity<?> from, Class<T> toType,
                Class<? extends RawEntity<?>> throughType, String[] fields) {
            return null; // a miss: the caller queries the database
        }

        @Override
        @SuppressWarnings("unchecked")
        public void remove(Class<? extends RawEntity<?>>... types) {
        }

        @Override
        public void remove(RawEntity<?> entity, String[] fields) {
        }
    }

    /** 0.8.2's HSQLDB provider on the current driver class, with identities that start at 1. */
    private static final class Provider extends HSQLDatabaseProvider {
        Provider(String uri) {
            super(uri, "sa", "");
        }

        @Override
        public Class<? extends Driver> getDriverClass() {
            return org.hsqldb.jdbc.JDBCDriver.class;
        }

        @Override
        protected String renderAutoIncrement() {
            return "GENERATED BY DEFAULT AS IDENTITY (START WITH 1)";
        }
    }
}
