// Stand-in for the derektrauger library's XYZUrlTileProvider (com.derektrauger.library), which is
// not served.
package com.derektrauger.library;

import com.google.android.gms.maps.model.UrlTileProvider;

import java.net.MalformedURLException;
import java.net.URL;

/** Tiles from a URL template whose {z}, {x} and {y} are filled with each tile's place. */
public class XYZUrlTileProvider extends UrlTileProvider {
    private final String template;

    public XYZUrlTileProvider(int width, int height, String template) {
        super(width, height);
        this.template = template;
    }

    @Override
    public URL getTileUrl(int x, int y, int zoom) {
        try {
            return new URL(template.replace("{z}", String.valueOf(zoom)).replace("{x}", String.valueOf(x)).replace("{y}", String.valueOf(y)));
        } catch (MalformedURLException e) {
            return null;
        }
    }
}
