/*
 * Downloads an APK from the address in the launching intent's "url" extra, shows its progress,
 * then installs it. onCreate starts the download at once through InstallUtils, using the
 * downloadCallBack field. That callback drives the progress bar and, on completion, checks the
 * permission to install apps from unknown sources. installApk reads APK_FILE_LOCATION, so onCreate
 * must set that path before any callback fires. If the permission is granted, the APK is installed
 * and the screen closes; if it is denied, a settings dialog appears, and a second denial only
 * shows a toast.
 */
package co.telnofen.bxsdkdemo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.maning.updatelibrary.InstallUtils;

/**
 * 下载apk
 */
public class DownLoadActivity extends Activity {

    //本地地址（应用私有目录，别的应用改不了）
    public String APK_FILE_LOCATION;

    /**
     * Shows the download percent from 0 to 100, set only by the download callbacks.
     */
    ProgressBar number_progress_bar;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.download);

        number_progress_bar = findViewById(R.id.progress_bar);

        String url = getIntent().getStringExtra("url");
        // Fixed file name under the app's files directory; installApk later installs from this
        // same path, so the two must agree.
        APK_FILE_LOCATION = getFilesDir() + "/version.apk";

        // downloadCallBack is assigned by a field initializer, which runs when the object is
        // constructed and so before onCreate, so it is non-null here.
        InstallUtils.with(this)
                .setApkUrl(url)
                .setApkPath(APK_FILE_LOCATION)
                .setCallBack(downloadCallBack)
                .startDownload()
        ;
    }

    /**
     * 下载回调
     */
    private InstallUtils.DownloadCallBack downloadCallBack = new InstallUtils.DownloadCallBack() {

        @Override
        public void onStart() {
            Log.e("ss", "InstallUtils---onStart");

            //进度归零
            number_progress_bar.setProgress(0);
        }

        @Override
        public void onComplete(String path) {
            Log.e("ss", "InstallUtils---onComplete:" + path);

            // Set to full on completion, whatever value onLoading last reported.
            number_progress_bar.setProgress(100);
            //先判断是否有安装未知来源应用的权限
            InstallUtils.checkInstallPermission(DownLoadActivity.this, new InstallUtils.InstallPermissionCallBack() {
                @Override
                public void onGranted() {
                    //去安装APK
                    installApk();

                    // Closes this screen right after the install is started, so the installer is
                    // left in front.
                    finish();
                }

                @Override
                public void onDenied() {
                    //弹出弹框提醒用户
                    AlertDialog alertDialog = new AlertDialog.Builder(DownLoadActivity.this)
                            .setTitle("温馨提示")
                            .setMessage("必须授权才能安装APK，请设置允许安装")
                            .setNegativeButton("取消", null)
                            .setPositiveButton("设置", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    //打开设置页面
                                    InstallUtils.openInstallPermissionSetting(DownLoadActivity.this, new InstallUtils.InstallPermissionCallBack() {
                                        @Override
                                        public void onGranted() {
                                            //去安装APK
                                            installApk();

                                            finish();
                                        }

                                        // Reached when the user comes back from the settings page
                                        // still without the permission; nothing is installed and
                                        // the screen stays open.
                                        @Override
                                        public void onDenied() {
                                            //还是不允许
                                            Toast.makeText(DownLoadActivity.this, "不允许安装咋搞？强制更新就退出应用程序吧！", Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                            })
                            .create();
                    alertDialog.show();
                }
            });
        }

        @Override
        public void onLoading(long total, long current) {
            // The percent is computed in long and then cast to int, e.g. 512 of 2048 bytes gives
            // 100 * 512 = 51200, and 51200 / 2048 = 25. Multiplying before dividing keeps the
            // integer result from truncating to zero.
            Log.e("ss", (int) (100 * current / total) + "");

            //更新进度条
            number_progress_bar.setProgress((int) (100 * current / total));
        }

        @Override
        public void onFail(Exception e) {
            Log.e("ss", "InstallUtils---onFail:" + e.getMessage());
            // A failed download only shows a toast; the activity stays open with the bar where it
            // stopped.
            Toast.makeText(DownLoadActivity.this, "下载失败", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void cancle() {
            //用户取消了
            Log.e("ss", "InstallUtils---cancle");
        }
    };

    /**
     * 安装apk
     */
    private void installApk() {
        // Installs the file at APK_FILE_LOCATION; both outcomes are only logged, so the user sees
        // nothing if the install fails.
        InstallUtils.installAPK(this, APK_FILE_LOCATION, new InstallUtils.InstallCallBack() {
            @Override
            public void onSuccess() {
                Log.e("ss", "安装应用-----onSuccess");
            }

            @Override
            public void onFail(Exception e) {
                Log.e("ss", "安装应用-----onFail");
            }
        });
    }
}
