/*
 * Launch screen that starts a trace, opens the deep link session with its intent, and then waits:
 * onLaunchData records this screen as the start source, opens CcmdActivity with the data and
 * closes itself. A new intent arriving while it waits resumes the same session. Modules with
 * permission hooks are told on every resume.
 */
package com.quaridor.ccmd.ui;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatActivity;

import com.quaridor.ccmd.application.CcmdApplication;

import app.action2.DeepLinkHandler;
import app.action2.JsonData;
import app.bridge.ModuleLoader;

/**
 * The launcher. It starts the referral session, whose callback hands over the launch data, then
 * starts CcmdActivity, which runs only when this screen has marked itself as where it came from.
 */
public class SplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        ((CcmdApplication) getApplication()).startTrace("AppLaunch");
        DeepLinkHandler.startSession(this, getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return the new intent, which the session resume also receives.
        setIntent(intent);
        DeepLinkHandler.resumeSession(intent, this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ModuleLoader.Companion.getPermissions().forEach(module -> module.onSplashActivityResume(this));
    }

    public void onLaunchData(JsonData launchData) {
        // commit writes synchronously, so the start source is stored before CcmdActivity starts
        // and checks it.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString("CcmdActivityStartFrom", "SplashActivity").commit();
        startActivity(CcmdActivity.createIntent(this, launchData));
        finish();
    }
}
