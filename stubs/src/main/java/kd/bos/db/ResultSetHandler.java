/* Stand-in for the Kingdee Cosmic platform: turns the result set of DB.query into the caller's value. */
package kd.bos.db;

import java.sql.ResultSet;

@FunctionalInterface
public interface ResultSetHandler<T> {

    T handle(ResultSet resultSet) throws Exception;
}
