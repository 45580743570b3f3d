/*
 * Turns incoming Firebase messages into system notifications and app callbacks. onCreate stores
 * the NotificationManager that the lazy channel getters and message handling share; on Android O
 * and later there are two channels, a default one with sound and a silent one. onMessageReceived
 * takes the text from "message", a subclass fallback or the "apps" JSON. It suppresses the push
 * when the app is in the foreground or it is an auto-download push, and otherwise builds a
 * notification, loading an optional image first. fetchToken and onNewToken both hand the token to
 * a TokenRegistrar thread.
 */
package com.obnomex.pushlib;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.bumptech.glide.signature.ObjectKey;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.obnomex.p4p.App;
import com.obnomex.p4p.autodownload.AutoDownloadService;
import com.obnomex.p4p.AppConfig;
import com.obnomex.push.BaseFirebaseMessagingService;

import java.util.Hashtable;
import java.util.Map;

import org.json.JSONObject;

public abstract class PushService extends BaseFirebaseMessagingService {
    public final static int defaultNotificationId = 0;

    /**
     * Set in onCreate; until then the channel getters return fixed ids without creating channels.
     */
    protected static NotificationManager notificationManager = null;

    protected static NotificationChannel defaultChannel = null;
    protected static NotificationChannel silentChannel = null;

