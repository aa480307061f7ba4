/*
 * Base class for tests that need a live AudioCacheService. Before each test it creates the service
 * through Robolectric's ServiceController, as the host would, and takes the AudioCacheApi from the
 * binder that onBind returns. After each test it destroys the service.
 */
package com.zenleren.lagu_dangdut_lesti_kejora;

import android.app.Application;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Tests of AudioCacheService created as the host does, through the API a bound client gets.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BoundAudioCache {
    /**
     * Prefix of every action and extra name the tests send or await.
     */
    static final String P = "com.example.lagu_dangdut_lesti_kejora.";
    final Application app = RuntimeEnvironment.getApplication();
    ServiceController<AudioCacheService> controller;
    AudioCacheApi api;

    @Before
    @SuppressWarnings("unchecked")
    public void createService() {
        controller = Robolectric.buildService(AudioCacheService.class).create();
        // The binder from onBind is cast to ServiceBinder, hence the suppressed unchecked warning;
        // getService then hands back the API the tests call.
        api = ((ServiceBinder<AudioCacheApi>) controller.get().onBind(new Intent())).getService();
    }

    @After
    public void destroyService() {
        // the broadcast manager outlives a test, so the service's receivers have to go with it
        controller.destroy();
    }
}
