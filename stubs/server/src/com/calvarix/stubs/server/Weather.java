/*
 * Part of the replacement API server (stubs/server): weather computed from the clock and the
 * position (forecast models, their runs and points, station readings over time, tides), and the
 * PNG images drawn from it (graphs, forecast maps, legends, radar, satellite and sea-surface tiles).
 */
package com.calvarix.stubs.server;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import javax.imageio.ImageIO;

class Weather {
    static final long HOUR = 3600000L;
    static final String[] DIRS = {"N", "NNE", "NE", "ENE", "E", "ESE", "SE", "SSE", "S", "SSW", "SW", "WSW", "W", "WNW", "NW", "NNW"};

    /** Forecast models: id, name, run interval and time step (hours), length (hours), area (lat/lon box). */
    static final Object[][] MODELS = {
            {1, "Global 25 km", 6, 3, 168, -90.0, 90.0, -180.0, 180.0},
            {2, "North America 12 km", 6, 1, 84, 15.0, 60.0, -170.0, -50.0},
            {3, "Europe 7 km", 12, 1, 72, 30.0, 65.0, -15.0, 35.0}};

    static String dirText(double deg) {
        return DIRS[(int) Math.round(((deg % 360) + 360) % 360 / 22.5) % 16];
    }

    static String format(long t, TimeZone tz, String pattern) {
        SimpleDateFormat f = new SimpleDateFormat(pattern, java.util.Locale.US);
        f.setTimeZone(tz);
        return f.format(new Date(t));
    }

    static String utc(long t) {
        return format(t, TimeZone.getTimeZone("UTC"), "yyyy-MM-dd HH:mm:ssZ");
    }

    /** Model wind in knots at a position and time: a slowly moving pattern over the globe. */
    static double windSpeed(double lat, double lon, long t) {
        double h = t / (double) HOUR;
        double v = 12 + 7 * Math.sin(lat * 0.21 + h / 9.0) * Math.cos(lon * 0.17 - h / 13.0)
                + 4 * Math.sin((lat + lon) * 0.6 + h / 5.0);
        return Math.max(0, v);
    }

    static double windDir(double lat, double lon, long t) {
        double h = t / (double) HOUR;
        return ((Math.toDegrees(Math.atan2(Math.sin(lon * 0.13 + h / 11.0), Math.cos(lat * 0.19 - h / 17.0))) + 360) % 360);
    }

    /** Air temperature in C: colder towards the poles, warmest in the local afternoon. */
    static double temperature(double lat, double lon, long t) {
        double localHour = ((t / (double) HOUR) + lon / 15.0) % 24;
        return 28 - 0.45 * Math.abs(lat) + 5 * Math.sin((localHour - 9) / 24.0 * 2 * Math.PI);
    }

    static double seaTemperature(double lat, double lon) {
        return 29 - 0.42 * Math.abs(lat) + 1.5 * Math.sin(lon * 0.05);
    }

    static double pressure(double lat, double lon, long t) {
        return 1013 + 12 * Math.sin(lat * 0.15 - t / (double) HOUR / 20.0) * Math.cos(lon * 0.11);
    }

    /** 0..1: cloud cover and precipitation share one moving field. */
    static double clouds(double lat, double lon, long t) {
        double h = t / (double) HOUR;
        double v = Math.sin(lat * 0.9 + h / 6.0) * Math.cos(lon * 0.7 - h / 8.0) + 0.5 * Math.sin((lat - lon) * 2.3 + h / 3.0);
        return Math.max(0, Math.min(1, (v + 0.3) / 1.8));
    }

    /** A station's wind factor over the day (stations blow hardest in the local afternoon). */
    static double dayFactor(int id, TimeZone tz, long t) {
        double localHour = ((t + tz.getOffset(t)) / (double) HOUR) % 24;
        return 0.75 + 0.25 * Math.sin((localHour - 9) / 24.0 * 2 * Math.PI) + 0.08 * Math.sin(t / 2220000.0 + id);
    }

    static boolean covers(Object[] m, double lat, double lon) {
        return lat >= (Double) m[5] && lat <= (Double) m[6] && lon >= (Double) m[7] && lon <= (Double) m[8];
    }

    static Object[] model(int id) {
        for (Object[] m : MODELS)
            if ((Integer) m[0] == id) return m;
        return null;
    }

    /** Start of the run of model m that is n runs before the latest one (runs are out 4 hours late). */
    static long runStart(Object[] m, long now, int n) {
        long step = (Integer) m[2] * HOUR;
        return ((now - 4 * HOUR) / step - n) * step;
    }

    /** A run id holds the run's start in hours since 1970 and the model id. */
    static int runId(Object[] m, long start) {
        return (int) (start / HOUR) * 10 + (Integer) m[0];
    }

