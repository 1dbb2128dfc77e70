/*
 * Tests cover sharing and importing trigger tables. The first sends shared text to this package
 * and checks that it opens ImportTriggers. In this edition that screen offers an upgrade: replace
 * is hidden, keep becomes a go-Pro button that opens a VIEW intent, and the database stays empty.
 * The second stores three triggers, checks the exact text dumpTable produces, and feeds
 * importTriggers well-formed, malformed and partial tables in several modes.
 */
package hu.zenveza.notifications.pro.triggers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import hu.zenveza.notifications.free.R;

@RunWith(RobolectricTestRunner.class)
public class ImportTriggersTest {

    @Test
    public void sharedTextOpensUpgradeOffer() {
        Application app = RuntimeEnvironment.getApplication();
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").setPackage(app.getPackageName())
                .putExtra(Intent.EXTRA_TEXT, "{[10]\n[2|+Home||||||||car=a|5]}");
        ResolveInfo target = app.getPackageManager().resolveActivity(send, 0);
        assertEquals(ImportTriggers.class.getName(), target.activityInfo.name);
        ImportTriggers imp = Robolectric.buildActivity(ImportTriggers.class, send).setup().get();
        assertEquals(app.getString(R.string.import_free_upgrade), ((TextView) imp.findViewById(R.id.text)).getText().toString());
        assertEquals(View.GONE, imp.findViewById(R.id.replace).getVisibility());
        Button keep = imp.findViewById(R.id.keep);
        assertEquals(app.getString(R.string.b_gopro), keep.getText().toString());
        keep.performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(imp).getNextStartedActivity().getAction());
        TriggerDatabase db = new TriggerDatabase(app);
        assertEquals(0, db.queryAll().getCount());
        db.close();
    }

    @Test
    public void importTriggersParsesExportedTable() {
        TriggerDatabase db = new TriggerDatabase(RuntimeEnvironment.getApplication());
        Trigger a = new Trigger();
        // status -2 and summary 5 come back as the first and last fields of the dumped row.
        a.status = -2;
        a.wifi = "+Home";
        a.day = "Mo";
        a.settings = "car=a,show=si";
        a.summary = 5;
        db.insert(a);
        Trigger b = new Trigger();
        b.bt = "+Any audio device";
        db.insert(b);
        Trigger easy = new Trigger();
        easy.power = "+Plugged in";
        // The easy trigger does not appear in dumpTable(false), so the expected table has only two
        // rows.
        easy.easy = true;
        db.insert(easy);
        String blob = db.dumpTable(false);
        // Empty fields stay as nothing between pipes; trigger b keeps the default status 1 and
        // summary -1 in its row.
        assertEquals("{[10]\n[-2|+Home||||||Mo|car=a,show=si|5]\n[1||+Any audio device|||||||-1]}", blob);

        // Text around the table is skipped; the two rows between the braces are counted.
        assertEquals(2, db.importTriggers(0, "shared:\n" + blob + "\nbye"));
        assertEquals(0, db.importTriggers(0, "no table"));
        // A non-numeric header yields 0 even though a row follows it.
        assertEquals(0, db.importTriggers(0, "{[x]\n[1|2]}"));
        // The short row "[1|2]" is dropped while the well-formed row before it counts, giving 1.
        assertEquals(1, db.importTriggers(0, "{[10]\n[1|+A||||||||-1]\n[1|2]}"));

        // After mode 2 the table holds three rows: the two imported plus one more.
        assertEquals(2, db.importTriggers(2, blob));
        assertEquals(3, db.queryAll().getCount());
        // Mode 1 adds both rows on top, taking the count from 3 to 5.
        assertEquals(2, db.importTriggers(1, blob));
        assertEquals(5, db.queryAll().getCount());
        // Row 6 is a copy of trigger a with every field kept, including the null bt.
        Trigger copy = db.findById(6);
        assertEquals(-2, copy.status);
        assertEquals("+Home", copy.wifi);
        assertEquals(null, copy.bt);
        assertEquals("Mo", copy.day);
        assertEquals("car=a,show=si", copy.settings);
        assertEquals(5, copy.summary);
        // Strips the 5-character "{[10]" header and the closing brace, so the dump must list the
        // two imported rows twice and still leave out the easy trigger.
        String rows = blob.substring(5, blob.length() - 1);
        assertEquals("{[10]" + rows + rows + "}", db.dumpTable(false));
        db.close();
    }
}
