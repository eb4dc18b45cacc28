// Stand-in for the backend's postAction: the owners' forum of a plot, threads (pid 0) and their replies.
package estate.stub;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Map;

public class PostAction {

	/** Threads (pid 0), or one thread: the opening post first, then its replies. */
	public static String MobileList(Call c) throws SQLException {
		String select = "select id, title, message, zy, fj, manzd, rqzd, plotbh, sqjgbh from post where plotbh=?";
		if (c.p("pid").equals("0")) {
			return c.page(select + " and pid=0", "order by rqzd desc, id desc", c.p("plotbh"));
		}
		return c.page(select + " and (id=? or pid=?)", "order by pid, id", c.p("plotbh"), c.p("pid"), c.p("pid"));
	}

	/** A new thread (pid 0) or a reply, with an optional photo in the part upfile. */
	public static String MobileSave(Call c) throws SQLException, IOException {
		String plotbh = c.p("plotbh");
		String message = c.p("message");
		Map<String, Object> plot = c.row("select sqjgbh from plot where plotbh=?", plotbh);
		c.update("insert into post (pid, plotbh, sqjgbh, title, message, zy, fj, manzd, loginbh, rqzd) values (?, ?, ?, ?, ?, ?, ?, ?, ?, current_timestamp)",
				c.p("pid"), plotbh, plot == null ? "" : plot.get("sqjgbh"), c.p("title"), message,
				message.length() > 30 ? message.substring(0, 30) : message, c.saveUpload("upfile", "postfj", plotbh),
				c.staffName(plotbh, c.p("loginbh")), c.p("loginbh"));
		return c.p("pid").equals("0") ? "发帖成功" : "回帖成功";
	}
}
