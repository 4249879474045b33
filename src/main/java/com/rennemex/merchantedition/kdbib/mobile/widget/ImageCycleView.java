/*
 * Lets callers hand the base ImageCycleView a list of MeADInfo and a listener that deals in
 * MeADInfo. setImageResources copies the list into an ADInfo list and wraps the listener, so image
 * loading passes straight through and each click casts the base ADInfo back to MeADInfo.
 */
package com.rennemex.merchantedition.kdbib.mobile.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.rennemex.kdbib.mobile.widget.ADInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The merchant edition's banners: the KDBib tree's ImageCycleView, handed MeADInfo banners; its
 * listener is told of clicks with the MeADInfo clicked.
 */
public class ImageCycleView extends com.rennemex.kdbib.mobile.widget.ImageCycleView {

    public interface ImageCycleViewListener {
        void onImageClick(MeADInfo info, int position, View imageView);

        void displayImage(String imageURL, ImageView imageView);
    }

    public ImageCycleView(Context context) {
        super(context);
    }

    public ImageCycleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImageResources(List<MeADInfo> infos, final ImageCycleViewListener listener) {
        // The copy is needed because a List<MeADInfo> is not a List<ADInfo> in Java generics; the
        // new list holds the same MeADInfo objects.
        setImageResources(new ArrayList<ADInfo>(infos), new com.rennemex.kdbib.mobile.widget.ImageCycleView.ImageCycleViewListener() {
            @Override
            public void displayImage(String imageURL, ImageView imageView) {
                listener.displayImage(imageURL, imageView);
            }

            @Override
            public void onImageClick(ADInfo info, int position, View imageView) {
                // The cast holds for the banners passed in here, which are all MeADInfo.
                listener.onImageClick((MeADInfo) info, position, imageView);
            }
        });
    }
}
