/*
 * Converts a Retrofit response body into one string by reading its character stream line by line
 * and appending each line.
 */
package com.rennemex.kdbib.mobile.convert;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import okhttp3.ResponseBody;

import retrofit2.Converter;

final class ResponseConverter implements Converter<ResponseBody,String> {

    private static final String TAG = "ResponseConverter";
    @Override
    public String convert(ResponseBody value) throws IOException {
        InputStreamReader read = (InputStreamReader) value.charStream();
        String line = "";
        StringBuilder sb = new StringBuilder();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(read);
            // readLine strips line terminators, so the lines are joined with no separator between
            // them and a multi-line body comes back as a single line.
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
        }catch(IOException e){
            e.printStackTrace();
        }finally{
            if (reader != null) {
                try {
                    // Closing the BufferedReader also closes the reader it wraps.
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return sb.toString();
    }
}
