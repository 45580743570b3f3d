/*
 * Models one subscription product and derives its numeric type code, its label flag and its
 * display description from the subscription period and the product id. Products are built in three
 * ways: the public constructor, fromJson for catalog data, and fromSubscription for a single
 * document's subscription. All three fill the same fields. write and read persist the fields in a
 * fixed, versioned order for ConfigCache. When the static useCache flag is set, getDescription
 * rebuilds the description from the current AppConfig.pdfOptions format strings instead of
 * returning the stored text.
 */
package com.obnomex.p4p.catalog;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Vector;

import com.obnomex.p4p.AppConfig;

import org.json.JSONException;
import org.json.JSONObject;


public class AboProduct implements ConfigCache.CacheEntry {


    /**
     * format strings for the product descriptions
     */
    public static class Labels{
        public final String title;
        public final String subtitle;
        public final String caption;
        public final String footer ;
        public final String note;
        public final String label;
        public final String hint;

        /**
         * Every argument must be non-null because toString is called on each one; the values are
         * kept as plain strings.
         */
        public Labels(CharSequence title, CharSequence subtitle, CharSequence caption, CharSequence footer, CharSequence note, CharSequence label, CharSequence hint) {
            this.title = title.toString();
            this.subtitle = subtitle.toString();
            this.caption = caption.toString();
            this.footer = footer.toString();
            this.note = note.toString();
            this.label = label.toString();
            this.hint = hint.toString();
        }
    }


    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd-MM-yyyy");
    /**
     * Each y, M or d letter of the configured file pattern becomes a [0-9] class, so a pattern
     * such as yyyyMMdd would match any eight digits; other characters stay as regex syntax.
     */
    private static final String DATE_REGEX = AppConfig.filePattern.replace("y","[0-9]").replace("M","[0-9]").replace("d","[0-9]");
    /**
     * Global switch read by getDescription; when true, descriptions are recomputed on every call,
     * so products restored from the cache pick up the current format strings.
     */
    public static boolean  useCache = false;

    /**
     * Its properties supply the probe day count for ids starting with "probeAbo.", so it must be
     * non-null for those ids.
     */
    protected ProductGroup user;
    /**
     * Set only by fromSubscription and the package constructor; the other creation paths leave it
     * null.
     */
    protected PdfDocument subscription;
    // product type code
    protected  int type;
    protected int subscriptionPeriod;
    /**
     * Count of available units; isAvailable treats any value above zero as available.
     */
    protected int available;
    protected boolean labelSet = false;
    /**
     * These defaults persist until a factory or setPriceText overwrites them: an empty sapId and
     * "--" as the price text.
     */
    protected String sapId="";
    protected String productId;
    protected String description;
    protected String priceText = "--";



    /**
     * Always starts with available set to 1; sapId and priceText keep their defaults because this
     * path has no JSON to read them from.
     */
    public AboProduct(ProductGroup user, String productID, int subscriptionPeriod){
        this.user = user;
        this.productId = productID;
        this.available = 1;
        this.subscriptionPeriod = subscriptionPeriod;

        // Type codes by period: 1 gives 2, 30 gives 4, 60 gives 5, 90 gives 6, 180 gives 7 and 365
        // gives 8; other periods give 1 for probe ids with a positive day count, 2 for special
        // ids, 9 for a positive period and otherwise 10.
        switch(this.subscriptionPeriod) {
            case 1:
                this.type = 2;
                // String.matches needs the whole id to fit DATE_REGEX, so only an id made entirely
                // of the date pattern clears the flag.
                this.labelSet = !this.productId.matches(DATE_REGEX);

                this.description = AppConfig.pdfOptions.title;
                break;

            case 30:
                this.labelSet=true;
                this.type = 4;
                this.description = String.format(AppConfig.pdfOptions.note, 1);
                break;
            case 60:
                this.labelSet=true;
                this.type = 5;
                this.description = String.format(AppConfig.pdfOptions.label,2);
                break;
            case 90:
                this.labelSet=true;
                this.type = 6;
                this.description = String.format(AppConfig.pdfOptions.label,3);
                break;
            case 180:
                this.labelSet=true;
                this.type = 7;
                this.description = String.format(AppConfig.pdfOptions.label,6);
                break;
            case 365:
                this.labelSet=true;
                this.type = 8;
                this.description = String.format(AppConfig.pdfOptions.hint,1);
                break;
            default:
                if (this.productId.startsWith("probeAbo.")){

                    // A count of 1 uses the singular subtitle, a count above 1 uses the caption
                    // with that count, and zero or less gives type 10 with no description.
                    final int numberOfStandardCategories =  this.user.properties.getProbeaboDays();
                    if (numberOfStandardCategories == 1) {

                        this.type=1;
                        this.description = String.format(AppConfig.pdfOptions.subtitle, 1);
                    } else if(numberOfStandardCategories > 0) {

                        this.type=1;
                        this.description = String.format(AppConfig.pdfOptions.caption, numberOfStandardCategories);
                    } else {
                        this.type=10;
                    }
                    labelSet=true;

                } else if(isSpecialId(this.productId)) {
                    this.type = 2;
                    this.labelSet=false;
                    this.description = null;


                }else { //unknown product type

                    // Example: a 45-day product with an ordinary id gets type 9 and the footer
                    // format filled with 45.
                    if (this.subscriptionPeriod>0) {
                        this.type=9;
                        this.description = String.format(AppConfig.pdfOptions.footer, this.subscriptionPeriod);
                    } else {
                        this.type=10;
                        this.description = null;
                    }
                }
                // Runs after every default sub-branch, so the flag ends up true whatever those
                // branches set.
                this.labelSet = true;
                break;
        }

    }

