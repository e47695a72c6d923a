import com.evbetia.collector.data.IReportEntry;
import com.evbetia.collector.data.IReportEntryParser;
import com.evbetia.collector.data.IReportHeader;
import com.evbetia.collector.data.impl.EventReportEntry;
import com.evbetia.collector.data.impl.MediaReportEntry;
import com.evbetia.collector.data.impl.MonitorEntryParser;
import com.evbetia.collector.data.impl.ReportEntryFactory;
import com.evbetia.collector.data.impl.ReportEntryReader;
import com.evbetia.util.RowTokenizer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * Stand-in, for this machine only, for the report collector and the monitor that the player uploads
 * to through ReportCollectorClient. Not part of the app's build. It reads what it receives with the
 * project's own collector readers (com.evbetia.collector.data) and keeps both in its folder, under
 * {@code <root>/<rid>/}:
 * <ul>
 * <li>PUT .../report/submit/media?fmt=gzip&rid&tk&s: the gzip body as {@code media-N.gz}, and the entries
 * read back from it (header, plays, events) as {@code media-N.entries}, one row each after its class name.
 * The first entry must be the header of the same rid.</li>
 * <li>PUT .../monitor/submit/info?fmt=gzip&rid&tk&s: {@code info-N.gz} and {@code info-N.entries}.</li>
 * <li>PUT .../monitor/submit/status?status&rid&tk&s: 409 while the folder holds no info of that rid (the
 * monitor asks for the info again), otherwise 200 and a line in {@code status.log}.</li>
 * </ul>
 * Every request must carry tk = md5hex(s + rid + the client's secret). A wrong token gives 403, a body
 * that is not gzip or can't be read gives 400.
 * <p>
 * Run: {@code java -cp <build classes>:<dependency jars> stubs/collector/CollectorStandIn.java --root DIR --port N}
 */
public class CollectorStandIn {

	/** The secret as ReporterUrlQuery has it. */
	static final String SECRET = "TOKEN_SECRET_PLACEHOLDER";

	static File root;

	public static void main(String[] args) throws Exception {
		int port = 8081;
		for (int i = 0; i + 1 < args.length; i += 2) {
			if ("--root".equals(args[i])) root = new File(args[i + 1]);
			else if ("--port".equals(args[i])) port = Integer.parseInt(args[i + 1]);
		}
		if (root == null) throw new IllegalArgumentException("usage: --root DIR [--port N]");
		root.mkdirs();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", CollectorStandIn::handle);
		server.start();
		System.out.println("collector stand-in on port " + port + ", folder " + root.getAbsolutePath());
	}

	static void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		Map<String, String> q = query(ex.getRequestURI().getRawQuery());
		String rid = q.get("rid");
		String salt = q.get("s");
		int code;
		String answer;
		if (!"PUT".equals(ex.getRequestMethod())) {
			code = 405;
			answer = "PUT only";
		} else if (rid == null || salt == null || !DigestUtils.md5Hex(salt + rid + SECRET).equals(q.get("tk"))) {
			code = 403;
			answer = "bad token";
		} else if (!rid.matches("[\\w-][\\w.-]*")) {
			code = 400;
			answer = "bad rid";
		} else if (path.endsWith("/report/submit/media") || path.endsWith("/monitor/submit/info")) {
			boolean media = path.endsWith("/media");
			byte[] body = ex.getRequestBody().readAllBytes();
			if (!"gzip".equals(q.get("fmt"))) {
				code = 400;
				answer = "fmt must be gzip";
			} else {
				File dir = new File(root, rid);
				dir.mkdirs();
				String base = (media ? "media-" : "info-") + (count(dir, media ? "media-" : "info-") + 1);
				File gz = new File(dir, base + ".gz");
				Files.write(gz.toPath(), body);
				try {
					int n = readBack(gz, new File(dir, base + ".entries"),
							media ? new ReportRowParser() : new MonitorEntryParser(), media ? rid : null);
					code = 200;
					answer = "OK " + n + " entries";
				} catch (Exception e) {
					code = 400;
					answer = "can't read " + gz.getName() + ": " + e;
				}
			}
		} else if (path.endsWith("/monitor/submit/status")) {
			File dir = new File(root, rid);
			String status = q.get("status");
			if (count(dir, "info-") == 0) {
				code = 409;
				answer = "send info first";
			} else {
				try (PrintWriter log = new PrintWriter(new FileWriter(new File(dir, "status.log"), true))) {
					log.println(System.currentTimeMillis() + " " + status);
				}
				code = 200;
				answer = "OK";
			}
		} else {
			code = 404;
			answer = "no route " + path;
		}
		System.out.println(ex.getRequestMethod() + " " + path + " rid=" + rid + " -> " + code + " " + answer);
		byte[] out = answer.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
		ex.sendResponseHeaders(code, out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}

	/** Reads the gzip file with the collector's reader into entries and writes them out, one row each. */
	static int readBack(File gz, File entries, IReportEntryParser parser, String headerId) throws Exception {
		int n = 0;
		try (ReportEntryReader reader = new ReportEntryReader(gz, parser, true);
				PrintWriter out = new PrintWriter(entries, "UTF-8")) {
			for (IReportEntry entry; (entry = reader.readEntry()) != null; n++) {
				if (headerId != null && n == 0 && !(entry instanceof IReportHeader
						&& headerId.equals(((IReportHeader) entry).getReporterId()))) {
					throw new IOException("no header of " + headerId + " first");
				}
				out.print(entry.getClass().getSimpleName() + " ");
				entry.writeReportEntry(out);
			}
		} catch (Exception e) {
			entries.delete();
			throw e;
		}
		return n;
	}

	/** Media report rows: 'h' header, 'm' play, 'e' event, each read by its own entry class. */
	static class ReportRowParser implements IReportEntryParser {
		RowTokenizer rowTokenizer = new RowTokenizer();

		@Override
		public IReportEntry parseNext(CharBuffer buffer) throws IOException {
			if (!rowTokenizer.nextRow(buffer)) {
				return null;
			}
			char typeId = rowTokenizer.nextCharColumn();
			IReportEntry entry;
			switch (typeId) {
			case 'h':
				entry = ReportEntryFactory.getDefault().createHeaderEntry(0, null);
				break;
			case 'm':
				entry = new MediaReportEntry();
				break;
			case 'e':
				entry = new EventReportEntry();
				break;
			default:
				throw new IOException("unknown report row type '" + typeId + "'");
			}
			entry.parseReportEntry(rowTokenizer.nextLongColumn(), typeId, rowTokenizer);
			return entry;
		}

		@Override
		public IReportEntry parseLast() throws IOException {
			return parseNext(null);
		}
	}

	static int count(File dir, String prefix) {
		String[] names = dir.list((d, name) -> name.startsWith(prefix) && name.endsWith(".gz"));
		return names == null ? 0 : names.length;
	}

	static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<>();
		if (raw != null) {
			for (String kv : raw.split("&")) {
				int eq = kv.indexOf('=');
				if (eq > 0) q.put(kv.substring(0, eq), URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return q;
	}
}