    static String runName(Object[] m, long start) {
        return format(start, TimeZone.getTimeZone("UTC"), "HH") + "z " + m[1];
    }

    static Map<String, Object> run(Object[] m, long start, TimeZone tz) {
        long end = start + (Integer) m[4] * HOUR;
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("model_run_id", runId(m, start));
        r.put("model_run_name", runName(m, start));
        r.put("model_run_time_utc", utc(start));
        r.put("start_time_utc", utc(start));
        r.put("end_time_utc", utc(end));
        r.put("start_time_local", format(start, tz, "yyyy-MM-dd HH:mm:ssZ"));
        r.put("end_time_local", format(end, tz, "yyyy-MM-dd HH:mm:ssZ"));
        r.put("time_step", m[3]);
        return r;
    }

    /** The points of one run at a position, one per time step. */
    static List<Map<String, Object>> points(Object[] m, long start, double lat, double lon, TimeZone tz) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (long t = start; t <= start + (Integer) m[4] * HOUR; t += (Integer) m[3] * HOUR) {
            Map<String, Object> p = new LinkedHashMap<>();
            double ws = windSpeed(lat, lon, t), wd = windDir(lat, lon, t), c = clouds(lat, lon, t);
            p.put("model_id", m[0]);
            p.put("model_name", m[1]);
            p.put("model_run_id", runId(m, start));
            p.put("model_run_name", runName(m, start));
            // each point's own time: the app finds the step on display by it
            p.put("model_run_time_utc", utc(t));
            p.put("model_run_time_local", format(t, tz, "yyyy-MM-dd HH:mm:ssZ"));
            p.put("latitude", lat);
            p.put("longitude", lon);
            p.put("wind_speed", round(ws));
            p.put("wind_gust", round(ws * 1.35));
            p.put("max_wind_speed", round(ws * 1.2));
            p.put("wind_dir", (int) Math.round(wd));
            p.put("wind_dir_text", dirText(wd));
            p.put("temperature", round(temperature(lat, lon, t)));
            p.put("pressure", round(pressure(lat, lon, t)));
            p.put("cloud_cover", (int) Math.round(c * 100));
            p.put("total_precip", round(Math.max(0, c - 0.6) * 5));
            p.put("precip_type", c > 0.6 ? "rain" : "none");
            p.put("relative_humidity", (int) Math.round(50 + 45 * c));
            p.put("wave_height", round(0.2 + ws / 12));
            p.put("wave_period", round(4 + ws / 3));
            p.put("wave_dir", (int) Math.round(wd));
            list.add(p);
        }
        return list;
    }

    /** Tide height in m: a semidiurnal tide whose phase follows the longitude. */
    static double tide(double lon, long t) {
        return 1.0 + 0.8 * Math.cos(2 * Math.PI * (t / (12.42 * HOUR) + lon / 360.0));
    }

    static double round(double v) {
        return Math.round(v * 10) / 10.0;
    }

    // ---- images ----

    /** Blue, green, yellow, red, purple over 0..1. */
    static Color scale(double f) {
        f = Math.max(0, Math.min(1, f));
        float[][] c = {{0.1f, 0.3f, 0.9f}, {0.1f, 0.8f, 0.3f}, {0.95f, 0.9f, 0.1f}, {0.9f, 0.15f, 0.1f}, {0.6f, 0.1f, 0.7f}};
        double x = f * 4;
        int i = Math.min(3, (int) x);
        float k = (float) (x - i);
        return new Color(c[i][0] + (c[i + 1][0] - c[i][0]) * k, c[i][1] + (c[i + 1][1] - c[i][1]) * k, c[i][2] + (c[i + 1][2] - c[i][2]) * k);
    }

    static byte[] png(BufferedImage img) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    static Color color(String hex, Color def) {
        try {
            return hex == null || hex.equals("transparent") ? def : new Color(Integer.parseInt(hex.replace("#", ""), 16));
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /**
     * A station's wind graph: average as a line (or bars), gust and lull around it, over the hours
     * asked for; only the axes when the readings are not shown (premium stations, as every account is a free member).
     */
    static byte[] graph(ApiServer.Spot s, boolean shown, long now, int w, int h, double fromH, double toH, String type, Color bg, Color axes) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        if (bg != null) {
            g.setColor(bg);
            g.fillRect(0, 0, w, h);
        }
        int n = 48, pad = 10;
        double top = Math.max(10, s.gust * 1.4);
        int[] xs = new int[n + 1], ya = new int[n + 1], yg = new int[n + 1], yl = new int[n + 1];
        for (int i = 0; i <= n; i++) {
            long t = now + (long) ((fromH + (toH - fromH) * i / n) * HOUR);
            double f = Weather.dayFactor(s.id, s.region.tz, t);
            xs[i] = pad + (w - 2 * pad) * i / n;
            ya[i] = h - pad - (int) ((h - 2 * pad) * s.avg * f / top);
            yg[i] = h - pad - (int) ((h - 2 * pad) * s.gust * f / top);
            yl[i] = h - pad - (int) ((h - 2 * pad) * s.lull * f / top);
        }
        g.setStroke(new BasicStroke(Math.max(1, h / 150f)));
        if (!shown) {
            // axes only
        } else if ("bar".equals(type)) {
            for (int i = 0; i <= n; i++) {
                g.setColor(scale((h - pad - ya[i]) / (double) (h - 2 * pad) * top / 40));
                g.fillRect(xs[i] - 2, ya[i], 4, h - pad - ya[i]);
            }
        } else {
            g.setColor(new Color(0.2f, 0.5f, 0.9f, 0.35f));
            for (int i = 0; i < n; i++)
                g.fillPolygon(new int[]{xs[i], xs[i + 1], xs[i + 1], xs[i]}, new int[]{yg[i], yg[i + 1], yl[i + 1], yl[i]}, 4);
            g.setColor(new Color(0.1f, 0.3f, 0.8f));
            g.drawPolyline(xs, ya, n + 1);
        }
        g.setColor(axes);
        g.drawLine(pad, h - pad, w - pad, h - pad);
        g.drawLine(pad, pad, pad, h - pad);
        int nowX = pad + (int) ((w - 2 * pad) * (-fromH) / (toH - fromH));
        g.drawLine(nowX, pad, nowX, h - pad);
        g.dispose();
        return png(img);
    }

    /** Value of a forecast-map layer scaled to 0..1: type 1 wind, 4 pressure, 5 air temperature. */
    static double layer(int type, double lat, double lon, long t) {
        if (type == 5) return (temperature(lat, lon, t) + 10) / 45;
        if (type == 4) return (pressure(lat, lon, t) - 995) / 36;
        return windSpeed(lat, lon, t) / 40;
    }

    static double tileLon(double x, int zoom) {
        return x / (256 << zoom) * 360 - 180;
    }

    static double tileLat(double y, int zoom) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / (256 << zoom)))));
    }

    static double worldY(double lat, int zoom) {
        double s = Math.sin(Math.toRadians(lat));
        return (0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI)) * (256 << zoom);
    }

    /**
     * A map of w x h pixels whose top left is at world pixel (x0, y0) for zoom: "fx" layers, or a
     * tile product ("radar", "satellite", "sst"). Drawn in 4-pixel blocks.
     */
    static byte[] map(String product, int type, double x0, double y0, int zoom, int w, int h, long t, boolean arrows) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        for (int y = 0; y < h; y += 4) {
            double lat = tileLat(y0 + y + 2, zoom);
            for (int x = 0; x < w; x += 4) {
                double lon = tileLon(x0 + x + 2, zoom);
                Color c = null;
                if ("sst".equals(product)) {
                    c = scale((seaTemperature(lat, lon) + 2) / 34);
                } else if ("satellite".equals(product)) {
                    int v = (int) (255 * clouds(lat, lon, t));
                    c = new Color(255, 255, 255, v);
                } else if ("radar".equals(product)) {
                    double r = clouds(lat, lon, t);
                    if (r > 0.6) c = scale((r - 0.6) * 2.5 * 0.75);
                } else {
                    c = scale(layer(type, lat, lon, t));
                }
                if (c != null) {
                    g.setColor(c);
                    g.fillRect(x, y, 4, 4);
                }
            }
        }
        if (arrows) {
            g.setColor(Color.BLACK);
            for (int y = 24; y < h; y += 48)
                for (int x = 24; x < w; x += 48) {
                    double a = Math.toRadians(windDir(tileLat(y0 + y, zoom), tileLon(x0 + x, zoom), t));
                    g.drawLine(x, y, x - (int) (14 * Math.sin(a)), y + (int) (14 * Math.cos(a)));
                    g.fillOval(x - 2, y - 2, 5, 5);
                }
        }
        g.dispose();
        return png(img);
    }

    /** A colour bar with a tick at every fifth of its range. */
    static byte[] legend(int w, int h, Color bg) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        if (bg != null) {
            g.setColor(bg);
            g.fillRect(0, 0, w, h);
        }
        for (int x = 0; x < w; x++) {
            g.setColor(scale(x / (double) Math.max(1, w - 1)));
            g.drawLine(x, 0, x, h * 2 / 3);
        }
        g.setColor(Color.WHITE);
        for (int i = 0; i <= 5; i++)
            g.drawLine(Math.min(w - 1, i * w / 5), h * 2 / 3, Math.min(w - 1, i * w / 5), h - 1);
        g.dispose();
        return png(img);
    }
}
