/*
 * Gives migration helpers the log, the JDBC configuration and the migration settings.
 */
package kodo.jdbc.migration.toplink;

import kodo.jdbc.conf.JDBCConfiguration;

import org.apache.commons.logging.Log;

public interface Migrator {

    public Log getLog();

    public JDBCConfiguration getConfiguration();

    public Config getConfig();

}
