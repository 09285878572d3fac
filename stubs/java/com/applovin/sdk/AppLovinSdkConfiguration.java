/* Stand-in for the AppLovin ad SDK (stubs/, see README): the configuration handed to the init listener. */
package com.applovin.sdk;

public class AppLovinSdkConfiguration {
}
