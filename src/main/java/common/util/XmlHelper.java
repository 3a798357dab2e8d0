/*
 * Small helpers for the app's XML text and files. They pull a tag's text out by string search,
 * escape text for XML, read and write whole files in the app's private storage as UTF-8, and
 * decode a downsampled bitmap resource.
 */
package common.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class XmlHelper {

    /**
     * The raw text between the first <tag> and the </tag> after it, not unescaped; null when the
     * tag is absent.
     */
    public static String getTagValue(String xml, String tag) {
        if (xml == null)
            return null;
        String open = "<" + tag + ">";
        // Matches only the exact text <tag>, so an opening tag with attributes, such as <a x="1">,
        // is not found.
        int start = xml.indexOf(open);
        if (start < 0)
            return null;
        start += open.length();
        // The search for the closing tag starts after the opening tag; e.g. "<n>5</n>" with tag
        // "n" gives "5".
        int end = xml.indexOf("</" + tag + ">", start);
        if (end < 0)
            return null;
        return xml.substring(start, end);
    }

    public static String escapeXml(String text) {
        if (text == null)
            return "";
        // Escapes all five XML special characters, & included, so text that is already escaped,
        // such as &amp;, becomes &amp;amp;.
        StringBuilder sb = new StringBuilder();
        for (char c : text.toCharArray()) {
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    public static String readFile(String name, Context context) throws IOException {
        try (InputStream in = context.openFileInput(name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            // read returns -1 at end of stream, which ends the loop. The bytes are decoded only
            // once at the end, so a multi-byte character split across two buffers stays intact.
            while ((n = in.read(buffer)) > 0)
                out.write(buffer, 0, n);
            return out.toString("UTF-8");
        }
    }

    public static void writeFile(String name, String data, Context context) {
        // MODE_PRIVATE replaces any existing file with the same name. A failed write is swallowed,
        // and the caller gets no signal.
        try (OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
            out.write(data.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
        }
    }

    /** A resource bitmap decoded with the largest power-of-two sample size that keeps it at least width x height. */
    public static Bitmap decodeSampledBitmap(Resources res, int id, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This first decode only fills outWidth and outHeight; no pixels are allocated.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, id, options);
        int sample = 1;
        // Doubles the sample while one more halving still leaves both sides at least the target.
        // E.g. a 2000x1000 image for 400x300: 1000x500 fits, so the sample becomes 2; 500x250
        // fails the height, so the sample stays 2.
        while (options.outWidth / (sample * 2) >= width && options.outHeight / (sample * 2) >= height)
            sample *= 2;
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeResource(res, id, options);
    }
}
