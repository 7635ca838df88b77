/*
 * Starts the MainService component in this app's own package when the application process is
 * created, logging the process id first.
 */
package dradelor.support.xy.service;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.util.Log;

import com.sunrain.toolkit.utils.Utils;

public class App extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        Log.i("--==>", "ixvatra plugin service is application is : " + android.os.Process.myPid());
        final Intent intent = new Intent();
        intent.setComponent(new ComponentName(Utils.getApp().getPackageName(), "dradelor.support.xy.service.MainService"));
        startService(intent);
    }
}
