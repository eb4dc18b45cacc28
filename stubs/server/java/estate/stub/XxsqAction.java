// Stand-in for the backend's xxsqAction: news items of a plot.
package estate.stub;

import java.sql.SQLException;

public class XxsqAction {

	public static String MobileList(Call c) throws SQLException {
		return c.page("select id, title, zy, message, fj, rqzd, plotbh, sqjgbh from xxsq where plotbh=?",
				"order by rqzd desc, id desc", c.p("plotbh"));
	}

	public static String MobileSave(Call c) throws SQLException {
		String plotbh = c.p("plotbh");
		c.update("insert into xxsq (plotbh, title, zy, message, manzd, loginbh, rqzd) values (?, ?, ?, ?, ?, ?, current_timestamp)",
				plotbh, c.p("title"), c.p("title"), c.p("message"), c.staffName(plotbh, c.p("loginbh")), c.p("loginbh"));
		return "保存成功";
	}
}
