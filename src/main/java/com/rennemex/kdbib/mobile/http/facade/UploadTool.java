/*
 * Builds and sends one multipart HTTP POST to the URL given to the constructor. Text values become
 * UTF-8 string parts, files become file parts, and header entries are set on the request. Callers
 * fill these with the put methods before calling post(). post() then runs the request and returns
 * the status code and body text in a ResponseBody, or code 504 when an IOException occurs. Its
 * finally block always calls endSend, which shuts the client's connection manager down.
 */
package com.rennemex.kdbib.mobile.http.facade;

import android.text.TextUtils;

import com.rennemex.kdbib.A;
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.ProtocolVersion;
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

/**
 * @description 上传文件
 *
 */
@SuppressWarnings("deprecation")
@Deprecated
public class UploadTool {

	/**
	 * Text fields sent as string parts. putParams stores the caller's map reference itself, so
	 * later changes to that map show up in the next post; null means no text parts.
	 */
	private Map<String, String> params 		= null;
	/**
	 * Header name to value pairs copied onto the request in post(); null skips headers.
	 */
	private Map<String, String> headerParams = null;
	/**
	 * File parts. putFormFiles rebuilds this list, and null means no file parts are added.
	 */
	private List<FormFile> formFieldList 	= null;
	private HttpClient httpClient			= null;
	/**
	 * One request object per instance, so headers and params set on it stay attached to it.
	 */
	private HttpPost post					= null;
	public static final int SEND_DATA_ERROR = -100;
	
	/**
	 * One file part: parameterName is the multipart field name and contentType is sent as given,
	 * image/jpeg unless changed.
	 */
	public class FormFile{
		public FormFile(String fileName, File file, String partName){
			this.fileName 		= fileName;
			this.parameterName  = partName;
			this.file 			= file;
		}
		public String fileName;
		public String parameterName	=	"file";
		public String contentType 		= "image/jpeg";
		public File file;		
	}
	
	/**
	 * Both the connect and read timeouts are 30000 ms (30 s); these, redirects, the user agent and
	 * HTTP/1.1 are set on the request's params, not on the client.
	 */
	public UploadTool(String serverUrl, String userAgent){
		httpClient 	 	= new DefaultHttpClient();
		params 			= new HashMap<String, String>();
		headerParams 	= new HashMap<String, String>();
		formFieldList 	= new ArrayList<FormFile>();
		post 			= new HttpPost(serverUrl);
		HttpParams detailParams 	= new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(detailParams, 30000);
		HttpConnectionParams.setSoTimeout(detailParams, 30000);
		HttpClientParams.setRedirecting(detailParams, true);
		HttpProtocolParams.setUserAgent(detailParams, userAgent);
		ProtocolVersion pv 		= HttpVersion.HTTP_1_1;// 协议版本信息
		detailParams.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, pv);
		post.setParams(detailParams);
	}
	
	public void putParams(Map<String, String> params) {
		this.params = params;
	}
	
	public void putHeaderParams(Map<String, String> params) {
		this.headerParams = params;
	}
	
	/**
	 * Maps field name to file path. Each call replaces the previous file list rather than adding
	 * to it, and a null map sets the list to null. Each kept entry's fileName is the last path
	 * segment, so "/sdcard/a/b.jpg" gives "b.jpg".
	 */
	public void putFormFiles(Map<String, String> formFiles) {
		if(formFiles == null){
			this.formFieldList = null;
			return;
		}
		
		if(this.formFieldList == null){
			this.formFieldList = new ArrayList<FormFile>();
		}else{
			this.formFieldList.clear();
		}
		Iterator<String> iter = formFiles.keySet().iterator();
		while (iter.hasNext()){
			String key = iter.next();
			String fileName = formFiles.get(key);
			// Null or empty paths are dropped, so that field is not sent at all.
			if(TextUtils.isEmpty(fileName)){
				continue;
			}
			File file = new File(fileName);
			if(file == null){
				continue;
			}
			FormFile formField = new FormFile(file.getName(), file, key);
			this.formFieldList.add(formField);
		}
	}
	
	/**
	 * 直接通过HTTP协议提交数据到服务器,实现文件上传
	 */
	public ResponseBody post(){
		try {
			// Browser-compatible mode with a UTF-8 charset; passing a null boundary lets the
			// library generate one.
			MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE, null,
					Charset.forName(HTTP.UTF_8));
			// 普通参数
			if(params != null){
				Iterator<String> iter = params.keySet().iterator();
				while (iter.hasNext()){
					String key = iter.next();
					String value = params.get(key);
					// A key mapped to null or "" is left out of the request entirely.
					if(TextUtils.isEmpty(value)){
						continue;
					}
					StringBody propertyParams = new StringBody(value, Charset.forName(HTTP.UTF_8));
					entity.addPart(key, propertyParams);
				}
			}
			// form field
			if(this.formFieldList != null){
				for(FormFile ff : formFieldList){
					// The part name comes from the map key given to putFormFiles, and the content
					// type comes from the FormFile.
					FileBody fileBody = new FileBody(ff.file, ff.contentType);
					entity.addPart(ff.parameterName, fileBody);
				}
			}
			//header
			if(headerParams != null){
				Iterator<String> iter = headerParams.keySet().iterator();
				while (iter.hasNext()){
					String key = iter.next();
					String value = headerParams.get(key);
					// setHeader replaces any header already set with the same name.
					post.setHeader(key, value);
				}
			}
			post.setEntity(entity);
			HttpResponse response;
			response = httpClient.execute(post);//execute真正开始发送数据
			// The whole response body is read into one string, and the code is taken from the
			// status line.
			ResponseBody body = new ResponseBody(response.getStatusLine().getStatusCode(), EntityUtils.toString(response.getEntity()));
            return body;
		} catch (IOException e) {
			// Every IOException, including timeouts and refused connections, ends up as the same
			// 504 result, so callers see one code for all of them.
			A.e("http connect error:", e);
			return new ResponseBody(504, "request-time-out");
		}finally{
			// Runs on both the success and the error path, after the return value has been built.
			endSend();
		}
	}

	/**
	 * Also called from post's finally block.
	 */
	public void endSend() {
		if(httpClient != null){
			httpClient.getConnectionManager().shutdown();
		}
	}
	
	/**
	 * Result holder whose code defaults to 200. post fills only the code and the message;
	 * sendFailedFileNames is set only by the third constructor.
	 */
	public class ResponseBody implements Serializable {

		private static final long serialVersionUID = 4587967945345898967L;

		public int responseCode  		= 200;
		public String responseMsg 		= null;
		public String[] sendFailedFileNames = null;
		
		public ResponseBody() {
			
		}

		public ResponseBody(int responseCode, String responseMsg) {
			super();
			this.responseCode = responseCode;
			this.responseMsg = responseMsg;
		}

		public ResponseBody(int responseCode, String[] sendFailedFileNames) {
			super();
			this.responseCode = responseCode;
			this.sendFailedFileNames = sendFailedFileNames;
		}

		@Override
		public String toString() {
			// Arrays.toString prints "null" when no file names were set.
			return "ResponseBody [responseCode=" + responseCode
					+ ", responseMsg=" + responseMsg + ", sendFailedFileNames="
					+ Arrays.toString(sendFailedFileNames) + "]";
		}
		
	}
	
}
