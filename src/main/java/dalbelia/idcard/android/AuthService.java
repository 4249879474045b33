/*
 * A bound Android service that prepares recognition data on external storage and answers license
 * checks through its binder. On creation it parses the bundled ocr/authmode.lsc and collects
 * device, Android and SIM identifiers unless that file enables project mode or TF for token "11".
 * When the bundled ocr/version.txt differs from the copy under AndroidWT/IDCard, it copies data
 * files and rebuilds split library files there. getIDCardAuth then picks an authorization text
 * (storage copy or asset) and tries version, date, TF, project-mode or procedure authorization in
 * that order. The identifiers, mafr1, isTF and ReturnAuthority are fields shared between onCreate
 * and every binder call.
 */
package dalbelia.idcard.android;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Binder;
import android.os.Environment;
import android.os.IBinder;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.kernal.lisence.Common;
import com.kernal.lisence.DateAuthFileOperate;
import com.kernal.bankcard.MachineCode;
import com.kernal.lisence.ModeAuthFileOperate;
import com.kernal.lisence.ModeAuthFileResult;
import com.kernal.lisence.ProcedureAuthOperate;
import com.kernal.lisence.VersionAuthFileOperate;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AuthService extends Service{
	/**
	 * true: 使用copyHolderBigFile合并识别库文件; false: 使用copyBigFile合并识别库文件
	 */
	public static boolean isHolder = false ;
	private Common common = new Common();
	private String idcardpath = common.getSDPath() + "/AndroidWT/IDCard/";
	private String rootpath = common.getSDPath() + "/AndroidWT";
	private authBinder authBinder;
	/**
	 * Held as a field and reset to -1 at the start of each getIDCardAuth call; its last value is
	 * what the call returns.
	 */
	private int ReturnAuthority;
	/**
	 * Once set by a binder call it is never cleared, so TF stays on for the rest of the service's
	 * life.
	 */
	private Boolean isTF = false;//If a token equal the number 11 then is true;
	private ModeAuthFileResult mafr = new ModeAuthFileResult();
	private ModeAuthFileResult mafr1 = new ModeAuthFileResult();
	MathRandom mathRandom  = new MathRandom(); //随机数
	private ModeAuthFileOperate mafo = new ModeAuthFileOperate();
	/**
	 * The identifier fields stay null when onCreate skips collecting them; in that case mcode is
	 * also never computed.
	 */
	private String mcode;
	private String androId;
	private String deviceId;
	private String simId;
	
	@Override
    public void onCreate() {
        super.onCreate();
        authBinder = new authBinder();
        	mafr1 = mafo.ReadAuthFile(readAssetFile(getAssets(), "authmode.lsc"));
        	if(!mafr1.isCheckPRJMode("11") && !mafr1.isTF("11")){ 
    		TelephonyManager tm = (TelephonyManager) this  
                    .getSystemService(TELEPHONY_SERVICE);  
    		 deviceId = tm.getDeviceId() + "";
    		 androId = Settings.Secure.getString(getContentResolver(),  
                    Settings.Secure.ANDROID_ID) +"";
    		 simId =tm.getSimSerialNumber()+  "";
        	}
    		try{
				InputStream in = getAssets().open("ocr/version.txt");
				byte[] buffer = new byte[in.available()];
	            in.read(buffer);
	            in.close();
	            String versionName = new String(buffer);
	        	String versiontxt = "";
	    		String sdPath = common.getSDPath();
	    		// Without a storage path nothing can be copied, so onCreate ends here with no
	    		// files written.
	    		if (sdPath == null || sdPath.equals("")) {
	    			return;
	    		}
	    		File file1 = new File((idcardpath + "version.txt"));
	    		if (file1.exists()) {
	    			FileReader fr = new FileReader(idcardpath + "version.txt");
	    			BufferedReader br = new BufferedReader(fr);
	    			String s1 = br.readLine();
	    			// Lines are joined with no separators before the comparison below.
	    			while (s1 != null) {
	    				versiontxt = versiontxt + s1;
	    				s1 = br.readLine();
	    			}
	    			br.close();
	    			fr.close();	
	    		}
	    		// A missing storage version.txt leaves versiontxt empty, so copying proceeds
	    		// unless the asset version is empty too.
	    		if(versionName.equals(versiontxt) ){ //不需要升级的情况
	    			return ;
	    		}
    			// With this flag set, mismatched versions still skip copying.
    			if (RecogService.isOnlyReadSDAuthmodeLSC ){   //如果仅读取授权文件，则不需要复制文件。
    				return ;
    			}
    			//升级操作
	    		File file = new File((rootpath)); 
	    		if (!file.exists()) 
	    		{
	    			file.mkdirs();
	    		}		    		
	    		copyDataBase();
	    		if(isHolder){
	    			copyHolderBigFile();
	    		}else {
	    			copyBigFile();
	    		}
	    		System.out.println("Copy assets files. versionName:"+versionName + " versiontxt:"+versiontxt);
    		}catch(Exception e){
    			// Any failure stops the remaining copy steps, but the service is still created.
    			e.printStackTrace();
    		}
     }
	//合并拆分的识别库文件
	public void copyBigFile() throws IOException{
		// Each array lists the parts of one target file in the order they are concatenated;
		// reordering them corrupts the result.
		String[] files={"IDCARDANDROID1.xml","IDCARDANDROID2.xml","IDCARDANDROID3.xml","IDCARDANDROID4.xml","IDCARDANDROID5.xml","IDCARDANDROID6.xml"} ;
		String[] abroadfiles={"IDCARDANDROIDABROAD1.xml","IDCARDANDROIDABROAD2.xml","IDCARDANDROIDABROAD3.xml"};
		String[] idclsfiles = {"idcls1.lib","idcls2.lib","idcls3.lib","idcls4.lib"};
		String[] pntfiles = {"pntWTPENPDA1.lib","pntWTPENPDA2.lib","pntWTPENPDA3.lib"};
		String[] thocrfiles = {"thocr_vl_all1.lib","thocr_vl_all2.lib"};
		mergeFile(files, "IDCARDANDROID.xml");
		mergeFile(abroadfiles, "IDCARDANDROIDABROAD.xml");
		mergeFile(pntfiles, "pntWTPENPDA.lib");
		mergeFile(thocrfiles, "thocr_vl_all.lib");
	}
	//合并拆分的识别库文件（不含thocr_vl_all.lib）
	public void copyHolderBigFile() throws IOException{
		String[] files={"IDCARDANDROID1.xml","IDCARDANDROID2.xml","IDCARDANDROID3.xml","IDCARDANDROID4.xml","IDCARDANDROID5.xml","IDCARDANDROID6.xml"} ;
		String[] abroadfiles={"IDCARDANDROIDABROAD1.xml","IDCARDANDROIDABROAD2.xml","IDCARDANDROIDABROAD3.xml"};
		String[] pntfiles = {"pntWTPENPDA1.lib","pntWTPENPDA2.lib","pntWTPENPDA3.lib"};
		mergeFile(files, "IDCARDANDROID.xml");
		mergeFile(pntfiles, "pntWTPENPDA.lib");
		mergeFile(abroadfiles, "IDCARDANDROIDABROAD.xml");
	}
	//该方法将拆分的多个小文件合并为一个大文件
	public void mergeFile(String[] sfiles,String dfile) throws IOException{ 
		Common common = new Common();
		String filepath = common.getSDPath();
		String targetpath = filepath + "/AndroidWT/IDCard/"+ dfile;
		File bigfile = new File(targetpath);
		// Only a regular file is deleted first; the stream opened below truncates in any case.
		if(bigfile != null && bigfile.exists()){  //如果存在先删除再写入
			if(bigfile.isFile()){
				bigfile.delete();
			}
		}
	    OutputStream os = new FileOutputStream(targetpath);
	    byte[] buffer = new byte[1024] ;
	    int length;
	    for(int i = 0;i < sfiles.length; i++){
		    InputStream is = getAssets().open("ocr/" + sfiles[i]);
	    	 while ((length = is.read(buffer)) != -1){
	    		 os.write(buffer, 0, length);
	    		}
	    	os.flush();
	    	is.close();
	    }
	    os.close();
	}
	/**
	 * Copies each listed asset from ocr/ into AndroidWT/IDCard, replacing any existing copy.
	 */
	public void copyDataBase() throws IOException{  //向指定目录复制文件       
		Common common = new Common();
		String filepath = common.getSDPath();
		String targetpath = filepath + "/AndroidWT/IDCard/";
        String[] files={"AdminDivCode.txt","AdminDiv.txt","Special.txt","OEMtest.txt","ProvName.txt","IDCLASSIFIERANDROID.xml",
        		"THOCR_pspt.lib","THOCR_LP.lib","thocr_Driver_License.lib","IssueAndBirth.txt","THOCR_Num_Char.lib",
        		"BrandModel.txt","version.txt","wtdate.lsc","SidIssueAuthority.txt","thocr_vl_digit_capitals.lib",
        		"thocr_vl_province.lib"};
        int length;
        for (int i=0;i<files.length ;i++ )
        {      
        	String s=targetpath+files[i];
            File folder = new File(targetpath);
            if (!folder.exists()) {
                folder.mkdirs();
            }
            File fileio = new File(s);
            if (fileio.exists())
            {
            	fileio.delete();
            }
             
            // A failure on one file is only printed and the loop moves on, so one missing asset
            // does not stop the others.
            try {
            	InputStream is = getAssets().open("ocr/" + files[i]);
                FileOutputStream fos = new FileOutputStream(s);
                byte[] buffer = new byte[1024];
                while ((length = is.read(buffer)) > 0) {
                    fos.write(buffer, 0, length);
                }              
                fos.flush();
                fos.close();
                is.close();
            } catch (Exception e) {
                 System.out.println(files[i] + "is not found");
            }
        }
	}
	@Override
    public IBinder onBind(Intent arg0) {
        return authBinder;
    }

	/**
	 * Returns null on any failure, which callers treat as "no such file".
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
	public class authBinder extends Binder{
    	/**
    	 * Returns -1 when no method grants access, -10501 when a SIM-bound license finds no SIM
    	 * serial, otherwise the result of the chosen method; an expired date or project license
    	 * becomes 0.
    	 */
    	public int getIDCardAuth(AuthParameterMessage authParameterMessage){
    		String sn = authParameterMessage.sn;
    		String datefile = authParameterMessage.datefile;
            String devcode = authParameterMessage.devcode;
            String authfile = authParameterMessage.authfile;
            String versionfile = authParameterMessage.versionfile;
            String idtype = authParameterMessage.idtype;
            String server = authParameterMessage.server;
    		ReturnAuthority = -1;//默认无权限认证。
    		String s = null;
    		s = readSDCardFile(); //读取SD卡的授权文件 
    		mafo = new ModeAuthFileOperate(); 
    		// Unless only the storage file may be used, the storage copy is checked against the
    		// bundled one before use.
    		if(!RecogService.isOnlyReadSDAuthmodeLSC){//比对SD卡与assets中的授权文件
	    		if(s != null ){
		    		mafr = mafo.ReadAuthFile(s);  //存在SD卡
		    		mafr1 = mafo.ReadAuthFile(readAssetFile(getAssets(), "authmode.lsc")); //asset文件
		    		// With project mode on in the asset file, the first entry of each project
		    		// field and devcode must match; any difference deletes the storage copy and
		    		// falls back to the asset text.
		    		if(mafr1.isCheckPRJMode("11")){
			    		if(mafr.prjmode_version[0].equals(mafr1.prjmode_version[0])
			    				&& mafr.prjmode_closingdate[0].equals(mafr1.prjmode_closingdate[0])
			    				&& mafr.prjmode_app_name[0].equals(mafr1.prjmode_app_name[0])
			    				&& mafr.prjmode_company_name[0].equals(mafr1.prjmode_company_name[0])
			    				&& mafr.prjmode_packagename[0].equals(mafr1.prjmode_packagename[0])
			    				&& mafr.devcode.equals(mafr1.devcode)){
			    			//相同的情况.
			    		}else {  //不相同的情况
		    				File temp = new File(idcardpath + "authmode.lsc");
		    				if (temp.exists())
		    				{
		    					temp.delete();
		    					s = null; //不采集SD卡的授权文件。
		    				}
			    		}
		    		}else {  //assets授权文件未启用项目模式，使用assets授权文件
		    			// When the asset does not enable project mode, the asset text overrides
		    			// the storage copy.
		    			s = readAssetFile(getAssets(), "authmode.lsc");
		    		}
	    		}
    		}
        	if(s == null ){
        		s = readAssetFile(getAssets(), "authmode.lsc"); //不存在SD卡
        	}
        	mafr = mafo.ReadAuthFile(s);    		
        	if(s != null && mafr.isTF("11")){
        		isTF = true;
        	}
        	// A SIM-bound license needs a real SIM serial; when present it replaces deviceId in
        	// the field, so it carries over to later calls.
        	if (s != null && mafr.isSIM("11")) {
				if (simId == null || simId.equals("") || simId.equals("null")) {
					ReturnAuthority = -10501;
					return ReturnAuthority;
				} else {
					deviceId = simId;
				}
			}

        	// Decided by mafr1, the asset file, not by mafr, the text chosen above.
        	if(mafr1.isCheckPRJMode("11") || mafr1.isTF("11")){ //不需要获取设备号的情况
        		//不做处理。
        	} else{//需要获取设备号的情况。      
               MachineCode machineCode = new MachineCode();
               mcode = machineCode.MachineNO("1.0", deviceId, androId, simId); 
        	}

        	// n stays 0 unless the device-type check is on; it later replaces a successful 0.
        	int n = 0;
        	if(mafr.isCheckDevType("11")){ //说明该选项已经开启
        		n = mafr.isAllowDevTypeAndDevCode("11",authParameterMessage.devcode);
        	}
    		// A non-empty versionfile takes precedence; the date file and the remaining methods
    		// are tried only without it, and n is not applied to its result.
    		if( versionfile != null && !versionfile.equals("")){ //当字符串versionfile不为空时
    			String path = versionfile;
    			// "assets" redirects to the copy on external storage rather than the asset itself.
    			if(versionfile.equals("assets")){//如果为assets路径，则读取sd卡中的wtversion.lsc
    				path = (Environment.getExternalStorageDirectory()).toString() + "/AndroidWT/IDCard/" + "wtversion.lsc";
    			}
    			VersionAuthFileOperate vafo = new VersionAuthFileOperate();
    			ReturnAuthority = vafo.getVersionAuthFile(path, devcode,"11",idtype , deviceId); 
    		}else {
    			if(datefile != null && !datefile.equals("")){ //当字符串datefile不为空时
	            	String path = datefile;
	    			if(datefile.equals("assets")){//如果为assets路径，则读取sd卡中的wtdate.lsc
	    				path = (Environment.getExternalStorageDirectory()).toString() + "/AndroidWT/IDCard/" + "wtdate.lsc";
	    			}
	        		Boolean boo = DateAuthFileOperate.judgeDateAuthFileBoolean(path); //判断是否为新日期授权
	        		DateAuthFileOperate dafo = new DateAuthFileOperate();
	        		if(boo){ //表示日期授权文件为新日期授权
	            		ReturnAuthority = dafo.getDateAuth(path,  devcode, "11", deviceId);
	            		// An expired new-format date license is downgraded to 0 so recognition
	            		// continues; the warning toast appears only when PercentageRandom returns
	            		// 5, in Chinese for zh-CN and in English otherwise.
	            		if(ReturnAuthority  == -10090){ //授权时间到期的情况
	            			if(mathRandom.PercentageRandom() == 5){
								if(getResources().getConfiguration().locale.getLanguage().equals("zh") &&
										getResources().getConfiguration().locale.getCountry().equals("CN")) {
									Toast.makeText(getApplicationContext(), "您的授权已于"+ dafo.getEndDateString() + "到期，请更新授权，否则识别功能将停止使用！", Toast.LENGTH_LONG).show();
								} else {
									Toast.makeText(getApplicationContext(),"Your license has expired in"+ dafo.getEndDateString() + " please update the authorization, otherwise will stop using the identification function！", Toast.LENGTH_LONG).show();
								}
	            			}
	            			ReturnAuthority = 0;
	            		}
	        		}else { //表示日期授权文件为旧日期授权。
	            		// The old format warns on every expired call, without the random gate.
	            		ReturnAuthority = dafo.getOldDateAuth(path,  devcode, deviceId);
	            		if(ReturnAuthority  == -10090){//表示过期授权，警告提示
	            			Toast.makeText(getApplicationContext(), "您的授权已于" + dafo.getEndDateString() +"到期，请更新授权，否则识别功能将停止使用！", Toast.LENGTH_LONG).show();
	            			ReturnAuthority = 0;
	            		}           			
	        		}
    			} else if(isTF){//判断是否为TF版本
    				ReturnAuthority = 0;
    			} else if(mafr.isCheckPRJMode("11")){//判断是否启用项目模式
    	        	
    				String packageName = getPackageName();//读取Package name。
    	        	int resID = getResources().getIdentifier("app_name", "string", getPackageName());
    	        				
    	        	PackageInfo packInfo = null;

    	        	try {

    	        		packInfo = getPackageManager().getPackageInfo(getApplication().getPackageName(), 0);

    	        	} catch (PackageManager.NameNotFoundException e) {
    	        	}
    	        	// A missing company_name resource below sets it to null, which leaves
    	        	// ReturnAuthority at -1.
    	        	String appName = packInfo.applicationInfo.loadLabel(getPackageManager()).toString();
    	        	String company_name="";
    	        	try{
    	        		int company = getResources().getIdentifier("company_name", "string", getPackageName());
    	        		company_name = getResources().getString(company);
    	        	} catch (Resources.NotFoundException e){
    	        		e.printStackTrace();
    	        		Toast.makeText(getApplicationContext(), "在strings文件中未找到company_name字段", Toast.LENGTH_LONG).show();
    	        		company_name = null ;
    	        	}
                   	if(appName != null && company_name != null){
                   		ReturnAuthority = mafr.isCheckPRJOK("11", authParameterMessage.devcode, packageName, appName, company_name);                   			
                   	}
                   	// Expiry is forgiven only when the device-type check returned 0.
                   	if(ReturnAuthority == -10090 && n == 0){
                   		Toast.makeText(getApplicationContext(), "您的授权已于" + mafr.getExpiratioTime() +"到期，请更新授权，否则识别功能将停止使用！", Toast.LENGTH_SHORT).show();
                   		ReturnAuthority = 0;
                   	}
    	        }else{
    	        	Log.e("AuthService","未匹配到任何授权方式");
    	        	// Reached when no other method applies; it passes the machine code and raw
    	        	// identifiers along with the caller's sn, authfile and server.
    	        	ProcedureAuthOperate pao = new ProcedureAuthOperate(AuthService.this);
    	        	ReturnAuthority = pao.getDalbeliaAuth("11", sn, authfile,mcode,deviceId,androId,simId,server);
    	        }
    			// A success is replaced by the device-type result, so an enabled check can turn 0
    			// into its own code.
    			if(ReturnAuthority == 0){
    				ReturnAuthority = n;
    			}
    		}
    		return ReturnAuthority;
    	}
    }
	/**
	 * 读取SD卡中的授权文件内容，不存在时返回null
	 */
    private String readSDCardFile() {
		// Any read error is swallowed and leaves ret null, the same as a missing file.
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
