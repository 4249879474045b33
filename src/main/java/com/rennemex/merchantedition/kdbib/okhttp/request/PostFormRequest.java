package com.rennemex.merchantedition.kdbib.okhttp.request;

import java.io.File;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * A post of form parameters; with files it is sent as multipart/form-data.
 */
public class PostFormRequest extends OkHttpRequest {

    private final List<FileInput> files;

    public PostFormRequest(String url, Object tag, Map<String, String> params, Map<String, String> headers, List<FileInput> files, int id) {
        super(url, tag, params, headers, id);
        this.files = files;
    }

    @Override
    protected RequestBody buildRequestBody() {
        // Without files the body is a urlencoded form. params must not be null; a null value goes
        // out as an empty string.
        if (files == null || files.isEmpty()) {
            FormBody.Builder form = new FormBody.Builder();
            for (Map.Entry<String, String> e : params.entrySet()) {
                form.add(e.getKey(), e.getValue() == null ? "" : e.getValue());
            }
            return form.build();
        }
        // With files the body is multipart: the params first, then the files in list order.
        MultipartBody.Builder multipart = new MultipartBody.Builder().setType(MultipartBody.FORM);
        for (Map.Entry<String, String> e : params.entrySet()) {
            multipart.addFormDataPart(e.getKey(), e.getValue() == null ? "" : e.getValue());
        }
        for (FileInput input : files) {
            // Guessed from the file name's extension; an unknown or missing extension gives
            // application/octet-stream.
            String type = URLConnection.guessContentTypeFromName(input.filename);
            // The file is read when the body is written, so it must still exist when the request
            // is sent.
            RequestBody fileBody = RequestBody.create(
                    MediaType.parse(type == null ? "application/octet-stream" : type), input.file);
            multipart.addFormDataPart(input.key, input.filename, fileBody);
        }
        return multipart.build();
    }

    @Override
    protected Request buildRequest(RequestBody requestBody) {
        return builder.post(requestBody).build();
    }

    public static class FileInput {
        public final String key;
        public final String filename;
        public final File file;

        public FileInput(String key, String filename, File file) {
            this.key = key;
            this.filename = filename;
            this.file = file;
        }
    }
}
