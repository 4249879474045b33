/*
 * A broadcast receiver that, on each broadcast, loads the authorization text from storage or else
 * from the asset and, if project mode is on for token "11", rewrites storage authmode.lsc with
 * updated project start dates. The text goes through Common.getDesPassword to become XML, is
 * edited with DOM, goes through the same call again and is written back. The asset fallback reads
 * through context1, so the one-argument constructor is needed whenever no storage copy exists.
 */
package dalbelia.idcard.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;

import com.kernal.lisence.Common;
import com.kernal.lisence.ModeAuthFileOperate;
import com.kernal.lisence.ModeAuthFileResult;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DataChangeReceiver extends BroadcastReceiver{
	/**
	 * Set only by the one-argument constructor; onReceive uses it instead of its own context
	 * parameter.
	 */
	private Context context1;
	private ModeAuthFileResult mafr = new ModeAuthFileResult();
	private ModeAuthFileResult mafr1 = new ModeAuthFileResult();
	private ModeAuthFileOperate mafo = new ModeAuthFileOperate();
	private Common common = new Common();
	private String authmodePath = common.getSDPath() + "/AndroidWT/IDCard/";
	private String idcardpath = common.getSDPath() + "/AndroidWT/IDCard/";
	private String rootPath = common.getSDPath() + "/AndroidWT/";

	public DataChangeReceiver(){}
	public DataChangeReceiver(Context c){
		this.context1 = c;
	}
	@Override
	public void onReceive(Context context, Intent intent) {
		String s = null;
		s = readSDCardFile(); //读取SD卡的授权文件 		
    	if(s == null ){
    		s = readAssetFile(context1.getAssets(), "authmode.lsc"); //不存在SD卡
    	}
    	mafr = mafo.ReadAuthFile(s); 
    	// Only project-mode licenses carry a start date to move.
    	if(s != null && mafr.isCheckPRJMode("11")){
    		WriteNewStartTimeToLSC(s, 11);
		}
	}
	/**
	 * For each Product's PRJMode with a non-empty StartDate, writes today if today is on or after
	 * the stored date, otherwise keeps the later stored date, so the date never moves backward.
	 */
	private void WriteNewStartTimeToLSC(String s,int token) {
		new ModeAuthFileResult();
		Common common = new Common();
		try {
			String result = common.getDesPassword(s, "wtversion5_5");
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();  
			try {
				// Rejects documents that declare a DOCTYPE; parsers lacking this feature carry on
				// with default settings.
				dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException ignored) {
				// 解析器不支持该特性时继续使用默认配置
			}
			DocumentBuilder db = dbf.newDocumentBuilder();  
			Document document = db.parse(new ByteArrayInputStream(result.getBytes("UTF-8")));		
			Element root = document.getDocumentElement();  
			NodeList List = root.getElementsByTagName("Product");
			for(int i=0;i<List.getLength();i++)
			{		
				Node e = List.item(i);
				if(e.getNodeName().equals("Product") && token == 11){
				NodeList list1 = e.getChildNodes();
				for(int j = 0;j<list1.getLength();j++)
				{
					Node e1 = list1.item(j);
					if(e1.getNodeName().equals("PRJMode")){
						NamedNodeMap nnm1 = e1.getAttributes();
						Node nnm2 = nnm1.getNamedItem("StartDate");
						if(nnm2 != null && nnm2.getNodeValue()!=null &&!nnm2.getNodeValue().equals("")){ 
							SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");//设置日期格式
							// The stored date comes from mafr, parsed in onReceive, indexed by the
							// Product's position i.
							String old_date = mafr.prjmode_startdate[i];
							String new_date = sdf.format(new Date());  
							GregorianCalendar ga_old = new GregorianCalendar();
							GregorianCalendar ga_new = new GregorianCalendar();
							try { 
								// ga_old holds today and ga_new the stored date, so temp >= 0
								// means today is not earlier; a failed parse leaves that calendar
								// at the current time.
								ga_old.setTime(sdf.parse(new_date));
								ga_new.setTime(sdf.parse(old_date));
							}catch (ParseException e2) { 
								e2.printStackTrace();
							}
							long temp = ga_old.getTimeInMillis() - ga_new.getTimeInMillis();
							if(temp >= 0){
								nnm2.setNodeValue(new_date);
							}else {
								nnm2.setNodeValue(old_date);
							}
						}
					}
				}
			  }
			}	
			StringWriter wt = new StringWriter();
			StreamResult sr = new StreamResult(wt);
			Transformer t = TransformerFactory.newInstance().newTransformer();
			DOMSource ds = new DOMSource(document);
			
			t.transform(ds, sr);
			//写文件
			File file = new File(rootPath);
			if (!file.exists()) 
			{
				file.mkdirs();
			}
			File folder = new File(authmodePath);
			if (!folder.exists())
			{
				folder.mkdirs();
			}
			File File1 = new File((authmodePath+ "/authmode.lsc"));
		    // Any exception before this point is only printed and leaves the existing file
		    // untouched.
		    if (File1.exists()) 
			{
		    	File1.delete();
		        File1.createNewFile();			       
			}	
			String newStr = sr.getWriter().toString();
			// The edited XML goes back through the same call before being written, matching how it
			// was read.
			result = common.getDesPassword(newStr, "wtversion5_5");
			FileOutputStream out = new FileOutputStream((authmodePath + "/authmode.lsc") );
			StringBuffer sb = new StringBuffer();
			sb = sb.append(result);
			out.write(sb.toString().getBytes());
			out.close();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	/**
	 * Returns null on any failure, which onReceive then passes to ReadAuthFile.
	 */
	private String readAssetFile(AssetManager am, String x) {
		String s = null;
		try {
			InputStream is = am.open("ocr/" + x);
			byte [] Buffer = new byte[is.available()];
			is.read(Buffer);
			is.close();
			s = new String(Buffer);
		}catch (Exception e) {
		}
		return s;
	}
	/**
	 * 读取SD卡中的授权文件内容，不存在时返回null
	 */
	private String readSDCardFile() {
		// Any read error is swallowed and returns null, the same as a missing file.
		String ret = null;
		try {
			FileInputStream inputStream;
			if (!(new File(idcardpath)).exists()) 
				return null;
			if(!(new File(idcardpath+ "authmode.lsc")).exists())
				return null;
			else {

				inputStream = new FileInputStream(idcardpath + "authmode.lsc");
				byte[] buffer = new byte[inputStream.available()];
				inputStream.read(buffer);
				inputStream.close();
				ret = new String(buffer);
			}
		} catch (Exception e) {
			
		}
		return ret;
	}   

}
