/*
 * Robolectric tests of Core's static queries for the engine: app and device facts, the licences
 * screen and thermal callbacks, the mapping of network transports, locale number formatting, and
 * asset listing. Three of the four tests build MainActivity, and the number test needs none.
 * transports builds shadow NetworkCapabilities with chosen transport types, so the mapping can be
 * checked without a real network.
 */
package com.mz.jix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.PowerManager;

import com.google.android.gms.oss.licenses.OssLicensesMenuActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CoreTest {
    private static NetworkCapabilities transports(int... types) {
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        for (int type : types) {
            shadowOf(capabilities).addTransportType(type);
        }
        return capabilities;
    }

    @Test
    public void appAndDeviceFactsForTheEngine() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("9.3.7.279", Core.appVersion());
        assertEquals(18211L, Core.appVersionCode());
        assertEquals("Jix", Core.appResString("app_name"));
        // A resource name with no matching string is expected to give null rather than throw.
        assertNull(Core.appResString("jix_badinstall_url"));
        assertFalse(Core.isDisplaySleepEnabled());
        assertEquals("", Core.getLastApplicationExitInfo());
        // The ad id starts as null and is filled in later, so the test waits up to five seconds,
        // 100 polls of 50 ms, for it to appear.
        for (int i = 0; i < 100 && Core.getAdId() == null; ++i) {
            Thread.sleep(50);
        }
        assertEquals("Error_SERVICE_INVALID", Core.getAdId());

        Core.displayOpenSourceLicenses();
        Intent licences = shadowOf(activity).getNextStartedActivity();
        assertEquals(OssLicensesMenuActivity.class.getName(), licences.getComponent().getClassName());
        assertEquals("Open source licences", licences.getStringExtra("title"));

        Core.platformThermalEventReg(true);
        // Raising the thermal status to SEVERE after registering must reach the native callback
        // with 3, the PowerManager value of THERMAL_STATUS_SEVERE.
        shadowOf(activity.getSystemService(PowerManager.class)).setCurrentThermalStatus(PowerManager.THERMAL_STATUS_SEVERE);
        assertTrue(EngineLog.lines().contains("Core.nativeFireThermalEventCallbacks 3"));
    }

    @Test
    public void connectionTypeIsTheFirstMatchWhileDetailsListEveryTransport() {
        // With both cellular and Wi-Fi, Wi-Fi is reported. A low-power personal network also
        // counts as Wi-Fi, and Ethernet maps to unknown.
        assertEquals(Core.ConnectionType.kWiFi, Core.getConnectionType(transports(NetworkCapabilities.TRANSPORT_CELLULAR, NetworkCapabilities.TRANSPORT_WIFI)));
        assertEquals(Core.ConnectionType.kWiFi, Core.getConnectionType(transports(NetworkCapabilities.TRANSPORT_LOWPAN)));
        assertEquals(Core.ConnectionType.kMobile, Core.getConnectionType(transports(NetworkCapabilities.TRANSPORT_CELLULAR)));
        assertEquals(Core.ConnectionType.kUnknown, Core.getConnectionType(transports(NetworkCapabilities.TRANSPORT_ETHERNET)));

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active type names a single transport, while the detailed list gives each one, here
        // wifi then vpn.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), transports(NetworkCapabilities.TRANSPORT_WIFI, NetworkCapabilities.TRANSPORT_VPN));
        assertEquals("wifi", Core.getActiveConnectivityType());
        assertArrayEquals(new String[] {"wifi", "vpn"}, Core.getConnectionTypeDetailed());
        // An active network with no capabilities reads as unreachable.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), null);
        assertEquals("unreachable", Core.getActiveConnectivityType());
    }

    @Test
    public void numbersFollowTheLanguageTag() {
        Core.setNumberFormatterLocale("de-DE");
        // German groups digits with dots and uses a decimal comma, and US English does the
        // reverse, so each check must set its locale first.
        assertEquals("1.234,5", Core.localizeNumber(1234.5));
        Core.setNumberFormatterLocale("en-US");
        assertEquals("1,234.5", Core.localizeNumber(1234.5));
    }

    @Test
    public void assetListMatchesAPlainPrefixAndKeepsSubpaths() {
        Robolectric.buildActivity(MainActivity.class).setup();
        List<String> all = Arrays.asList(Core.assetList(""));
        assertTrue(all.toString(), all.containsAll(List.of("splash@2x.png", "badinstall_android.html")));
        // A prefix matches the start of a name and only the rest of the name is returned, so
        // "splash" gives "@2x.png".
        assertArrayEquals(new String[] {"@2x.png"}, Core.assetList("splash"));
    }
}
