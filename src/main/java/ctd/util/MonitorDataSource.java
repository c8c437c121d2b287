/*
 * Wraps another DataSource so that both getConnection methods pass the connection through JAMon's
 * MonProxyFactory.monitor, letting JAMon track the work done on it. All other calls go straight to
 * the wrapped source. setRealDataSource must be called before any use, because every method
 * dereferences that field.
 */
package ctd.util;

import com.jamonapi.proxy.MonProxyFactory;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.logging.Logger;

import javax.sql.DataSource;

public class MonitorDataSource implements DataSource {

	private DataSource realDataSource;
	
	public void setRealDataSource(DataSource realDataSource) {
		this.realDataSource = realDataSource;
	}
	
	public DataSource getRealDataSource() {
		return realDataSource;
	}
	
	public Connection getConnection() throws SQLException {
		return MonProxyFactory.monitor(realDataSource.getConnection());
	}

	public Connection getConnection(String username, String password)
			throws SQLException {
		return MonProxyFactory.monitor(realDataSource.getConnection(username, password));
	}

	public PrintWriter getLogWriter() throws SQLException {
		return realDataSource.getLogWriter();
	}

	public int getLoginTimeout() throws SQLException {
		return realDataSource.getLoginTimeout();
	}

	public void setLogWriter(PrintWriter writer) throws SQLException {
		realDataSource.setLogWriter(writer);
	}

	public void setLoginTimeout(int time) throws SQLException {
		realDataSource.setLoginTimeout(time);
	}

	/**
	 * Unwrapping and wrapper checks are answered by the wrapped source rather than by this
	 * wrapper.
	 */
	public <T> T unwrap(Class<T> iface) throws SQLException {
		return realDataSource.unwrap(iface);
	}

	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return realDataSource.isWrapperFor(iface);
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		return realDataSource.getParentLogger();
	}

}
