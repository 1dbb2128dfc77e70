/*
 * Robolectric tests that open preference dialogs in a settings section, edit them through their
 * own widgets, and check what ends up in shared preferences. `open` clicks a preference and drains
 * the main looper before it takes the latest dialog. `save` presses the positive button and drains
 * the looper again, so the write has happened before `SettingsScreenTest.prefs()` is read. `find`
 * locates widgets that have no id to look up.
 */
package hu.zenveza.notifications.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Set;

import hu.zenveza.notifications.free.R;

@RunWith(RobolectricTestRunner.class)
public class PreferenceDialogsTest {

    static AlertDialog open(PreferenceActivity settings, String key) {
        settings.findPreference(key).performClick(settings.getPreferenceScreen());
        // Runs every task the click posted, so the dialog already exists when the latest one is
        // fetched.
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void save(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first, pre-order search that returns the root itself when it matches, otherwise the
     * first match among its descendants in child order, or null when none matches.
     */
    static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }

    @Test
    public void replaceRulesAddPickDeleteAndSave() throws Exception {
        PreferenceActivity settings = SettingsScreenTest.openSection("what");
        AlertDialog dialog = open(settings, "replace");
        ListView list = dialog.findViewById(R.id.listPhrases);
        EditText search = dialog.findViewById(R.id.searchText);
        EditText phrase = dialog.findViewById(R.id.etPhrase);
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.replaceText).getVisibility());

        search.setText("lol");
        phrase.setText("laughing");
        dialog.findViewById(R.id.addButton).performClick();
        // A new rule is joined as search text, arrow, phrase, and appended as the last row of the
        // list.
        assertEquals("lol→laughing", list.getAdapter().getItem(list.getCount() - 1));

        // Clicking row 0 loads that rule back into the search and phrase fields, and `picked`
        // rebuilds it from them. Deleting then clears the phrase field.
        list.performItemClick(null, 0, 0);
        String picked = search.getText() + "→" + phrase.getText();
        dialog.findViewById(R.id.deleteButton).performClick();
        assertEquals("", phrase.getText().toString());
        save(dialog);

        Set<String> stored = SettingsScreenTest.prefs().getStringSet("replace", null);
        assertTrue(stored.contains("lol→laughing"));
        assertEquals(false, stored.contains(picked));
    }

    @Test
    public void seekBarShowsItsNumberWithUnitAndStoresAnInt() throws Exception {
        PreferenceActivity settings = SettingsScreenTest.openSection("lang");
        AlertDialog dialog = open(settings, "rate");
        SeekBar bar = find(dialog.getWindow().getDecorView(), SeekBar.class);
        bar.setProgress(120);
        // The value label is taken as the second child of the seek bar's parent. With progress 120
        // it must read "120 %", while the stored value is the plain int 120.
        TextView value = (TextView) ((ViewGroup) bar.getParent()).getChildAt(1);
        assertEquals("120 %", value.getText().toString());
        save(dialog);
        assertEquals(120, SettingsScreenTest.prefs().getInt("rate", 0));
    }
}
