/*
 * Turns a Serializable object into a Base64 string and back, and keeps such strings in files of
 * the app's private files directory (read.dat, exceptions.dat).
 */
package hu.zenveza.notifications.pro.util;

import android.content.Context;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class SerializeObject {

    // returns null if the object cannot be serialized
    public static String serialize(Object object) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(object);
            out.close();
            return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
        } catch (Exception e) {
            return null;
        }
    }

    // returns null if the string holds no serialized object
    public static Object deserialize(String data) {
        try {
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(data, Base64.NO_WRAP)));
            Object object = in.readObject();
            in.close();
            return object;
        } catch (Exception e) {
            return null;
        }
    }

    // returns null if the file is missing or unreadable
    public static String readFromFile(Context context, String file) {
        try {
            FileInputStream in = context.openFileInput(file);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0)
                bytes.write(buffer, 0, n);
            in.close();
            return bytes.toString("UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    public static void writeToFile(Context context, String data, String file) {
        try {
            FileOutputStream out = context.openFileOutput(file, Context.MODE_PRIVATE);
            out.write(data.getBytes("UTF-8"));
            out.close();
        } catch (Exception e) {
        }
    }
}
