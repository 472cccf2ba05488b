/*
 * Glide's annotation processor uses this module to generate the GlideApp API that Picture uses to
 * load images.
 */
package com.zalmelix.tksforparents;

import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

@GlideModule
public final class MyAppGlideModule extends AppGlideModule {

    @Override
    public boolean isManifestParsingEnabled() {
        return false;
    }
}
