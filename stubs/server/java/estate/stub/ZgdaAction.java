// Stand-in for the backend's zgdaAction: the staff of a plot, for the directory and the forms' pickers.
package estate.stub;

import java.sql.SQLException;

public class ZgdaAction {

	public static String MobileListPage(Call c) throws SQLException {
		return c.page("select id, name, photo, bh, zw, phone, bz from zgda where plotbh=? and name like ?", "order by id",
				c.p("plotbh"), "%" + c.p2("find") + "%");
	}

	/** The plot's staff, for the pickers. */
	public static String MobileList(Call c) throws SQLException {
		return c.json(c.rows("select bh, name from zgda where plotbh=? order by bh", c.p("plotbh")));
	}

	/** The plot's staff who hold the module mkbh (those an order of it can be handed to). */
	public static String MobileListSp(Call c) throws SQLException {
		return c.json(c.rows("select z.bh, z.name from zgda z where z.plotbh=? and exists (select 1 from zgqx q where q.plotbh=z.plotbh and q.loginbh=z.bh and q.mkbh=?) order by z.bh",
				c.p("plotbh"), c.p("mkbh")));
	}
}
