/*
 * Shows the user's personal QR code and lets them share their account. On create, a background
 * thread sizes the image to the screen, builds the code with the user's saved head picture or a
 * bundled drawable as centre logo, writes it to a per-user file, and then shows that file on the
 * UI thread. The share button builds a text with the app name, nickname and member number,
 * attaches the head picture when its file exists, and hands these to ShareUtil.
 */
package ui.friend;

import android.annotation.SuppressLint;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.calverio.GlobalApp;
import app.calverio.ShareUtil;

import com.zaldevel.baseclass.BaseActivity;
import com.zaldevel.baseclass.BaseApplication;
import com.zaldevel.commutils.BitmapUtil;
import com.zaldevel.ewm.QRCodeUtil;
import com.zaldevel.forum.R;

import java.io.File;

public class MyUserEWMActivity extends BaseActivity {
    //声明view对象
    TextView tvBack;
    TextView tvShareFriend;
    ImageView ivEwm;
    //声明全局
    GlobalApp gApp = GlobalApp.getGlobalApp();

    @SuppressLint("HandlerLeak")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.friend_myuserewm);

        tvBack=(TextView)findViewById(R.id.tvBack);
        tvBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        tvShareFriend = (TextView)findViewById(R.id.tvShareFriend);
        tvShareFriend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The page identifier passed into the share link is fixed at "0".
                String url = String.format("http://share.example/index.php/Home/Share/index/pid/%s.html", "0");
                String imagepath = "";
                //从文件中读取用户图片
                String imageHead = BitmapUtil.getOutputMediaFile(BaseApplication.SDcardCommDir, "friend/heads", gApp.GetAppConfig().getSysID() + "_head");
                File fHead = new File(imageHead);
                // Without a saved head file, the image path stays an empty string and ShareUtil
                // gets no local image.
                if (fHead.exists()) {
                    imagepath = imageHead;
                }
                String fcontext = "我在" + getString(com.zaldevel.ewm.R.string.app_name) + "，昵称:" + gApp.GetAppConfig().getShortName() + ",e讯号:" + gApp.GetAppConfig().getMemberNo() + ",快来和我一起。http://short.example/appshare";
                ShareUtil.ShareLocalImage(MyUserEWMActivity.this, "分享账号", url, fcontext, imagepath);
            }
        });

        //加载二维码图片信息
        ivEwm = (ImageView) findViewById(R.id.ivEwm);
        // Output file for the generated QR image, named per user so each account keeps its own
        // code.
        final String imagePath = BitmapUtil.getOutputMediaFile(BaseApplication.SDcardCommDir, "friend/heads", "ewm_logo_" + gApp.GetAppConfig().getSysID());
        new Thread(new Runnable() {
            @Override
            public void run() {
                Display display = getWindowManager().getDefaultDisplay();
                DisplayMetrics displayMetrics = new DisplayMetrics();
                display.getMetrics(displayMetrics);
                // Capped at 800 px square; narrower screens get their width minus 100, e.g. a 720
                // px screen gives 620 × 620.
                int ImageW = 800;
                if (displayMetrics.widthPixels < 800) {
                    ImageW = displayMetrics.widthPixels - 100;
                }
                String imageHead = BitmapUtil.getOutputMediaFile(BaseApplication.SDcardCommDir, "friend/heads", gApp.GetAppConfig().getSysID() + "_head");
                boolean success;
                File fHead = new File(imageHead);
                // The head picture, when present, becomes the logo in the centre of the code;
                // otherwise a bundled drawable is used.
                if (!fHead.exists()) {
                    success = QRCodeUtil.createQRImage("http://share.example/app?af" + gApp.GetAppConfig().getSysID(), ImageW, ImageW, BitmapFactory.decodeResource(getResources(), R.drawable.zfb), imagePath);
                } else {
                    success = QRCodeUtil.createQRImage("http://share.example/app?af" + gApp.GetAppConfig().getSysID(), ImageW, ImageW, BitmapFactory.decodeFile(imageHead), imagePath);
                }
                // The ImageView is updated only when createQRImage reports success, and the saved
                // file is decoded on the UI thread.
                if (success) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ivEwm.setImageBitmap(BitmapFactory.decodeFile(imagePath));
                        }
                    });
                }
            }
        }).start();
    }
}
