// Stand-in for the Play Store's install referrer service: it answers the real client with the
// referrer a test gave it. Until a test installs it, the device has no Play Store.
package com.lanmezo.paradise.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;

public class PlayStoreReferrer extends IGetInstallReferrerService.Stub {

    private final String referrer;
    public int asked;

    private PlayStoreReferrer(String referrer) {
        this.referrer = referrer;
    }

    public static PlayStoreReferrer install(Application app, String referrer) {
        ComponentName service = new ComponentName("com.android.vending",
                "com.google.android.finsky.externalreferrer.GetInstallReferrerService");
        PackageInfo store = new PackageInfo();
        store.packageName = service.getPackageName();
        store.setLongVersionCode(80837300);
        shadowOf(app.getPackageManager()).installPackage(store);
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(app.getPackageManager()).addIntentFilterForService(service,
                new IntentFilter("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE"));
        PlayStoreReferrer binder = new PlayStoreReferrer(referrer);
        shadowOf(app).setComponentNameAndServiceForBindService(service, binder);
        return binder;
    }

    @Override
    public Bundle c(Bundle request) {
        asked++;
        Bundle answer = new Bundle();
        // Only install_referrer is set here, whereas the Play Store's service also returns click
        // and install-begin timestamps, so the client reads those as 0.
        answer.putString("install_referrer", referrer);
        return answer;
    }
}
