/*
 * Starts the Capacitor bridge with AyatNativePlugin registered ahead of super.onCreate, so the
 * page can call it.
 */
package live.ayatquran.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(AyatNativePlugin.class);
        super.onCreate(savedInstanceState);
    }
}
