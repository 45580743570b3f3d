/*
 * Checks a subscription by posting credentials to the app's base URL and keeps the parsed answer
 * as an AboInfo. fetchStatus does the network check. readState and writeState persist the
 * credentials and the answer in one fixed field order. isAllowed grants a document when its group
 * id matches a subscribed edition number. A successful login and a removal each start AboSyncTask
 * from the main thread, which reports status in the background.
 */
package com.obnomex.swmh.abo;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.obnomex.p4p.App;
import com.obnomex.p4p.AppSession;
import com.obnomex.p4p.AppState;
import com.obnomex.p4p.catalog.CachedAbo;
import com.obnomex.p4p.catalog.PdfDocument;
import com.obnomex.p4p.catalog.ProductGroup;
import com.obnomex.swmh.PNPApp;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class AboAccessChecker extends CachedAbo{
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
    private static final SimpleDateFormat dateFormat2 = new SimpleDateFormat("dd.MM.yyyy");

    private String username;
    private String password;
    private AboInfo abo;
    private static final MediaType formContentType = MediaType.parse("application/x-www-form-urlencoded");

    /**
     * Ids compare as text, case-insensitively, against each edition's decimal form; any exception
     * yields false.
     */
    @Override
    public boolean isAllowed(PdfDocument doc) {
        try{
            if(doc != null && abo != null ) {
                if(abo.login) {
                    String id = "";
                    if(doc.getGroup() != null) {
                        id = doc.getGroup().getProperties().getId();
                    }
                    for(int i=0; i < abo.editions.length; i++) {
                        if(Integer.toString(abo.editions[i]).equalsIgnoreCase(id)) {
                            return true;
                        }
                    }
                }
            }
        }catch (Exception e) {

        }

        return false;
    }

    @Override
    public String[] getAboIds(PdfDocument doc) {
        // Requires a document with a group. The result is the group id, a dot, and the release day
        // as yyyyMMdd; for example, id 12 gives "12." followed by eight digits.
        return new String[]{doc.getGroup().getProperties().getId() + "."+ dateFormat.format(doc.getReleaseDateFull())};
    }

    @Override
    protected AboStatus fetchStatus() {
        // Stays FAILED_TO_CHECK when credentials are missing, the response is unsuccessful, or
        // anything throws, including JSON parsing.
        AboStatus status = AboStatus.FAILED_TO_CHECK;

        try {
            String hash = AppSession.getInstance().getHashedAndroidId();

            if(username != null && password != null) {
                String baseUrl = PNPApp.getInstance2().getBaseUrl();
                String body = buildBody(username,password,hash);

                OkHttpClient client = new OkHttpClient();

                Request.Builder rBuilder = new Request.Builder();
                rBuilder.url(baseUrl);
                rBuilder.method("POST", RequestBody.create(formContentType,body));

                // execute() blocks the calling thread until the server answers.
                final Response response = client.newCall(rBuilder.build()).execute();

                if(!response.isSuccessful()) {
                    return status;
                }

                String json = response.body().string();
                // abo is replaced even when login fails, so isAllowed and writeState reflect the
                // latest answer.
                abo = new AboInfo(new JSONObject(json));

                if(!abo.login) {
                    status = AboStatus.INVALID;
                }else{

                    // Posted to the main looper because AsyncTask.execute must be called on the UI
                    // thread.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            new AboSyncTask().execute(new Boolean[]{true});
                        }
                    });
                    status  = AboStatus.VALID;
                }

            }

        }catch (Exception e) {

        }

        return status;
    }

    public boolean hasEditions() {
        return abo != null && abo.login && abo.editions.length != 0;
    }

    public AboAccessChecker() {
        super(0, false);
    }

    public AboAccessChecker(String username,String password)   {
        super(0, true);
        this.username = username;
        this.password = password;
    }

    /**
     * Username and password are form-encoded as UTF-8, so a space becomes +; the device hash is
     * appended as is. Example: user "a b", password x and device h give
     * username=a+b&password=x&device=h.
     */
    private String buildBody(String username,String password, String android) {
        StringBuilder builder = new StringBuilder();

        try {
            username = URLEncoder.encode(username,"utf-8");
            password  = URLEncoder.encode(password,"utf-8");
        } catch (UnsupportedEncodingException e) {
        }

        return  builder.append("username")
                .append("=")
                .append(username)
                .append("&")
                .append("password")
                .append("=")
                .append(password)
                .append("&")
                .append("device")
                .append("=")
                .append(android)
                .toString();

    }
    @Override
    protected boolean readState(DataInput in) throws IOException {
        // Reads in the exact order writeState writes: username, password, login flag, edition
        // count, editions, message.
        username = in.readUTF();
        password = in.readUTF();

        abo = new AboInfo();
        abo.login = in.readBoolean();
        int editions = in.readInt();
        abo.editions = new int[editions];
        for(int i=0; i < editions; i++) {
            abo.editions[i] = in.readInt();
        }
        abo.message = in.readUTF();

        return true;
    }

    @Override
    protected Date getDate() {
        return null;
    }

    @Override
    protected String getAboProductId() {
        return null ;
    }

    @Override
    public void removeFromStore() {
        super.removeFromStore();

        // After the stored state is removed, reports with flag false in the background.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                new AboSyncTask().execute(new Boolean[]{false});
            }
        });
    }

    @Override
    protected boolean writeState(DataOutput out) throws IOException {
        // With no fetched or restored answer, nothing is written and false is returned.
        if(abo == null)    {
            return false;
        }

        out.writeUTF(username);
        out.writeUTF(password);

        out.writeBoolean(abo.login);

        out.writeInt(abo.editions.length);
        for(int i=0; i < abo.editions.length;i++) {
            out.writeInt(abo.editions[i]);
        }
        out.writeUTF(abo.message);

        return true;

    }

    /**
     * Looks up only the first edition number, matching it case-insensitively against the remote
     * config's group ids. Returns null when not logged in, when there are no editions or no
     * config, or when nothing matches.
     */
    private static  ProductGroup findEdition(AboAccessChecker checker) {
        ProductGroup edition = null;

        AppState state = App.getInstance().getAppState();

        if(checker.abo != null && state != null && state.getRemoteConfig() != null && state.getRemoteConfig().getGroups() != null ) {
            if(checker.abo.login && checker.abo.editions != null && checker.abo.editions.length != 0) {

                String editionID = Integer.toString(checker.abo.editions[0]);

                if(editionID != null) {
                    for(ProductGroup item : state.getRemoteConfig().getGroups()) {
                        if(editionID.equalsIgnoreCase(item.getProperties().getId())) {
                            edition = item;
                            break;
                        }
                    }
                }
            }

        }

        return edition;
    }

    /**
     * With false it reports group id 0. With true it reports the first edition's group id, or 0
     * when that edition is not found. Errors are swallowed, and the result is always false.
     */
    class AboSyncTask extends AsyncTask<Boolean,Void,Boolean> {


        @Override
        protected Boolean doInBackground(Boolean... args) {
            try {
                boolean c =  args[0];

                String feedkey =PNPApp.getInstance2().getFeedKey();

                if(!c)    {
                    CachedAbo.reportStatus(new int[]{0}, feedkey, c);
                }else{

                        ProductGroup edition = AboAccessChecker.findEdition(AboAccessChecker.this);

                        CachedAbo.reportStatus(new int[]{edition != null ? edition.getGroupId() : 0}, feedkey, c);
                }

            } catch (Throwable t) {
            }


            return false;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
        }
    }
}
