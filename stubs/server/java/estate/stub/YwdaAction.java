// Stand-in for the backend's ywdaAction: the members of a plot's owners' committee.
package estate.stub;

import java.sql.SQLException;

public class YwdaAction {

	public static String MobileListPage(Call c) throws SQLException {
		return c.page("select id, name, photo, bh, zw, phone, bz from ywda where plotbh=? and name like ?", "order by id",
				c.p("plotbh"), "%" + c.p2("find") + "%");
	}
}