    /**
     * Creates the high-importance channel once and caches it; before onCreate it only returns the
     * id, and below Android O, where channels do not exist, it returns "miscellaneous".
     */
    public static String getDefaultChannelId(){
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
            String id="my_channel_01";
            if(PushService.defaultChannel!=null){
                return PushService.defaultChannel.getId();
            }

            if(PushService.notificationManager==null){
                id = "my_channel_01";
                return id;
            }else{
                PushService.defaultChannel = new NotificationChannel(id,
                        "General messages",
                        NotificationManager.IMPORTANCE_HIGH);
                PushService.defaultChannel.setDescription( "Various messages including but not limited to information about: New edition available, special offers, app maintenance and technical information about this application");
                PushService.defaultChannel.enableLights(true);
                PushService.defaultChannel.enableVibration(true);
                PushService.notificationManager.createNotificationChannel(PushService.defaultChannel);
                return PushService.defaultChannel.getId();
            }
        }else{
            return "miscellaneous";
        }
    }

    /**
     * Same caching as getDefaultChannelId, for a channel with no sound, badge or vibration, used
     * when a push has sound 0.
     */
    public static String getSilentChannelId(){
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
            String id="my_channel_02";
            if(PushService.silentChannel!=null){
                return PushService.silentChannel.getId();
            }

            if(PushService.notificationManager==null){
                id = "my_channel_02";
                return id;
            }else{
                PushService.silentChannel = new NotificationChannel(id,
                        "Silent messages",
                        NotificationManager.IMPORTANCE_DEFAULT);
                PushService.silentChannel.setDescription("Various messages including but not limited to information about: New edition available, special offers, app maintenance and technical information about this application");
                PushService.silentChannel.enableLights(true);
                // A channel's sound can only be set before it is created, so silence must be
                // chosen here rather than on each notification.
                PushService.silentChannel.setSound(null,null);
                PushService.silentChannel.setShowBadge(false);
                PushService.silentChannel.enableVibration(false);
                PushService.notificationManager.createNotificationChannel(PushService.silentChannel);
                return PushService.silentChannel.getId();
            }
        }else{
            return "miscellaneous";
        }
    }

    public PushService() {
        super();
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // Must run before the first message so the channel getters can create channels and notify
        // has a manager.
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Asks Firebase for the current token; TokenListener handles the result asynchronously, and
     * failures are only logged.
     */
    public static void fetchToken(){
        try{
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(TokenListener.INSTANCE);

        }catch (Throwable error){
            Log.e("PushService", "startServiceFailed!", error);
        }
    }

    /**
     * Registration runs on a new thread because it does network I/O, and is skipped when no
     * PushManager exists.
     */
    @Override
    public void onNewToken(String s) {
        if(PushManager.getInstance()!=null) {
            new Thread(new TokenRegistrar(PushManager.getInstance(), s)).start();
        }
        App.getInstance().onUpdate();

    }

    /**
     * Activity opened by tapping the notification.
     */
    public abstract Class<?> getActivityClass();

    public abstract String getAppName(Context ctx);
    public abstract int getNotificationIcon();
    /**
     * When true, no notification is shown and onPushReceived is not called.
     */
    public abstract boolean isAppInForeground();

    /**
     * Returns null here; subclasses may supply text used when "message" is missing or empty.
     */
    protected String getFallbackMessage(){
        return null;
    }

    /**
     * Called only when the push was not suppressed; alertText may be null.
     */
    public abstract void onPushReceived(String alertText, Map<String,String> extras);

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        if (!AppConfig.debug) {
            String fromId = remoteMessage.getFrom();
            String extrasJson = remoteMessage.getData().toString();
        }

        try{
            Class<?> willSendAnIntent = activityClasses.get(remoteMessage.getFrom());
            if(willSendAnIntent!=null){
                Bundle b = new Bundle();
                for(Map.Entry<String, String> entry : remoteMessage.getData().entrySet() ){
                    b.putString(entry.getKey(), entry.getValue());
                }
                //also set in bundle:
                b.putString("from", remoteMessage.getFrom());
                Intent gcmIntent = new Intent();
                gcmIntent.putExtras(b);
                gcmIntent.setAction("com.google.android.c2dm.intent.RECEIVE");
                gcmIntent.setComponent(new ComponentName(App.getInstance(), willSendAnIntent));
            }

        }catch (Throwable error){
            error.printStackTrace();
        }

        boolean showPush=true;
        String alertText = remoteMessage.getData().get("message");
        // Sound defaults to 1. Only a parseable "sound" of 0 picks the silent channel, while a
        // missing or non-numeric value keeps 1.
        int soundVal = 1;
        try{
            soundVal = Integer.parseInt( remoteMessage.getData().get("sound") );
        }catch (Throwable e){}
        String mediaUrl = null;
        try{
            mediaUrl = remoteMessage.getData().get("media-url");
        }catch (Throwable e){}

        // An empty "message" counts as missing. If "apps" parses but holds no alert, optString
        // gives an empty string, so the text is no longer null and a notification with empty text
        // follows.
        if(alertText==null || alertText.length()==0){
            alertText = getFallbackMessage();
        }
        if(alertText==null){
            //still null?
            String appsJson = remoteMessage.getData().get("apps");
            try{
                JSONObject apps = new JSONObject( appsJson );
                alertText = apps.optString("alert");

                int available = apps.optInt("content-available", 0 );
            }catch (Throwable x){
            }
        }

        // Null when there is no valid "acction" JSON; this decides the notification id below.
        final JSONObject extras = parseActionJson(remoteMessage.getData());
        // Called for every message, so the auto-download service sees each push before display is
        // decided.
        boolean isAutoDownloadPush = AutoDownloadService.processPush( remoteMessage.getData());

        if(isAppInForeground() || isAutoDownloadPush){
            showPush = false;
        }

        if(alertText!=null && showPush) {
            try {
                String title = null;

                String appTitle = getAppName(App.getInstance());
                if(appTitle!=null){
                    title = appTitle+": "+alertText;
                }else{
                    title = alertText;
                }

                /** Create an intent which triggers an activity upon clicking the notification */
                int requestID = -1;

                Context appContext = App.getInstance();
                Map<String, String> data = remoteMessage.getData();

                // The tap intent opens the activity class and carries all message data plus three
                // marker extras.
                Intent notIntent = new Intent(appContext, getActivityClass());
                JSONObject actionJson = parseActionJson(data);
                if (actionJson != null) {
                    // A null fallback keeps the intent's default action when there is no deeplink
                    // key.
                    String deepLink = actionJson.optString("deeplink", null);
                    if (deepLink != null) {
                        notIntent.setAction(Intent.ACTION_VIEW);
                        notIntent.setData(Uri.parse(deepLink));
                    }
                }
                for (Map.Entry<String, String> entry : remoteMessage.getData().entrySet()) {
                    notIntent.putExtra(entry.getKey(), entry.getValue());
                }
                notIntent.putExtra("extraIsPushOriginatedIntent", true);
                notIntent.putExtra("extraNotificationDisplayedTitle", appTitle);
                notIntent.putExtra("extraNotificationDisplayedMessage", alertText);

                // With a fixed request code and FLAG_UPDATE_CURRENT, a later push whose intent has
                // the same component, action and data reuses this pending intent and replaces its
                // extras.
                PendingIntent pending = PendingIntent.getActivity(App.getInstance(), requestID, notIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

                // Only two ids are used, 123 with action JSON and 124 without, so each new push
                // replaces the visible notification of the same kind.
                final int finalNotId = extras == null ? 124 : 123;
                // On Android O and later the chosen channel, not the defaults set below, decides
                // whether the notification sounds.
                String channelId = soundVal==0?getSilentChannelId():getDefaultChannelId();
                final NotificationCompat.Builder builder = new NotificationCompat.Builder(App.getInstance(), channelId);

                builder.setWhen(System.currentTimeMillis());
                builder.setAutoCancel(true);
                // Silent pushes only light the LED; the others also sound and vibrate.
                if(soundVal==0){
                    builder.setDefaults(Notification.DEFAULT_LIGHTS);
                    builder.setSound(null);
                }else{
                    builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
                }
                builder.setTicker(title);
                builder.setContentTitle(appTitle);
                builder.setContentText(alertText);
                NotificationCompat.BigTextStyle textStyle = new NotificationCompat.BigTextStyle();
                textStyle.bigText(alertText);
                builder.setStyle(textStyle);
                builder.setContentIntent(pending);
                builder.setSmallIcon(getNotificationIcon());

                //mediaUrl is given
                if (mediaUrl != null && mediaUrl.length() > 0) {
                    // With an image URL, the notification is posted from the Glide callbacks
                    // instead, so it appears only after loading ends; on success the image becomes
                    // both the big picture and the large icon.
                    RequestBuilder<Bitmap> request = Glide.with(App.getInstance().getApplicationContext()).asBitmap();
                    request.load(mediaUrl);
                    // The URL itself is the cache signature, and the decoded resource is kept in
                    // the disk cache for repeat pushes.
                    request.signature(new ObjectKey(mediaUrl))
                            .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                            .into(new CustomTarget<Bitmap>() {
                        @Override
                        public void onLoadCleared(Drawable drawable) {
                            // Posts the text-only notification when the target is cleared.
                            notificationManager.notify(finalNotId, builder.build());
                        }

                        @Override
                        public void onLoadFailed(Drawable errorDrawable) {
                            // A failed image load still posts the text-only notification.
                            notificationManager.notify(finalNotId, builder.build());
                        }

                        @Override
                        public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                            NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();
                            bigPictureStyle.bigPicture(resource);
                            bigPictureStyle.setSummaryText(null);
                            builder.setStyle(bigPictureStyle);
                            builder.setLargeIcon(resource);
                            notificationManager.notify(finalNotId, builder.build());
                        }
                    });
                } else{
                    //no mediaUrl given issue notification now:
                    Notification not = builder.build();
                    notificationManager.notify(finalNotId, not );
                }
            } catch (Exception e) {
                Log.e("PushService", "Error showing push notification!", e);

            }
        }

        // Reached even when showing failed or the text is null, as long as the push was not
        // suppressed.
        if (showPush) {
            onPushReceived(alertText, remoteMessage.getData());
        }

    }


    /**
     * Reads the "acction" key; a missing key or invalid JSON yields null rather than an exception.
     */
    public static JSONObject parseActionJson(Map<String, String> data) {
        try {
            String json = data.get("acction");
            return new JSONObject(json);
        } catch (Throwable e) {
            return null;
        }
    }

    private static Hashtable<String, Class<?>> activityClasses = new Hashtable<String, Class<?>>();


}
