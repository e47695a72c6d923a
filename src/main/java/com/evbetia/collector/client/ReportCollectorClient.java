/*
 * Uploads report data to a collector server with HTTP PUT. uploadReportData packs report files
 * into chunks bounded by the request size limit, each chunk starting with a header entry. Each
 * chunk goes out through sendReportData, and its files are deleted only after a 200 reply. Files
 * within the age window are deleted unsent, and files larger than the limit are split and chained
 * into the iteration. Monitor info is gzipped in memory and sent the same way, while status
 * updates go through invokeUrl with no body. Every URL is built by createConnection, which appends
 * the reporter query.
 */
package com.evbetia.collector.client;

import com.evbetia.collector.data.IMonitorPlayerUpdate;
import com.evbetia.collector.data.IReportEntry;
import com.evbetia.collector.data.impl.ReportEntryFactory;
import com.evbetia.collector.transfer.ReportPayloadHandler;
import com.evbetia.collector.transfer.ReporterUrlQuery;
import com.evbetia.collector.transfer.impl.ReportGzipPayloadHandler;
import com.evbetia.util.FSUtil;
import com.evbetia.util.IteratorChain;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.io.IOUtils;

public class ReportCollectorClient {

	public static interface ITimeProvider {
		long getCurrentTime();
	}

	/**
	 * This is 131072 bytes. It is public, static and mutable, and is read only through
	 * getRequestSizeLimit, which subclasses may override.
	 */
	public static int UPLOAD_SIZE_LIMIT = 128 * 1024;

	/**
	 * Hook for substituting how connections are opened.
	 */
	protected static class ConnectionFactory {

		public HttpURLConnection openConnection(String url) throws IOException {
			return (HttpURLConnection) new URL(url).openConnection();
		}
	}

	protected ConnectionFactory connectionFactory = new ConnectionFactory();
	ReportPayloadHandler compressedPayloadHandler = new ReportGzipPayloadHandler();
	Logger logger = Logger.getLogger(ReportCollectorClient.class.getName());
	private int connectionTimeout = 20 * 1000, readTimeout = 20 * 1000;
	String reporterId;
	ITimeProvider timeProvider;

	public ReportCollectorClient(String reporterId, ITimeProvider timeProvider) {
		this.reporterId = reporterId;
		this.timeProvider = timeProvider;
	}

	public void uploadMediaReportData(String baseUrl, Iterator<File> files) throws IOException,
			InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException,
			NoSuchMethodException, SecurityException {
		uploadReportData(baseUrl, "report/submit/media", files, compressedPayloadHandler);
	}

	public void uploadMonitorInfoData(String baseUrl, IMonitorPlayerUpdate data) throws IOException {
		ByteArrayOutputStream payload = createOutputBuffer(getRequestSizeLimit());
		OutputStream out = new GZIPOutputStream(payload);
		try {
			PrintWriter printer = new PrintWriter(out);
			data.writeReportEntry(printer);
			printer.close();
		} finally {
			out.close();
			payload.close();
		}
		sendReportData(baseUrl, "monitor/submit/info", payload, compressedPayloadHandler);
	}

	/**
	 * Returns null on 200 and converts a 409 into the returned string. Every other non-200 code
	 * propagates as ServerStatusException.
	 */
	public String updateMonitorStatus(String baseUrl, String status) throws IOException {
		String query = "status=" + status;
		try {
			invokeUrl(baseUrl, "monitor/submit/status", query);
		} catch (ServerStatusException e) {
			if (e.getResponseCode() == 409) {
				return "monitor.info.request";
			}
			throw e;
		}
		return null;
	}

