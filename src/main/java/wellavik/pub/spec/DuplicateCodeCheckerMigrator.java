/*
 * Command-line tool for the transaction-code table and store of a deployment. main loads the
 * deployment properties, opens the database, builds the table and store managers, then runs the
 * command named by its single argument. migrate copies every table row into the map store under
 * the key that DuplicateCodeCheckerPersistStore.getKey builds and with the same value fields, so
 * codes recorded through the table are found by the store backend. generateTestCodes fills the
 * table with synthetic rows.
 */
package wellavik.pub.spec;

import common.Common;
import common.Workdir;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.logging.Log;

import wellavik.db.DB;
import wellavik.db.DbTable;
import wellavik.db.WellavikDBManager;
import wellavik.store.MapStore;
import wellavik.store.WellavikStoreManager;
import wellavik.web.DeploymentInitializer;

import tiny.Empty;

public class DuplicateCodeCheckerMigrator {
    private static final Log LOG = Common.getLog();

    private final WellavikDBManager dbManager;
    private final WellavikStoreManager storeManager;

    private DuplicateCodeCheckerMigrator(WellavikDBManager dbManager, WellavikStoreManager storeManager) {
        this.dbManager = dbManager;
        this.storeManager = storeManager;
    }

    public static void main(String[] args) throws Exception {
        // Anything other than exactly one argument prints usage before any connection is made.
        if (args.length != 1) {
            printUsage();
            return;
        }
        Properties props = Workdir.loadProperties("wellavikDeploy", true);

        DB db = new DB(props.getProperty("database"));
        WellavikDBManager dbManager = WellavikDBManager.createInstance(db, true);
        WellavikStoreManager storeManager = DeploymentInitializer.createStoreManager(props);

        DuplicateCodeCheckerMigrator migrator = new DuplicateCodeCheckerMigrator(dbManager, storeManager);
        if ("migrate".equals(args[0])) {
            migrator.migrate();
        }
        else if ("generateTestCodes".equals(args[0])) {
            migrator.generateTestTransactionCodes();
        }
        else {
            // An unknown command also prints usage, but only after the managers have been built.
            printUsage();
        }
    }

    private static void printUsage() {
        System.out.println("Usage: DuplicateCodeCheckerMigrator (migrate|generateTestCodes)");
        System.out.println("\t migrate: Migrates transaction codes from postgres to voldemort");
        System.out.println("\t generateTestCodes: Generates tests transaction codes in postgres. Only for TESTING!!!");
    }

    private void migrate() throws Exception {
        final DbTable dbTable = dbManager.getTable(WellavikDBManager.SETable.TRANSACTION_CODE);
        final MapStore store = storeManager.getStore(WellavikStoreManager.SEStore.TRANSACTION_CODE);

        dbTable.db.withConnection(new DB.OnConnectionBase<Void>() {
            @Override
            public Void perform(Connection conn) throws SQLException {
                LOG.info("Migrating ...");
                // Reads the whole table in one pass over a single result set.
                ps = conn.prepareStatement("select code, domain, ballot_id, creation_date from " + dbTable.name);
                rs = ps.executeQuery();
                rs.setFetchSize(1000);
                int c=0;
                while (rs.next()) {
                    String code = rs.getString(1);
                    String domain = rs.getString(2);
                    String ballotId = rs.getString(3);
                    // The row's date takes the place of the new Date that storeNormCode records
                    // under creation_date.
                    Date creation = rs.getDate(4);

                    Map<String, Object> value = Empty.<String, Object>buildMap()
                            .put("survey_id", ballotId)
                            .put("creation_date", creation)
                            .getMap();
                    // Uses store.put rather than the putIfNotObsolete call that storeNormCode
                    // makes, with the row's domain column as the key prefix.
                    store.put(DuplicateCodeCheckerImpl.DuplicateCodeCheckerPersistStore.getKey(domain, code), value);
                    c++;
                    // Logs after every 1000 rows, e.g. at 1000 and 2000; the final total is logged
                    // after the loop.
                    if (c%1000 == 0) {
                        LOG.info("Migrated " + c);
                    }
                }
                LOG.info("Finished migration " + c);
                return null;
            }
        });
    }

    private void generateTestTransactionCodes() throws Exception {
        final DbTable dbTable = dbManager.getTable(WellavikDBManager.SETable.TRANSACTION_CODE);
        LOG.info("Generating transaction codes ...");
        dbTable.db.withConnection(new DB.OnConnectionBase<Boolean>() {
            @Override
            public Boolean perform(Connection conn) throws SQLException {
                // One prepared insert is reused for every row; rows are queued with addBatch and
                // sent once per batch.
                ps = conn.prepareStatement("insert into " + dbTable.name + " (domain, code, ballot_id) values(?, ?, ?)");
                int jdbcBatchSize = 10000;
                int startIdx = 0;
                // 25 batches of 10000 give 250000 rows in domain myDomain: batch 0 uses i from 0
                // to 9999, startIdx then moves to 10000, and the last batch ends at myCode249999.
                for (int batches = 0; batches < 25; batches++) {
                    for (int i = startIdx; i < jdbcBatchSize + startIdx; i++) {
                        ps.setString(1, "myDomain");
                        ps.setString(2, "myCode" + i);
                        ps.setString(3, "ballotIdLOOOOOONG" + i);
                        ps.addBatch();
                    }
                    ps.executeBatch();
                    startIdx += jdbcBatchSize;
                    LOG.info("Generated " + startIdx);
                }
                return true;
            }
        });
        LOG.info("Finished generation.");
    }
}
