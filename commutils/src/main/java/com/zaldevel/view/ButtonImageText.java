/*
 * Clickable, focusable horizontal layout that centers an image followed by a text, both built from
 * the same XML attribute set as the layout, so each child reads the attributes it understands from
 * that one tag.
 */
package com.zaldevel.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zaldevel.commutils.R;

public class ButtonImageText extends LinearLayout {
	private ImageView imageViewbutton ;
	private TextView textView;

	public ButtonImageText(Context context,AttributeSet attributeSet) {
		super(context,attributeSet);

		// 获取自定的各种属性
		TypedArray typeArray = context.obtainStyledAttributes(attributeSet,
				R.styleable.ButtonImageText);
		// text偏移
		int PaddingLeft = typeArray.getInt(0, 25);
		// 关闭资源
		typeArray.recycle();
		//设置
		imageViewbutton  = new ImageView(context, attributeSet);
		imageViewbutton.setPadding(0, 0, 0, 0);
		
	    textView = new TextView(context, attributeSet);
        textView.setGravity(Gravity.CENTER_HORIZONTAL);
        // The text's left padding, in pixels, comes from index 0 of the ButtonImageText styleable
        // and is 25 when unset.
        textView.setPadding(PaddingLeft, 0, 0, 0);
		
		
		//控件设置
		setClickable(true);  
        setFocusable(true);  
        setGravity(Gravity.CENTER);// 设置显示位置
        setOrientation(LinearLayout.HORIZONTAL);//显示方式
        //添加控件元素
        addView(imageViewbutton );
        addView(textView);
		
        
	}
}
