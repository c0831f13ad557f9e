/*
 * Shows an update prompt only when VersionManager reports a newer version. It fills the message
 * with the version description and lets the user start the download or dismiss the prompt.
 */
package milo.android.app.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import milo.android.app.bshi.R;
import milo.android.app.model.VersionInfo;
import milo.android.app.utils.VersionManager;

public class UpdateActivity extends Activity implements View.OnClickListener {
    private VersionInfo mVersionInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Finishing before setContentView means the layout is never built and getVersionInfo is
        // never read when there is no update; the return stops the rest of onCreate from running
        // on a finishing activity.
        if (!VersionManager.get().hasNewVersion()) {
            finish();
            return;
        }
        mVersionInfo = VersionManager.get().getVersionInfo();
        setContentView(R.layout.widget_alert_update);

        // touching anywhere outside the dialog closes it
        findViewById(R.id.root).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                UpdateActivity.this.finish();
                // Returning true consumes the touch so nothing beneath the root handles it.
                return true;
            }
        });

        findViewById(R.id.btn_ok).setOnClickListener(this);
        findViewById(R.id.btn_cancel).setOnClickListener(this);
        TextView tvUpdateLog = (TextView) findViewById(R.id.tv_msg);
        tvUpdateLog.setText(mVersionInfo.des);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btn_ok:
            // The download is started before finish, so it begins even though this screen goes
            // away at once.
            VersionManager.get().startDownload();
            finish();
            break;
        case R.id.btn_cancel:
            finish();
            break;
        }
    }
}
