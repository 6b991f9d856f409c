/*
 * Shows an introduction text in one TextView. setQyjj stores the text and applies it only if the
 * view exists, and onCreateView applies the stored text, so the text can be set before or after
 * the view is created.
 */
package ui.member;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zaldevel.jzplatform.R;

public class QyjjFragment extends Fragment {

	private TextView tvQyjj;
	private String qyjj;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater
				.inflate(R.layout.fragment_qyjj, container, false);
		tvQyjj = (TextView) view.findViewById(R.id.tvQyjj);
		tvQyjj.setText(qyjj);
		return view;
	}

	// 设置企业简介
	public void setQyjj(String text) {
		qyjj = text;
		if (tvQyjj != null) {
			tvQyjj.setText(qyjj);
		}
		
	}

}
