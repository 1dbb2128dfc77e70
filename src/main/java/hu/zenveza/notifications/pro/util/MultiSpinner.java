/*
 * A Spinner whose click opens a multi-choice dialog instead of a dropdown. Checkbox state lives in
 * the selected array, which the dialog edits through onClick. The OK button cancels the dialog, so
 * onCancel runs and rebuilds a one-entry adapter holding the comma-joined selection or the
 * all-selected text, then notifies the listener. setItems must run before the spinner is clicked
 * or summarised, because items and selected are null until then.
 */
package hu.zenveza.notifications.pro.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.List;

public class MultiSpinner extends Spinner implements DialogInterface.OnCancelListener, DialogInterface.OnMultiChoiceClickListener {

	public interface SelectionListener {
        void onSelectionChanged(boolean[] selected);
    }

	private String tag = this.getClass().getSimpleName();
	private List<String> items;
	/**
	 * Parallel to items: selected[i] is true when items.get(i) is checked, and its length always
	 * equals items.size().
	 */
	private boolean[] selected;
	private String defaultText;
    /**
     * Optional display names indexed like items; when non-null they replace items in the spinner
     * text and summaries, while the dialog still lists items.
     */
    private String[] labels;
	private SelectionListener listener;

	public MultiSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void onClick(DialogInterface dialog, int which, boolean isChecked) {
		if (isChecked){
			selected[which] = true;
		}
		else {
			selected[which] = false;
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {		
		// refresh text on spinner
		StringBuffer spinnerBuffer = new StringBuffer();
        boolean hasNotSelected = false;
		// Example: items [a,b,c], selected [true,false,true], no labels gives buffer "a,c," and
		// hasNotSelected true, so the text becomes "a,c"; with all three checked, defaultText is
		// shown instead.
		for (int i = 0; i < items.size(); i++) {
            if (selected[i]) {
                if(labels == null){
                    spinnerBuffer.append(items.get(i));
                }else {
                    spinnerBuffer.append(labels[i]);
                }
                spinnerBuffer.append(",");
            }else{
                hasNotSelected = true;
            }
        }
        String spinnerText = spinnerBuffer.toString();
        if (hasNotSelected) {
            if (spinnerText.length() > 0)
                spinnerText = spinnerText.substring(0, spinnerText.length() - 1);
        }else{
            spinnerText = defaultText;
        }
		ArrayAdapter<String> adapter = new ArrayAdapter<String> (getContext(), 
				android.R.layout.simple_spinner_item, 
				new String[] {spinnerText});
		setAdapter(adapter);
		if(listener!= null) {
            listener.onSelectionChanged(selected);
        }
	}

	@Override
	public boolean performClick() {
        try {
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		// The same selected array supplies the initial checks, so the dialog reopens showing the
		// current selection.
		builder.setMultiChoiceItems(items.toArray(new CharSequence[items.size()]), selected, this);
		builder.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// cancel rather than dismiss, so the registered OnCancelListener
						// (onCancel) handles OK and back or outside taps alike.
						dialog.cancel();
					}
				});
		builder.setOnCancelListener(this);
		builder.show();
        } catch (Exception e){}
		// super.performClick is never called, so the normal dropdown never opens; dialog failures
		// are swallowed and the click still counts as handled.
		return true;
	}

    /**
     *
     * @param items All possible values with names visible for the user
     * @param selection which of the possible values are selected (values, not labels if labels differ from values)
     * @param allText text displayed when all values are selected
     * @param listener SelectionListener implementation
     * @param labels if not null then these are the labels the user sees instead of the values.
     */
	public void setItems(List<String> items, List<String> selection, String allText,
						 SelectionListener listener, String[] labels) {
		this.items = items;
		this.defaultText=allText;
		this.listener = listener;
        this.labels = labels;
		// An entry is checked when selection contains either its value or its label at the same
		// index.
		selected = new boolean[this.items.size()];
		boolean isEverythingSelected = true;
		for (int i = 0; i < selected.length; i++){
			if (selection.contains(items.get(i)) || (labels != null && selection.contains(labels[i])))
				selected[i] = true;
			else {
				selected[i] = false;
				isEverythingSelected = false;
			}
		}

		// allText is shown only when every entry is checked; otherwise the joined selection string
		// is used.
		if (isEverythingSelected == false){
			allText = null; //selection differs from items
		}

		if (allText == null){
			// set text on spinner
			StringBuffer spinnerBuffer = new StringBuffer();
			spinnerBuffer.append(getSelectedItemsString());

            String spinnerText = spinnerBuffer.toString();
			ArrayAdapter<String> adapter = new ArrayAdapter<String> (getContext(), 
					android.R.layout.simple_spinner_item, 
					new String[] {spinnerText});
	        setAdapter(adapter);
		}
		else {
			ArrayAdapter<String> adapter = new ArrayAdapter<String> (getContext(), 
					android.R.layout.simple_spinner_item, 
					new String[] {allText});
	        setAdapter(adapter);
		}
	}

    /**
     * Joins the labels (or items) of the checked entries with commas and strips the trailing
     * comma; returns "" when none are checked.
     */
    public String getSelectedItemsString(){
        StringBuffer spinnerBuffer = new StringBuffer();
        for (int i = 0; i < selected.length; i++) {
            if(selected[i] == true){
                spinnerBuffer.append(labels == null?items.get(i)+",":labels[i]+",");
            }
        }
        String result = spinnerBuffer.toString();
        if (result.endsWith(",") ){
            result = result.substring(0, result.length()-1);
        }
        return result;
    }

    /**
     * Like getSelectedItemsString, but returns allText when all entries or none are checked. For
     * example, [true,true] or [false,false] gives allText, while [true,false] gives the first
     * label.
     */
    public String getSummary(String allText){
        StringBuffer spinnerBuffer = new StringBuffer();
        Boolean isEverythingSelected = true;
        for (int i = 0; i < selected.length; i++) {
            if(selected[i] == true){
                spinnerBuffer.append(labels == null?items.get(i)+",":labels[i]+",");
            }else{
                isEverythingSelected = false;
            }
        }
        String result = spinnerBuffer.toString();
        if (result.endsWith(",") ){
            result = result.substring(0, result.length()-1);
        }
        return isEverythingSelected || result.isEmpty()?allText:result;
    }
}
