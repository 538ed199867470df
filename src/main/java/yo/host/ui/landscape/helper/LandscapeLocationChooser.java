/*
 * Builds a single-choice dialog offering two places to show a landscape: the city name at index 0
 * and current location at index 1. A tap stores the index in selected and records in changed
 * whether it differs from the opening index. It then dispatches selectionEvent, runs the optional
 * callback and dismisses. isCityOption and isCurrentLocationOption read selected, and show reopens
 * the dialog on the last choice.
 */
package yo.host.ui.landscape.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import rs.lib.event.Signal;
import rs.lib.locale.Translator;
import rs.lib.ui.PropertyItem;

import yo.app.R;

public class LandscapeLocationChooser {
	/**
	 * Index into getOptions: 0 is the city, 1 is current location.
	 */
	public int selected = 0;
	/**
	 * Reset to false each time a dialog is built and set only by a tap, so a cancelled dialog
	 * leaves it false.
	 */
	public boolean changed;
	public Signal selectionEvent = new Signal();
	public String cityName;

	public LandscapeLocationChooser(String cityName) {
		this.cityName = cityName;
	}

	public AlertDialog show(Activity activity, Runnable callback) {
		return showDialog(activity, this.selected, callback);
	}


	public AlertDialog showDialog(Activity activity, final int selectedIndex, final Runnable callback) {
		// Set before building, so dismissing without a tap leaves selected equal to selectedIndex.
		this.selected = selectedIndex;
		this.changed = false;
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(Translator.translate("Where to show the landscape?"));

		List<PropertyItem> list = new ArrayList<PropertyItem>();
		CharSequence[] options = getOptions();
		for (int i = 0; i < options.length; i++) {
			PropertyItem item = new PropertyItem(Integer.toString(i), options[i].toString());
			list.add(item);
			// Only the current location option carries a summary line.
			if (i == 1) {
				item.summary = Translator.translate("Keep the landscape while moving between cities");
			}
			// checked only sets each row's radio state; a tap dismisses the dialog instead of
			// updating it.
			item.checked = (i == this.selected);
		}

		final LayoutInflater inflater = (LayoutInflater)activity.getSystemService("layout_inflater");
		ArrayAdapter<PropertyItem> adapter = new ArrayAdapter<PropertyItem>(activity, R.layout.checked_property_view_layout, list) {
			@NonNull
			public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
				if (convertView == null) {
					convertView = inflater.inflate(R.layout.checked_property_view_layout, parent, false);
				}
				int leftPadding = activity.getResources().getDimensionPixelSize(R.dimen.dialog_item_radio_left_margin);
				int rightPadding = activity.getResources().getDimensionPixelSize(R.dimen.triple_content_margin);
				int verticalPadding = activity.getResources().getDimensionPixelSize(R.dimen.half_content_margin);
				// Padding and every field are rewritten on each call, so a recycled row keeps
				// nothing from the item it showed before.
				convertView.setPadding(leftPadding, verticalPadding, rightPadding, verticalPadding);

				PropertyItem item = getItem(position);

				TextView titleView = convertView.findViewById(R.id.title);
				titleView.setText(item.title);

				String summary = item.summary != null ? item.summary : "";
				TextView summaryView = convertView.findViewById(R.id.summary);
				summaryView.setText(Html.fromHtml(summary));
				// Visibility checks the original summary, so the city row, whose summary is null,
				// hides its summary view.
				summaryView.setVisibility(TextUtils.isEmpty(item.summary) ? View.GONE : View.VISIBLE);

				RadioButton radioView = convertView.findViewById(R.id.radio);
				radioView.setChecked(item.checked);
				// The radio takes no clicks or focus, so taps reach the row and the single-choice
				// listener below.
				radioView.setClickable(false);
				radioView.setFocusable(false);

				convertView.setTag(item);
				return convertView;
			}
		};
		builder.setSingleChoiceItems(adapter, selectedIndex, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Compared with the opening index: opened on 0, tapping 1 sets changed true and
				// selected 1; tapping 0 again leaves changed false.
				LandscapeLocationChooser.this.changed = (selectedIndex != which);
				LandscapeLocationChooser.this.selected = which;
				// The event and callback run before dismissal, and both see the updated selected
				// and changed.
				LandscapeLocationChooser.this.selectionEvent.dispatch(null);
				if (callback != null) {
					callback.run();
				}
				dialog.dismiss();
			}
		});
		// The dialog is created but not shown; the caller must show it.
		return builder.create();
	}

	public CharSequence[] getOptions() {
		return new CharSequence[] { this.cityName, Translator.translate("Current Location") };
	}

	public boolean isCityOption() {
		return this.selected == 0;
	}
	
	public boolean isCurrentLocationOption() {
		return this.selected == 1;
	}
}
