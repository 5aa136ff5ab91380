// Stand-in for the Oracle UCP type of the same name.
package oracle.ucp.jdbc;

public final class PoolDataSourceFactory {
	private PoolDataSourceFactory() {
	}

	public static PoolDataSource getPoolDataSource() {
		return new PoolDataSourceImpl();
	}
}
