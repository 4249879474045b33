/*
 * Writes a list of strings to a file with one line per entry, and reads a file back into a list of
 * lines, both in the platform default encoding. Export reports success as a boolean, while import
 * returns whatever lines it managed to read.
 */
package com.rennemex.kdbib.mobile.utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

public class CSVUtils {

    /**
     * 导出csv文件
     * @param file 导出的文件
     * @param dataList 数据列表 
     * @return 操作结果 
     */
    public static boolean exportCsv(File file, List<String> dataList){  
        boolean isSuccess=false;
        FileOutputStream out=null;
        OutputStreamWriter osw=null;
        BufferedWriter bw=null;
        try {
            out = new FileOutputStream(file);
            osw = new OutputStreamWriter(out);
            bw =new BufferedWriter(osw);

            if(dataList!=null && !dataList.isEmpty()){
                for(String data : dataList){
                    // Each entry ends with a carriage return only and no line feed, and no quoting
                    // or escaping is added, so any CSV formatting must already be in the entries.
                    bw.append(data).append("\r");
                }
            }
            // Also reached with a null or empty list, so an empty file counts as success.
            isSuccess=true;
        } catch (Exception e) {
            isSuccess=false;
        }finally{
            if(bw!=null){
                try {
                    // Closing the BufferedWriter flushes the buffered text and closes the writers
                    // beneath it, so the later closes of those same streams have no further
                    // effect.
                    bw.close();
                } catch (IOException e1) {
                	e1.printStackTrace();
                }
            }
            if(osw!=null){
                try {
                    osw.close();
                } catch (IOException e1) {
                	e1.printStackTrace();
                }
            }
            if(out!=null){
                try {
                    out.close();
                } catch (IOException e1) {
                	e1.printStackTrace();
                }
            }
        }

        return isSuccess;
    }
	
	@SuppressWarnings("resource")
	public static List<String> importCsv(File file){
		BufferedReader reader=null;
		List<String> dataList=new ArrayList<String>();
		try {
			reader = new BufferedReader(new FileReader(file));
			String line="";
			// readLine accepts a lone "\r" as a line end, so files written by exportCsv read back
			// one entry per line.
			while((line = reader.readLine()) != null){
				dataList.add(line);
			}
		} catch (Exception e) {
			// 出错时返回已读取的行
		}finally{
			if(reader != null){
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return dataList;
	}
}
