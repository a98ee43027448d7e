/*
 * Static conversions between dp, px and sp that use the display metrics of the application
 * instance, plus a kilometre text and an MD5 hex text.
 */
package formats;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.nio.charset.StandardCharsets;

import dk.jaldedex.common.data.App;

/**
 * Screen units and distance texts.
 */
public final class Units {

    private Units() {
    }

    /** Pixels of dp density-independent pixels on this screen. */
    public static int toPixels(int dp) {
        // Rounded to the nearest pixel: 16 dp at density 2.5 gives 40.
        return Math.round(dp * App.getInstance().getResources().getDisplayMetrics().density);
    }

    /** Scaled pixels (text size) of px pixels. */
    public static float pxToSp(int px) {
        return px / App.getInstance().getResources().getDisplayMetrics().scaledDensity;
    }

    /** Kilometres of a distance in metres: "21" for whole kilometres, else three decimals ("21.097"). */
    public static String format(int metres) {
        if (metres % 1000 == 0) {
            return String.valueOf(metres / 1000);
        }
        // 21097 gives 21.097; the decimal separator follows the default locale.
        return String.format("%.3f", metres / 1000.0);
    }

    /** MD5 digest of the text, 32 lower-case hex digits. */
    public static String checksum(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            // Signum 1 keeps the number positive, and %032x pads the leading zeros that BigInteger
            // would drop.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
