package com.rennemex.merchantedition.kdbib.mobile.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressWarnings("null")
public class RegularUtil { 

    public static boolean isEmail(String email) {  
        Pattern pattern = Pattern.compile("",Pattern.CASE_INSENSITIVE);        
        return pattern.matcher(email).matches();  
    }  

    public static boolean isMobilePhone(String phone) {  
        Pattern pattern = Pattern.compile("");      
        return pattern.matcher(phone).matches();   
    }  

    public static boolean isIDCard(String id) {  
        Pattern pattern = Pattern.compile("");       
        return pattern.matcher(id).matches();  
    }  
  
    public static boolean isWordNumber(String id) {  
        Pattern pattern = Pattern.compile("");       
        return pattern.matcher(id).matches();  
    }
	public static boolean isNum(String str) {
		return str.matches("^[0-9]*$");
}
	public static boolean isZipCode(String str) {
		if(6!=str.length()){
			return false;
		}else{String zipString = "^[0-9]*$";
		 Pattern p = Pattern.compile(zipString);
		 Matcher m = p.matcher(str);
		 return m.matches();
		}
		}
    
}
