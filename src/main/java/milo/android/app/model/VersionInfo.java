/*
 * Reads an update-check reply and, when its code is 0, stores the download URL, revision number
 * and message.
 */
package milo.android.app.model;

import org.json.JSONObject;

public class VersionInfo extends BaseModel {

    private static final long serialVersionUID = 1L;

    public String url;
    public int versionCode = 0;
    public String versionName;
    public String size;
    public String des;

    public VersionInfo parse(String response) {
        try {
            JSONObject jsonObj = new JSONObject(response);
            // A missing code reads as -1 and sets nothing. A missing key after it throws, and the
            // catch keeps any fields already set.
            int code = jsonObj.optInt("code", -1);
            if(code == 0) {
                this.url = "http://203.0.113.10:8080/" + jsonObj.getString("reps_url");
                this.versionCode = jsonObj.getInt("revision_no");
                this.des = jsonObj.getString("revision_msg");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }
}
