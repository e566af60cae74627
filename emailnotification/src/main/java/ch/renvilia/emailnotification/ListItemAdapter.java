package ch.renvilia.emailnotification;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.io.File;
import java.util.List;

/**
 * Rows of the folder list: a separator row per account, then a checkable row per folder. Each
 * row's view carries its ListItem as tag.
 */
public class ListItemAdapter extends ArrayAdapter<ListItem> {

	private String emailSharedPrefsPath;

	public ListItemAdapter(Context context, List<ListItem> listItems, String emailSharedPrefsPath) {
		super(context, R.layout.main_listitem, listItems);
		this.emailSharedPrefsPath = emailSharedPrefsPath;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ListItem c = getItem(position);
		LayoutInflater inflater = LayoutInflater.from(getContext());
		TextView view;

		if (c.isSeparator()) {
			view = (TextView) inflater.inflate(R.layout.main_listitem_separator, parent, false);
			view.setText(c.getEmailAddress() == null ? c.getDisplayName() : String.format(
					getContext().getString(R.string.listitem_separator_account),
					c.getDisplayName(), c.getEmailAddress()));
		} else {
			CheckBox ck = (CheckBox) inflater.inflate(R.layout.main_listitem, parent, false);
			ck.setText(c.getFolders() + c.getDisplayName());

			if (PrefStore.getUseOldDatabaseMethod(getContext())) {
				// the old method creates and removes the folder's prefs file
				ck.setChecked(new File(String.format(
						getContext().getString(R.string.email_shared_prefs_folder_xml),
						emailSharedPrefsPath, c.getEmailAddress(), c.getPersistentId())).exists());
			} else {
				ck.setChecked(c.isNotificationEnabled());
			}
			view = ck;
		}

		view.setTag(c);
		return view;
	}
}
