/*
 * Fetches map tiles by URL for whichever layer mode holds when each tile is requested. getTile
 * wraps the inner UrlTileProvider's fetch between the listener's onStarted and onFinished.
 * Subclasses supply the radar key and the sea surface date; the radar and satellite times come
 * from the fixed date. Because the URL is built per tile, setMode changes the layer of later
 * tiles.
 */
package com.calvarix.android.radar;

import com.calvarix.android.fragment.UniversalMapFragment;
import com.calvarix.android.interfaces.ILoadTile;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;
import com.google.android.gms.maps.model.UrlTileProvider;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.Locale;

/**
 * Tiles of the radar (mode 5), satellite (mode 6) or sea surface temperature (mode 7) layer, at
 * the time the subclass gives when each tile is asked for. The listener hears the start and the
 * end of every tile load.
 */
public abstract class CustomTileProvider implements TileProvider {
    private int mode;
    private final Date date;
    private ILoadTile listener;

    /**
     * Tiles are 256 by 256 pixels. getTileUrl fills the mode's URL pattern with x, y and zoom in
     * that pattern's own order.
     */
    private final UrlTileProvider urlTileProvider = new UrlTileProvider(256, 256) {
        @Override
        public URL getTileUrl(int x, int y, int zoom) {
            String url;
            if (mode == UniversalMapFragment.MODE_RADAR) {
                // Locale.US keeps the formatted numbers in ASCII digits whatever the device
                // locale.
                url = String.format(Locale.US, UniversalMapFragment.RADAR_URL, Utils.getFormattedRadarTimeString(getDate()), zoom, x, y, getRadarApiKey());
            } else if (mode == UniversalMapFragment.MODE_SATELLITE) {
                url = String.format(Locale.US, UniversalMapFragment.SATELLITE_URL, x, y, zoom, Utils.getFormattedRadarTimeString(getDate()));
            } else if (mode == UniversalMapFragment.MODE_SEA_SURFACE) {
                url = String.format(Locale.US, UniversalMapFragment.SST_URL, x, y, zoom, getSSTDate());
            } else {
                // Any other mode gives a null URL, which UrlTileProvider turns into no tile.
                return null;
            }
            try {
                return new URL(Utils.onApiHost(url));
            } catch (MalformedURLException e) {
                e.printStackTrace();
                return null;
            }
        }
    };

    public CustomTileProvider(int mode, Date date) {
        this.mode = mode;
        this.date = date;
    }

    public Date getDate() {
        return date;
    }

    public abstract String getSSTDate();

    public abstract String getRadarApiKey();

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setListener(ILoadTile listener) {
        this.listener = listener;
    }

    @Override
    public Tile getTile(int x, int y, int zoom) {
        // onFinished follows even when no tile came back, so every onStarted gets a matching call.
        if (listener != null) {
            listener.onStarted();
        }
        Tile tile = urlTileProvider.getTile(x, y, zoom);
        if (listener != null) {
            listener.onFinished();
        }
        return tile;
    }
}
