// Stand-in for the backend's wyplotAction: a property company's plots with what waits in each.
package estate.stub;

import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class WyplotAction {

	public static String MobileListPlot(Call c) throws SQLException {
		String name = c.p2("loginname");
		List<Map<String, Object>> plots = c.rows("select plotbh, plotmc from plot where wygsbh=? order by plotbh", c.p("wygsbh"));
		for (int i = 0; i < plots.size(); i++) {
			String plotbh = (String) plots.get(i).get("plotbh");
			Map<String, Object> plot = new LinkedHashMap<>();
			plot.put("sPlotBh", plotbh);
			plot.put("sPlotMc", plots.get(i).get("plotmc"));
			plot.putAll(LoginAction.pending(c, plotbh, name));
			plots.set(i, plot);
		}
		return c.json(plots);
	}
}
