package com.mivorio.dev627090.app671081;

import android.app.Application;

/**
 * Stand-in for the push-messaging SDK's Application base class. Its server can't be had here, so
 * the app runs as a plain Application.
 */
public class AirBopApplication extends Application {
}
