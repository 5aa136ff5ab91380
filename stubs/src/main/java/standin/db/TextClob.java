// Part of the stand-in for an Oracle Database (see Database): a CLOB held in memory.
package standin.db;

import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Clob;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;

/**
 * Holds CLOB text in a StringBuilder edited in place.
 */
public final class TextClob implements Clob {
	private final StringBuilder text = new StringBuilder();

	public TextClob(String s) {
		if (s != null) {
			text.append(s);
		}
	}

	@Override
	public String toString() {
		return text.toString();
	}

	@Override
	public long length() {
		return text.length();
	}

	@Override
	public String getSubString(long pos, int length) throws SQLException {
		if (pos < 1 || pos > text.length() + 1 || length < 0) {
			throw new SQLException("Invalid position or length in CLOB", "99999", 17068);
		}
		int start = (int) pos - 1;
		return text.substring(start, Math.min(text.length(), start + length));
	}

	@Override
	public int setString(long pos, String str) throws SQLException {
		if (pos < 1 || pos > text.length() + 1) {
			throw new SQLException("Invalid position in CLOB", "99999", 17068);
		}
		int start = (int) pos - 1;
		text.replace(start, Math.min(text.length(), start + str.length()), str);
		return str.length();
	}

	@Override
	public Reader getCharacterStream() {
		return new StringReader(text.toString());
	}

	/**
	 * Does nothing, whereas JDBC makes later calls on a freed Clob throw SQLException.
	 */
	@Override
	public void free() {
	}

	@Override
	public int setString(long pos, String str, int offset, int len) throws SQLException {
		return setString(pos, str.substring(offset, offset + len));
	}

	@Override
	public void truncate(long len) {
		text.setLength((int) len);
	}

	@Override
	public InputStream getAsciiStream() throws SQLException {
		// Oracle's CLOB supports this and the methods below; this stub throws instead.
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public long position(String searchstr, long start) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public long position(Clob searchstr, long start) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public OutputStream setAsciiStream(long pos) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public Writer setCharacterStream(long pos) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public Reader getCharacterStream(long pos, long length) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}
}
