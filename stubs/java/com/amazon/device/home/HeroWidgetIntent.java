/* Stand-in for the Amazon home hero widget (stubs/, see README): called members only; keeps the widget last pushed. */
package com.amazon.device.home;

public class HeroWidgetIntent {
}
