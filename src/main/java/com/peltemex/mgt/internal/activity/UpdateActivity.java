/*
 * Downloads an update package from a URL passed in the launching intent, saves it under the
 * external storage directory and hands it to the system package installer. onCreate builds a
 * non-cancelable progress dialog and starts a DownThread, which streams the HTTP body to disk in 1
 * KB chunks and reports only message codes to a main-thread Handler. The thread writes the shared
 * fields count, total, totalSize and apkFile, and the Handler reads them to redraw the progress
 * bar and text. Completion, error and cancel each end in a Handler case that dismisses the dialog
 * and finishes the activity; success also starts installation and kills the process.
 */
package com.peltemex.mgt.internal.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.peltemex.mgt.internal.R;
import com.peltemex.mgt.internal.preferences.Preferences;
import com.peltemex.mgt.util.VeDate;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class UpdateActivity extends Activity {
    private static final boolean DEBUG = false;
    private static final String TAG = "UpdateActivity";

    public final static String EXTRA_UPDATE_URL = "com.peltemex.mgt.internal.UpdateActivity.EXTRA_UPDATE_URL";

    private AlertDialog download;

    private TextView mTxtDownloadInfo;

    private ProgressBar mProgress;

    /**
     * The GUI_* codes are the only payload the download thread sends; each one selects a case in
     * the Handler built in onCreate.
     */
    protected static final int GUI_STOP_NOTIFIER = 0x108; // 停止

    protected static final int GUI_THREADING_NOTIFIER = 0x109; // 更新进度条

    protected static final int GUI_ERROR_NOTIFIER = 0x110; // 错误

    protected static final int GUI_IO_NOTIFIER = 0x111; // IO错误

    protected static final int GUI_INTERRUPTED_NOTIFIER = 0x112; // 中断

    protected static final int GUI_PROGRESS_NOTIFIER = 0x113;

    /**
     * Response length in megabytes, set once by the thread and printed as the right-hand figure of
     * the progress text.
     */
    private double totalSize;

    private double downloadSize;

    private DecimalFormat df;

    private String DownloadUrl = "";

    private File sdcardDir;

    private File RunDir;

    /**
     * Content length in bytes as reported by the entity; it is negative when the server gives no
     * length.
     */
    private long total;

    /**
     * Bytes written to disk so far; only the download thread increments it and the Handler reads
     * it for every progress message.
     */
    private int count = 0;

    private String SoftwarePath = "";

    private final static String SoftwareName = "Maopao_New_Houli.apk";

    private String apkFile = "";

    private LayoutInflater mInflater = null;

    private DownThread downThread;

    private Handler mHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        df = new DecimalFormat("0.00");
        final MaopaoApplication maopaoed = (MaopaoApplication) this
                .getApplication();
        maopaoed.getPrefs().edit();
        // Without the URL extra, no Handler, dialog or thread is created and the activity stays
        // open and empty.
        if (getIntent().getExtras().containsKey(EXTRA_UPDATE_URL)) {
            DownloadUrl = getIntent().getExtras().getString(EXTRA_UPDATE_URL);
            // Created on the main thread in onCreate, so handleMessage runs there and may touch
            // the dialog views while DownThread only posts codes.
            mHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    MaopaoApplication maopaoed = (MaopaoApplication) UpdateActivity.this
                            .getApplication();
                    SharedPreferences.Editor editor = maopaoed.getPrefs().edit();
                    switch (msg.what) {
                    case GUI_THREADING_NOTIFIER:
                        if (download != null) {
                            // Percent done from bytes so far, e.g. count 512000 of total 1024000
                            // gives 50.
                            int progress = (int) (((float) count / (float) total) * 100);
                            mProgress.setProgress(progress);
                            // Below 1,024,000 bytes the amount is shown in K, above it in M, while
                            // the total is always in M: count 512000 shows 500.00K, count 2097152
                            // shows 2.00M.
                            if (count > 1024 * 1000) {
                                downloadSize = count / (1024.0 * 1024);
                                mTxtDownloadInfo
                                        .setText(getString(R.string.app_update_warn)
                                                + " "
                                                + df.format(downloadSize)
                                                + "M/"
                                                + df.format(totalSize)
                                                + "M");
                            } else {
                                downloadSize = count / 1024.0;
                                mTxtDownloadInfo
                                        .setText(getString(R.string.app_update_warn)
                                                + " "
                                                + df.format(downloadSize)
                                                + "K/"
                                                + df.format(totalSize)
                                                + "M");
                            }
                        }
                        break;
                    // Protocol and I/O failures are handled identically: the update time is still
                    // saved through Preferences.setUpdateTime before the activity closes.
                    case GUI_ERROR_NOTIFIER:
                        if (download != null)
                            download.dismiss();
                        Preferences.setUpdateTime(editor, VeDate.getStringDate());
                        editor.commit();
                        Toast.makeText(UpdateActivity.this, "无法连接服务器,下载程序失败!",
                                Toast.LENGTH_LONG).show();
                        UpdateActivity.this.finish();
                        break;
                    case GUI_IO_NOTIFIER:
                        if (download != null)
                            download.dismiss();
                        Preferences.setUpdateTime(editor, VeDate.getStringDate());
                        editor.commit();
                        Toast.makeText(UpdateActivity.this, "无法连接服务器,下载程序失败!",
                                Toast.LENGTH_LONG).show();
                        UpdateActivity.this.finish();
                        break;
                    // A user cancel closes the activity without saving an update time, unlike the
                    // failure and success cases.
                    case GUI_INTERRUPTED_NOTIFIER:
                        if (download != null)
                            download.dismiss();
                        Toast.makeText(UpdateActivity.this, "您已取消程序下载!",
                                Toast.LENGTH_LONG).show();
                        UpdateActivity.this.finish();
                        break;
                    // Success path: record the update time, finish, launch the installer intent
                    // and then end this process, so install() must run before killProcess.
                    case GUI_STOP_NOTIFIER:
                        if (download != null) {
                            download.dismiss();
                        }
                        Preferences.setUpdateTime(editor, VeDate.getStringDate());
                        editor.commit();
                        UpdateActivity.this.finish();
                        install();
                        android.os.Process.killProcess(android.os.Process
                                .myPid());
                        break;
                    // Sent once the content length is known, before any chunk arrives, so the bar
                    // starts from 0 on a 0–100 scale.
                    case GUI_PROGRESS_NOTIFIER:
                        if (download != null) {
                            mProgress.setMax(100);
                            mProgress.setProgress(0);
                        }
                        break;
                    }
                }
            };
            if (Environment.getExternalStorageState().equals(
                    Environment.MEDIA_MOUNTED)) {

                sdcardDir = Environment.getExternalStorageDirectory();
                // Target directory is <external storage>/maopao/download, created on first use.
                SoftwarePath = sdcardDir.getPath() + File.separator + "maopao"
                        + File.separator + "download";
                File tempDir = new File(SoftwarePath);
                if (!tempDir.exists()) {
                    tempDir.mkdirs();
                }

                downThread = new DownThread();

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("下载");
                // With the dialog not cancelable, the neutral button is the only way to stop; it
                // only raises the thread's flag, and the dialog closes when the INTERRUPTED
                // message arrives.
                builder.setCancelable(false);
                mInflater = LayoutInflater.from(this);
                View v = mInflater.inflate(R.layout.download_progress, null);
                mProgress = (ProgressBar) v.findViewById(R.id.progress_file);
                mTxtDownloadInfo = (TextView) v.findViewById(R.id.downloadinfo);
                builder.setView(v);
                builder.setNeutralButton(
                        getString(R.string.friendsactivity_alert_btn_cancel),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                downThread.setCancel(true);
                            }
                        });

                download = builder.create(); // 创建对话框
                download.show(); // 显示对话框

                try {
                    downThread.start();
                } catch (Exception e) {
                    Toast.makeText(this, "无法连接服务器,下载程序失败!",
                            Toast.LENGTH_LONG).show();
                }

            } else {
                this.finish();
                Toast.makeText(UpdateActivity.this, "手机内无SD卡,请先插入SD卡!",
                        Toast.LENGTH_LONG).show();
            }

        }
    }

    /**
     * Background worker that performs the HTTP GET and file write; it never touches views and
     * reports progress and outcome solely through mHandler.
     */
    class DownThread extends Thread {
        /**
         * Set from the UI thread by the dialog button and polled once per chunk in run().
         */
        private boolean cancel = false;

        @Override
        public void run() {
            File file = null;
            InputStream inputStream = null;
            FileOutputStream fileOutputStream = null;

            HttpClient client = new DefaultHttpClient();
            HttpGet get = new HttpGet(DownloadUrl);

            HttpResponse response;
            try {
                response = client.execute(get);
                int status = response.getStatusLine().getStatusCode();
                // Any non-200 status becomes an IOException, so it ends in the GUI_IO_NOTIFIER
                // path and the partial file is removed.
                if (status != HttpStatus.SC_OK) {
                    throw new IOException("无法连接服务器,下载程序失败!");
                }
                HttpEntity entity = response.getEntity();
                total = entity.getContentLength(); // 获取文件大小
                totalSize = (double) total / (1024 * 1024);
                mHandler.sendEmptyMessage(GUI_PROGRESS_NOTIFIER);
                inputStream = entity.getContent();
                if (inputStream == null) {
                    return;
                }
                apkFile = SoftwarePath + "/" + SoftwareName;
                file = new File(apkFile);
                // A file left from an earlier attempt is deleted so the new download starts from
                // an empty file.
                if (file.exists()) {
                    file.delete();
                }
                fileOutputStream = new FileOutputStream(file);

                byte[] buf = new byte[1024];
                int ch = -1;
                do {
                    ch = inputStream.read(buf);
                    if (ch == -1) {
                        break;
                    }
                    // The flag is checked after each successful read and before writing, so the
                    // chunk just read is discarded and the partial file is deleted below.
                    if (cancel)
                        throw new InterruptedException();
                    count += ch;
                    fileOutputStream.write(buf, 0, ch);
                    mHandler.sendEmptyMessage(GUI_THREADING_NOTIFIER);
                    // The 10 ms pause per chunk of at most 1024 bytes keeps the loop near 100
                    // iterations per second, roughly 100 KB/s; an interrupt here also lands in the
                    // InterruptedException branch.
                    sleep(10);
                } while (true);

                // Unknown length (negative total) accepts any byte count; otherwise the count must
                // match exactly, e.g. total 1000 with count 900 raises an IOException and deletes
                // the file.
                if (total < 0 || count == total) { // 下载完成
                    mHandler.sendEmptyMessage(GUI_STOP_NOTIFIER);
                } else {
                    throw new IOException("无法连接服务器,下载程序失败!");
                }
                fileOutputStream.flush();
                if (fileOutputStream != null) {
                    fileOutputStream.close();
                    fileOutputStream = null;
                }
            } catch (ClientProtocolException e) {
                // ClientProtocolException extends IOException, so it must be caught before the
                // IOException clause to reach its own message code.
                mHandler.sendEmptyMessage(GUI_ERROR_NOTIFIER);
                if (file != null && file.exists())
                    file.delete();
            } catch (IOException e) {
                if (file != null && file.exists())
                    file.delete();
                mHandler.sendEmptyMessage(GUI_IO_NOTIFIER);
            } catch (InterruptedException e) {
                if (file != null && file.exists())
                    file.delete();
                mHandler.sendEmptyMessage(GUI_INTERRUPTED_NOTIFIER);
            } finally {
                // Close errors are ignored here so that the input stream is still closed after a
                // failing output close.
                if (fileOutputStream != null) {
                    try {
                        fileOutputStream.close();
                    } catch (IOException e) {
                    }
                    fileOutputStream = null;
                }
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                    }
                    inputStream = null;
                }
            }
        }

        private void setCancel(boolean cancel) {
            this.cancel = cancel;
        }
    }

    /**
     * apkFile stays empty until the thread has chosen the output path, so nothing is launched if
     * the download never got that far.
     */
    private void install() {
        if (!apkFile.equals("")) {
            Intent intent = new Intent();
            // A VIEW intent on a file URI with the APK MIME type lets the system package installer
            // open the downloaded file.
            intent.setAction("android.intent.action.VIEW");
            intent.setDataAndType(Uri.fromFile(new File(apkFile)),
                    "application/vnd.android.package-archive");
            startActivity(intent);
        }
    }

}
