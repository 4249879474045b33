/*
 * Builds and sends one multipart/form-data POST with Apache HttpClient. The constructor sets the
 * URL, timeouts, redirects and user agent, and the put methods stage text fields, headers and
 * files. post() then builds a UTF-8 entity from them, executes it and wraps the status code and
 * body in a ResponseBody. Its finally block shuts down the client's connection manager, so each
 * instance is set up for a single request. I/O failures come back as a gateway-timeout response
 * and are not thrown.
 */
package com.rennemex.merchantedition.kdbib.mobile.http.facade;

import android.text.TextUtils;

import com.rennemex.kdbib.AppConfig2;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class UploadTool {


	/**
	 * Holds the text form fields; entries with empty values are skipped when the entity is built.
	 */
	private Map<String, String> params = null;
	private Map<String, String> headerParams = null;
	/**
	 * Holds the files to attach; null means no file parts are added.
	 */
	private List<FormFile> formFieldList = null;

	private HttpClient httpClient = null;
	private HttpPost post = null;


	public UploadTool(String postUrl, String userAgent) {
		this.httpClient = new DefaultHttpClient();
		this.params = new HashMap<String, String>();
		this.headerParams = new HashMap<String, String>();
		this.formFieldList = new ArrayList<FormFile>();
		this.post = new HttpPost(postUrl);

		HttpParams myParams = new BasicHttpParams();
		// The connect timeout and the socket read timeout are both 15000 ms, which is 15 seconds.
		HttpConnectionParams.setConnectionTimeout(myParams, 15000);
		HttpConnectionParams.setSoTimeout(myParams, 15000);
		HttpClientParams.setRedirecting(myParams, true);
		HttpProtocolParams.setUserAgent(myParams, userAgent);
		myParams.setParameter(CoreProtocolPNames.PROTOCOL_VERSION,
				HttpVersion.HTTP_1_1);
		this.post.setParams(myParams);
	}


	/**
	 * Replaces the whole map and does not merge, and it keeps the caller's map, so changes made to
	 * it before post() show up in the request.
	 */
	public void putParams(Map<String, String> params) {
		this.params = params;
	}


	public void putHeaderParams(Map<String, String> headerParams) {
		this.headerParams = headerParams;
	}


	/**
	 * Maps each form parameter name to a file path. A null map clears all files; otherwise the
	 * previous list is emptied first, and empty paths are skipped.
	 */
	public void putFormFiles(Map<String, String> formFileFile) {
		if (formFileFile == null) {
			this.formFieldList = null;
		} else {
			if (formFieldList == null) {
				this.formFieldList = new ArrayList<FormFile>();
			} else {
				this.formFieldList.clear();
			}

			Set<String> keySet = formFileFile.keySet();
			String fileName = null;
			for (String key : keySet) {
				fileName = formFileFile.get(key);
				if (TextUtils.isEmpty(fileName)) {
					continue;
				}
				File file = new File(fileName);
				if (file == null) {
					continue;
				} else {
					// The part uses the file's own name and FormFile's default image/jpeg content
					// type.
					FormFile ff = new FormFile(file.getName(), file, key);
					this.formFieldList.add(ff);
				}
			}
		}
	}

	/**
	 * 执行请求操作
	 */
	public ResponseBody post() {
		HttpResponse httpResponse = null;
		try {
			// BROWSER_COMPATIBLE mode with a null boundary lets the entity generate its own
			// boundary, and UTF-8 is used for the part headers.
			MultipartEntity multipartEntity = new MultipartEntity(
					HttpMultipartMode.BROWSER_COMPATIBLE, null,
					Charset.forName(HTTP.UTF_8));
			if (this.params != null) {
				Set<String> keySet = this.params.keySet();
				String value = null;
				for (String key : keySet) {
					value = this.params.get(key);
					// Null or empty values are left out entirely and are not sent as empty fields.
					if (TextUtils.isEmpty(value)) {
						continue;
					}
					multipartEntity.addPart(key, new StringBody(value, Charset.forName(HTTP.UTF_8)));
				}
			}

			if (this.formFieldList != null) {
				for (FormFile formFile : formFieldList) {
					FileBody fileBody = new FileBody(formFile.file,
							formFile.contentType);
					multipartEntity.addPart(formFile.parameterName, fileBody);
				}
			}

			if (this.headerParams != null) {
				Set<String> keySet = this.headerParams.keySet();
				for (String keyName : keySet) {
					// setHeader replaces any earlier header with the same name on this post.
					this.post.setHeader(keyName, this.headerParams.get(keyName));
				}
			}

			this.post.setEntity(multipartEntity);
			httpResponse = this.httpClient.execute(this.post);
			// The whole response body is read into a string before returning; the finally block
			// runs after that.
			return new ResponseBody(httpResponse.getStatusLine()
					.getStatusCode(), EntityUtils.toString(httpResponse
					.getEntity()));
		} catch (IOException e) {
			AppConfig2.logErrorWithThrowable("http connect error:", e);
		} finally {
			// Runs after both a normal return and a caught IOException, and closes the client's
			// connections.
			endSend();
		}

		// Any IOException, whether from connecting, a timeout or reading, ends here and is
		// reported as 504 with a fixed message, so callers cannot tell these causes apart.
		return new ResponseBody(HttpStatus.SC_GATEWAY_TIMEOUT,
				"request-time-out");
	}


	/**
	 * Shuts down the client's connection manager, which closes the connections it holds.
	 */
	public void endSend() {
		if (this.httpClient != null) {
			this.httpClient.getConnectionManager().shutdown();
		}
	}


	/**
	 * Describes one file part: parameterName becomes the form field name and contentType its MIME
	 * type.
	 */
	public class FormFile {


		public String fileName;

		public File file;

		public String parameterName = "file";

		public String contentType = "image/jpeg";

		public FormFile(String fileName, File file, String parameterName) {
			this.fileName = fileName;
			this.parameterName = parameterName;
			this.file = file;
		}
	}


	/**
	 * Result of post(): the HTTP status code and body text, or 504 with "request-time-out" after
	 * an I/O failure.
	 */
	public class ResponseBody implements Serializable {

		private static final long serialVersionUID = 4587967945345898967L;


		public ResponseBody() {

		}


		public ResponseBody(int responseCode, String responseMsg) {
			super();
			this.responseCode = responseCode;
			this.responseMsg = responseMsg;
		}


		/**
		 * Variant that carries the names of files that failed to send in place of a message.
		 */
		public ResponseBody(int responseCode, String[] sendFailedFileNames) {
			super();
			this.responseCode = responseCode;
			this.sendFailedFileNames = sendFailedFileNames;
		}

		/**
		 * Defaults to 200 when the no-argument constructor is used.
		 */
		public int responseCode = HttpStatus.SC_OK;

		public String responseMsg = null;

		public String[] sendFailedFileNames = null;


		@Override
		public String toString() {
			return "ResponseBody [responseCode=" + responseCode
					+ ", responseMsg=" + responseMsg + ", sendFailedFileNames="
					+ Arrays.toString(sendFailedFileNames) + "]";
		}
	}

	/**
	 * Error code constant with the value -100; post() itself reports failures as 504.
	 */
	public static final int SEND_DATA_ERROR = -100;

}
