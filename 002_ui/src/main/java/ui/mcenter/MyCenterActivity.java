/*
 * Builds the personal center screen from the shared app configuration: it shows the user's short
 * name and a role label with the member number, and it wires three rows to other screens. The user
 * row re-reads the configuration when tapped and loads the matching personal or enterprise record
 * from the local databases, together with its photo lists, before opening a preview. The agent row
 * keeps the agent flag, captured once in onCreate, as its view tag, and its click handler uses
 * that tag to pick between the application screen and the management screen.
 */
package ui.mcenter;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.calverio.AppConfig;
import app.calverio.GlobalApp;
import app.entity.EtpInfo;
import app.entity.PersonalInfo;

import com.zaldevel.baseclass.BaseActivity;
import com.zaldevel.commutils.CommFunClass;
import com.zaldevel.jzplatform.R;

import data.database.EtpInfoDBUtil;
import data.database.IntelligenceDBUtil;
import data.database.PersonalInfoDBUtil;
import data.database.PhotoDBUtil;

import ui.member.EtppreviewActivity;
import ui.member.PersonalpreviewActivity;

/**
 * @ClassName: MyCenterActivity 
 * @Description: (我的中心)
 */

public class MyCenterActivity extends BaseActivity {
   
    /**
     * 返回箭头的视图对象
     */
    TextView tvBack;
    /**
     * 显示用户名的视图对象
     */
    TextView tvShow_UserName;
    /**
     * 登录会员号的视图对象
     */
    TextView tvLogin_MemberNo;
    /**
     * 代理商名称的视图对象
     */
    TextView tvAgentName;
    /**
     * 用户
     */
    LinearLayout layoutUser;
    /**
     * 会员加盟
     */
    LinearLayout layoutHyjf;
    /**
     * 代理商管理
     */
    LinearLayout layoutDlsgl;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.mcenter_mycenter);
        
        GlobalApp gApp = GlobalApp.getGlobalApp();
        AppConfig appcon = gApp.GetAppConfig();
        
        tvBack = (TextView) findViewById(R.id.tvBack);
        tvBack.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {              
                finish();
            }
        });
        
        tvShow_UserName = (TextView) findViewById(R.id.tvShow_UserName);
        tvShow_UserName.setText(appcon.getShortName());
        
        tvLogin_MemberNo = (TextView) findViewById(R.id.tvLogin_MemberNo);
        tvAgentName = (TextView) findViewById(R.id.tvAgentName);
        
        // An agent flag of "0" means a plain member, so the label comes from the member rank;
        // otherwise the flag itself gives the agent level. For example, flag "2" with member
        // number 1001 shows "二级代理商(e讯号1001)". A rank other than 1 to 3, or a flag other than 0 to
        // 2, leaves the label text unchanged, but the agent row text is still set.
        if (appcon.getIsAgent().equals("0")) {
            if (appcon.getMemberRank().equals("1")) {
                tvLogin_MemberNo.setText("普通用户(e讯号" + appcon.getMemberNo() + ")");
            }else if (appcon.getMemberRank().equals("2")) {
                tvLogin_MemberNo.setText("会员用户(e讯号" + appcon.getMemberNo() + ")");
            }else if (appcon.getMemberRank().equals("3")) {
                tvLogin_MemberNo.setText("VIP用户(e讯号" + appcon.getMemberNo() + ")");
            }
            tvAgentName.setText(R.string.from_cmember_agent_apply);
        } else {
            if (appcon.getIsAgent().equals("1")) {
                tvLogin_MemberNo.setText("一级代理商(e讯号" + appcon.getMemberNo() + ")");
            }else if (appcon.getIsAgent().equals("2")) {
                tvLogin_MemberNo.setText("二级代理商(e讯号" + appcon.getMemberNo() + ")");
            }
            tvAgentName.setText(R.string.from_cmember_agent_manage);
        }
        
        layoutUser = (LinearLayout) findViewById(R.id.layoutUser);
        layoutUser.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
            	// The type and SysID are read again at click time, not taken from the appcon
            	// captured above, so the preview uses the configuration current at the moment of
            	// the tap.
            	String memberType = GlobalApp.getGlobalApp().GetAppConfig().getMemberType();
            	String mSysid     = GlobalApp.getGlobalApp().GetAppConfig().getSysID();
            	// Type "1" opens the personal preview and type "2" opens the enterprise preview;
            	// any other value makes the tap do nothing.
            	if("1".equals(memberType))
            	{
            		PersonalInfo personalInfo = PersonalInfoDBUtil.getInstance(MyCenterActivity.this).get(mSysid);
            		// When no local record exists for this SysID, the preview is still started,
            		// with a null extra and no photo list attached.
            		if(personalInfo != null)
            		{
	            		personalInfo.setPhotoList(PhotoDBUtil.getInstance(MyCenterActivity.this).getList(mSysid));
            		}
            		Intent intent = new Intent(v.getContext(), PersonalpreviewActivity.class);
	                intent.putExtra("personalInfo", personalInfo);
	                startActivity(intent);
            	}
            	if("2".equals(memberType))
            	{
            		EtpInfo etpInfo = EtpInfoDBUtil.getInstance(MyCenterActivity.this).get(mSysid);
            		if(etpInfo != null)
            		{
	            		etpInfo.setPhotoList(PhotoDBUtil.getInstance(MyCenterActivity.this).getList(mSysid));
            		
	            		etpInfo.setIntelligenceList(IntelligenceDBUtil.getInstance(MyCenterActivity.this).getList(mSysid));
            		}
            		Intent intent = new Intent(v.getContext(), EtppreviewActivity.class);
	                intent.putExtra("etpInfo", etpInfo);
	                startActivity(intent);
            	}
            }
        });
        layoutHyjf = (LinearLayout) findViewById(R.id.layoutHyjf);
        layoutHyjf.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                CommFunClass.showShortToast("暂不开通");
            }
        });
        layoutDlsgl = (LinearLayout) findViewById(R.id.layoutDlsgl);  
        // The tag is set once here and never refreshed, so a change to the agent flag only shows
        // up after the activity is created again.
        layoutDlsgl.setTag(appcon.getIsAgent());
        
        layoutDlsgl.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                if (v.getTag().equals("0")) {                    
                    Intent intent = new Intent(MyCenterActivity.this, ApplyforActivity.class);
                    startActivity(intent);
                }
                else {
                    Intent intent = new Intent(MyCenterActivity.this, AgentManageActivity.class);
                    startActivity(intent);
                }
            }
        });
    }
}
