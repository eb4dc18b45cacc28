// Stand-in for the backend's zgdaAction: the staff of a plot.
package estate.stub;

import java.sql.SQLException;

public class ZgdaAction {

	/** The names of the plot's staff, for the pickers. */
	public static String MobileList(Call c) throws SQLException {
		return c.json(c.rows("select name from zgda where plotbh=? order by bh", c.p("plotbh")));
	}
}
