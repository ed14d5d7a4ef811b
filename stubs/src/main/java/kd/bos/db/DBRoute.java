/* Stand-in for the Kingdee Cosmic platform: names the database a statement goes to (every route shares the one in-memory H2 database here). */
package kd.bos.db;

public final class DBRoute {

    private final String routeKey;

    private DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public static DBRoute of(String routeKey) {
        return new DBRoute(routeKey);
    }

    public String getRouteKey() {
        return routeKey;
    }

    @Override
    public String toString() {
        return routeKey;
    }
}
