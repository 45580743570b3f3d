/*
 * Collects static helpers with no shared state: a lookup of the running process entry, lenient int
 * parsing, moving dates to the start or end of their day in the default time zone, and reading or
 * writing whole files. The day helpers all go through clearTime, which changes the calendar it is
 * given.
 */
package app.attrs;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Process;

import com.obnomex.pdf.interactive.InteractiveObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Small helpers: day boundaries of dates, number parsing, the current process, JSON files. */
public final class DateUtils2 {

    private DateUtils2() {
    }

    // ---- process

    /** @return the process entry of this process (built from the process name if the system lists none) */
    public static ActivityManager.RunningAppProcessInfo getProcessInfo(Context ctx) {
        // The system's list is searched by pid. A missing service, a null list or any exception
        // falls back to a built entry.
        int pid = Process.myPid();
        try {
            ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> list = am == null ? null : am.getRunningAppProcesses();
            if (list != null) {
                for (ActivityManager.RunningAppProcessInfo info : list) {
                    if (info.pid == pid) return info;
                }
            }
        }
        catch (Throwable t) {
            // fall through
        }
        String name = null;
        // Application.getProcessName exists from API 28 (P) on. Before that, or when it gives
        // null, the package name is used, which is the main process's default name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) name = Application.getProcessName();
        if (name == null) name = ctx.getPackageName();
        // The built entry has no package list; only its name and pid are filled.
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo(name, pid, null);
        return info;
    }

    public static ActivityManager.RunningAppProcessInfo getCurrentProcess(Context ctx) {
        return getProcessInfo(ctx);
    }

    // ---- numbers

    public static int parseInt(String s, int defaultValue) {
        if (s == null) return defaultValue;
        try {
            // Surrounding spaces are ignored: " 42 " gives 42, while "4.2" or "abc" give
            // defaultValue.
            return Integer.parseInt(s.trim());
        }
        catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    // ---- day boundaries

    /** Sets the time of day of the calendar to 00:00:00.000. */
    public static Calendar clearTime(Calendar cal) {
        // The fields are set on the caller's calendar, which is also returned; its date and time
        // zone stay. For example, 14:35:12.250 becomes 00:00:00.000 of the same day.
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal;
    }

    /**
     * truncateTime, normalizeCalendar and setDefaultDate do the same as clearTime.
     */
    public static Calendar truncateTime(Calendar cal) {
        return clearTime(cal);
    }

    public static Calendar normalizeCalendar(Calendar cal) {
        return clearTime(cal);
    }

    public static Calendar setDefaultDate(Calendar cal) {
        return clearTime(cal);
    }

    /** @return the start of the calendar's day */
    public static Date fromCalendar(Calendar cal) {
        // The passed calendar is changed as well as read.
        return clearTime(cal).getTime();
    }

    /** @return the date at 00:00:00.000 of its day */
    public static Date startOfDay(Date date) {
        if (date == null) return null;
        // A fresh calendar in the default zone is used, so the caller's Date is left untouched. A
        // null date returns null here, unlike in stripTime.
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return clearTime(cal).getTime();
    }

    /**
     * toStartOfDay and truncateToDay behave as startOfDay, including on null.
     */
    public static Date toStartOfDay(Date date) {
        return startOfDay(date);
    }

    /** @return the date at 00:00:00.000 of its day; a null date throws, as Calendar.setTime does */
    public static Date stripTime(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return clearTime(cal).getTime();
    }

    public static Date truncateToDay(Date date) {
        return startOfDay(date);
    }

    /** @return the date at 23:59:59.999 of its day */
    public static Date toEndOfDay(Date date) {
        if (date == null) return null;
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // Gives the last millisecond of the day, so 09:10 becomes 23:59:59.999 of the same day. A
        // range from startOfDay to toEndOfDay therefore covers every instant of that day.
        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.SECOND, 59);
        cal.set(Calendar.MILLISECOND, 999);
        return cal.getTime();
    }

    // ---- files and JSON

    public static String readFile(File file, String charset) throws IOException {
        // The whole file is buffered in memory, and the stream is closed in finally even when
        // reading fails.
        InputStream in = new FileInputStream(file);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            // An unknown charset name throws UnsupportedEncodingException, which is an
            // IOException.
            return out.toString(charset);
        }
        finally {
            in.close();
        }
    }

    /** @return the objects' JSON forms (InteractiveObject.toJson) in a JSON array */
    public static JSONArray toJsonArray(List<InteractiveObject> objects) {
        JSONArray arr = new JSONArray();
        // A null list gives an empty array. Objects whose toJson returns null are left out, so
        // array indexes may not match list positions.
        if (objects == null) return arr;
        for (InteractiveObject obj : objects) {
            JSONObject json = obj.toJson();
            if (json != null) arr.put(json);
        }
        return arr;
    }

    /** Writes the object's state (getExtraSpecData) as UTF-8 JSON to the file; nothing if it has none. */
    public static void writeJson(File file, InteractiveObject obj) throws IOException, JSONException {
        JSONObject data = obj.getExtraSpecData();
        // With no data, no file is created or changed.
        if (data == null) return;
        // An existing file is overwritten, not appended to.
        OutputStream out = new FileOutputStream(file);
        try {
            out.write(data.toString().getBytes("UTF-8"));
        }
        finally {
            out.close();
        }
    }
}
