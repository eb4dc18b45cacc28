// Stand-in for the backend's webmsgAction: messages between the users of a plot.
package estate.stub;

import java.sql.SQLException;

public class WebmsgAction {

	public static String MobileList(Call c) throws SQLException {
		return c.page("select id, fsbh, info, flagv, rq from webmsg where plotbh=? and jsbh=? and flagd=0", "order by rq desc, id desc",
				c.p("plotbh"), c.p("loginbh"));
	}

	public static String MobileSetViewFlag(Call c) throws SQLException {
		c.update("update webmsg set flagv=1 where id=?", c.p("id"));
		return "ok";
	}

	public static String MobileSetDeleteFlag(Call c) throws SQLException {
		c.update("update webmsg set flagd=1 where id=?", c.p("id"));
		return "ok";
	}

	public static String MobileSave(Call c) throws SQLException {
		String plotbh = c.p("plotbh");
		if (c.count("select count(*) from zgda where plotbh=? and bh=?", plotbh, c.p("jsbh")) == 0) {
			return "NO_FOUND_JSBH";
		}
		c.update("insert into webmsg (plotbh, fsbh, jsbh, info, rq, loginrb) values (?, ?, ?, ?, current_timestamp, ?)",
				plotbh, c.p("loginbh"), c.p("jsbh"), c.p("info"), c.p("loginrb"));
		return "发送成功";
	}
}
