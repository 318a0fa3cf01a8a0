// Replacement for xUtils 3's ImageOptions, written from this app's calls: only the scale type.
package org.xutils.image;

import android.widget.ImageView;

public class ImageOptions {

    private ImageView.ScaleType imageScaleType;

    public ImageView.ScaleType getImageScaleType() {
        return imageScaleType;
    }

    public static class Builder {
        private final ImageOptions options = new ImageOptions();

        public Builder setImageScaleType(ImageView.ScaleType imageScaleType) {
            options.imageScaleType = imageScaleType;
            return this;
        }

        public ImageOptions build() {
            return options;
        }
    }
}
