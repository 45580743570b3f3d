/*
 * Compares dotted version strings and shows a licences dialog. parseVersion splits a string on
 * dots into a VersionNumber and turns missing or non-numeric parts into 0; compareVersions then
 * compares major, minor and patch in that order. showLicences joins two pairs of string arrays,
 * names and asset paths, into an expandable list. There each licence name expands to one row
 * showing the asset's text, which LicenseAdapter loads only when a row is bound and caches per
 * path.
 */
package com.obnomex.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import de.tortador.pnpdigital.R;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class VersionUtils {

    /**
     * Compares two version strings in the form "major.minor.patch" and returns an
     * integer describing the comparison result.
     *
     * @param version1 the first version string
     * @param version2 one to compare with version1
     * @return '1' if version1 is lower than version2, '-1'
     * if it is higher and '0' if they are equal.
     */
    public static int compareVersions(String version1, String version2) {
        // Example: "1.2" against "1.10.0" parses to 1.2.0 and 1.10.0; majors match and 2 < 10, so
        // the result is 1. Parts are compared as numbers, not as text.
        VersionNumber v1 = parseVersion(version1);
        VersionNumber v2 = parseVersion(version2);

        if (v1.major == v2.major && v1.minor == v2.minor && v1.patch == v2.patch) {
            return 0;
        }

        if (v1.major < v2.major) {
            return 1;
        }

        if (v1.major == v2.major && v1.minor < v2.minor) {
            return 1;
        }

        if (v1.major == v2.major && v1.minor == v2.minor && v1.patch < v2.patch) {
            return 1;
        }

        // Reached only when version1 is higher in the first part that differs.
        return -1;
    }

    public static void showLicences(Context context) {
        View licencesView = LayoutInflater.from(context).inflate(R.layout.licences_dialog, null);
        ExpandableListView listView = (ExpandableListView) licencesView.findViewById(R.id.licencesDialogListView);
        LicenseAdapter adapter = new LicenseAdapter(context);

        // count holds licence names and texts holds asset paths; entry i of one belongs with entry
        // i of the other.
        ArrayList<String> count = new ArrayList<>(Arrays.asList(context.getResources().getStringArray(R.array.licencesName)));
        ArrayList<String> texts = new ArrayList<>(Arrays.asList(context.getResources().getStringArray(R.array.licencesFullText)));

        ArrayList<String> addCount = new ArrayList<>(Arrays.asList(context.getResources().getStringArray(R.array.additionalLicencesName)));
        ArrayList<String> addTexts = new ArrayList<>(Arrays.asList(context.getResources().getStringArray(R.array.additionalLicencesFullText)));

        // The additional licences are appended only when both of their arrays are non-empty.
        if (!addCount.isEmpty() && !addTexts.isEmpty()) {
            for (int i = 0; i < addCount.size() || i < addTexts.size(); i++) {
                count.add(addCount.get(i));
                texts.add(addTexts.get(i));
            }
        }
        adapter.names = count;
        adapter.texts = texts;
        listView.setAdapter(adapter);
        // The OK button has no listener, so it only dismisses the dialog.
        new AlertDialog.Builder(context).setView(licencesView).setPositiveButton(R.string.ok, null).show();
    }

    static class LicenseAdapter extends BaseExpandableListAdapter {
        ArrayList<String> names;
        ArrayList<String> texts;
        /**
         * Maps an asset path to its text for the life of the adapter.
         */
        Map<String, String> textCache = new HashMap<>();

        public LicenseAdapter(Context context) {
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            // Returns the asset path, not the loaded text.
            return texts.get(groupPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // Packs the group into the high 32 bits and the child into the low ones; group 2,
            // child 0 gives 8589934592.
            return ((long) groupPosition << 32) | childPosition;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // The row layout's root must be a TextView, because it is cast directly.
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.license_dialog_text_item, parent, false);
            }

            TextView textView = (TextView) convertView;
            final String path = texts.get(groupPosition);
            String text = textCache.get(path);

            // A failed read is cached as null, which get cannot tell apart from a missing entry,
            // so that path is read again on the next bind.
            if (text == null) {
                AssetManager assets = parent.getContext().getApplicationContext().getAssets();
                InputStream is = null;

                try {
                    is = assets.open(path);

                    BufferedReader reader = new BufferedReader(new InputStreamReader(is, "utf-8"));
                    String line;
                    StringBuilder data = new StringBuilder();

                    while ((line = reader.readLine()) != null) {
                        data.append(line).append('\n');
                    }

                    text = data.toString();
                } catch (Throwable t) {
                    text = null;
                    Log.e(ShareUtils.TAG, "Error reading text asset: " + path, t);
                } finally {
                    try {
                        is.close();
                    } catch (Throwable t2) {
                    }
                }

                textCache.put(path, text);
            }

            textView.setText(text);

            return convertView;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // Every group has exactly one child: the full licence text.
            return 1;
        }

        @Override
        public Object getGroup(int groupPosition) {
            return names.get(groupPosition);
        }


        @Override
        public int getGroupCount() {
            return names.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.licenses_dialog_header_item, parent, false);
            }

            TextView textView = (TextView) convertView;
            textView.setText(names.get(groupPosition));

            return convertView;
        }

        @Override
        public boolean hasStableIds() {
            // Ids come from positions, and the lists are set once before the adapter is attached.
            return true;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return false;
        }
    }

    /**
     * Example: "2.x.5.7" gives major 2, minor 0 (the NumberFormatException is caught), patch 5,
     * and the fourth part is ignored. An empty string splits to one empty part and gives 0.0.0,
     * and "1.2." gives 1.2.0, because split drops trailing empty parts.
     */
    public static VersionNumber parseVersion(String number) {
        VersionNumber version = new VersionNumber();
        String[] splitArray = number.split("\\.");

        if (splitArray.length > 0) {

            for (int i = 0; i < splitArray.length; i++) {
                if (i == 0) {
                    try {
                        version.major = Integer.parseInt(splitArray[i]);
                    } catch (ArrayIndexOutOfBoundsException | NumberFormatException e) {
                        version.major = 0;
                    }
                } else if (i == 1) {
                    try {
                        version.minor = Integer.parseInt(splitArray[i]);
                    } catch (ArrayIndexOutOfBoundsException | NumberFormatException e) {
                        version.minor = 0;
                    }
                } else if (i == 2) {
                    try {
                        version.patch = Integer.parseInt(splitArray[i]);
                    } catch (ArrayIndexOutOfBoundsException | NumberFormatException e) {
                        version.patch = 0;
                    }
                }
            }
        } else {
            version.major = 0;
            version.minor = 0;
            version.patch = 0;
        }

        return version;
    }

}
