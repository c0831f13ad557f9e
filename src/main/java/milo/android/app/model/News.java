/*
 * Holds one news item parsed from JSON, with a full picture URL and a display time string.
 */
package milo.android.app.model;

import android.text.TextUtils;

import milo.android.app.utils.Utils;

import org.json.JSONObject;

public class News extends BaseModel {
    private static final long serialVersionUID = 1L;

    public String title;
    public String subContent;
    public String content;
    public String imageUrl;
    public String videoUrl;
    public long timeStamp = -1;
    public String timeStr;
    public String author;
    public int count;
    public int type;
    public String id;

    public void parse(JSONObject json) {
        this.id = json.optString("news_id");
        this.type = json.optInt("news_type");
        this.title = json.optString("title");
        this.subContent = json.optString("abstract");
        String temp = json.optString("inner_pic_sub_url");
        // Empty text or the text "null" leaves imageUrl null; otherwise the relative path is
        // appended to a fixed server base.
        if (!TextUtils.isEmpty(temp) && !temp.equalsIgnoreCase("null")) {
            this.imageUrl = "http://203.0.113.10:8080/" + temp;
        }

        temp = json.optString("video_target_url");
        if (!TextUtils.isEmpty(temp) && !temp.equalsIgnoreCase("null")) {
            this.videoUrl = temp;
        }

        this.timeStamp = json.optLong("pub_timestamp");
        // A missing timestamp reads as 0 and leaves timeStr null; otherwise it is scaled by 1000
        // before formatting, e.g. 1500000000 is passed as 1500000000000.
        if (timeStamp > 0) {
            timeStr = Utils.getDisplayTime3(timeStamp * 1000);
        }
    }
}
