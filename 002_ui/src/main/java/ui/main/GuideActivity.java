package ui.main;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import app.calverio.GlobalApp;

import com.zaldevel.baseclass.BaseActivity;
import com.zaldevel.imagebrowser.MyPageAdapter;
import com.zaldevel.jzplatform.R;

import java.util.ArrayList;

/**
 * First-run guide: swipeable pages, the last one with a button that enters the app. Started by
 * MainActivity for GUIDE_RESULT; it remembers that the guide was seen and returns RESULT_OK without
 * data.
 */
public class GuideActivity extends BaseActivity {
    private static final int[] PAGES = { R.drawable.guide1, R.drawable.guide2, R.drawable.guide3,
            R.drawable.guide4 };

    private ViewPager contentPager;
    private Button btnOpenMain;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.guide);

        final ArrayList<View> views = new ArrayList<View>();
        for (int res : PAGES) {
            ImageView iv = new ImageView(this);
            iv.setScaleType(ImageView.ScaleType.FIT_XY);
            iv.setImageResource(res);
            views.add(iv);
        }

        btnOpenMain = (Button) findViewById(R.id.btnOpenMain);
        btnOpenMain.setVisibility(View.GONE);
        btnOpenMain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GlobalApp.getGlobalApp().SaveIfOpenGuide(true);
                setResult(RESULT_OK);
                finish();
            }
        });

        contentPager = (ViewPager) findViewById(R.id.contentPager);
        contentPager.setAdapter(new MyPageAdapter(views));
        contentPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // The enter button shows on the last page only.
                btnOpenMain.setVisibility(position == PAGES.length - 1 ? View.VISIBLE : View.GONE);
            }
        });
    }
}
