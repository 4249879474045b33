/*
 * A bound Android service that works out an authorization result code for recognition type "14"
 * and hands it out through its binder. onCreate stores the device, Android and SIM identifiers in
 * fields. getIDCardAuth then reads a mode file from the assets and derives a machine code. It runs
 * one check, taken in order: version file, date file, TF mode, project mode, or the procedure
 * check as the last resort. A result of 0 means success, and is then replaced by the device-type
 * check result, so both checks must pass.
 */
package com.kernal.bankcard;

import android.app.Service;
import android.content.Context;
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

import com.rennemex.kdbib.R;
import com.kernal.bankcard.lisence.Common;
import com.kernal.bankcard.lisence.DateAuthFileOperate;
import com.kernal.bankcard.lisence.ProcedureAuthOperate;

import java.io.InputStream;

public class AuthService extends Service {
	
	private Common common = new  Common();
	private String idcardpath = common.getSDPath()+ "/AndroidWT/IDCard/";
	private String rootpath  = common.getSDPath()+ "/AndroidWT";
	private String deviceId ;
	private String androId ;
	private String simId ;
	private String mcode ;
	private int ReturnAuthority ; 
	private authBinder authBinder;
	private Boolean isTF=false;
	private boolean isExist = false;
	/**
	 * Replaced with a fresh parse of the mode file on every getIDCardAuth call.
	 */
	private ModeAuthFileResult mafr = new ModeAuthFileResult();
	// 服务创建时被调用
	@Override
	public void onCreate() {
		super.onCreate();
		authBinder = new authBinder();
		TelephonyManager telephonyManager=(TelephonyManager) this
				.getSystemService(Context.TELEPHONY_SERVICE);
		// Concatenating with "" turns a null identifier into the text "null", which the SIM check
		// in getIDCardAuth compares against.
		deviceId = ""+telephonyManager.getDeviceId();
		androId = "" + Settings.Secure.getString(getContentResolver(),  Settings.Secure.ANDROID_ID); 
		simId = "" +telephonyManager.getSimSerialNumber();
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return authBinder;
	}
	
	/**
	 * Returns null when the asset cannot be opened or read. It reads as many bytes as available()
	 * reports in one read and decodes them with the platform default charset.
	 */
	private String readAssetFile(AssetManager assets, String sas)   
	{   
			String content = null;
	        try {   
	            InputStream is = assets.open(sas);   
	            int len = is.available();   
	            byte[] buffer = new byte[len];   
	            is.read(buffer);
	            is.close();
	            content = new String(buffer);
	        }   
	        catch (Exception ee)   
	        {   
	        }   
	        return content;   
	}   

