package net.mivorio.dev594165.app805177;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

@SuppressWarnings("unused")
public class GlideConfiguration implements a {

    @Override
    public final void a(final f_2 builder) {

        // ARGB_8888 keeps full color and alpha at four bytes per pixel.
        DecodeFormat format = DecodeFormat.PREFER_ARGB_8888;

        builder.g = format;
    }
}
