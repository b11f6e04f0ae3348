package com.mivirel.android.domiciliosbogota.tasks;

import static org.junit.Assert.assertEquals;

import com.mivirel.android.domiciliosbogota.task.AddressLookupTask;
import com.mivirel.android.domiciliosbogota.util.DeliveryUtils;

import org.json.JSONArray;
import org.junit.Test;

/** Start-up data, city config, version, saved addresses, geocoding and banners (J2, J6-J10, J32, J36). */
public class LocationTasksTest extends BackendTaskTest {

    @Test
    public void startUpDataTakesTheCityOfThePoint() throws Exception {
        // The point is one "lat,lng" parameter; this one yields default city id 2, the Bogotá
        // point below id 1.
        run(new AddressLookupTask(screen), "-12.1200,-77.0300");
        assertEquals("cargar_app", screen.tag);
        assertEquals("2", json().getJSONObject("data").getJSONObject("default").getString("id"));
        run(new AddressLookupTask(screen), "4.6765,-74.0482");
        assertEquals("1", json().getJSONObject("data").getJSONObject("default").getString("id"));
        assertEquals("Perú", json().getJSONObject("data").getJSONObject("paises").getString("2"));
    }

    @Test
    public void cityConfigHasItsAddressFormAndAnUnknownCityFails() throws Exception {
        // Status 1 is success; the unknown city id 99 gives status 2.
        run(new CityDetailTask(screen), "1");
        assertEquals(1, screen.status);
        assertEquals("calle", json().getJSONObject("data").getJSONObject("ciudad")
                .getJSONArray("estructura_direccion").getJSONObject(0).getString("name"));
        assertEquals(2, run(new CityDetailTask(screen), "99").status);
    }

    @Test
    public void versionCheckReportsTheLatestVersion() throws Exception {
        // The second parameter is the API client id.
        run(new CityInfoTask(screen), "1", DeliveryUtils.getApiClientId());
        assertEquals("get_version", screen.tag);
        assertEquals("1.0", json().getJSONObject("data").getString("version"));
    }

    @Test
    public void savedAddressesWholeListAndNearby() throws Exception {
        // An empty fourth parameter lists every saved address; "0.3" switches to the nearby list,
        // tagged differently.
        run(new GpsAddressTask(screen, settings), "101", "4.6765", "-74.0482", "", "1");
        assertEquals("OPERATION_GET_SAVED_ADDRESS_LIST", screen.tag);
        assertEquals(2, json().getJSONArray("data").length());
        run(new GpsAddressTask(screen, settings), "101", "4.6770", "-74.0480", "0.3", "1");
        assertEquals("OPERATION_GET_SAVED_ADDRESS_LIST_NEARBY", screen.tag);
        assertEquals("Casa", json().getJSONArray("data").getJSONObject(0).getString("nombre"));
        // A point with no saved address nearby gives status 2.
        assertEquals(2, run(new GpsAddressTask(screen, settings), "101", "4.75", "-74.20", "0.3", "1").status);
    }

    @Test
    public void deletedAddressLeavesTheList() throws Exception {
        // Deletes address 502 of user 101; only 501 should remain.
        assertEquals(1, run(new AddressDeleteTask(screen, settings), "502", "101", "1").status);
        run(new GpsAddressTask(screen, settings), "101", "", "", "", "1");
        // With empty coordinates the task reports status 2 yet still hands over the list.
        assertEquals(2, screen.status);
        JSONArray left = json().getJSONArray("data");
        assertEquals(1, left.length());
        assertEquals("501", left.getJSONObject(0).getString("id"));
    }

    @Test
    public void reverseGeocodingGivesTheNearestKnownAddress() throws Exception {
        // The task reports this fixed URL as its tag.
        run(new GeocodeTask(screen, 2), "4.6201,-74.0689");
        assertEquals("http://maps.googleapis.com/maps/api/geocode/json", screen.tag);
        assertEquals(1, screen.status);
        assertEquals("Carrera 7 # 32-16, Bogotá, Colombia", json().getString("formatted_address"));
    }

    @Test
    public void userCityAndBanners() throws Exception {
        assertEquals(1, run(new UserProfileTask(screen), "2", "101").status);
        assertEquals("2", backend.received("/actualizar_ciudad_usuario").get(0).params.get("ciudad_id"));
        // ConfigLoadTask gets no parameters, so the city must be in settings first; it reports
        // status 0 with the banners.
        settings.edit().putString("CITY_ID", "1").commit();
        run(new ConfigLoadTask(screen, settings));
        assertEquals(0, screen.status);
        assertEquals("home_usuario", json().getJSONArray("result").getJSONObject(0).getString("section"));
    }
}
