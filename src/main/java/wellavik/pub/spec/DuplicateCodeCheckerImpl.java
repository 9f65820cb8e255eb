/*
 * Keeps a per-domain record of used codes so that a code can be accepted only once. The factory,
 * filled in by assisted injection, builds a checker for a domain and case setting. The checker
 * normalizes each code and hands the domain and normalized code to a DuplicateCodeCheckerPersist
 * backend. Backends keep the pairs in a static in-memory set, a database table or a map store
 * under a joined key; the composite variant reads from a primary backend and writes to both.
 * storeCode answers true when the code was newly recorded and false when it was already there, and
 * backend errors surface as TemporaryFailure.
 */
package wellavik.pub.spec;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.assistedinject.Assisted;
import com.google.inject.name.Named;

import common.Common;
import common.Immutable;

import tiny.Fixture;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;

import wellavik.db.DB;
import wellavik.db.DbTable;
import wellavik.db.WellavikDBManager;
import wellavik.store.MapStore;
import wellavik.store.SecondaryStoreControl;
import wellavik.store.WellavikStoreManager;

import tiny.Empty;
import tiny.Pair;
import tiny.Strings;
import tiny.exception.TemporaryFailure;

import voldemort.versioning.Versioned;

@Immutable
public class DuplicateCodeCheckerImpl implements DuplicateCodeChecker {
    /**
     * Assisted injection supplies domain and caseInsensitive; the persist backend comes from the
     * injector's binding.
     */
    public interface DuplicateCodeCheckerFactory {
        DuplicateCodeChecker create(String domain, Boolean caseInsensitive);
    }

    private static final Log LOG = Common.getLog();

    /**
     * Unboxed in normalized, so it must not be null.
     */
    private final Boolean caseInsensitive;
    private final String domain;
    private final DuplicateCodeCheckerPersist store;

    @Inject
    public DuplicateCodeCheckerImpl(@Assisted String domain,
                                    @Assisted Boolean caseInsensitive,
                                    DuplicateCodeCheckerPersist store) {
        this.store = store;
        this.domain = domain;
        this.caseInsensitive = caseInsensitive;
    }

    /** @throws TemporaryFailure if request can be reattempted */
    @Override
    public final boolean isCodeUsed(String code) throws TemporaryFailure {
        return store.isNormCodeUsed(domain, normalized(code));
    }

    /** @throws TemporaryFailure if request can be reattempted */
    @Override
    public final boolean storeCode(String code, String ballotId) throws TemporaryFailure {
        return store.storeNormCode(domain, normalized(code), ballotId);
    }

    /**
     * Lookup and store both pass through here; with caseInsensitive, MyCode and mycode both become
     * mycode, otherwise they stay distinct entries. toLowerCase uses the default locale.
     */
    protected String normalized(String code) {
        String trimmedCode = Strings.trimmed(code);
        return caseInsensitive ? trimmedCode.toLowerCase() : trimmedCode;
    }

    //////////////////////////////// Storage

    public interface DuplicateCodeCheckerPersist {
        /** @throws TemporaryFailure if request can be reattempted */
        boolean isNormCodeUsed(String domain, String code) throws TemporaryFailure;
        /** @throws TemporaryFailure if request can be reattempted */
        boolean storeNormCode(String domain, String code, String ballotId) throws TemporaryFailure;
    }

    public static class DuplicateCodeCheckerPersistInMemory implements DuplicateCodeCheckerPersist {
        /**
         * Static, so every instance in every injector shares one set;
         * DuplicateCodeCheckerInMemoryFixture empties it before tests.
         */
        private static final Set<Pair<String, String>> codes = Empty.synchronizedSet();

        @Override
        public boolean isNormCodeUsed(String domain, String code) throws TemporaryFailure {
            return codes.contains(Pair.cons(domain, code));
        }

        @Override
        public boolean storeNormCode(String domain, String code, String ballotId) throws TemporaryFailure {
            // Set.add returns false for a pair already present, which is exactly the duplicate
            // answer storeNormCode must give.
            return codes.add(Pair.cons(domain, code));
        }
    }

    @Singleton
    public static class DuplicateCodeCheckerPersistJdbc implements DuplicateCodeCheckerPersist {
        final DbTable dbTable;

        @Inject
        public DuplicateCodeCheckerPersistJdbc(WellavikDBManager manager) {
            dbTable = manager.getTable(WellavikDBManager.SETable.TRANSACTION_CODE);
        }

        @Override
        public boolean isNormCodeUsed(final String domain, final String code) throws TemporaryFailure {
            try {
                return dbTable.db.withConnection(new DB.OnConnectionBase<Boolean>() {
                    @Override
                    public Boolean perform(Connection conn) throws SQLException {
                        // Counts rows for the exact domain and normalized code; any non-zero count
                        // means used.
                        ps = conn.prepareStatement("select count(code) from " + dbTable.name + " where domain=? and code=?");
                        ps.setString(1, domain);
                        ps.setString(2, code);
                        rs = ps.executeQuery();
                        if (rs.next() && rs.getInt(1) != 0) {
                            return true;
                        }
                        return false;
                    }
                });
            } catch (SQLException e) {
                // Any database error from the connection or the query becomes a TemporaryFailure
                // so callers may retry.
                throw new TemporaryFailure(e);
            }
        }

