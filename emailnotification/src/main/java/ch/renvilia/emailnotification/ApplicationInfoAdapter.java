/*
 * Fills a single-choice list with installed apps. The base adapter builds and recycles each row,
 * and then the row's text is replaced with the label that the PackageManager gives for that app.
 */
package ch.renvilia.emailnotification;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Rows of the dialog that chooses the Email app: each app's label.
 */
public class ApplicationInfoAdapter extends ArrayAdapter<ApplicationInfo> {

	private PackageManager packageManager;

	public ApplicationInfoAdapter(Context context, List<ApplicationInfo> apps, PackageManager packageManager) {
		super(context, android.R.layout.simple_list_item_single_choice, apps);
		this.packageManager = packageManager;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The root of the single-choice layout is a TextView, so the view the base adapter returns
		// can be cast and given the label.
		TextView view = (TextView) super.getView(position, convertView, parent);
		view.setText(packageManager.getApplicationLabel(getItem(position)));
		return view;
	}
}
