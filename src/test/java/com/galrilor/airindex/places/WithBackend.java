package com.galrilor.airindex.places;

import org.junit.After;
import org.junit.Before;

import java.io.File;

import backend.BackendServer;

/** Tests whose screens load from the stand-in backend: it serves stubs/backend/data.json for each test. */
abstract class WithBackend {
    private BackendServer backend;

    @Before
    public void startBackend() throws Exception {
        backend = BackendServer.start(new File("stubs/backend/data.json"));
    }

    @After
    public void stopBackend() {
        backend.stop();
    }
}
