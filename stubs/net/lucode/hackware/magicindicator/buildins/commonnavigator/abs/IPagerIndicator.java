// Replacement for the MagicIndicator library's IPagerIndicator, written from this app's calls: a
// view drawn over the title strip that marks the page shown, given the title views' places.
package net.lucode.hackware.magicindicator.buildins.commonnavigator.abs;

import android.view.View;

import java.util.List;

public interface IPagerIndicator {

    void setTitleViews(List<View> titleViews);

    void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);
}
