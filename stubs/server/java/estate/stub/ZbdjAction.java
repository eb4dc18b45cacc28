// Stand-in for the backend's zbdjAction: the duty log of a plot.
package estate.stub;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ZbdjAction {

	public static String MobileList(Call c) throws SQLException {
		return c.page("select id, bh, sj, zbinfo, clinfo, rqzd, manzd from zbdj" + Call.plotWhere(c.p2("sql")), "order by id desc", c.p("plotbh"));
	}

	public static String MobileSave(Call c) throws SQLException {
		c.update("insert into zbdj (plotbh, bh, sj, zbinfo, clinfo, rq, rqzd, manzd, loginbh) values (?, ?, ?, ?, ?, current_date, ?, ?, ?)",
				c.p("plotbh"), c.newBh("zbdj", "ZB"), c.p("sj"), c.p("zbinfo"), c.p("clinfo"),
				new SimpleDateFormat("yyyy-MM-dd").format(new Date()), c.p("loginname"), c.p("loginbh"));
		return "保存成功";
	}

	public static String MobileDelete(Call c) throws SQLException {
		c.update("delete from zbdj where id=?", c.p("id"));
		return "删除成功";
	}
}