    /**
     * available, subscriptionPeriod and productId are required, so getInt or getString throws
     * JSONException if any is missing; sapId is optional, and priceText is not read. The same
     * period mapping as the constructor is applied, with parent as the group.
     */
    public static AboProduct fromJson(JSONObject data, ProductGroup parent) throws JSONException {
        AboProduct rs = new AboProduct();
        rs.user = parent;
        rs.available = data.getInt("available");
        rs.subscriptionPeriod = data.getInt("subscriptionPeriod");
        rs.productId = data.getString("productId");
        rs.sapId = data.optString("sapId","");

        switch(rs.subscriptionPeriod) {
            case 1:
                rs.type = 2;
                rs.labelSet = !rs.productId.matches(DATE_REGEX);

                rs.description = AppConfig.pdfOptions.title;
                break;

            case 30:
                rs.labelSet=true;
                rs.type = 4;
                rs.description = String.format(AppConfig.pdfOptions.note, 1);
                break;
            case 60:
                rs.labelSet=true;
                rs.type = 5;
                rs.description = String.format(AppConfig.pdfOptions.label,2);
                break;
            case 90:
                rs.labelSet=true;
                rs.type = 6;
                rs.description = String.format(AppConfig.pdfOptions.label,3);
                break;
            case 180:
                rs.labelSet=true;
                rs.type = 7;
                rs.description = String.format(AppConfig.pdfOptions.label,6);
                break;
            case 365:
                rs.labelSet=true;
                rs.type = 8;
                rs.description = String.format(AppConfig.pdfOptions.hint,1);
                break;
            default:
                if (isProbeId(rs.productId)) {

                    final int numberOfStandardCategories =  rs.user.properties.getProbeaboDays();
                    if (numberOfStandardCategories == 1) {

                        rs.type=1;
                        rs.description = String.format(AppConfig.pdfOptions.subtitle, 1);
                    } else if(numberOfStandardCategories > 0) {

                        rs.type=1;
                        rs.description = String.format(AppConfig.pdfOptions.caption, numberOfStandardCategories);
                    } else {
                        // description is left unset here, so it stays null.
                        rs.type=10;
                    }
                    rs.labelSet=true;

                } else if(isSpecialId(rs.productId)) {
                    rs.type = 2;
                    rs.labelSet=false;
                    rs.description = null;


                }else { //unknown product type

                    if (rs.subscriptionPeriod>0) {
                        rs.type=9;
                        rs.description = String.format(AppConfig.pdfOptions.footer, rs.subscriptionPeriod);
                    } else {
                        rs.type=10;
                        rs.description = null;
                    }
                }
                rs.labelSet = true;
                break;
        }

        return rs;
    }

    /**
     * Returns a new one-element Vector holding only the product's id.
     */
    public static List<String> singletonIds(AboProduct el) {
        Vector<String>  rs = new Vector<>();
        rs.add(el.productId);
        return rs;
    }
    /**
     * Keeps the order of the input list; a null element fails when its productId is read.
     */
    public static List<String> toIdList(List<AboProduct>  el) {
        Vector<String>  rs = new Vector<String>();
        for (int i = 0 ; i < el.size();i++){
            rs.add(el.get(i).productId);
        }
        return rs;
    }

