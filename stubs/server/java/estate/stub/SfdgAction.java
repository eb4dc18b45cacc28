// Stand-in for the backend's sfdgAction: fee notices of a plot, the meter readings they start from, collecting.
package estate.stub;

import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

public class SfdgAction {

	public static String MobileListWy(Call c) throws SQLException {
		return c.page("select id, sfrb, bh, khbh, name, rqzd, manjz, rqstart, rqend, sl as sls, sl, dj as djs, jes, mzs, ysdbh from sfdg" + Call.plotWhere(c.p2("sql")),
				"order by id desc", c.p("plotbh"));
	}

	public static String MobileSave(Call c) throws SQLException {
		c.update("insert into sfdg (plotbh, bh, khbh, name, sfrb, rqstart, rqend, sl, dj, jes, rqzd, manzd, loginbh, manjz) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, current_date, ?, ?, '')",
				c.p("plotbh"), c.newBh("sfdg", "SF"), c.p("khbh"), c.p("khname"), c.p("sfrb"), c.p("startbs"), c.p("endbs"), c.p("sl"), c.p("dj"), c.p("je"),
				c.p("loginname"), c.p("loginbh"));
		return "保存成功";
	}

	/** The room's last reading of the kind (1 water, 2 electricity), the kind's unit price and the resident's name. */
	public static String MobileGetstartbs(Call c) throws SQLException {
		String plotbh = c.p("plotbh");
		String khbh = c.p("khbh");
		String sfrb = c.p("sfrb").equals("1") ? "水费" : c.p("sfrb").equals("2") ? "电费" : c.p("sfrb");
		Map<String, Object> last = c.row("select rqend from sfdg where plotbh=? and khbh=? and sfrb=? order by id desc", plotbh, khbh, sfrb);
		Map<String, Object> price = c.row("select dj from sfdj where sfrb=?", sfrb);
		Map<String, Object> house = c.row("select name from house where plotbh=? and bh=?", plotbh, khbh);
		Map<String, Object> reply = new LinkedHashMap<>();
		reply.put("sStartbs", last == null ? "" : last.get("rqend"));
		reply.put("sDj", price == null ? "" : price.get("dj"));
		reply.put("sName", house == null ? "" : house.get("name"));
		return c.json(reply);
	}

	public static String MobileSkjz(Call c) throws SQLException {
		c.update("update sfdg set manjz=? where id=? and plotbh=?", c.p2("loginname"), c.p("id"), c.p("plotbh"));
		return "收款成功";
	}

	public static String MobileDelete(Call c) throws SQLException {
		c.update("delete from sfdg where id=?", c.p("id"));
		return "删除成功";
	}
}