	protected void uploadReportData(String baseUrl, String path, Iterator<File> files,
			ReportPayloadHandler format) throws IOException,
			InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException,
			NoSuchMethodException, SecurityException {

		if (isLogDebug()) {
			logDebug("uploading report data to " + baseUrl);
		}
		int maxBufferSize = getRequestSizeLimit();
		ByteArrayOutputStream buf = createOutputBuffer(maxBufferSize);
		List<File> uploadedFileList = new ArrayList<File>();
		@SuppressWarnings({"rawtypes", "unchecked"})
		Class<? extends OutputStream> cls = format.getOutputStreamClass();
		// The handler's stream class needs a public constructor that takes an OutputStream; the
		// stream wraps buf, so all chunk bytes land in memory.
		OutputStream out = cls.getConstructor(OutputStream.class).newInstance(buf);
		boolean hasPayload = false;
		try {
		writeReportHeader(out);
		long size = buf.size();
		while (files.hasNext()) {
			File file = files.next();
			if (isLogDebug()) {
				logDebug("processing report file " + file);
			}
			// Only ages strictly between 30 and 720 days are deleted (30 days is 2,592,000,000
			// ms). Older files and files with a future timestamp, which give a negative age, go on
			// to upload.
			long age = timeProvider.getCurrentTime() - file.lastModified();
			if (age > 30 * 24 * 60 * 60 * 1000L && age < 720 * 24 * 60 * 60 * 1000L) {
				if (isLogDebug()) {
					logDebug("report file is older than 30 days, deleting: " + file);
				}
				FSUtil.deleteFiles(file);
				continue;
			}
			final long fsize = file.length();
			// Compares the raw size, not the compressed estimate. The oversized file itself is
			// never buffered; on this path only its split pieces are, and if splitting fails the
			// file is deleted.
			if (fsize > maxBufferSize) {
				if (isLogDebug()) {
					logDebug("report file size exceeds chunk limit, splitting");
				}
				try {
					files = new IteratorChain<File>(files, splitFile(file, maxBufferSize));
					continue;
				} catch (Exception e) {
					logError("file is too large and split has failed, trying to delete; " + file.getAbsolutePath());
					FSUtil.deleteFiles(file);
					continue;
				}
			}
			final long sizeInGzip;
			// For gzip, an estimate of compressed size is used, so more raw bytes fit per chunk
			// than the limit alone would allow.
			if (out instanceof GZIPOutputStream) {
				sizeInGzip = FSUtil.estimateZippedFileSize(file);
			} else {
				sizeInGzip = file.length();
			}
			// Flushes before the file that would exceed the limit. The file list check prevents
			// sending an empty chunk.
			if (size + sizeInGzip > maxBufferSize && !uploadedFileList.isEmpty()) {
				if (isLogDebug()) {
					logDebug("uploading buffered chunk");
				}
				// Closing before sending makes the wrapping stream write its remaining bytes into
				// buf. If sending throws, the buffered files are not deleted and the exception
				// leaves this method.
				out.close();
				sendReportData(baseUrl, path, buf, format);
				if (isLogDebug()) {
					logDebug("upload successfull, deleting uploaded files: " + uploadedFileList);
				}
				FSUtil.deleteFiles(uploadedFileList);
				uploadedFileList.clear();

				// Resetting reuses the buffer, and a fresh stream and header start the next chunk.
				buf.reset();
				out = cls.getConstructor(OutputStream.class).newInstance(buf);
				writeReportHeader(out);
				size = 0;
			}
			if (isLogDebug()) {
				logDebug("buffering file " + file);
			}
			// The first file of a chunk is always buffered, so a chunk can exceed the limit. For
			// example, with a 131072 limit, a 300-byte size count and a 131000 estimate, the total
			// 131300 is sent alone.
			copy(file, out);
			size += sizeInGzip;
			uploadedFileList.add(file);
			hasPayload = true;
		}
		// hasPayload stops a chunk that holds only a header from being sent, for example when
		// every file was deleted or split.
		if (buf.size() > 0 && hasPayload) {
			if (isLogDebug()) {
				logDebug("uploading buffered chunk");
			}
			out.close();
			sendReportData(baseUrl, path, buf, format);
			if (isLogDebug()) {
				logDebug("upload successfull, deleting uploaded files: " + uploadedFileList);
			}
			FSUtil.deleteFiles(uploadedFileList);
		}
		} finally {
			// Closes the current stream on every exit path, including failures partway through a
			// chunk.
			out.close();
		}
		if (isLogDebug()) {
			if (!hasPayload) {
				logDebug("no files to upload");
			} else {
				logDebug("finished uploading");
			}

		}
	}

	/**
	 * The writer is flushed but not closed, so out stays open for the file bytes that follow.
	 */
	protected void writeReportHeader(OutputStream out) throws IOException {
		IReportEntry header = ReportEntryFactory.getDefault()
				.createHeaderEntry(timeProvider.getCurrentTime(), reporterId);
		PrintWriter writer = new PrintWriter(new OutputStreamWriter(out, "UTF-8"));
		header.writeReportEntry(writer);
		writer.flush();
	}

	/**
	 * Any failure, including a non-200 reply, is wrapped in a plain IOException with the cause
	 * attached. Callers therefore cannot test the response code directly, unlike with invokeUrl.
	 */
	protected void sendReportData(String baseUrl, String path, ByteArrayOutputStream out,
			ReportPayloadHandler format) throws IOException {
		HttpURLConnection http = createConnection(baseUrl,
				path, "fmt=" + format.getType().name());
		OutputStream connectionOut = null;
		try {
			http.setRequestProperty("Content-Length", Long.toString(out.size()));
			http.setRequestProperty("Content-Type", "application/octet-stream");

			if (isLogDebug()) {
				logDebug("sending " + out.size() + " bytes " + " as "
						+ format.getContentType() + " (" + format.getContentEncoding()
						+ ")");
			}

			if (isLogDebug()) {
				logDebug("connecting to " + baseUrl + "/" + path);
			}
			http.connect();
			connectionOut = http.getOutputStream();

			if (isLogDebug()) {
				logDebug("connected");
			}
			out.writeTo(connectionOut);
			// Reading the response code after the body is written completes the request.
			if (http.getResponseCode() != 200) {
				String responseMessage = http.getResponseMessage();

				String msg = "error response: " + http.getResponseCode() + " "
						+ (responseMessage != null ? responseMessage : "");
				if (isLogDebug()) {
					logDebug(msg);

				}
				throw new ServerStatusException(msg, responseMessage, http.getResponseCode());
			} else if (isLogDebug()) {
				logDebug("response 200 ok, sent sucessfully");
			}
		} catch (Throwable t) {
			throw new IOException("error sending to " + http.getURL(), t);
		} finally {
			if (connectionOut != null) {
				try {
					connectionOut.close();
				} catch (Exception e) {
				}
			}
			http.disconnect();
		}
	}

