// Stand-in for the backend's voteAction: the polls of a plot.
package estate.stub;

import java.sql.SQLException;

public class VoteAction {

	public static String MobileList(Call c) throws SQLException {
		return c.page("select id, bh, title, info, fj, fbdw, rqzd, xzxm, xzsl from vote where plotbh=?",
				"order by rqzd desc, id desc", c.p("plotbh"));
	}
}
