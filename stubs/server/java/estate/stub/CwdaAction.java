// Stand-in for the backend's cwdaAction: the parking spaces of a plot.
package estate.stub;

import java.sql.SQLException;

public class CwdaAction {

	public static String MobileList(Call c) throws SQLException {
		return c.page("select id, bh, yzbh, name, phone, cpzbh, crzbh, address, sx from cwda" + Call.plotWhere(c.p2("sql")),
				"order by bh", c.p("plotbh"));
	}
}
