// Stand-in for the backend's visitorAction: the visitor log of a plot, with check-out.
package estate.stub;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class VisitorAction {

	public static String MobileList(Call c) throws SQLException {
		return c.page("select id, bh, fkdx, fkdw, rs, zjbh, cpzh, crzh, rqzd, manout from visitor" + Call.plotWhere(c.p2("sql")), "order by id desc", c.p("plotbh"));
	}

	public static String MobileSave(Call c) throws SQLException {
		c.update("insert into visitor (plotbh, bh, fkdx, fkdw, rs, zjbh, cpzh, crzh, rqzd, manzd, loginbh, manout) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, '')",
				c.p("plotbh"), c.newBh("visitor", "FK"), c.p("fkdx"), c.p("fkdw"), c.p("rs"), c.p("zjbh"), c.p("cpzh"), c.p("crzh"),
				new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()), c.p("loginname"), c.p("loginbh"));
		return "保存成功";
	}

	public static String MobileFkhs(Call c) throws SQLException {
		c.update("update visitor set manout=? where id=?", c.p2("loginname"), c.p("id"));
		return "核销成功";
	}

	public static String MobileDelete(Call c) throws SQLException {
		c.update("delete from visitor where id=?", c.p("id"));
		return "删除成功";
	}
}
