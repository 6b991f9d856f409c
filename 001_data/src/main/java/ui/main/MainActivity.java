/*
 * Builds the app's main screen: a TabHost with four tabs (home, sections, friends, personal
 * centre), each shown from a content view in the main layout, driven by a row of bottom
 * RadioButtons. onCreate sets the layout, registers the tabs, then wires the buttons. Each button
 * switches the TabHost by the same tag string it was registered under and sets the checked state
 * of all four buttons itself. The mycenter button's top icon is replaced with a different drawable
 * after wiring.
 */
package ui.main;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TabHost;

import com.zaldevel.forum.R;

/**
 * 应用主界面
 */
public class MainActivity extends FragmentActivity{

	/**
	 * Shared by initTabHost, which creates it, and the click listeners from initTabButton, which
	 * switch it by tag.
	 */
	private TabHost tabHost;
	private RadioButton rbTabHome,rbTabSections,rbTabMyfriend,rbTabMycenter;

	long firstTime=0;  
	
	
	@Override
	@SuppressLint("HandlerLeak")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.main);

		// initTabHost must run first, because every button listener reads tabHost when it is
		// clicked.
		initTabHost();
		initTabButton();
	}

	public void initTabHost()
	{
		Resources res = getResources(); // Resource object to get Drawables
		tabHost = (TabHost) findViewById(android.R.id.tabhost); // The activity TabHost
        
        // A TabHost looked up with findViewById must be set up before addTab, or adding a tab
        // fails.
        tabHost.setup();
        tabHost
			 .addTab(tabHost
					 .newTabSpec("home")
					 .setIndicator(res.getText(R.string.str_bottom_home_title),
					 	res.getDrawable(R.drawable.bottom_menu_home_img))
					 .setContent(R.id.TabHome));
        tabHost
			 .addTab(tabHost
					 .newTabSpec("sections")
					 .setIndicator(res.getText(R.string.str_bottom_sections_title),
					 	res.getDrawable(R.drawable.bottom_menu_sections_img))
					 .setContent(R.id.TabSections));
        tabHost
			 .addTab(tabHost
					 .newTabSpec("myfriend")
					 .setIndicator(res.getText(R.string.str_bottom_myfriend_title),
					 	res.getDrawable(R.drawable.bottom_menu_myfriend_img))
					 .setContent(R.id.TabMyfriend));
        tabHost
			 .addTab(tabHost
					 .newTabSpec("mycenter")
					 .setIndicator(res.getText(R.string.str_bottom_mycenter_title),
					 	res.getDrawable(R.drawable.bottom_menu_mycenter_img))
					 .setContent(R.id.TabMycenter));
        
        // The tag strings "home", "sections", "myfriend" and "mycenter" are the keys the bottom
        // buttons use, so renaming one here means renaming it in initTabButton too.
        tabHost.setCurrentTabByTag("home");  
	}
	
	/**
	 * 绑定底菜单的事件
	 */
	@SuppressWarnings("deprecation")
	public void initTabButton()
	{
		rbTabHome = (RadioButton) findViewById(R.id.rbTabHome);
		// Each listener refers to all four RadioButton fields, some assigned further down; this
		// works because clicks can only arrive after this method has assigned every field.
		rbTabHome.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				tabHost.setCurrentTabByTag("home");
				// The checked state of all four buttons is set by hand, one line per button, so
				// adding a tab means adding a line to every listener.
				rbTabHome.setChecked(true);
				rbTabSections.setChecked(false);
				rbTabMyfriend.setChecked(false);
				rbTabMycenter.setChecked(false);
			}});
		
		rbTabSections = (RadioButton) findViewById(R.id.rbTabSections);
		rbTabSections.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				tabHost.setCurrentTabByTag("sections");
				rbTabHome.setChecked(false);
				rbTabSections.setChecked(true);
				rbTabMyfriend.setChecked(false);
				rbTabMycenter.setChecked(false);
			}});
		
		rbTabMyfriend = (RadioButton) findViewById(R.id.rbTabMyfriend);
		rbTabMyfriend.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				tabHost.setCurrentTabByTag("myfriend");
				rbTabHome.setChecked(false);
				rbTabSections.setChecked(false);
				rbTabMyfriend.setChecked(true);
				rbTabMycenter.setChecked(false);
			}});
		
		rbTabMycenter = (RadioButton) findViewById(R.id.rbTabMycenter);
		rbTabMycenter.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				tabHost.setCurrentTabByTag("mycenter");
				rbTabHome.setChecked(false);
				rbTabSections.setChecked(false);
				rbTabMyfriend.setChecked(false);
				rbTabMycenter.setChecked(true);
			}});
		
		Drawable drawableMycenter=getResources().getDrawable(R.drawable.bottom_menu_mycenter_img_new);  
		// setCompoundDrawables draws with the drawable's current bounds, so they are set to its
		// minimum size first; without this the icon could draw with zero size.
		drawableMycenter.setBounds(0,0,drawableMycenter.getMinimumWidth(),drawableMycenter.getMinimumHeight());  
		rbTabMycenter.setCompoundDrawables(null, drawableMycenter, null,null);  
		
	}
}
