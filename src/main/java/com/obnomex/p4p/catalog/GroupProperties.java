/*
 * Wraps a group's raw properties JSON object and answers typed lookups on it with a default for
 * each key, so absent keys never throw. fromJson keeps the object for later reads and parses the
 * print subscription ids once into an array. toJsonString hands the same object back as text for
 * serialization. The alias getters at the end forward to the primary ones, so both names give the
 * same answer.
 */
package com.obnomex.p4p.catalog;

import com.obnomex.p4p.AppSession;

import org.json.JSONObject;

public class GroupProperties {
  private JSONObject json;
  private String[] printAboIds;

  /**
   * Prefers printAboMultipleId split on ';' ("a;b" gives two ids), else wraps a non-empty
   * printAboId as one id. An empty value gives an empty array, and so does any exception, such as
   * getString throwing when neither key is present. Every path sets the array, so getPrintAboIds
   * does not return null after this.
   */
  public static GroupProperties fromJson(JSONObject json) {
    GroupProperties groupProperties = new GroupProperties();
    groupProperties.json = json;
    try {
      if (json.has("printAboMultipleId")) {
        String multi = json.getString("printAboMultipleId");
        if (multi.length() > 0) {
          groupProperties.printAboIds = multi.split(";");
        } else {
          groupProperties.printAboIds = new String[]{};
        }
      } else {
        String single = json.getString("printAboId");
        if (single.length() > 0) {
          groupProperties.printAboIds = new String[]{single};
        } else {
          groupProperties.printAboIds = new String[]{};
        }
      }
    } catch (Exception e) {
      groupProperties.printAboIds = new String[]{};
    }
    return groupProperties;
  }

  public String toJsonString() {
    return json.toString();
  }

  public boolean getBoolean(String property, boolean defaultValue) {
    return json.optBoolean(property, defaultValue);
  }

  public String getExternalId() {
    return json.optString("externalId", null);
  }

  /** The edition id the print-subscription login lists among its editions. */
  public String getId() {
    return json.optString("id", null);
  }

  public boolean isPageByPageDownload() {
    return json.optBoolean("pageByPageDownload", false);
  }

  public boolean isPdfLandscape50zoom() {
    return json.optBoolean("pdfLandscape50zoom", false);
  }

  /**
   * Unlike the other zoom and email flags, this one defaults to true when the key is absent.
   */
  public boolean isPdfPortrait50zoom() {
    return json.optBoolean("pdfPortrait50zoom", true);
  }

  public boolean isSendPageViaEmail() {
    return json.optBoolean("sendPageViaEmail", false);
  }

  public String getInfoText(String d) {
    return json.optString("infoText", d);
  }

  public int getPagesReview() {
    return json.optInt("pagesreview", 0);
  }

  public String getPrintAboCountry() {
    // Falls back to the session country code both when the key is missing and when it holds an
    // empty string.
    String country = json.optString("printAboCountry", AppSession.getInstance().getCountryCode());
    return country.length() == 0 ? AppSession.getInstance().getCountryCode() : country;
  }

  public String[] getPrintAboIds() {
    return printAboIds;
  }

  public int getProbeaboDays() {
    return json.optInt("probeaboDays", 0);
  }

  // Names other callers use for the getters above.
  public boolean isPortrait50Zoom() { return isPdfPortrait50zoom(); }

  public boolean isLandscape50Zoom() { return isPdfLandscape50zoom(); }

  public boolean isSendPageByEmail() { return isSendPageViaEmail(); }

  public int getPreviewMaxPages() { return getPagesReview(); }

  public boolean hasPagesMap() { return isPageByPageDownload(); }

  public String getCountryCode() { return getPrintAboCountry(); }
}
