/*
 * Lets the signed-in user edit profile fields, signature and avatar, and shows or starts the two
 * account bindings. onCreate picks the user from the launching intent or the application, then
 * calls ensureUI, initData and ensurePhoto in that order, since the later two write into views
 * that ensureUI looks up. An avatar goes from camera or gallery to a crop screen, and the crop
 * result in onActivityResult keeps a bitmap and sets changePhoto. The title bar's right button
 * calls startModifyTask, which keeps only changed values in fields and runs ModifyTask to send the
 * profile info and then the photo off the UI thread. After a binding screen is started,
 * refreshUser makes onResume reload the user through UserDetailsTask.
 */
package com.peltemex.mgt.internal.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.peltemex.mgt.Maopao;
import com.peltemex.mgt.internal.R;
import com.peltemex.mgt.internal.app.image.CropImageFactory;
import com.peltemex.mgt.internal.control.ClickAction;
import com.peltemex.mgt.internal.control.UITitleBar;
import com.peltemex.mgt.internal.error.MaopaoCredentialsException;
import com.peltemex.mgt.internal.error.MaopaoException;
import com.peltemex.mgt.internal.error.MaopaoParseException;
import com.peltemex.mgt.internal.preferences.Preferences;
import com.peltemex.mgt.internal.types.ResponseData;
import com.peltemex.mgt.internal.types.User;
import com.peltemex.mgt.util.AsyncLoadImage;
import com.peltemex.mgt.util.FocusChangedUtils;
import com.peltemex.mgt.util.ImageUtils;
import com.peltemex.mgt.util.NotificationsUtil;
import com.peltemex.mgt.util.RemoteImgManager;
import com.peltemex.mgt.util.UiUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Observable;
import java.util.Observer;

/**
 * Also the click listener for the signature row, the two binding rows, the password button and the
 * popup buttons; onClick tells them apart by view id.
 */
public class ModifyUserActivity extends Activity implements View.OnClickListener {

    private static final String TAG = "ModityUserInfoActivity";
    private static final boolean DEBUG = false;

    private Bitmap image_PhotoData;

    ImageView iv_photo;

    /**
     * Pixel side of the square avatar thumbnail, set from display density in initThumbDimention;
     * it is static, so every instance shares the last value computed.
     */
    public static int THUMB_WIDTH;
    public static final int THUMB_WIDTH_DIP = 62;

    EditText et_name;
    EditText et_phone;
    EditText et_email;
    EditText et_account;

    View account_modify_view;
    TextView tv_accountTip;
    TextView tv_signature;
    Button btn_changePassword;
    TextView addPasswordTip;
    View modify_password_shadow;

    /**
     * Extra key under which lanunch puts the User; onCreate falls back to the application's user
     * when the extra is absent.
     */
    public static final String USER_PARCEL = "USER_PARCEL";
    User user;

    /**
     * These fields are filled by startModifyTask on the UI thread and read by ModifyTask in the
     * background; for phone, email and account, null means unchanged.
     */
    String name;
    String phone;
    String email;
    String signature;
    String account;
    String password;
    String photoUrl;

    /**
     * Set when a binding screen is launched so the next onResume fetches the user again; cleared
     * only when that fetch returns a usable user.
     */
    private boolean refreshUser = false;

    UITitleBar title;
    Maopao maopao;
    MaopaoApplication mpApp;

    AsyncLoadImage imgtool;
    private Resources res;

    /**
     * Read from preferences in onCreate; it enables the account field and makes startModifyTask
     * read it. ModifyTask writes false under the modifyAccount key after an account change is
     * saved.
     */
    private boolean isModifyAccount = false;
    ProgressDialog mProgressDialog;

    /**
     * Request codes: PICK_PHOTO is the crop result, CUT_SELECT the gallery pick and CAMERA_PHOTO
     * the camera shot; both pickers feed the crop screen, which reports as PICK_PHOTO.
     */
    public static final int PICK_PHOTO = 0x0;
    public static final int CUT_SELECT = 0x1;
    public static final int CAMERA_PHOTO = 0x2;

