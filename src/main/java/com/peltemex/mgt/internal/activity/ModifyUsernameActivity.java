/*
 * Lets a newly registered user confirm or change the account name, then moves on to
 * FindFriendsActivity. The field is pre-filled from the application's account, and a watcher marks
 * any later edit. If nothing was edited, the right title button goes straight on without a
 * request. Otherwise it validates the name into the username field and runs changeUserNameTask,
 * which calls modifyUserInfo in the background. On a true status the name has already been saved
 * to preferences, and nextActivity opens friend finding and finishes; on an exception its message
 * appears in the error text.
 */
package com.peltemex.mgt.internal.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.peltemex.mgt.internal.R;
import com.peltemex.mgt.internal.control.ClickAction;
import com.peltemex.mgt.internal.control.UITitleBar;
import com.peltemex.mgt.internal.error.MaopaoCredentialsException;
import com.peltemex.mgt.internal.error.MaopaoException;
import com.peltemex.mgt.internal.error.MaopaoParseException;
import com.peltemex.mgt.internal.preferences.Preferences;
import com.peltemex.mgt.internal.types.ResponseData;

import java.io.IOException;

public class ModifyUsernameActivity extends Activity {

    /**
     * Set by any edit after the initial fill, including the delete button clearing the field, and
     * never reset, so typing and then restoring the same name still sends a request.
     */
    private boolean changed = false;
    TextView        tv_error;
    EditText        et_name;
    View            delete; // 删除
    UITitleBar      title;
    MaopaoApplication mpApp;
    String          username;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mpApp =(MaopaoApplication) getApplication();
        ensureUI();
    }

    public void ensureUI() {
        getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_ADJUST_PAN);
        setContentView(R.layout.modify_username_activity);

        et_name = (EditText) findViewById(R.id.username);
        et_name.setText(mpApp.getAccount());
        // The watcher is added after setText, so the pre-fill itself does not set changed.
        et_name.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                changed = true;
            }
            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        tv_error = (TextView) findViewById(R.id.errormsg);
        title = (UITitleBar) findViewById(R.id.titleBar);

        title.initTitleContent(getString(R.string.registersuccess), -1, -1);
        title.initLeftBtn(null, -1, -1, false);
        title.initRightBtn(null, -1, R.drawable.xiayibu, true);
        title.setIsNetWorkAction(true);
        // 获取title的右按钮
        title.setRightBtnClickListener(new ClickAction() {

            @Override
            public void dealClickAction(final View v) {
                // An untouched name skips both validation and the request, even when the
                // pre-filled account is empty.
                if (changed) {
                    if (ensureInuput()) {
                        new changeUserNameTask().execute();
                    }
                } else {
                    nextActivity();
                }
            }
        });
        
        delete = findViewById(R.id.delete);
        delete.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                    et_name.setText("");
            }
        });

    }

    /**
     * Runs on the background thread. Gender is sent as a code: empty gives "1", "male" gives "1",
     * and any other value gives "2". The new name is written to preferences only when the call
     * returns a result with a true status.
     */
    private ResponseData modifyUserInfo() throws MaopaoCredentialsException, MaopaoParseException, MaopaoException,
            IOException {
        String Gender =mpApp.getUserGender();
        		if (TextUtils.isEmpty(Gender)) {
        		    Gender ="1";
        		}else {
        		    if (Gender.equals("male")) {
                        Gender ="1";
                    }else {
                        Gender ="2";
                    }
        		}
        // Only the name and the gender code are passed; every other argument is null.
        ResponseData result = mpApp.getMaopao().modifyUserInfo(username, null, null, Gender, null, null, null);
        if (result != null && result.status()) {
            // Runs on the background thread; commit is synchronous, so the name is stored before
            // onPostExecute moves on.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            Editor editor = prefs.edit();
            Preferences.modifyUserName(editor, username);
            editor.commit();
        }
        return result;
    }

    /**
     * Sets username as a side effect, and modifyUserInfo later reads it, so this must run before
     * the task starts. An empty trimmed name or one longer than 20 characters is rejected: 21
     * characters shows the namelength toast, while exactly 20 passes.
     */
    public boolean ensureInuput() {
        boolean ensure = false;
        username = et_name.getText().toString().trim();
        if (TextUtils.isEmpty(username)) {
            Toast.makeText(this, getString(R.string.namenotnull), Toast.LENGTH_LONG).show();
            title.onNetworkActivityEnd();
        } else if (username.length() > 20) {
            Toast.makeText(this, getString(R.string.namelength), Toast.LENGTH_LONG).show();
            title.onNetworkActivityEnd();
        } else {
            ensure = true;
        }
        return ensure;
    }

	class changeUserNameTask extends AsyncTask<Void, Void, ResponseData> {
        /**
         * Holds the exception from doInBackground so the UI thread can display its message.
         */
        Exception mReson;

        @Override
        protected ResponseData doInBackground(final Void... params) {
            ResponseData data = null;
            try {
                data = modifyUserInfo();
            } catch (Exception e) {
                mReson = e;
            }
            return data;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Clears any earlier error before the retry.
            tv_error.setText("");
        }

        @Override
        protected void onPostExecute(final ResponseData result) {
            title.onNetworkActivityEnd();
            // A non-null result with a false status leaves the screen open with no message.
            if (result != null) {
                if (result.status()) {
                    nextActivity();
                }
            } else {
                if (mReson != null) {
                    tv_error.setText(mReson.getMessage());
                }
            }
        }
    }

    private void nextActivity() {
        Intent i = new Intent(this, FindFriendsActivity.class);
        // Passes mode 1 under the EXTRA_MODE key; finish removes this screen, so pressing back
        // from the next screen does not return here.
        i.putExtra("com.peltemex.mgt.internal.RecommendFriend.EXTRA_MODE", 1);
        startActivity(i);
        finish();
    }
}
