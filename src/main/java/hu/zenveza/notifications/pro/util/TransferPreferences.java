/*
 * Receiver that, on any non-null broadcast, sends a copy of every entry in the default
 * SharedPreferences to the fixed pro package as a "prefs" extra. It sends only when that package
 * is signed with the same certificate as this app.
 */
package hu.zenveza.notifications.pro.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.preference.PreferenceManager;

import java.io.Serializable;

public class TransferPreferences extends BroadcastReceiver {
    private Handler handler = new Handler();
    public void onReceive(Context context, Intent intent){
        if(intent == null)
            return;
        // checkSignatures returns SIGNATURE_MATCH only when both packages are installed and signed
        // alike; in any other case nothing is sent.
        if (context.getPackageManager().checkSignatures(context.getPackageName(),
                "hu.zenveza.notifications.pro") != PackageManager.SIGNATURE_MATCH)
            return;
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        final Intent transfer = new Intent();
        transfer.setPackage("hu.zenveza.notifications.pro");
        transfer.setAction("hu.zenveza.notifications.TransferPreferences");
        // setPackage limits delivery to the pro package; the cast succeeds only if the map
        // returned by getAll is Serializable.
        transfer.putExtra("prefs", (Serializable) prefs.getAll());
        context.sendBroadcast(transfer);
    }
}
