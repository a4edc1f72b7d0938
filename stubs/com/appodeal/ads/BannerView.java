// Stand-in for the Appodeal ad network SDK (com.appodeal.ads, not on Maven Central): the banner slot
// a layout declares. Appodeal.show puts a plain placeholder in it; nothing is fetched.
package com.appodeal.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class BannerView extends FrameLayout {
    public BannerView(Context context) {
        super(context);
    }

    public BannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
