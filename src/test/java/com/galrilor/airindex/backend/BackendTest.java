package com.galrilor.airindex.backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.api.BaseResponse;
import app.api.BravoTiaApiClient;
import app.api.PairChecklistResponse;
import app.api.PlaceDetailResponse;
import app.api.PlacesResponse2;
import app.http.BackendRedirect;

import backend.BackendServer;

import com.galrilor.airindex.bean.AccountBean;
import com.galrilor.airindex.bean.AirReport;
import com.galrilor.airindex.bean.ChartRequestBean;
import com.galrilor.airindex.bean.PlaceBean;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's API client against the stand-in backend started with the run's data file. */
@RunWith(RobolectricTestRunner.class)
public class BackendTest {
    private BackendServer backend;
    private BravoTiaApiClient client;

    @Before
    public void setUp() throws Exception {
        backend = BackendServer.start(new File("stubs/backend/data.json"));
        client = BravoTiaApiClient.getInstance(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void placeSearchReturnsThePlacesWhoseNamesMatch() {
        PlacesResponse2 response = client.searchPlaces("an", null);

        assertTrue(response.isSuccess());
        List<String> names = new ArrayList<>();
        for (PlaceBean place : response.places) names.add(place.name);
        assertEquals(Arrays.asList("Haidian", "Shanghai"), names);
    }

    @Test
    public void rankListsPlacesInReadingOrder() {
        PlaceDetailResponse response = client.fetchRank(null,
                ChartRequestBean.createRequest("index", "aqi_us", null), "24hours", "best");

        assertTrue(response.isSuccess());
        assertEquals(8, response.rankings.size());
        assertEquals("London", response.rankings.get(0).place.name);
        for (int i = 1; i < response.rankings.size(); i++) {
            assertTrue(Double.parseDouble(response.rankings.get(i - 1).reading.value)
                    <= Double.parseDouble(response.rankings.get(i).reading.value));
        }
    }

    @Test
    public void unknownPlaceIdGetsTheErrorTheClientHandles() {
        AirReport report = client.fetchDetailWithReadings("nowhere", "app", null);

        assertFalse(report.isSuccess());
        assertEquals(BaseResponse.WRONG_HTTP_CODE, report.getStatus());
    }

    @Test
    public void accountSignsInOnlyWithItsPassword() {
        assertTrue(client.emailRegister("anna@example.org", "secret", "Anna").isSuccess());

        assertFalse(client.emailLogin("anna@example.org", "wrong").isSuccess());
        AccountBean account = client.emailLogin("anna@example.org", "secret");
        assertTrue(account.isSuccess());
        assertEquals("Anna", account.nickName);
    }

    @Test
    public void paymentStaysUnpaidUntilTheTestMarksIt() {
        assertFalse(client.checkPayment("udid-1").isPaid());
        assertFalse(client.unlockPayment("any-code", "udid-1").isSuccess());

        backend.setPaid("udid-1");
        assertTrue(client.checkPayment("udid-1").isPaid());
    }

    @Test
    public void theSettingSendsEveryNamedHostToTheStandIn() {
        // a host the API client doesn't build its URLs from, fetched as the device pairing does
        PairChecklistResponse checklist = client.fetchRaw("https://sensorhub.example/app/philips/pair_check/cn_en.json");
        assertTrue(checklist.isSuccess());
        // the fixed address of the pages the web screens open
        assertEquals(backend.baseUrl() + "/air/air/v5/en/hint/aqi_1.html",
                BackendRedirect.redirect("http://203.0.113.10/air/air/v5/en/hint/aqi_1.html"));
    }
}
