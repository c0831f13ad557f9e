/*
 * Holds one comment parsed from a JSON object, with a display time string built from its publish
 * timestamp.
 */
package milo.android.app.model;

import milo.android.app.utils.Utils;

import org.json.JSONObject;

public class Comment extends BaseModel {
	private static final long serialVersionUID = 1L;

	public String userId;
    public String userName;
    public String message;
    public String imageUrl;
    public long timeStamp = -1;
    public String timeStr;

    public void parse(JSONObject json) {
        this.userId = json.optString("user_id");
        this.userName = json.optString("name");
        this.message = json.optString("comment_msg");
        this.imageUrl = json.optString("avatar_url");
        this.timeStamp = json.optLong("pub_timestamp");
        // A missing pub_timestamp reads as 0, so timeStamp becomes 0 (not -1) and timeStr stays
        // null; the value is scaled by 1000 before formatting.
        if(timeStamp > 0) {
            timeStr = Utils.getDisplayTime3(timeStamp * 1000);
        }
    }
}
