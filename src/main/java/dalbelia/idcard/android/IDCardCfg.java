/*
 * Lets the user pick one card type code from twenty radio buttons and stores that choice in a text
 * file, idcard.cfg, in an AndroidWT folder under the path that Common.getSDPath returns. onCreate
 * binds the views, then calls readtxt and String2Int to check the radio button that matches the
 * saved code. It then wires the save button to build a new record and pass it to writetxt. The
 * record is the code followed by "==##" and "END", so loading and saving must agree on that
 * separator. The activity finishes when its close button is pressed and also whenever it is
 * stopped.
 */
package dalbelia.idcard.android;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.Toast;

import com.rennemex.kdbib.R;
import com.kernal.lisence.Common;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;

public class IDCardCfg extends Activity {

	private static final String TAG = "IDCardCfg";

	/**
	 * Save, return and close buttons, looked up by id and given listeners at the end of onCreate.
	 */
	private Button mbutlog;
	private Button returnbutlog;
	private Button butclose;
	/**
	 * Twenty radio buttons: the first sixteen stand for codes 1 to 16, and the last four for 1100,
	 * 1000, 1003 and 1004, in that order, both when loading and when saving.
	 */
	private RadioButton radiobutcardtype1;
	private RadioButton radiobutcardtype2;
	private RadioButton radiobutcardtype3;
	private RadioButton radiobutcardtype4;
	private RadioButton radiobutcardtype5;
	private RadioButton radiobutcardtype6;
	private RadioButton radiobutcardtype7;
	private RadioButton radiobutcardtype8;
	private RadioButton radiobutcardtype9;
	private RadioButton radiobutcardtype10;
	private RadioButton radiobutcardtype11;
	private RadioButton radiobutcardtype12;
	private RadioButton radiobutcardtype13;
	private RadioButton radiobutcardtype14;
	private RadioButton radiobutcardtype15;
	private RadioButton radiobutcardtype16;
	private RadioButton radiobutcardtype17;
	private RadioButton radiobutcardtype18;
	private RadioButton radiobutcardtype19;
	private RadioButton radiobutcardtype20;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The title bar must be removed before setContentView, because requestWindowFeature fails
		// once content is set; the flags then make the window full screen.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN); 
		setContentView(R.attr.actionBarSplitStyle);
		radiobutcardtype1 = (RadioButton)findViewById(R.dimen.abc_button_inset_vertical_material);
		radiobutcardtype2 = (RadioButton)findViewById(R.dimen.abc_button_inset_horizontal_material);
		radiobutcardtype3 = (RadioButton)findViewById(R.dimen.abc_button_padding_horizontal_material);
		radiobutcardtype4 = (RadioButton)findViewById(R.dimen.abc_button_padding_vertical_material);
		radiobutcardtype5 = (RadioButton)findViewById(R.dimen.abc_cascading_menus_min_smallest_width);
		radiobutcardtype6 = (RadioButton)findViewById(R.dimen.abc_config_prefDialogWidth);
		radiobutcardtype7 = (RadioButton)findViewById(R.dimen.abc_control_corner_material);
		radiobutcardtype8 = (RadioButton)findViewById(R.dimen.abc_control_inset_material);
		radiobutcardtype9 = (RadioButton)findViewById(R.dimen.abc_control_padding_material);
		radiobutcardtype10 = (RadioButton)findViewById(R.dimen.abc_dialog_fixed_height_major);
		radiobutcardtype11 = (RadioButton)findViewById(R.dimen.abc_dialog_fixed_height_minor);
		radiobutcardtype12 = (RadioButton)findViewById(R.dimen.abc_dialog_fixed_width_major);
		radiobutcardtype13 = (RadioButton)findViewById(R.dimen.abc_dialog_fixed_width_minor);
		radiobutcardtype14 = (RadioButton)findViewById(R.dimen.abc_dialog_list_padding_bottom_no_buttons);
		radiobutcardtype15 = (RadioButton)findViewById(R.dimen.abc_dialog_list_padding_top_no_title);
		radiobutcardtype16 = (RadioButton)findViewById(R.dimen.abc_dialog_min_width_major);
		radiobutcardtype17 = (RadioButton)findViewById(R.dimen.abc_dialog_min_width_minor);
		radiobutcardtype18 = (RadioButton)findViewById(R.dimen.abc_dialog_padding_material);
		radiobutcardtype19 = (RadioButton)findViewById(R.dimen.abc_dialog_padding_top_material);
		radiobutcardtype20 = (RadioButton)findViewById(R.dimen.abc_dialog_title_divider_material);
		// Stays empty if reading throws, so the parsing below falls back to code 0.
		String strcardtype="";
		try {
			strcardtype = readtxt();
		} catch (Exception e) {
			e.printStackTrace();
		}
		int icardtype = 0;
		// For a file holding "5==##END", split gives ["5", "END"] and icardtype becomes 5. A
		// missing file gives "", which splits to a single part, so icardtype stays 0.
		String[] strparts = strcardtype.split("==##");
		if(strparts!=null&&strparts.length>=2){
			icardtype =String2Int(strparts[0]);
		}
		// Any other code, including 0, leaves every button unchecked; only 1 to 16 and the four
		// four-digit codes select one.
		if(icardtype==1){
			
			radiobutcardtype1.setChecked(true);
		}
		if(icardtype==2){
			
			radiobutcardtype2.setChecked(true);
		}
		if(icardtype==3){
			
			radiobutcardtype3.setChecked(true);
		}
		if(icardtype==4){
			
			radiobutcardtype4.setChecked(true);
		}
		if(icardtype==5){
			
			radiobutcardtype5.setChecked(true);
		}
		if(icardtype==6){
			
			radiobutcardtype6.setChecked(true);
		}
		if(icardtype==7){
			
			radiobutcardtype7.setChecked(true);
		}
		if(icardtype==8){
			
			radiobutcardtype8.setChecked(true);
		}
		if(icardtype==9){
			
			radiobutcardtype9.setChecked(true);
		}
		if(icardtype==10){
			
			radiobutcardtype10.setChecked(true);
		}
		if(icardtype==11){
			
			radiobutcardtype11.setChecked(true);
		}
		if(icardtype==12){
			
			radiobutcardtype12.setChecked(true);
		}
		if(icardtype==13){
			
			radiobutcardtype13.setChecked(true);
		}
		if(icardtype==14){
			
			radiobutcardtype14.setChecked(true);
		}
		if(icardtype==15){
			
			radiobutcardtype15.setChecked(true);
		}
		if(icardtype==16){
			
			radiobutcardtype16.setChecked(true);
		}
		if(icardtype==1100){
			
			radiobutcardtype17.setChecked(true);
		}
		if(icardtype==1000){
			
			radiobutcardtype18.setChecked(true);
		}
		if(icardtype==1003){
			
			radiobutcardtype19.setChecked(true);
		}
		if(icardtype==1004){
			
			radiobutcardtype20.setChecked(true);
		}
		mbutlog = (Button)findViewById(R.dimen.abc_disabled_alpha_material_dark);
		mbutlog.setOnClickListener(new Button.OnClickListener(){
			@Override
			public void onClick(View v) {
				// The checks run in button order and the first checked button wins. With none
				// checked the code is empty and the record is "==##END", which splits to ["",
				// "END"] and reads back as code 0.
				String straddinfo="";
				String strcardtype="";
				if(radiobutcardtype1.isChecked()==true){
					strcardtype="1";
				}else if(radiobutcardtype2.isChecked()==true){
					strcardtype="2";				
				}else if(radiobutcardtype3.isChecked()==true){
					strcardtype="3";
				}else if(radiobutcardtype4.isChecked()==true){
					strcardtype="4";				
				}else if(radiobutcardtype5.isChecked()==true){
					strcardtype="5";
				}else if(radiobutcardtype6.isChecked()==true){
					strcardtype="6";				
				}else if(radiobutcardtype7.isChecked()==true){
					strcardtype="7";
				}else if(radiobutcardtype8.isChecked()==true){
					strcardtype="8";				
				}else if(radiobutcardtype9.isChecked()==true){
					strcardtype="9";
				}else if(radiobutcardtype10.isChecked()==true){
					strcardtype="10";				
				}else if(radiobutcardtype11.isChecked()==true){
					strcardtype="11";
				}else if(radiobutcardtype12.isChecked()==true){
					strcardtype="12";				
				}else if(radiobutcardtype13.isChecked()==true){
					strcardtype="13";
				}else if(radiobutcardtype14.isChecked()==true){
					strcardtype="14";				
				}else if(radiobutcardtype15.isChecked()==true){
					strcardtype="15";
				}else if(radiobutcardtype16.isChecked()==true){
					strcardtype="16";				
				}else if(radiobutcardtype17.isChecked()==true){
					strcardtype="1100";				
				}else if(radiobutcardtype18.isChecked()==true){
					strcardtype="1000";				
				}else if(radiobutcardtype19.isChecked()==true){
					strcardtype="1003";				
				}else if(radiobutcardtype20.isChecked()==true){
					strcardtype="1004";				
				}
				straddinfo+=strcardtype+"==##";
				straddinfo=straddinfo+"END";
				// writetxt returns false when the storage path is empty and throws IOException on
				// file errors; both cases show the same failure toast, and only true shows the
				// success toast.
				boolean bflag=false;
				try {
					bflag = writetxt(straddinfo);
					if(bflag==true){
						Toast.makeText(getApplicationContext(), "设置成功", Toast.LENGTH_SHORT).show();
					}else{
						Toast.makeText(getApplicationContext(), "设置失败", Toast.LENGTH_SHORT).show();
					}
				} catch (IOException e) {
					Toast.makeText(getApplicationContext(), "设置失败", Toast.LENGTH_SHORT).show();
				}
		
			}
		});
		returnbutlog = (Button)findViewById(R.dimen.abc_disabled_alpha_material_light);
		returnbutlog.setOnClickListener(new Button.OnClickListener(){
			@Override
			public void onClick(View v) {
				
			}
		});
		butclose = (Button)findViewById(R.dimen.abc_dropdownitem_icon_width);
		butclose.setOnClickListener(new Button.OnClickListener(){
			@Override
			public void onClick(View v) {
				IDCardCfg.this.finish();
			}
		});
	}

	/**
	 * Replaces the config file with strContent encoded as UTF-8, creating the AndroidWT folder
	 * first if it is missing. The old file is deleted and recreated, so even though the stream
	 * opens in append mode it ends up holding exactly one copy of the content; the loop body runs
	 * once. Returns false without writing when the storage path is empty, and true after the
	 * stream closes.
	 */
	public boolean writetxt(String strContent) throws IOException{ 
		File tfile=null; 
		Common mcommon = new Common();
		boolean bretuan=false;
		String strSDPath=mcommon.getSDPath();
		if(strSDPath.equals("")||strSDPath==null){
			return bretuan;
		}
		strSDPath +="/AndroidWT";
	    StringBuffer sb=new StringBuffer();
	    tfile=new File(strSDPath);
	    if(!tfile.exists()){//如果文件夹不存在   
	    	tfile.mkdirs();//创建文件夹  
	    }
	    tfile=new File(strSDPath+"/idcard.cfg");
	    if(tfile.exists()){
	    	tfile.delete();
	    }
        tfile.createNewFile();
        FileOutputStream fos=new FileOutputStream(tfile,true); 
	    for(int i=0;i<1;i++){ 
	    	sb.append(strContent);
	        fos.write(sb.toString().getBytes("utf-8"));    
	    } 
	    fos.close(); 
	    bretuan = true;
	    return bretuan;
	} 
	
	/**
	 * Parses strnumber as a decimal int and returns 0 for null, empty or unparseable text such as
	 * "12a", so callers cannot tell a stored 0 from bad input.
	 */
	public int String2Int(String strnumber){
		int imcblock=0;
		if((strnumber==null)||(strnumber.equals(""))){
        	return imcblock;
        }	
		try{
			imcblock=Integer.parseInt(strnumber);
	    } catch (Exception e) {
	    	e.printStackTrace();
		}
		return imcblock;
	}

	/**
	 * Reads the whole config file and joins its lines with no separator, so "5==##" on one line
	 * and "END" on the next become "5==##END". Returns an empty string when the storage path is
	 * empty or the file does not exist; read errors propagate as IOException.
	 */
	public String readtxt() throws IOException {
		String strtxtvalue="";
		Common mcommon = new Common();
		String strSDPath=mcommon.getSDPath();
		if(strSDPath.equals("")||strSDPath==null){
			return strtxtvalue;
		}
		String strfilename =strSDPath+"/AndroidWT/idcard.cfg";
		File file = new File(strfilename);
		if(!file.exists()){
			return strtxtvalue;
		}
		FileReader pr = new FileReader(strfilename);
		BufferedReader br = new BufferedReader(pr);
		String line = "";
		line = br.readLine();
		while (line != null) {
			strtxtvalue+=line;				
			line = br.readLine();
		}
		br.close();
		pr.close();
		return strtxtvalue;
	}
	
	/**
	 * Finishing on stop means the screen is dropped once it is hidden, so the next time it opens
	 * the radio state is loaded from the file again.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		finish();
	}
	
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if(this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
		}else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
		}  
	}
}
