package com.rennemex.kdbib.mobile.widget;

import java.util.ArrayList;
import java.util.List;

/**
 * One banner of an ImageCycleView: its picture (url), title (content), the page a click opens
 * (ggURL) and the exposure urls (listpm) reported when it is shown.
 */
public class ADInfo {
    private String id;
    private String url;
    private String content;
    private String ggURL;
    /**
     * Created with the object and without a setter, so it is never null; callers add the exposure
     * urls to the returned list.
     */
    private List<String> listpm = new ArrayList<String>();

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }
    public String getContent() { return content; }
    public void setContent(String content) { this.content = content; }
    public String getGgURL() { return ggURL; }
    public void setGgURL(String ggURL) { this.ggURL = ggURL; }
    public List<String> getListpm() { return listpm; }
}
