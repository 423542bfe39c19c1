/*
 * Checks the first start: the privacy dialog stays until accepted, acceptance is stored under
 * hasShowPrivacy in the "weldator" preferences and leads to the permission request, the agreement
 * screen loads the bundled HTML asset, and the about screen shows the version and opens the
 * agreement.
 */
package com.weldator.lock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.webkit.WebView;

import com.weldator.lock.activity.AboutActivity;
import com.weldator.lock.activity.MainActivity;
import com.weldator.lock.activity.PrivacyAgreementActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

import java.io.InputStream;
import java.util.Arrays;

public class FirstStartTest extends LockTestBase {

    /**
     * Builds a fresh MainActivity through its full start, then idles, so a dialog or permission
     * request raised at start is already in place when the test looks.
     */
    private MainActivity firstStart() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return main;
    }

    @Test
    public void privacyDialogUntilAcceptedThenPermissionRequest() {
        MainActivity main = firstStart();
        Dialog privacy = dialog();
        assertNull(shadowOf(main).getLastRequestedPermission());
        // Opening the agreement starts PrivacyAgreementActivity; the same dialog is then used for
        // accepting.
        click(privacy, R.id.privacy_btn);
        assertEquals(PrivacyAgreementActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        click(privacy, R.id.accept_btn);
        assertFalse(privacy.isShowing());
        assertTrue(app.getSharedPreferences("weldator", Context.MODE_PRIVATE).getBoolean("hasShowPrivacy", false));
        PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertTrue(Arrays.asList(request.requestedPermissions).contains(Manifest.permission.ACCESS_FINE_LOCATION));
        // Once accepted, a new start goes straight to the permission request.
        MainActivity again = firstStart();
        // The second start may show some other dialog, but not one with an accept button.
        assertTrue(dialog() == null || dialog().findViewById(R.id.accept_btn) == null);
        assertNotNull(shadowOf(again).getLastRequestedPermission());
    }

    @Test
    public void privacyScreenLoadsBundledAgreement() throws Exception {
        MainActivity main = firstStart();
        click(dialog(), R.id.privacy_btn);
        PrivacyAgreementActivity privacy = next(main, PrivacyAgreementActivity.class);
        WebView web = privacy.findViewById(R.id.web_view);
        // Robolectric's shadow keeps the last URL given to the WebView, compared here as the exact
        // string, single slash included.
        assertEquals("file:android_asset/privacyAgreement.html", shadowOf(web).getLastLoadedUrl());
        try (InputStream in = app.getAssets().open("privacyAgreement.html")) {
            // Only checks that the asset can be opened and holds markup.
            assertTrue(new String(in.readAllBytes(), "UTF-8").contains("<"));
        }
    }

    @Test
    public void aboutShowsVersionAndOpensPrivacy() {
        MainActivity main = startMain();
        main.findViewById(R.id.more_btn).performClick();
        AboutActivity about = next(main, AboutActivity.class);
        assertEquals("Version: 2.1.1", text(about, R.id.version_text));
        about.findViewById(R.id.privacy_btn).performClick();
        next(about, PrivacyAgreementActivity.class);
    }
}
