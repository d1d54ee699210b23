package standin;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * register.pl and applog.pl: answers in the app's ServerResult format (TAB-separated first line,
 * then the MD5 of that line and the seed literal the app holds). Every device is a free user: not
 * paid, no trial running; a trial request, an unlock code, a purchase transfer and a purchase
 * notice are refused with an error text in the answer.
 */
public final class Registration {
    static final String SEED = "YOUR_SERVER_SEED";
    /** Set by a test to make the next answers carry a wrong signature. */
    public static volatile boolean signWrongly;
    /** Set by a test to answer as for a former subscriber whose subscription has run out. */
    public static volatile boolean subscriptionExpired;

    private Registration() {
    }

    static StandInServer.Response answer(StandInServer.Request r, Data data) {
        String aid = r.param("aid", "");
        String rid = r.param("rid", "");
        if (rid.isEmpty() || "yes".equals(r.param("force", ""))) rid = "R" + md5("rid" + aid).substring(0, 9);
        String session = "S" + md5(rid + System.nanoTime()).substring(0, 9);
        String error = "";
        if ("1".equals(r.param("rtp", ""))) error = "A free trial is not available for this device.";
        else if (!r.param("ucd", "").isEmpty()) error = "The unlock code " + r.param("ucd", "") + " is not valid.";
        else if (!r.param("signedData", "").isEmpty()) error = "The purchase could not be verified.";
        else if (!r.param("orderId", "").isEmpty())
            error = "No premium access was found for order " + r.param("orderId", "") + ".";
        String[] tokens = {session, rid, Alerts.unscramble(aid), error, "1.0", "", "0", "0", "default", "600", "550",
                "", "Free", "", "0"};
        if (subscriptionExpired) {
            tokens[6] = "2";
            tokens[12] = "Premium access Expired on " + Weather.iso(System.currentTimeMillis() - 30 * 86400000L, "MM/dd/yyyy");
        }
        String line1 = String.join("\t", tokens);
        String signature = md5(line1 + (signWrongly ? "another seed" : SEED));
        return StandInServer.Response.text("register", line1 + "\n" + signature + "\n", "text/plain");
    }

    static StandInServer.Response appLog(StandInServer.Request r) {
        String line1 = "1\t" + r.param("lid", "") + "\t" + r.param("log", "").length();
        return StandInServer.Response.text("applog", line1 + "\n" + md5(line1 + SEED) + "\n", "text/plain");
    }

    static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