        @Override
        public boolean storeNormCode(final String domain, final String code, final String ballotId) throws TemporaryFailure {
            try {
                return dbTable.db.withConnection(new DB.OnConnectionBase<Boolean>() {
                    @Override
                    public Boolean perform(Connection conn) throws SQLException {
                        // Duplicates are detected by the insert being rejected rather than by a
                        // prior lookup, so check and store are a single statement.
                        ps = conn.prepareStatement("insert into " + dbTable.name + " (domain, code, ballot_id) values(?, ?, ?)");
                        try {
                            ps.setString(1, domain);
                            ps.setString(2, code);
                            ps.setString(3, ballotId);
                            ps.executeUpdate();
                            return true;
                        } catch (SQLException ex) {
                            // A rejection with SQL state 23505 is taken as the pair already being
                            // recorded, so the answer is false; any other error is rethrown and
                            // wrapped below.
                            if (isUniqueContraintViolation(ex)) {
                                return false;
                            }
                            throw ex;
                        }
                    }
                });
            } catch (SQLException e) {
                throw new TemporaryFailure(e);
            }
        }

        final boolean isUniqueContraintViolation(SQLException ex) {
            if ("23505".equals(ex.getSQLState())) {
                return true;
            }
            return false;
        }
    }

    @Singleton
    public static class DuplicateCodeCheckerPersistStore implements DuplicateCodeCheckerPersist {
        private final MapStore store;
        private static final String DOMAIN_SEPARATOR = "#@#";

        @Inject
        public DuplicateCodeCheckerPersistStore(WellavikStoreManager manager) {
            this.store = manager.getStore(WellavikStoreManager.SEStore.TRANSACTION_CODE);
        }

        /**
         * Joins domain and code into one key, e.g. domain myDomain and code abc give
         * myDomain#@#abc; DuplicateCodeCheckerMigrator builds keys with this method so migrated
         * entries are found.
         */
        public static String getKey(String domain, String code) {
            return domain + DOMAIN_SEPARATOR + code;
        }

        @Override
        public boolean isNormCodeUsed(String domain, String code)
                throws TemporaryFailure {
            try {
                // Any non-null value counts as used; the stored map's contents are not inspected.
                // Any exception, including a failed cast, becomes TemporaryFailure.
                Map<String, Object> value = (Map<String, Object>)store.getValue(getKey(domain, code));
                if (value != null) return true;
                return false;
            } catch (Exception e) {
                throw new TemporaryFailure(e);
            }
        }

        @Override
        public boolean storeNormCode(String domain, String code, String ballotId)
                throws TemporaryFailure {
            try {
               // The value records the ballot id under survey_id and the current time under
               // creation_date, the same fields the migrator writes.
               Map<String, Object> value = Empty.<String, Object>buildMap()
                       .put("survey_id", ballotId)
                       .put("creation_date", new Date())
                       .getMap();
               // The result of putIfNotObsolete is returned directly as the newly-stored answer.
               return store.putIfNotObsolete(getKey(domain, code), Versioned.value(value));
            } catch (Exception e) {
                throw new TemporaryFailure(e);
            }
        }
    }

    public static class DuplicateCodeCheckerPersistComposite implements DuplicateCodeCheckerPersist {
        /**
         * first is the primary backend, second the backup.
         */
        private final Pair<DuplicateCodeCheckerPersist, DuplicateCodeCheckerPersist> dcc;

        @Inject
        public DuplicateCodeCheckerPersistComposite(
                @Named("primary") DuplicateCodeCheckerPersist primary,
                @Named("secondary") DuplicateCodeCheckerPersist backup) {
            this.dcc = Pair.cons(primary, backup);
        }

        @Override
        public boolean isNormCodeUsed(String domain, String code) throws TemporaryFailure {
            // Reads consult only the primary.
            return dcc.first.isNormCodeUsed(domain, code);
        }

        @Override
        public boolean storeNormCode(String domain, String code, String ballotId) throws TemporaryFailure {
            // The primary's answer decides the result; if it throws, nothing is written to the
            // backup.
            boolean result = dcc.first.storeNormCode(domain, code, ballotId);
            // The backup is written whenever the global switch allows, even when the primary
            // reported a duplicate.
            if (!SecondaryStoreControl.DISABLE_SECONDARY_STORE.get()) {
                try {
                    dcc.second.storeNormCode(domain, code, ballotId);
                }
                catch (TemporaryFailure ex) {
                    // A backup failure is logged and swallowed, so it never changes the caller's
                    // answer.
                    LOG.error("Could not store code in backup store", ex);
                }
            }
            return result;
        }
    }

    //////////////////////////////// Testing

    public static class DuplicateCodeCheckerInMemoryFixture implements Fixture {
        @Override
        public void up() throws Exception {
            // Empties the shared static set so each test starts with no recorded codes.
            DuplicateCodeCheckerPersistInMemory.codes.clear();
        }

        @Override
        public void down() throws Exception {
        }
    }
}
