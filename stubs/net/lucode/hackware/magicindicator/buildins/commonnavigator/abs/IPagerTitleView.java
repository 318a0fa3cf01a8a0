// Replacement for the MagicIndicator library's IPagerTitleView, written from this app's calls: a
// title view the navigator marks as selected or not.
package net.lucode.hackware.magicindicator.buildins.commonnavigator.abs;

public interface IPagerTitleView {

    void onSelected(int index, int totalCount);

    void onDeselected(int index, int totalCount);
}
