/*
 * Gathers launch statistics and posts them to the IWS host as a gzip-compressed JSON report.
 * getIWSStats reads the version, host and directory mode from LauncherEnvironment and the proxy
 * details from ProxyManager into an IWSStats. Callers combine that with application data into an
 * AppLaunchStats and pass it to submitStats. submitStats converts the stats with
 * StatsToJsonConverter and hands a SendJsonCallable to the environment's shared pool. It then
 * waits at most five seconds and logs, rather than throws, on any failure.
 */
package com.miletra.onboard.core.stats;

import com.miletra.onboard.environment.LauncherEnvironment;
import com.miletra.onboard.proxy.ProxyManager;
import com.miletra.onboard.util.Assert;
import com.miletra.onboard.util.comms.URIs;
import com.eclipsesource.json.JsonObject;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.zip.GZIPOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StatsService {

	private final LauncherEnvironment env;
	private final ProxyManager proxyManager;
	private final StatsToJsonConverter statsToJsonConverter;
	private final Logger logger = LoggerFactory.getLogger(StatsService.class);

	public StatsService(LauncherEnvironment env, ProxyManager proxyManager) {
		this.env = Assert.notNull(env, "env");
		this.proxyManager = Assert.notNull(proxyManager, "proxyManager");
		this.statsToJsonConverter = new StatsToJsonConverter();
	}

	public IWSStats getIWSStats() {

		IWSStats.Builder builder = new IWSStats.Builder();

		builder.iwsVersion(env.getIwsVersion());
		builder.iwsHost(env.getIwsHost());
		// Split directories are what gets reported as multi-user mode.
		boolean isMultiUserMode = env.getDirectories().isSplitDirectories();
		builder.isMultiUserMode(isMultiUserMode);

		try {
			URI iwsHostURI = URIs.parseRequireHost(env.getIwsHost(), "https://", 443);
			builder.proxyURL(proxyManager.getProxyURL(iwsHostURI));
		} catch (URISyntaxException e) {
			logger.error("Unable to convert IWS host to URI: " + env.getIwsHost());
			// This value is non-blank, so the resulting IWSStats still carries a proxy whose URL
			// is ERROR, and the parse failure shows up in the report.
			builder.proxyURL("ERROR");
		}
		builder.isProxyConfiguredInIWS(proxyManager.isProxyConfiguredInIWS());
		builder.isProxyViaPACFile(proxyManager.isProxyViaPACFile());

		return builder.build();
	}

	public void submitStats(AppLaunchStats stats) {

		Assert.notNull(stats, "stats");
		JsonObject jsonObject = statsToJsonConverter.toJsonObject(stats);
		// The path is fixed, and the host is used exactly as stored, without the parsing done in
		// getIWSStats.
		String targetURL = "https://" + stats.getIwsStats().getIwsHost() + "/report";

		ExecutorService executorService = env.getSharedPoolAsExecutorService();
		Future<Object> future = executorService.submit(new SendJsonCallable(jsonObject, targetURL));
		try {
			// Blocks the caller for up to five seconds; on timeout the task is not cancelled, so
			// it may still finish in the pool after this method returns.
			future.get(5, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			// Restore the interrupt status
			logger.error("app launch stats submission result waiting thread was interrupted. Submission result is not available.");
			// get() cleared the interrupt flag; setting it again lets code further up the caller's
			// stack still see the interrupt.
			Thread.currentThread().interrupt();
		} catch (ExecutionException e) {
			// Unwraps the exception so the log shows what call() threw, e.g. an IOException from
			// the connection.
			Throwable cause = e.getCause();
			logger.error("app launch stats submission task failed", cause != null ? cause : e);
		} catch (TimeoutException e) {
			logger.error("app launch stats submission task timed out");
		}
	}

	//-----------------------------------------------------------------
	// INNER: SendJsonCallable
	//-----------------------------------------------------------------
	private static class SendJsonCallable implements Callable<Object> {

		private final JsonObject jsonObject;
		private final String targetURL;
		private final boolean useGZipEncoding = true;
		private final Logger logger = LoggerFactory.getLogger(SendJsonCallable.class);

		SendJsonCallable(JsonObject jsonObject, String targetURL) {
			this.jsonObject = jsonObject;
			this.targetURL = targetURL;
		}

		@Override
		public Object call() throws Exception {

			byte[] contentAsBytes = toByteArray(jsonObject);

			URL url = new URL(targetURL);
			// Because doOutput is true, HttpURLConnection sends the request as POST.
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
            con.setDoOutput(true);
            con.setDoInput(true);
            con.setRequestProperty("Content-Type", "application/json;");

			//Set to always use gzip encoding
				con.setRequestProperty("Content-Encoding", "gzip");

            con.setRequestProperty("Accept", "application/json,text/plain");
            con.setRequestProperty("Method", "POST");

            OutputStream os = con.getOutputStream();

            // The body is compressed as it is written; close() finishes the gzip stream and the
            // request stream under it, and this has to happen before the response code is read.
            DataOutputStream dataOS = new DataOutputStream(new GZIPOutputStream(os));

            dataOS.write(contentAsBytes);
            dataOS.flush();
            dataOS.close();

            // For codes of 400 and above, getInputStream() throws an IOException, so such a
            // response never reaches the else branch; the exception leaves call() and submitStats
            // logs it as a failed task.
            int responseCode =con.getResponseCode();
            BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream(),StandardCharsets.UTF_8));
            // drain the response body
            while ((br.readLine()) != null)
            {
			}
			con.disconnect();

            // Only 200 counts as success; any other code that gets this far, e.g. 204, is logged
            // as an unexpected response.
            if (responseCode==200)
			{
				logger.info("app launch stats submitted successfully ({} bytes uncompressed). Server response: 200", contentAsBytes.length);
			} else
			{
				logger.info("app launch stats submitted ({} bytes uncompressed), but server sent unexpected response. Response code: {}, response message '{}'",
						contentAsBytes.length, con.getResponseCode(), con.getResponseMessage());
			}
			return null;
		}

		//--------------[ Private Helpers ]--------------

		private static byte[] toByteArray(JsonObject jsonObject) {
			return (jsonObject.toString().getBytes(StandardCharsets.UTF_8));
		}
	}
}
