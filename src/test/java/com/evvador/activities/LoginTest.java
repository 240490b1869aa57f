package com.evvador.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evvador.Host;
import com.evvador.Shop;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Test
    public void licensedLoginRegistersTheDeviceSynchronisesAndOpensHome() throws Exception {
        try (Shop shop = Shop.open()) {
            Host host = shop.loginBehindLicence();
            assertEquals(HomeActivity.class, host.current().getClass());
            assertTrue(LoginActivity.isLogged(host.current()));
            host.report(new java.io.File("target"), "home");
        }
    }
}
