// One request to the stand-in backend: its parameters (query, url-encoded form or multipart form,
// read as UTF-8), its uploaded files, and the database work and JSON replies that the actions share.
package estate.stub;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class Call {
	/** Rows in one page of a paged list. */
	public static final int PAGE_SIZE = 10;

	final StubServer server;
	final Connection db;
	final Map<String, String> params = new HashMap<>();
	final Map<String, byte[]> uploads = new HashMap<>();
	final Map<String, String> uploadNames = new HashMap<>();
	String contentType = "text/plain; charset=UTF-8";

	Call(StubServer server, HttpExchange ex) throws IOException {
		this.server = server;
		this.db = server.db;
		parseForm(ex.getRequestURI().getRawQuery());
		byte[] body = ex.getRequestBody().readAllBytes();
		String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
		if (type.startsWith("multipart/form-data")) {
			parseMultipart(body, type.substring(type.indexOf("boundary=") + 9).split(";")[0].replace("\"", "").trim());
		} else {
			parseForm(new String(body, StandardCharsets.ISO_8859_1));
		}
	}

	private void parseForm(String raw) {
		if (raw == null || raw.isEmpty()) {
			return;
		}
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			params.put(decode(name), decode(value));
		}
	}

	private static String decode(String s) {
		return URLDecoder.decode(s, StandardCharsets.UTF_8);
	}

	private void parseMultipart(byte[] body, String boundary) {
		byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delimiter, 0);
		while (pos >= 0) {
			int start = pos + delimiter.length + 2;
			int next = indexOf(body, delimiter, start);
			if (next < 0) {
				break;
			}
			int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
			byte[] content = Arrays.copyOfRange(body, headerEnd + 4, next - 2);
			String name = attribute(headers, "name");
			String fileName = attribute(headers, "filename");
			if (fileName != null) {
				uploads.put(name, content);
				uploadNames.put(name, fileName);
			} else {
				params.put(name, new String(content, StandardCharsets.UTF_8));
			}
			pos = next;
		}
	}

	private static String attribute(String headers, String name) {
		int at = headers.indexOf("; " + name + "=\"");
		if (at < 0) {
			return null;
		}
		int from = at + name.length() + 4;
		return headers.substring(from, headers.indexOf('"', from));
	}

	private static int indexOf(byte[] data, byte[] part, int from) {
		outer: for (int i = from; i <= data.length - part.length; i++) {
			for (int j = 0; j < part.length; j++) {
				if (data[i + j] != part[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	/** A parameter, "" when it was not sent. */
	public String p(String name) {
		return params.getOrDefault(name, "");
	}

	/** A parameter that the app encodes twice, decoded once more. */
	public String p2(String name) {
		return decode(p(name));
	}

	/** Stores an uploaded file under a unique name in the server's folder dir/plotbh; returns that name, or "" for none. */
	public String saveUpload(String name, String dir, String plotbh) throws IOException {
		byte[] data = uploads.get(name);
		if (data == null || data.length == 0) {
			return "";
		}
		String original = uploadNames.get(name);
		String fileName = UUID.randomUUID().toString().replace("-", "") + original.substring(Math.max(0, original.lastIndexOf('.')));
		Path target = server.files.resolve(dir).resolve(plotbh).resolve(fileName);
		Files.createDirectories(target.getParent());
		Files.write(target, data);
		return fileName;
	}

	private PreparedStatement prepare(String sql, Object... args) throws SQLException {
		PreparedStatement ps = db.prepareStatement(sql);
		for (int i = 0; i < args.length; i++) {
			ps.setObject(i + 1, args[i]);
		}
		return ps;
	}

	public List<Map<String, Object>> rows(String sql, Object... args) throws SQLException {
		List<Map<String, Object>> rows = new ArrayList<>();
		try (PreparedStatement ps = prepare(sql, args); ResultSet rs = ps.executeQuery()) {
			ResultSetMetaData md = rs.getMetaData();
			while (rs.next()) {
				Map<String, Object> row = new LinkedHashMap<>();
				for (int i = 1; i <= md.getColumnCount(); i++) {
					row.put(md.getColumnLabel(i).toLowerCase(), rs.getObject(i));
				}
				rows.add(row);
			}
		}
		return rows;
	}

	/** The first row, or null. */
	public Map<String, Object> row(String sql, Object... args) throws SQLException {
		List<Map<String, Object>> rows = rows(sql, args);
		return rows.isEmpty() ? null : rows.get(0);
	}

	/** The first column of the first row as an int (a count). */
	public int count(String sql, Object... args) throws SQLException {
		try (PreparedStatement ps = prepare(sql, args); ResultSet rs = ps.executeQuery()) {
			return rs.next() ? rs.getInt(1) : 0;
		}
	}

	public int update(String sql, Object... args) throws SQLException {
		try (PreparedStatement ps = prepare(sql, args)) {
			return ps.executeUpdate();
		}
	}

	/** "where plotbh=?" joined to the app's own where clause (the app's SQL runs as sent). */
	public static String plotWhere(String appSql) {
		String sql = appSql.trim();
		return sql.isEmpty() ? " where plotbh=?" : " " + sql + " and plotbh=?";
	}

	/**
	 * One page of "select … from …" ("order by" apart), held within 1…iTotalPage:
	 * {"iTotalPage":int,"iCurrentPage":int,"aaData":[…]}.
	 */
	public String page(String select, String orderBy, Object... args) throws SQLException {
		int total = count("select count(*) from (" + select + ") t", args);
		int pages = Math.max(1, (total + PAGE_SIZE - 1) / PAGE_SIZE);
		int index = 1;
		try {
			index = Integer.parseInt(p("pageindex").trim());
		} catch (NumberFormatException e) {
			// no page asked: the first
		}
		index = Math.min(Math.max(index, 1), pages);
		Map<String, Object> reply = new LinkedHashMap<>();
		reply.put("iTotalPage", pages);
		reply.put("iCurrentPage", index);
		reply.put("aaData", rows(select + " " + orderBy + " offset " + (index - 1) * PAGE_SIZE + " rows fetch next " + PAGE_SIZE + " rows only", args));
		return json(reply);
	}

	/**
	 * A new number for a record: prefix, today, and the id that the table's next row gets (one past the
	 * highest id it has ever given), so that a number is not handed out again after a delete.
	 */
	public String newBh(String table, String prefix) throws SQLException {
		String day = new SimpleDateFormat("yyyyMMdd").format(new Date());
		return prefix + day + String.format("%04d", count("select identity_base from information_schema.columns"
				+ " where table_name=? and column_name='ID'", table.toUpperCase()));
	}

	/** The name of a staff user of a plot, or "" when none has that code. */
	public String staffName(String plotbh, String bh) throws SQLException {
		Map<String, Object> row = row("select name from zgda where plotbh=? and bh=?", plotbh, bh);
		return row == null ? "" : (String) row.get("name");
	}

	public String json(Object value) {
		contentType = "application/json; charset=UTF-8";
		StringBuilder sb = new StringBuilder();
		write(sb, value);
		return sb.toString();
	}

	private static void write(StringBuilder sb, Object v) {
		if (v instanceof Map) {
			sb.append('{');
			String sep = "";
			for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
				sb.append(sep);
				write(sb, String.valueOf(e.getKey()));
				sb.append(':');
				write(sb, e.getValue());
				sep = ",";
			}
			sb.append('}');
		} else if (v instanceof List) {
			sb.append('[');
			String sep = "";
			for (Object item : (List<?>) v) {
				sb.append(sep);
				write(sb, item);
				sep = ",";
			}
			sb.append(']');
		} else if (v instanceof Integer || v instanceof Long || v instanceof Short) {
			sb.append(v);
		} else if (v instanceof BigDecimal) {
			write(sb, ((BigDecimal) v).setScale(2, java.math.RoundingMode.HALF_UP).toPlainString());
		} else if (v instanceof Timestamp) {
			write(sb, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(v));
		} else if (v instanceof java.sql.Date) {
			write(sb, v.toString());
		} else if (v == null) {
			sb.append("\"\"");
		} else {
			String s = String.valueOf(v);
			sb.append('"');
			for (char c : s.toCharArray()) {
				if (c == '"' || c == '\\') {
					sb.append('\\').append(c);
				} else if (c < 0x20) {
					sb.append(String.format("\\u%04x", (int) c));
				} else {
					sb.append(c);
				}
			}
			sb.append('"');
		}
	}
}
