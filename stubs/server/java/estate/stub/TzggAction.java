// Stand-in for the backend's tzggAction: the notices of a plot and of its community.
package estate.stub;

import java.sql.SQLException;

public class TzggAction {

	public static String MobileList(Call c) throws SQLException {
		return c.page("select id, title, info, fj, flagzy, fbdw, rqzd, sqjgbh, plotbh from tzgg"
				+ " where plotbh=? or (plotbh='' and sqjgbh=(select sqjgbh from plot where plotbh=?))",
				"order by rqzd desc, id desc", c.p("plotbh"), c.p("plotbh"));
	}
}
