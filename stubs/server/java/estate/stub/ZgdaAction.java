// Stand-in for the backend's zgdaAction: the staff of a plot.
package estate.stub;

import java.sql.SQLException;

public class ZgdaAction {

	public static String MobileListPage(Call c) throws SQLException {
		return c.page("select id, name, photo, bh, zw, phone, bz from zgda where plotbh=? and name like ?", "order by id",
				c.p("plotbh"), "%" + c.p2("find") + "%");
	}
}