    /**
     * Without useCache it returns the stored value as it is. With useCache it overwrites the
     * stored value using the same period mapping as the constructors, so repeated calls follow
     * changes to AppConfig.pdfOptions.
     */
    public String getDescription(){

        if (useCache) {

            switch(this.subscriptionPeriod) {
                case 1:
                    this.description = AppConfig.pdfOptions.title;
                    break;
                case 30:
                    this.description = String.format(AppConfig.pdfOptions.note, 1);
                    break;
                case 60:
                    this.description = String.format(AppConfig.pdfOptions.label,2);
                    break;
                case 90:
                    this.description = String.format(AppConfig.pdfOptions.label,3);
                    break;
                case 180:
                    this.description = String.format(AppConfig.pdfOptions.label,6);
                    break;
                case 365:
                    this.description = String.format(AppConfig.pdfOptions.hint,1);
                    break;
                default:
                    String descr = null;
                    if (isProbeId(this.productId)){

                        final int numberOfStandardCategories =  this.user.properties.getProbeaboDays();
                        if (numberOfStandardCategories == 1) {
                            descr = String.format(AppConfig.pdfOptions.subtitle, 1);
                        } else if(numberOfStandardCategories > 0) {
                            descr =  String.format(AppConfig.pdfOptions.caption, numberOfStandardCategories);
                        } else {
                            // When the probe day count is not positive, the previously stored
                            // description is kept.
                            descr = this.description;
                        }


                    } else {
                       descr= this.subscriptionPeriod>0 ? String.format(AppConfig.pdfOptions.footer, this.subscriptionPeriod) : null;
                    }
                    this.description = descr;
                    break;
            }
        }

        return this.description;
    }

    private AboProduct() {

    }

    /**
     * All fields other than the two given keep their defaults: period and type 0, available 0,
     * labelSet false and no productId.
     */
    AboProduct(ProductGroup user, PdfDocument subscription) {
        this.user = user;
        this.subscription = subscription;
    }

    /**
     * Builds the entry for a single-issue subscription. It always uses period 1, type 2, labelSet
     * false and the title description, and it takes the root of the document's group as the owning
     * group.
     */
    public static AboProduct fromSubscription(JSONObject data, PdfDocument subscription) throws JSONException {
        AboProduct rs = new AboProduct();
        rs.user = subscription.getGroup().getRootGroup();
        rs.subscription = subscription;
        rs.available = data.getInt("available");
        rs.subscriptionPeriod = 1;
        rs.type =  2;
        rs.labelSet = false;
        rs.description = AppConfig.pdfOptions.title;
        rs.productId = data.getString("productId");
        rs.sapId = data.optString("sapId", "");
        return rs;
    }


    /**
     * A null id is never special; the prefix comes from the current AppConfig at each call.
     */
    public static boolean isSpecialId(String productOrNull) {
      return  productOrNull == null ? false : productOrNull.startsWith(AppConfig.current.specialProductPrefix) ;
    }

    /**
     * The id must be non-null, because startsWith is called on it directly.
     */
    public static boolean isProbeId(String productOrNull) {
        return  productOrNull.startsWith("probeAbo.");
    }

    /**
     * Writes the layout read expects: version 1, then type, period, available, labelSet,
     * productId, sapId, description and priceText.
     */
    @Override
    public void write(DataOutput dataOut) throws IOException {
        //version
        dataOut.writeInt(1);
        dataOut.writeInt(this.type);
        dataOut.writeInt(this.subscriptionPeriod);
        dataOut.writeInt(this.available);
        dataOut.writeBoolean(this.labelSet);
        dataOut.writeUTF(this.productId);
        dataOut.writeUTF(sapId);
        // writeUTF cannot take null, so a missing description is written as the sentinel "nUlL"
        // and turned back into null by read.
        dataOut.writeUTF(this.description == null ? "nUlL" : this.description);
        dataOut.writeUTF(this.priceText);
    }

    public ProductGroup getUser() {
        return user;
    }

    public String getPriceText() {
        return priceText;
    }

    public String getProductId() {
        return productId;
    }

    public int getSubscriptionPeriod() {
        return subscriptionPeriod;
    }

    public int getType() {
        return this.type;
    }

    public boolean isAvailable() {
        return this.available>0;
    }

    public boolean isLabelSet() {
        return this.labelSet;
    }

    /**
     * Reads the fields in exactly the order write emits them. Any change to one method must be
     * mirrored in the other, or every field after the change is misread.
     */
    public void read(DataInput dataInput) throws Throwable {
        int version = dataInput.readInt();
        // An entry with any other version number is rejected with the shared ConfigCache error, so
        // the entry is not used.
        if (version != 1) throw ConfigCache.OLD_VERSION_ERROR;

        this.type = dataInput.readInt();

        this.subscriptionPeriod = dataInput.readInt();
        this.available = dataInput.readInt();
        this.labelSet = dataInput.readBoolean();
        this.productId = dataInput.readUTF();
        this.sapId = dataInput.readUTF();
        this.description = dataInput.readUTF();
        if (this.description.equals("nUlL")) this.description = null;
        this.priceText = dataInput.readUTF();
    }

    /**
     * The text is kept until changed and is included when write persists the product.
     */
    public void setPriceText(String text) {
        this.priceText = text;
    }

    @Override
    public String toString() {
        return super.toString();
    }
}
