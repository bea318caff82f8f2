// Stand-in for Qt for Android's QtActivity, the host activity that loads Qt and the app's native
// side. It is a plain Activity that only logs the keys Qt would be passed, so the app can run here.
package org.qtproject.qt5.android.bindings;

import android.app.Activity;
import android.util.Log;
import android.view.KeyEvent;

public class QtActivity extends Activity
{
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        Log.i("QtActivity","onKeyDown = "+keyCode);
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        Log.i("QtActivity","onKeyUp = "+keyCode);
        return super.onKeyUp(keyCode, event);
    }
}
