// Stand-in for the backend's zgqxAction: the module rights of a plot's staff user.
package estate.stub;

import java.sql.SQLException;

public class ZgqxAction {

	public static String MobileListZgqx(Call c) throws SQLException {
		return c.json(c.rows("select mkbh, mc, rbmc, icon, rn, re, rd, rt, rs from zgqx where plotbh=? and loginbh=? order by id",
				c.p("plotbh"), c.p("loginbh")));
	}
}
