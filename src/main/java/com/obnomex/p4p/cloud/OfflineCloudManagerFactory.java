/*
 * Factory for offline use that builds a LocalCloudManager in one directory per app name, whatever
 * the appId or ssoId, and starts its init.
 */
package com.obnomex.p4p.cloud;

import com.obnomex.p4p.App;
import com.obnomex.p4p.AppConfig;
import com.obnomex.p4p.AppSession;

import java.io.File;

public class OfflineCloudManagerFactory extends CloudManagerFactory{
    @Override
    public CloudManager create(CloudManager oldInstance){
        // Any existing manager is kept, even an online one, so this factory only builds a manager
        // when no instance exists yet.
        if(oldInstance != null) {
            return oldInstance;
        }
        try{
            File storageDir = App.getInstance().getExternalStorageDir();
            String eName = AppConfig.current.getEffectiveName();
            String dirName = "cm" + AppSession.md5("OFFLINE_CLOUD" + eName);
            File dir = new File(storageDir, dirName);
            if(!dir.exists()){
                dir.mkdirs();
            }
            String keyE = AppConfig.current.keyE;
            CloudManager cm = new LocalCloudManager(dir, keyE);
            cm.startInit();
            return cm;
        }
        catch(Throwable t){
            CloudErrorEvent.postException(null, t);
        }
        return null;
    }
}
