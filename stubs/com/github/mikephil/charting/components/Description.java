// Stand-in for MPAndroidChart 3's Description, written from this app's calls: only whether it is
// shown (the app turns it off).
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {
}
