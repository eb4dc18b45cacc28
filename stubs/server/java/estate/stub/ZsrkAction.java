// Stand-in for the backend's zsrkAction: the temporary residents of a plot.
package estate.stub;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ZsrkAction {

	public static String MobileList(Call c) throws SQLException {
		return c.page("select id, name, sex, born, phone, sfzh, address, yzbh, rqstart, rqend, rqzd, manzd from zsrk" + Call.plotWhere(c.p2("sql")), "order by id desc", c.p("plotbh"));
	}

	public static String MobileSave(Call c) throws SQLException {
		c.update("insert into zsrk (plotbh, name, sex, born, phone, sfzh, address, yzbh, rqstart, rqend, rq, rqzd, manzd, loginbh) values (?, ?, ?, ?, ?, ?, ?, ?, ?, '', current_date, ?, ?, ?)",
				c.p("plotbh"), c.p("name"), c.p("sex"), c.p("born"), c.p("phone"), c.p("sfzh"), c.p("address"), c.p("yzbh"), c.p("rqstart"),
				new SimpleDateFormat("yyyy-MM-dd").format(new Date()), c.p("loginname"), c.p("loginbh"));
		return "保存成功";
	}

	public static String MobileDelete(Call c) throws SQLException {
		c.update("delete from zsrk where id=?", c.p("id"));
		return "删除成功";
	}
}
