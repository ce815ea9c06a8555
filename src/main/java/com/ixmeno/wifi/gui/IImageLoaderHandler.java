/*
 * Gives callers access to an ImageLoader from Universal Image Loader.
 */
package com.ixmeno.wifi.gui;

import com.nostra13.universalimageloader.core.ImageLoader;

public interface IImageLoaderHandler {
    ImageLoader getImageLoader();
}