    // 标记是否将图片上传为新的图片
    private boolean changePhoto;
    /**
     * The camera writes its full-size shot to this fixed file, the crop screen reads it, and it is
     * deleted once the crop returns.
     */
    private static final File tempPic = new File(Environment.getExternalStorageDirectory(), "tempImg");

    PopupWindow choosePicWindow;

    Button from_gallery;
    Button from_camera;
    Button cancel;
    View signView;
    TextView sign_text;
    View sina;
    TextView sina_text;
    View tengxun;
    TextView tengxun_text;
    
    /**
     * Request code for the signature screen; SignatureReturn is the key of its result extra.
     */
    private static final int ACTIVITY_SIGNATURE = 3;
    public static final String SignatureReturn = "com.peltemex.mgt.internal.activity.ModifyUserActivity.SignatureReturn";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Attach a receiver to pick up the logout broadcast
        registerReceiver(mLoggedOutReceiver, new IntentFilter("com.peltemex.mgt.internal.action.LOGGED_OUT"));

        // The application supplies the API client, the image loader and the stored photo address
        // that ensurePhoto loads.
        mpApp = (MaopaoApplication) getApplication();
        maopao = mpApp.getMaopao();
        imgtool = mpApp.getImageLoadTool();
        photoUrl = mpApp.getUserPhotoUrl();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        isModifyAccount = Preferences.isModifyAccount(prefs);

        res = getResources();

        // Screens that start this one through lanunch pass the user to show; otherwise the
        // application's copy is used.
        if (getIntent().hasExtra(USER_PARCEL)) {
            user = (User) getIntent().getParcelableExtra(USER_PARCEL);
        } else {
            user = mpApp.getUser_2();
        }

