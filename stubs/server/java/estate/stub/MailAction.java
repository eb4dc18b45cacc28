// Stand-in for the backend's mailAction: parcels kept for the rooms of a plot.
package estate.stub;

import java.sql.SQLException;

public class MailAction {

	public static String MobileListWy(Call c) throws SQLException {
		return c.page("select id, rb, bh, jsdw, jsxm, serial, fjdz, kddw, manqj, rqzd, mansp from mail" + Call.plotWhere(c.p2("sql")),
				"order by id desc", c.p("plotbh"));
	}

	public static String MobileSave(Call c) throws SQLException {
		String plotbh = c.p("plotbh");
		if (c.count("select count(*) from house where plotbh=? and bh=?", plotbh, c.p("jsbh")) == 0) {
			return "NO_FOUND_JSBH";
		}
		c.update("insert into mail (plotbh, bh, rb, jsdw, jsxm, serial, fjdz, kddw, rqzd, manzd, loginbh) values (?, ?, ?, ?, ?, ?, ?, ?, current_date, ?, ?)",
				plotbh, c.newBh("mail", "YB"), c.p("rb"), c.p("jsbh"), c.p("jsxm"), c.p("serial"), c.p("fjdz"), c.p("kddw"), c.p("loginname"), c.p("loginbh"));
		return "保存成功";
	}

	public static String MobileYbsp(Call c) throws SQLException {
		c.update("update mail set mansp=? where id=?", c.p2("loginname"), c.p("id"));
		return "ok";
	}

	public static String MobileDelete(Call c) throws SQLException {
		c.update("delete from mail where id=?", c.p("id"));
		return "ok";
	}
}
