/*
 * The app's React Native host activity; it adds nothing to ReactActivity.
 */
package com.quanoza;

import com.facebook.react.ReactActivity;

public class MainActivity extends ReactActivity {
}
