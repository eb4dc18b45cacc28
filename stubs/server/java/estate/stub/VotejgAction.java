// Stand-in for the backend's votejgAction: the votes cast on a plot's polls and their counts.
package estate.stub;

import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

public class VotejgAction {

	/** "1" when this user has already voted on the poll bh. */
	public static String MobileCheckTp(Call c) throws SQLException {
		return voted(c) ? "1" : "0";
	}

	public static String MobileSave(Call c) throws SQLException {
		if (c.p("xzxm").isEmpty()) {
			return "请选择投票项目!";
		}
		if (voted(c)) {
			return "您已投过票!";
		}
		c.update("insert into votejg (plotbh, bh, xzxm, loginbh, rqzd) values (?, ?, ?, ?, current_timestamp)",
				c.p("plotbh"), c.p("bh"), c.p("xzxm"), c.p("loginbh"));
		return "投票成功!";
	}

	/** A small HTML page with the votes per choice of the poll id. */
	public static String MobileTj(Call c) throws SQLException {
		Map<String, Object> vote = c.row("select bh, title, xzxm from vote where id=? and plotbh=?", c.p("id"), c.p("plotbh"));
		if (vote == null) {
			return "投票不存在";
		}
		Map<String, Integer> counts = new LinkedHashMap<>();
		for (String item : ((String) vote.get("xzxm")).split(",")) {
			counts.put(item, 0);
		}
		int voters = 0;
		for (Map<String, Object> row : c.rows("select xzxm from votejg where plotbh=? and bh=?", c.p("plotbh"), vote.get("bh"))) {
			voters++;
			for (String item : ((String) row.get("xzxm")).split(",")) {
				counts.computeIfPresent(item, (k, n) -> n + 1);
			}
		}
		StringBuilder html = new StringBuilder("<html><head><meta charset=\"UTF-8\"><title>投票结果</title></head><body><h3>")
				.append(vote.get("title")).append("</h3><table>");
		for (Map.Entry<String, Integer> e : counts.entrySet()) {
			html.append("<tr><td>").append(e.getKey()).append("</td><td>").append(e.getValue()).append("票</td></tr>");
		}
		html.append("</table><p>投票人数:").append(voters).append("</p></body></html>");
		c.contentType = "text/html; charset=UTF-8";
		return html.toString();
	}

	static boolean voted(Call c) throws SQLException {
		return c.count("select count(*) from votejg where plotbh=? and bh=? and loginbh=?", c.p("plotbh"), c.p("bh"), c.p("loginbh")) > 0;
	}
}