        ensureUI();
        initData();
        ensurePhoto();

    }

    @Override
    protected void onResume() {

        super.onResume();
        // Checked on every resume because the password screens started from onClick can change
        // whether a password exists.
        if (mpApp.passwordIsNotNull()) {
            addPasswordTip.setVisibility(View.GONE);
            btn_changePassword.setText("修改密码");
        } else {
            addPasswordTip.setVisibility(View.VISIBLE);
            btn_changePassword.setText("设置密码");
        }
        // Runs only after a binding screen was opened, so the binding labels show the result of
        // that flow.
        if (refreshUser) {
            UserDetailsTask task = new UserDetailsTask(this);
            task.execute();
        }

    }

    /**
     * A null user starts nothing.
     */
    public static void lanunch(Context activity, User user) {
        if (user != null) {
            Intent ModifyUserActivity = new Intent(activity, ModifyUserActivity.class);
            ModifyUserActivity.putExtra(USER_PARCEL, user);
            activity.startActivity(ModifyUserActivity);
        }
    }

    public void ensureUI() {
        // Android requires window features to be requested before setContentView adds content, so
        // this call must stay first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.modify_user_activity);
        // Setup image height and width
        initThumbDimention();

        // initThumbDimention has already run at this point, so THUMB_WIDTH is ready before any
        // image is scaled.
        et_name = (EditText) findViewById(R.id.modify_user_activity_username);
        et_phone = (EditText) findViewById(R.id.modify_user_activity_phone);
        et_email = (EditText) findViewById(R.id.modify_user_activity_email);
        account_modify_view = findViewById(R.id.account_modify_view);
        et_account = (EditText) findViewById(R.id.modify_user_activity_account);

        // 设置监听器
        et_name.addTextChangedListener(mTextWatcher);
        // All four fields share mTextWatcher, so any edit turns the done button back on.
        et_phone.addTextChangedListener(mTextWatcher);
        et_email.addTextChangedListener(mTextWatcher);
        et_account.addTextChangedListener(mTextWatcher);

        // 提交按钮和其他功能按钮监听器
        title = (UITitleBar) findViewById(R.id.modify_user_activity_titleBar);
        // The last argument is false here and true in each place that reacts to a change: the text
        // watcher, the crop result and the signature result.
        title.initRightBtn(null, -1, R.drawable.wancheng, false);
        title.initTitleContent("修改资料", -1, -1);

        // 个性签名
        tv_signature = (TextView) findViewById(R.id.sign_text);

        // 修改密码
        btn_changePassword = (Button) findViewById(R.id.modify_user_activity_changePassword);
        btn_changePassword.setOnClickListener(this);
        modify_password_shadow = findViewById(R.id.modify_password_shadow);
        addPasswordTip = (TextView) findViewById(R.id.addPasswordTip);

        // The right button saves through startModifyTask; the left one closes without saving.
        title.setRightBtnClickListener(new ClickAction() {

            public void dealClickAction(View v) {

                startModifyTask();
            }
        });
        title.setLeftBtnClickListener(new ClickAction() {

            public void dealClickAction(View v) {

                finish();
            }
        });
        // 头像
        iv_photo = (ImageView) findViewById(R.id.modify_user_activity_photo);
        // Picks a new avatar from a list dialog: item 0 is the camera, item 1 the gallery; both
        // end in the crop screen through onActivityResult.
        iv_photo.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                Intent intent = new Intent();
                AlertDialog.Builder builder = new AlertDialog.Builder(ModifyUserActivity.this);
                builder.setTitle("更改头像").setItems(R.array.select_photo_items,

                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        if (item == 0) {
                            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            // With EXTRA_OUTPUT the camera writes to tempPic, so the CAMERA_PHOTO
                            // branch checks that file rather than the returned intent.
                            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempPic));
                            startActivityForResult(cameraIntent, CAMERA_PHOTO);
                        } else if (item == 1) {
                            Intent intent = new Intent();
                            // 调用图库
                            intent.setType("image/*");
                            intent.setAction(Intent.ACTION_GET_CONTENT);
                            startActivityForResult(intent, CUT_SELECT);
                        }
                        dialog.dismiss();
                    }
                })
                        .setPositiveButton(mpApp.getString(R.string.friendsactivity_alert_btn_cancel), null);
                AlertDialog alertdialog = builder.create();
                alertdialog.show();
            }
        });
        
        // 签名
        signView = findViewById(R.id.sign);
        // Opens SignatureInputActivity; its result comes back under ACTIVITY_SIGNATURE.
        signView.setOnClickListener(this);
        sign_text = (TextView)findViewById(R.id.sign_text);
        
        // 绑定
        sina = findViewById(R.id.sina);
        sina_text = (TextView)findViewById(R.id.sina_text);
        tengxun =  findViewById(R.id.tengxun);
        tengxun_text = (TextView)findViewById(R.id.tengxun_text);
        
        // Each binding row opens the bound profile if one exists, or else starts the binding
        // screen and asks for a refresh on resume.
        sina.setOnClickListener(this);
        tengxun.setOnClickListener(this);

    }

    /**
     * Copies the user into the views; a null user leaves them as the layout set them. A binding
     * label shows the bound name in black, or a fixed literal in a translucent dark gray when the
     * name is empty.
     */
    private void initData() {
        if (user != null) {
            et_name.setText(user.getUserName());
            tv_signature.setText(user.getSignature());
            et_account.setText(user.getmAccount());
            // The account can only be edited when preferences allow an account change.
            if (isModifyAccount) {
                et_account.setEnabled(true);
            } else {
                et_account.setEnabled(false);
            }
            et_email.setText(user.getEmail());
            et_phone.setText(user.getPhone());
         
            if (!TextUtils.isEmpty(user.getSinausername())) {
                sina_text.setTextColor(Color.BLACK);
                sina_text.setText(user.getSinausername());
            }
            else {
                sina_text.setTextColor(Color.argb(180, 22, 22, 22));
                sina_text.setText("未绑定");
            }
            
            if (!TextUtils.isEmpty(user.getmTencent())) {
                tengxun_text.setTextColor(Color.BLACK);
                tengxun_text.setText(user.getmTencent());
            } else {
                tengxun_text.setTextColor(Color.argb(180, 22, 22, 22));
                tengxun_text.setText("未绑定");
            }

            // setText on the fields above fires mTextWatcher, which passes true; this call runs
            // after them and restores the false state, so loading data does not count as an edit.
            title.initRightBtn(null, -1, R.drawable.wancheng, false);
        }
    }

    /**
     * 初始化popupwindow
     */
    private void initPopupWindow() {
        // Builds a full-width popup whose gallery, camera and cancel buttons route to onClick by
        // id.
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View pView = inflater.inflate(R.layout.choosepic_popupwindow, null);
        this.choosePicWindow = new PopupWindow(pView, ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        choosePicWindow.setBackgroundDrawable(getResources().getDrawable(android.R.color.black));
        choosePicWindow.setAnimationStyle(R.style.Animation_Popup);
        choosePicWindow.setOutsideTouchable(false);
        choosePicWindow.setFocusable(true);
        // 监听到按下返回键 pop消失
        pView.setOnKeyListener(new View.OnKeyListener() {

            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean tag = false;
                // Only the back key is consumed; any other key returns false and goes on to normal
                // handling.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    choosePicWindow.dismiss();
                    tag = true;
                }
                return tag;
            }
        });
        choosePicWindow.update();
        // findview
        this.from_gallery = (Button) pView.findViewById(R.id.from_gallery);
        this.from_camera = (Button) pView.findViewById(R.id.from_camera);
        this.cancel = (Button) pView.findViewById(R.id.cancel);

        from_gallery.setOnClickListener(this);
        from_camera.setOnClickListener(this);
        cancel.setOnClickListener(this);

        FocusChangedUtils.setViewFocusChanged(from_gallery);
        FocusChangedUtils.setViewFocusChanged(from_camera);
        FocusChangedUtils.setViewFocusChanged(cancel);

    }

    /**
     * Turns the form into the fields ModifyTask sends. The account is kept only when editable,
     * non-empty and different from the current one; an empty name falls back to the stored name,
     * so it cannot be cleared. Phone and email become null when equal to the stored values, so a
     * cleared field is sent as an empty string. tv_signature and sign_text are looked up from the
     * same id, so the signature result is what is read here.
     */
    public void startModifyTask() {

        if (isModifyAccount) {
            account = et_account.getText().toString().trim();
            account = (!TextUtils.isEmpty(account) && !account.equals(mpApp.getAccount())) ? account : null;
        }
        name = et_name.getText().toString().trim();
        name = TextUtils.isEmpty(name) ? mpApp.getUserName() : name;
        phone = et_phone.getText().toString().trim();
        phone = phone.equals(mpApp.getUserPhone()) ? null : phone;
        email = et_email.getText().toString().trim();
        email = email.equals(mpApp.getUserEmail()) ? null : email;
        signature = tv_signature.getText().toString();
        
        // Returns early when nothing changed. Example: only a new avatar gives equal name, null
        // phone and email, empty account, equal signature and changePhoto true, so the task runs
        // and ModifyTask skips the info step.
        if (name.equals(mpApp.getUserName()) && phone == null && email == null
                && TextUtils.isEmpty(account) && signature.equals(user.getSignature()) && !changePhoto) {
            return;
        }
        new ModifyTask().execute();
    }

    /**
     * The dialog is created once and reused, so msg applies only the first time; a null or empty
     * msg uses the default commit message.
     */
    private ProgressDialog showProgressDialog(String msg) {
        if (mProgressDialog == null) {
            ProgressDialog dialog = new ProgressDialog(this);
            if (TextUtils.isEmpty(msg)) {
                dialog.setMessage(getString(R.string.commit_dialog_message));
            } else {
                dialog.setMessage(msg);

            }

            dialog.setIndeterminate(true);
            dialog.setCancelable(true);
            mProgressDialog = dialog;
        }
        mProgressDialog.show();
        return mProgressDialog;
    }

    /**
     * Dialog.dismiss can throw IllegalArgumentException when its window is no longer attached,
     * which is ignored here.
     */
    private void dismissProgressDialog() {
        try {
            mProgressDialog.dismiss();
        } catch (IllegalArgumentException ex) {
        }

    }

    /**
     * The Handler posts to the thread that called ensurePhoto, so the image view is set there
     * whichever thread delivers the callback. A failed load or an empty address shows the
     * blank_boy default.
     */
    public void ensurePhoto() {
        final Handler mHandler = new Handler();
        if (!TextUtils.isEmpty(photoUrl)) {
            mpApp.getImgMan().showListenedImg(photoUrl, null, new RemoteImgManager.ImgLoadingListener() {
                public void onLoadingOver(final Bitmap bmp, String imgUrl) {
                    mHandler.post(new Runnable() {
                        public void run() {
                            if (bmp != null) {
                                iv_photo.setImageBitmap(transBitmap(bmp));
                            } else {
                                iv_photo.setImageBitmap(transBitmap(BitmapFactory
                                        .decodeResource(res, R.drawable.blank_boy)));
                            }

                        }
                    });

                }

                public void onLoading(String imgUrl) {

                }

            });
        } else {
            iv_photo.setImageBitmap(transBitmap(BitmapFactory.decodeResource(res, R.drawable.blank_boy)));
        }
    }

    /**
     * Scales to a THUMB_WIDTH square without keeping the aspect ratio; null input gives null.
     */
    public Bitmap transBitmap(Bitmap oldBit) {
        Bitmap bitmap = null;
        if (oldBit != null) {
            bitmap = Bitmap.createScaledBitmap(oldBit, THUMB_WIDTH, THUMB_WIDTH, false);
        }
        return bitmap;
    }

    /**
     * Converts the dip size to pixels with 160 dpi as the base: at densityDpi 240 the width is 62
     * × 1.5 = 93 px.
     */
    public void initThumbDimention() {
        DisplayMetrics metric = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metric);
        THUMB_WIDTH = (int) (THUMB_WIDTH_DIP * (metric.densityDpi / 160f));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Canceled or failed results are ignored for every request code.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
            case PICK_PHOTO:
                // The camera file is no longer needed once the crop screen has returned.
                if (tempPic != null && tempPic.exists())
                    tempPic.delete();
                if (null != data && null != data.getExtras()) {
                    // The earlier crop is recycled before it is replaced, so only one full bitmap
                    // is held for upload.
                    if (image_PhotoData != null && !image_PhotoData.isRecycled()) {
                        image_PhotoData.recycle();
                    }
                    // The crop screen returns a file path under the path extra; the image is
                    // decoded through ImageUtils.getBitmap with 150 as its second argument.
                    String path = data.getStringExtra("path");
                    image_PhotoData = ImageUtils.getBitmap(path, 150);
                    if (image_PhotoData != null) {
                        // The decoded bitmap is what gets uploaded, so the crop output file is
                        // deleted.
                        File f = new File(path);
                        if (f != null && f.exists()) {
                            f.delete();
                        }
                        iv_photo.setImageBitmap(Bitmap.createScaledBitmap(image_PhotoData, THUMB_WIDTH, THUMB_WIDTH,
                                false));
                        changePhoto = true;
                    }
                    // The done button is turned on whenever the crop returned extras, even if
                    // decoding failed.
                    title.initRightBtn(null, -1, R.drawable.wancheng, true);
                }

                break;
            case CUT_SELECT:// 用于处理相册，参照onactivityResult中处理相机的result
                if (data != null) {
                    Uri selectedImage = data.getData();
                    // The gallery image is sent to the crop screen, which returns as PICK_PHOTO.
                    Intent intent = CropImageFactory.getCropIntent(this);
                    intent.setData(selectedImage);
                    startActivityForResult(intent, PICK_PHOTO);
                }
                break;

            case CAMERA_PHOTO:

                if (tempPic != null && tempPic.exists()) {
                    Intent intent = CropImageFactory.getCropIntent(this);
                    intent.setData(Uri.fromFile(tempPic));
                    startActivityForResult(intent, PICK_PHOTO);
                }

                break;
                
            // Puts the returned signature into the label that startModifyTask reads.
            case ACTIVITY_SIGNATURE:
                String returnSignature = data.getStringExtra(SignatureReturn);
                sign_text.setText(returnSignature);
                title.initRightBtn(null, -1, R.drawable.wancheng, true);
                break;

            default:
                break;
            }
        }
    }

    /**
     * Sends the changes: onPreExecute shows the progress dialog, doInBackground makes up to two
     * server calls, and onPostExecute broadcasts a refresh or shows the failure. It reads the
     * fields set by startModifyTask.
     */
    class ModifyTask extends AsyncTask<Void, Void, Boolean> {
        private Exception mReason = null;

        @Override
        public void onPreExecute() {
            showProgressDialog(null);
        }

        @Override
        public Boolean doInBackground(Void... params) {
            Boolean b;
            // Any exception is kept in mReason and the task returns false; a negative status from
            // modifyUserInfo also returns false but leaves mReason null.
            try {
                /* 如果用户只修改了头像,则不进行第一步中的信息修改 */
                if (!name.equals(mpApp.getUserName()) || phone != null || email != null
                        || !TextUtils.isEmpty(password) || !TextUtils.isEmpty(account) || !signature.equals(user.getSignature())) {
                    ResponseData result = modifyUserInfo();
                    if (result == null || !result.status()) {
                        return false;
                    }
                }
                // Runs only after the info step succeeded or was skipped, so an info failure
                // leaves the photo unsent.
                if (changePhoto) {
                    boolean mSuccess = uploadPhoto();
                    if (!mSuccess) {
                        return false;
                    }
                }
                b = true;
            } catch (Exception e) {
                mReason = e;
                b = false;
            }

            return b;
        }

        /**
         * Gender is re-sent from the stored value: empty or male gives "1", anything else gives
         * "2"; for example "female" gives "2".
         */
        private ResponseData modifyUserInfo() throws MaopaoCredentialsException, MaopaoParseException,
                MaopaoException, IOException {
            String genderStr = mpApp.getUserGender();
            String gender;
            if (TextUtils.isEmpty(genderStr)) {
                gender = "1";
            } else if (genderStr.equals("male")) {
                gender = "1";
            } else
                gender = "2";
            ResponseData result = maopao.modifyUserInfo(name, email, phone, gender, password, account,signature);
            // Preferences are written only when the call reports success.
            if (result == null || !result.status()) {
                return result;
            }
            // Stored profile values are updated only after the server accepted the change.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ModifyUserActivity.this);
            SharedPreferences.Editor editor = prefs.edit();
            Preferences.modifyUser(editor, genderStr, name, phone, email);
            // No password is typed on this screen, so the stored one is kept.
            String storedPassword = TextUtils.isEmpty(password) ? mpApp.getPassWord() : password;
            // A new account is stored with the password and the account edit flag is written
            // false; otherwise the current account is stored again.
            if (!TextUtils.isEmpty(account)) {
                Preferences.storeLoginAndPassword(editor, account, storedPassword);
                editor.putString("account", account);
                editor.putBoolean("modifyAccount", false);
            } else {
                Preferences.storeLoginAndPassword(editor, mpApp.getAccount(), storedPassword);

            }
            editor.commit();
            return result;
        }

        /**
         * Encodes the kept bitmap as PNG, where the quality value has no effect, and uploads it
         * with the stored account and password. On success it recycles the bitmap and clears
         * changePhoto so a retry does not resend it, fetches the user again to learn the new photo
         * address, saves it under user_photo_url and caches the image. A negative status throws,
         * so the failure toast gets a message.
         */
        private boolean uploadPhoto() throws MaopaoCredentialsException, MaopaoParseException, MaopaoException,
                IOException {
            MaopaoApplication mgtApp = (MaopaoApplication) getApplication();
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            image_PhotoData.compress(Bitmap.CompressFormat.PNG, 100, os);
            byte[] photo_array = os.toByteArray();
            os.close();
            String username = mgtApp.getAccount();
            String password = mgtApp.getPassWord();
            ResponseData result = mgtApp.getMaopao().uploadPhoto(photo_array, username, password);
            photo_array = null;
            boolean mSuccess = result.status();
            if (mSuccess) {
                image_PhotoData.recycle();
                changePhoto = false;
                User user = mgtApp.getMaopao().user(null, false, false, null);
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ModifyUserActivity.this);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("user_photo_url", user.getPhoto());
                editor.commit();
                mpApp.getImgMan().downloadIfNotExist(user.getPhoto());
            } else {
                throw new MaopaoException("上传图片失败!");
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean mSuccess) {
            dismissProgressDialog();
            if (mSuccess) {
                Intent intent = new Intent();
                intent.setAction("com.peltemex.mgt.internal.action.userdetailrefresh");
                if (!TextUtils.isEmpty(account)) {
                    Bundle bundle = new Bundle();
                    bundle.putString("account", account);
                    intent.putExtras(bundle);
                }
                sendBroadcast(intent);
                Toast.makeText(ModifyUserActivity.this, "修改资料成功", Toast.LENGTH_SHORT).show();
            } else {
                NotificationsUtil.ToastReasonForFailure(ModifyUserActivity.this, mReason);
            }

        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Pairs with the registerReceiver call in onCreate.
        unregisterReceiver(mLoggedOutReceiver);

    }

    /**
     * Closes this screen when the logout broadcast arrives.
     */
    private BroadcastReceiver mLoggedOutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ModifyUserActivity.this.finish();
        }
    };

    /**
     * Reloads the avatar when the notified Uri matches the stored photo address; data must be a
     * Uri or the cast fails.
     */
    class RemoteResourceManagerObserver implements Observer {
        public void update(Observable observable, Object data) {
            if (((Uri) data).toString().equals(photoUrl)) {

                ModifyUserActivity.this.ensurePhoto();
            }
        }
    }

    /* 设置一个监听器，只要 当输入框现输入内容的时候，提交按钮就要显示出来，直到完成提交为止 */
    private TextWatcher mTextWatcher = new TextWatcher() {

        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        // Also fires for text set by initData, which is why initData resets the button afterwards.
        public void afterTextChanged(Editable s) {
            title.initRightBtn(null, -1, R.drawable.wancheng, true);
        }
    };

    /**
     * Static, holding the activity in an explicit field that setActivity can replace. onCancelled
     * reports a null user the same way a failed fetch does.
     */
    private static class UserDetailsTask extends AsyncTask<User, Void, User> {

        private Exception mReason;
        private ModifyUserActivity mActivity;

        public UserDetailsTask(ModifyUserActivity activity) {

            mActivity = activity;
        }

        @Override
        protected void onPreExecute() {

            mActivity.onUserDetailsTaskPre();
        }

        @Override
        protected User doInBackground(User... params) {
            // Any exception is kept in mReason and null is returned, which
            // onUserDetailsTaskComplete treats as a failure.
            User user = null;
            try {
                MaopaoApplication app = (MaopaoApplication) mActivity.getApplication();
                user = app.getMaopao().user(null, false, false, null);
            } catch (Exception e) {
                mReason = e;
            }
            return user;
        }

        @Override
        protected void onPostExecute(User result) {
            if (mActivity != null) {
                mActivity.onUserDetailsTaskComplete(result, mReason);
            }
        }

        @Override
        protected void onCancelled() {
            if (mActivity != null) {
                mActivity.onUserDetailsTaskComplete(null, mReason);
            }
        }

        /**
         * Update the mActivity reference
         * 
         * @param activity
         */
        public void setActivity(ModifyUserActivity activity) {
            mActivity = activity;
        }

    }

    /**
     * Only labels still showing the literal that initData writes for an empty binding switch to
     * the loading text; bound names stay as they are.
     */
    public void onUserDetailsTaskPre() {
        if (tengxun_text != null && "未绑定".equals(tengxun_text.getText())) {
            tengxun_text.setText("正在加载...");
        }
        if (sina_text != null && "未绑定".equals(sina_text.getText())) {
            sina_text.setText("正在加载...");
        }

    }

    /**
     * A user counts as loaded only when it is non-null and its id is not "0"; then it replaces the
     * current user, clears refreshUser and fills the views again. Otherwise the loading labels get
     * the empty-binding literal back and refreshUser stays set, so the next resume tries again.
     */
    public void onUserDetailsTaskComplete(User user, Exception reason) {
        if (user != null && !"0".equals(user.getId())) {
            this.user = user;
            refreshUser = false;
            initData();
            mpApp.setUser(user);
        } else {
            if (tengxun_text != null && "正在加载...".equals(tengxun_text.getText().toString())) {
                tengxun_text.setText("未绑定");
            }
            if (sina_text != null && "正在加载...".equals(sina_text.getText().toString())) {
                sina_text.setText("未绑定");
            }
        }
    }

    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.from_gallery:
            // 打开手机中的相册
            Intent intent = new Intent();
            // 调用图库
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(intent, CUT_SELECT);
            choosePicWindow.dismiss();
            break;
        case R.id.from_camera:
            // 调用照相功能
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempPic));
            startActivityForResult(cameraIntent, CAMERA_PHOTO);
            choosePicWindow.dismiss();
            break;
            
        case R.id.cancel:
            if (choosePicWindow != null) {
                choosePicWindow.dismiss();
            }
            break;
            
        case R.id.sign:
            // The signature screen starts from the user object's signature, not from the edited
            // label.
            Intent i = new Intent(this, SignatureInputActivity.class);
            i.putExtra("com.peltemex.mgt.internal.activity.SignatureInputActivity.EXTRA_SIGNATURE", user.getSignature());
            startActivityForResult(i, ACTIVITY_SIGNATURE);
            
            break;
            
        case R.id.sina:
            // Whether sina is bound is decided by getTSina, while initData labels the row from
            // getSinausername; the profile address is a string resource followed by that id.
            if (!TextUtils.isEmpty(user.getTSina())) {
                UiUtil.startSinaIntent(this, getString(R.string.user_actions_activity_action_sina_url)+ user.getTSina());
            } else {
                refreshUser = true;
                Intent sintent = new Intent(this, TellOauthActivity.class);
                sintent.putExtra("userId", user.getId());
                sintent.putExtra("url", getResources().getString(R.string.sina_web_url));
                startActivity(sintent);
            }
            break;
            
        case R.id.tengxun:
            // A bound tengxun name opens its profile; otherwise the binding screen gets the user
            // id and the binding address from resources.
            if (!TextUtils.isEmpty(user.getmTencent())) {
                UiUtil.startSinaIntent(this, "http://t.qq.com/"+ user.getmTencent());
            } else {
                refreshUser = true;
                Intent fintent = new Intent(this, TellOauthActivity.class);
                fintent.putExtra("userId", user.getId());
                fintent.putExtra("url", getResources().getString(R.string.tencent_web_url));
                startActivity(fintent);
            }
            break;

        case R.id.modify_user_activity_changePassword:
            // 判断是否有密码
            if (mpApp.passwordIsNotNull()) {
                startActivity(new Intent(this, ModifyUserPassWord.class));

            } else {
                startActivity(new Intent(this, AddPassWordActivity.class));
            }

            break;
        }
    }

}
