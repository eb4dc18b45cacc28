// Stand-in for the backend's loginAction: staff and company logins.
package estate.stub;

import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

public class LoginAction {

	public static String MobileLoginWy(Call c) throws SQLException {
		String plotbh = c.p("plotbh");
		Map<String, Object> user = c.row("select name from zgda where plotbh=? and bh=? and loginkey=?", plotbh, c.p("loginbh"), c.p("loginkey"));
		Map<String, Object> plot = c.row("select * from plot where plotbh=?", plotbh);
		if (user == null || plot == null) {
			return "login_fail";
		}
		Map<String, Object> reply = new LinkedHashMap<>();
		reply.put("sProvince", plot.get("province"));
		reply.put("sCity", plot.get("city"));
		reply.put("sArea", plot.get("area"));
		reply.put("sName", user.get("name"));
		reply.putAll(counts(c, plotbh, c.p("loginbh")));
		reply.put("sVer", version(c));
		reply.put("sSqjgbh", plot.get("sqjgbh"));
		reply.put("sPlotmc", plot.get("plotmc"));
		return c.json(reply);
	}

	public static String MobileLoginGs(Call c) throws SQLException {
		Map<String, Object> user = c.row("select * from gsuser where wygsbh=? and bh=? and loginkey=?", c.p("wygsbh"), c.p("loginbh"), c.p("loginkey"));
		if (user == null) {
			return "login_fail";
		}
		Map<String, Object> reply = new LinkedHashMap<>();
		reply.put("sProvince", user.get("province"));
		reply.put("sCity", user.get("city"));
		reply.put("sArea", user.get("area"));
		reply.put("sName", user.get("name"));
		reply.put("sVer", version(c));
		return c.json(reply);
	}

	static String version(Call c) throws SQLException {
		Map<String, Object> row = c.row("select ver from sysver");
		return row == null ? "" : (String) row.get("ver");
	}

	/** What waits for a staff user: unread messages, and what waits in the plot for that user. */
	static Map<String, Object> counts(Call c, String plotbh, String loginbh) throws SQLException {
		Map<String, Object> counts = new LinkedHashMap<>();
		counts.put("iWebmsg", c.count("select count(*) from webmsg where plotbh=? and jsbh=? and flagv=0 and flagd=0", plotbh, loginbh));
		counts.putAll(pending(c, plotbh, c.staffName(plotbh, loginbh)));
		return counts;
	}

	/** What waits in a plot: unaccepted repairs, complaints and requests, and the orders that name is to approve. */
	static Map<String, Object> pending(Call c, String plotbh, String name) throws SQLException {
		Map<String, Object> counts = new LinkedHashMap<>();
		counts.put("iBxdg", c.count("select count(*) from bxdg where plotbh=? and mansl=''", plotbh));
		counts.put("iTsdg", c.count("select count(*) from tsdg where plotbh=? and mansl=''", plotbh));
		counts.put("iFwsq", c.count("select count(*) from fwsq where plotbh=? and mansl=''", plotbh));
		counts.put("iFkdg", c.count("select count(*) from fkdg where plotbh=? and spjg='待批' and mansp=?", plotbh, name));
		counts.put("iCgdg", c.count("select count(*) from cgdg where plotbh=? and spjg='待批' and mansp=?", plotbh, name));
		return counts;
	}
}
