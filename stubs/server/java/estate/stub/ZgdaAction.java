// Stand-in for the backend's zgdaAction: the staff of a plot, for the forms' pickers.
package estate.stub;

import java.sql.SQLException;

public class ZgdaAction {

	/** The plot's staff who hold the module mkbh (those an order of it can be handed to). */
	public static String MobileListSp(Call c) throws SQLException {
		return c.json(c.rows("select z.bh, z.name from zgda z where z.plotbh=? and exists (select 1 from zgqx q where q.plotbh=z.plotbh and q.loginbh=z.bh and q.mkbh=?) order by z.bh",
				c.p("plotbh"), c.p("mkbh")));
	}

	public static String MobileList(Call c) throws SQLException {
		return c.json(c.rows("select bh, name from zgda where plotbh=? order by bh", c.p("plotbh")));
	}
}
