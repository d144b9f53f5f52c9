/*
 * Sends an account and password for the "renren" target, plus the user id from the launching
 * intent, to the Maopao client on a background task. onCreate makes the title bar's left button
 * finish the activity and attaches the click listener. The listener copies both text fields into
 * static fields, which TellRenrenTask's field initializers read when the task is constructed.
 * onPreExecute shows a progress dialog and onPostExecute closes it, finishing the activity only
 * when the server reports success.
 */
package com.peltemex.mgt.internal.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.peltemex.mgt.Maopao;
import com.peltemex.mgt.internal.R;
import com.peltemex.mgt.internal.control.ClickAction;
import com.peltemex.mgt.internal.control.UITitleBar;
import com.peltemex.mgt.internal.types.ResponseSync;

public class TellRenrenActivity extends Activity {
    String appName = "renren";
    EditText errc;
    EditText errp;
    static String rrc;
    static String rrp;
    String uid = null;
    private ProgressDialog mDlgProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tell_renren_activity);

        UITitleBar title = (UITitleBar) findViewById(R.id.titleBar);
        title.setLeftBtnClickListener(new ClickAction() {
            @Override
            public void dealClickAction(View clikedView) {
                finish();
            }
        });
        title.initTitleImage(R.drawable.title_center_img, true);

        // Null when the intent carries no "userId" extra; it is passed unchanged to tellOthers.
        uid = getIntent().getStringExtra("userId");
        errc = (EditText) findViewById(R.id.renrenCount);
        errp = (EditText) findViewById(R.id.renrenPassword);
        Button b = (Button) findViewById(R.id.to_renren);
        rrc = errc.getText().toString();
        rrp = errp.getText().toString();
        b.setOnClickListener(clickListener);
        setTitle("冒泡 - 同步设置  - 同步人人");
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {

        public void onClick(View v) {
            rrc = errc.getText().toString();
            rrp = errp.getText().toString();
            // Input that is blank or only whitespace returns silently with no message; for example
            // "  " trims to length 0, so no task starts.
            if (rrc.trim().length() == 0 || rrp.trim().length() == 0) {
                return;
            }
            Log.d("qqqq", "OK");
            new TellRenrenTask().execute();
        }
    };

    private void startProgressBar(String title, String message) {
        // An existing dialog is reused, and stopProgressBar clears the field, so the next start
        // creates a fresh dialog.
        if (mDlgProgress == null) {
            mDlgProgress = ProgressDialog.show(this, title, message);
        }
        mDlgProgress.show();
    }

    private void stopProgressBar() {
        if (mDlgProgress != null) {
            mDlgProgress.dismiss();
            mDlgProgress = null;
        }
    }

    public class TellRenrenTask extends AsyncTask<Void, Void, Boolean> {
        // Taken on the UI thread when the task is made, from what onClick just read.
        private final String account = rrc;
        private final String password = rrp;

        @Override
        public void onPreExecute() {

            startProgressBar("提示信息", "正在同步");
            setProgressBarIndeterminateVisibility(true);

        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Runs on a worker thread, so only the application object and the captured strings are
            // used here, not the views.
            Maopao mogutuan = ((MaopaoApplication) getApplication()).getMaopao();
            try {
                ResponseSync s = mogutuan.tellOthers(uid, appName, account, password);
                // Only status "1" counts as success. A null response or status throws inside the
                // try and, like any other exception, is reported as failure.
                if (s.getStatus().equals("1"))
                    return true;
                else
                    return false;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        /**
         * On failure the screen stays open with the fields filled, so the user can correct them
         * and press the button again.
         */
        protected void onPostExecute(Boolean isOk) {
            if (isOk) {
                Toast.makeText(TellRenrenActivity.this, "同步成功！", Toast.LENGTH_LONG).show();
                stopProgressBar();
                finish();

            } else {
                Toast.makeText(TellRenrenActivity.this, "同步失败,请检查您的账号和密码！", Toast.LENGTH_LONG).show();
                stopProgressBar();
            }
        }

    }
}
