// Stand-in for the Oracle UCP type of the same name: the counts the adapter logs.
package oracle.ucp.jdbc;

public interface JDBCConnectionPoolStatistics {
	int getTotalConnectionsCount();

	int getAvailableConnectionsCount();
}
