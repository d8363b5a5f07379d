// Stand-in for an analytics service: records the tracked screen names instead of sending them.
package com.appyet.analytics;

import java.util.ArrayList;
import java.util.List;

public class Analytics {
    public final List<String> screens = new ArrayList<>();

    public void trackScreen(String name) {
        screens.add(name);
    }
}