	/**
	 * Sends only the query string with no body; the response code alone decides success.
	 */
	protected void invokeUrl(String baseUrl, String path, String query) throws IOException {
		HttpURLConnection http = createConnection(baseUrl,
				path, query);
		try {
			if (isLogDebug()) {
				logDebug("invoking update " + query);
			}
			if (isLogDebug()) {
				logDebug("connecting to " + baseUrl + "/" + path);
			}
			http.setDoInput(true);
			http.connect();

			if (http.getResponseCode() != 200) {
				String responseMessage = http.getResponseMessage();

				String msg = "error response: " + http.getResponseCode() + " "
						+ (responseMessage != null ? responseMessage : "");
				if (isLogDebug()) {
					logDebug(msg);

				}
				throw new ServerStatusException(msg, responseMessage, http.getResponseCode());
			} else if (isLogDebug()) {
				logDebug("response 200 ok, sent sucessfully");
			}
		} catch (ServerStatusException ex) {
			throw ex;
		} catch (Throwable t) {
			throw new IOException("error sending to " + http.getURL(), t);
		} finally {
			http.disconnect();
		}
	}

	/**
	 * Builds baseUrl, then "/" if missing, then path, "?", params, "&" and the reporter query. For
	 * example, base "x" and path "p" with "a=1" give "x/p?a=1&" followed by the reporter
	 * parameters. Every request is a PUT with output enabled and caching off.
	 */
	protected HttpURLConnection createConnection(String baseUrl, String path, String params)
			throws IOException {
		StringBuilder url = new StringBuilder();
		url.append(baseUrl);
		if (!baseUrl.endsWith("/")) {
			url.append('/');
		}
		url.append(path);
		url.append("?");
		url.append(params);
		url.append("&");
		ReporterUrlQuery.toQueryString(reporterId, url);
		HttpURLConnection http = connectionFactory.openConnection(url.toString());
		try {

			http.setConnectTimeout(connectionTimeout);
			http.setReadTimeout(readTimeout);
			http.setDoOutput(true);
			http.setUseCaches(false);
			http.setRequestMethod("PUT");
			return http;
		} catch (IOException t) {
			try {
				http.disconnect();
			} catch (Exception ex) {
			}
			throw new IOException("error creating connection " + baseUrl, t);
		}

	}

	protected int getRequestSizeLimit() {
		return UPLOAD_SIZE_LIMIT;
	}

	/**
	 * Closes only the file stream; out stays open for more files.
	 */
	protected void copy(File file, OutputStream out) throws IOException {
		InputStream fin = new FileInputStream(file);
		try {
			IOUtils.copy(fin, out);
		} catch (Throwable t) {
			try {
				fin.close();
			} catch (Throwable e2) {
			}
			throw t;
		}
		fin.close();
	}

	protected Iterator<File> splitFile(File file, int chunkSize) throws IOException {
		return FSUtil.splitTextFile(file, chunkSize, true);
	}

	/**
	 * The initial capacity equals the limit, so one chunk normally fits without regrowth, though
	 * the buffer still grows when a chunk overflows.
	 */
	protected ByteArrayOutputStream createOutputBuffer(int allowedSize) {
		return new ByteArrayOutputStream(allowedSize);
	}

	/**
	 * Debug output maps to java.util.logging FINE, and errors map to WARNING.
	 */
	protected boolean isLogDebug() {
		return logger.isLoggable(Level.FINE);
	}

	protected void logDebug(String message) {
		logger.fine(message);
	}

	protected void logError(String message) {
		logger.warning(message);
	}

	/**
	 * Carries the HTTP status so callers can branch on specific codes, as updateMonitorStatus does
	 * for 409.
	 */
	public static class ServerStatusException extends IOException {

		int responseCode = -1;

		public ServerStatusException(String message, String responseMessage, int responseCode) {
			super(message);
			this.responseCode = responseCode;
		}

		public int getResponseCode() {
			return responseCode;
		}
	}

}
