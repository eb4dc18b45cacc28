// Stand-in for the backend's houseAction: the houses of a plot.
package estate.stub;

import java.sql.SQLException;

public class HouseAction {

	public static String MobileList(Call c) throws SQLException {
		return c.page("select id, bh, name, phone, building, unit, floor, hx, mzs, sx, zt from house" + Call.plotWhere(c.p2("sql")),
				"order by bh", c.p("plotbh"));
	}
}
