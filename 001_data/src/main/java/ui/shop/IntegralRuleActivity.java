package ui.shop;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import app.calverio.GlobalApp;

import com.zaldevel.baseclass.BaseActivity;
import com.zaldevel.commutils.ForumHelper;
import com.zaldevel.forum.R;

/**
 * 我的积分: the points rules (daily sign-in, topics, exchange, sharing) as plain text. There is no server action
 * for points, so the page holds nothing more.
 */
public class IntegralRuleActivity extends BaseActivity {

    TextView tvBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.shop_integralrule);

        tvBack = (TextView) findViewById(R.id.tvBack);
        tvBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Without a login the main app's login is asked for (it opens this screen again).
        if (!ForumHelper.IsLoginMyShop(getBaseContext(), GlobalApp.getGlobalApp().GetAppConfig().getSysID()))
            finish();
    }
}