	public class authBinder extends Binder {
		public int getIDCardAuth(AuthParameterMessage mParaM) {

			String sn = mParaM.sn;
			String datefile = mParaM.datefile;
			String devcode = mParaM.devcode;
			String authfile = mParaM.authfile;
			String versionfile = mParaM.versionfile;
			String idtype = mParaM.idtype;
			String server = mParaM.server;
			// Stays -1 if no branch assigns it, for example when the company name resource is
			// missing in project mode.
			ReturnAuthority = -1;

			String sas = "ocr/authmode.lsc";   
			AssetManager am = getAssets();
			String modeauth = readAssetFile(am, sas);
			ModeAuthFileOperate mafo = new ModeAuthFileOperate();
			mafr = mafo.ReadAuthFile(modeauth);
			// isTF is a field that is never reset, so once it is set it stays true for later calls
			// on the same service instance.
			if(modeauth!=null&&mafr.isTF("14")){
				isTF=true;			
			}
			if(modeauth!=null&&mafr.isSIM("14")){
				if(simId==null||simId.equals("")||simId.equals("null")){
					ReturnAuthority = -10501;
					return ReturnAuthority;
				}else{
					// Overwrites the device id field with the SIM serial, which then feeds the
					// machine code and every later check and call.
					deviceId = simId;
				}				
			}
			MachineCode mc = new MachineCode();
			mcode = mc.MachineNO("1.0",deviceId, androId,simId);
			int devTypeCheck = 0;	
			if(mafr.isCheckDevType("14")){
				devTypeCheck = mafr.isAllowDevTypeAndDevCode("14", mParaM.devcode);	
			}
			

			// The version file takes precedence: when it is given, no other check runs and
			// devTypeCheck is ignored.
			if (versionfile != null && !versionfile.equals("")) {
				String authver="";
				// The literal "assets" selects a fixed file under external storage instead of a
				// caller-supplied path.
				if(versionfile.equals("assets")){
					authver = Environment.getExternalStorageDirectory()
							.toString() + "/AndroidWT/IDCard/wtversion.lsc";
				}else{
					authver = versionfile;
				}
				VersionAuthFileOperate vafo = new VersionAuthFileOperate();
				ReturnAuthority = vafo.getVersionAuthFile(authver, devcode, "14", idtype,deviceId);				
				// the version-file result is returned without the device type check
				return ReturnAuthority;
			} else if (datefile != null && !datefile.equals("")) {
				String authdate="";
				if(datefile.equals("assets")){
					authdate = Environment.getExternalStorageDirectory()
							.toString() + "/AndroidWT/IDCard/wtdate.lsc";
				}else{
					authdate = datefile;
				}
				// The file's format decides whether the current or the older date check reads it.
				Boolean  isDat = DateAuthFileOperate.judgeDateAuthFileBoolean(authdate);
				DateAuthFileOperate vafo = new DateAuthFileOperate();
				if(isDat){
					ReturnAuthority = vafo.getDateAuth(authdate,devcode, "11", deviceId);
					// -10090 from the date check is accepted as success after a toast that
					// includes the end date.
					if(ReturnAuthority==-10090){
						Toast.makeText(getApplicationContext(), "" 
								+ R.dimen.abc_action_bar_overflow_padding_start_material +vafo.getEndDateString() +R.dimen.abc_action_bar_progress_bar_size , Toast.LENGTH_LONG).show();
						ReturnAuthority = 0;
					}
				}else{
					ReturnAuthority = vafo.getOldDateAuth(authdate,devcode, deviceId);
					if(ReturnAuthority==-10090){
						Toast.makeText(getApplicationContext(), "" 
								+ R.dimen.abc_action_bar_overflow_padding_start_material +vafo.getEndDateString() +R.dimen.abc_action_bar_progress_bar_size , Toast.LENGTH_LONG).show();
						ReturnAuthority = 0;
					}
				}
			} else if(isTF){
					ReturnAuthority = 0;
			} else if(mafr.isCheckPRJMode("14")){	
				String packageName = getPackageName();
				int resId = getResources().getIdentifier("app_name", "string",
						getPackageName());
				PackageInfo packageInfo = null;
				try {
					packageInfo = getPackageManager().getPackageInfo(getApplication().getPackageName(), 0);
				} catch (PackageManager.NameNotFoundException e) {
				}
				String applicationName =packageInfo.applicationInfo.loadLabel(getPackageManager()).toString();
				String companyName=null;
				try {
					int icmp_name = getResources().getIdentifier("company_name", "string",
							getPackageName());
					companyName=getResources().getString(icmp_name);
									
				} catch (Resources.NotFoundException e) {
					e.printStackTrace();
					Toast.makeText(getApplicationContext(), 
							R.dimen.abc_action_bar_stacked_max_height , Toast.LENGTH_LONG).show();
				}
				
				// If either name lookup fails, ReturnAuthority keeps its initial -1.
				if(applicationName!=null&&companyName!=null){
					ReturnAuthority = mafr.isCheckPRJOK("14", mParaM.devcode, packageName, applicationName, companyName);				
				}
				// An expiry code of -10090 counts as success only when the device-type check also
				// passed.
				if (ReturnAuthority == -10090&&devTypeCheck==0) {
					Toast.makeText(getApplicationContext(), "" 
							+ R.dimen.abc_action_bar_overflow_padding_start_material
							+ mafr.getExpiratioTime()+R.dimen.abc_action_bar_progress_bar_size, Toast.LENGTH_SHORT).show();
					ReturnAuthority = 0;
				}
			}else {
				Log.e("AuthService", "未匹配到任何授权方式");
				ProcedureAuthOperate vafr= new ProcedureAuthOperate(AuthService.this);
				// Fallback check that receives the serial, auth file, machine code, all three
				// identifiers and the server address.
				ReturnAuthority = vafr.getDalbeliaAuth("14", sn, authfile,mcode, deviceId,androId,simId,server);
			}
			// For example, a branch that returns 0 with devTypeCheck -5 yields -5, while a
			// non-zero branch result is returned unchanged.
			if(ReturnAuthority==0){
				ReturnAuthority=devTypeCheck;
			}
			return ReturnAuthority;
		}

	}
}
