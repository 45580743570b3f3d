/*
 * Builds the online CloudManager from the app config and the current session, and reuses the
 * previous manager when the user identity has not changed.
 */
package com.obnomex.p4p.cloud;

import com.obnomex.p4p.App;
import com.obnomex.p4p.AppConfig;
import com.obnomex.p4p.AppConstants;
import com.obnomex.p4p.AppSession;

import java.io.File;

public class CloudManagerFactory{


    /**
     * Any failure posts an error that names no manager and returns null.
     */
    public CloudManager create(CloudManager oldInstance){
        try{
            com.obnomex.p4p.catalog.AppConfig appConfig = App.getInstance().getAppState().getConfig();
            String service = appConfig.getParameter("PITCService");
            // The trailing slash makes plain concatenation work, for example "S" plus "kvstore"
            // becomes "S/kvstore".
            if(!service.endsWith("/")){
                service = service + "/";
            }
            String contentUrl = appConfig.getParameter("PITCContentUrl");
            if(!contentUrl.endsWith("/")){
                contentUrl = contentUrl + "/";
            }
            String appId = AppSession.getInstance().getAppId();
            String ssoId = AppSession.getInstance().getSsoId();
            // Identity matches when appId is equal and either both ssoIds are null or they are
            // equal strings. For example, old ssoId null and new "s9" does not match, so a new
            // manager is built.
            if(oldInstance != null && oldInstance.appId.equals(appId) && (((ssoId == null || oldInstance.ssoId == null) && ssoId == oldInstance.ssoId) || (ssoId != null && ssoId.equals(oldInstance.ssoId)))){
                oldInstance.uploadChanges();
                return oldInstance;
            }

            File storageDir = App.getInstance().getExternalStorageDir();
            String eName = AppConfig.current.getEffectiveName();
            // One directory per hashed identity plus app name keeps each user's stores separate.
            String dirName = "cm" + AppSession.md5((ssoId == null ? appId : ssoId) + eName);
            File dir = new File(storageDir, dirName);
            if(!dir.exists()){
                dir.mkdirs();
            }
            String keyE = AppConfig.current.keyE;
            CloudManager cm = new CloudManager(dir, AppConstants.cloud.cacheSalt, keyE, service, contentUrl, appId, ssoId);
            // Moving from no ssoId to a signed-in user with the same appId queues a server merge
            // before startInit, so on the single executor the merge runs before init.
            if(oldInstance != null && oldInstance.appId.equals(cm.appId) && oldInstance.ssoId == null && cm.ssoId != null){
                cm.mergeToSso(oldInstance);
            }
            cm.startInit();
            return cm;
        }
        catch(Throwable t){
            CloudErrorEvent.postException(null, t);
        }
        return null;
    }

}
