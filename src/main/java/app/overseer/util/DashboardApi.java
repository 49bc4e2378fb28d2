package app.overseer.util;

import android.app.Activity;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.overseer.admin.ConnectActivity;
import app.overseer.admin.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public abstract class DashboardApi {
    /**
     * The style goes in as the default style resource, with no style attribute, so the view's look
     * comes straight from that resource.
     */
    public static TextView createTextView(Activity activity, int style, String text) {
        TextView textView = new TextView(activity, null, 0, style);
        textView.setText(text);
        
        return textView;
    }
    
    public static Button createButton(Activity activity, int style, String label) {
        // The style goes in as the default style resource; labels are shown upper-case.
        Button button = new Button(activity, null, 0, style);
        button.setText(label);
        button.setAllCaps(true);
        
        return button;
    }
    
    /**
     * Fills the parent's width and wraps the content's height.
     */
    public static LinearLayout.LayoutParams defaultLayoutParams() {
        return new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    }
    
    public static LinearLayout.LayoutParams layoutParamsWithTopMargin(Activity activity, int top) {
        LinearLayout.LayoutParams layoutParams = defaultLayoutParams();
        // The margin is given in dp and converted, e.g. 16 dp on a density-2.0 screen gives 32 px.
        layoutParams.topMargin = dpToPx(activity, top);
        
        return layoutParams;
    }
    
    /**
     * Takes a ConnectActivity for the color lookups; paddings and minimum height are dp converted
     * per device, while 17 is in sp, setTextSize's default unit.
     */
    public static EditText createEditText(ConnectActivity activity, String hint) {
        EditText editText = new EditText(activity);
        editText.setBackgroundResource(R.drawable.field);
        editText.setTextColor(activity.getColor(R.color.ink));
        editText.setHintTextColor(activity.getColor(R.color.ink3));
        editText.setTextSize(17f);
        editText.setMinHeight(dpToPx(activity, 54f));
        editText.setPadding(dpToPx(activity, 14f), dpToPx(activity, 10f), dpToPx(activity, 14f), dpToPx(activity, 10f));
        editText.setSingleLine(true);
        editText.setGravity(Gravity.CENTER_VERTICAL);
        editText.setHint(hint);
        
        return editText;
    }
    
    public static JSONObject fetchState(String base, String cookie) throws ServerException {
        HttpURLConnection con = null;
        
        try {
            // A GET with the session value sent as the ovs cookie; redirects are not followed, so
            // a 3xx lands in the non-200 branch below.
            con = openConnection(base + "/overseer/dash/api/state", cookie);
            int code = con.getResponseCode();
            // The body is read before the code is checked; from 400 up it comes from the error
            // stream.
            String body = readStream(code >= 400 ? con.getErrorStream() : con.getInputStream());
            
            if (code == 404) throw new ServerException(404, "The server answered, but the dashboard was not found (HTTP 404). Check that the overseer resource is started.");
            if (code != 200) {
                String error = null;
                
                try {
                    // Uses the server's "error" field when the body is JSON that has one; an empty
                    // or non-JSON body throws here and falls back to the generic message.
                    error = new JSONObject(body).optString("error", null);
                } catch (Exception ignored) {}
                
                throw new ServerException(code, error != null ? error : "The server answered with an error (HTTP " + code + ").");
            }
            
            return new JSONObject(body);
        } catch (ServerException se) {
            // Rethrown unchanged so the catch-all below does not replace its status with 0.
            throw se;
        } catch (Exception ex) {
            // Connection failures, timeouts and an unparsable 200 body all end here with status 0.
            throw new ServerException(0, "unreachable");
        } finally {
            if (con != null) con.disconnect();
        }
    }
    
    public static String login(String base, String password) throws ServerException {
        HttpURLConnection con = null;
        
        try {
            con = openConnection(base + "/overseer/dash/api/login", null);
            // Overrides the 12-second read timeout set in openConnection, giving the login
            // request 25 seconds to answer.
            con.setReadTimeout(25000);
            con.setRequestMethod("POST");
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", "application/json");
            con.setRequestProperty("X-Overseer", "1");
            
            // The body is the JSON object {"password": ...} as UTF-8 bytes; the stream is closed
            // before the response is read.
            byte[] bytes = new JSONObject().put("password", password).toString().getBytes(StandardCharsets.UTF_8);
            
            try (OutputStream os = con.getOutputStream()) {
                os.write(bytes);
            }
            
            int code = con.getResponseCode();
            String body = readStream(code >= 400 ? con.getErrorStream() : con.getInputStream());
            
            if (code == 200) {
                // The session token comes back in the "ovs" cookie.
                for (Map.Entry<String, List<String>> header : con.getHeaderFields().entrySet()) {
                    if (header.getKey() != null && header.getKey().equalsIgnoreCase("Set-Cookie")) {
                        for (String cookie : header.getValue()) {
                            if (cookie.startsWith("ovs=")) {
                                // For example "ovs=abc123; Path=/" gives semi 10 and returns
                                // "abc123"; with no ';' the value runs to the end.
                                int semi = cookie.indexOf(';');
                                
                                return cookie.substring(4, semi > 0 ? semi : cookie.length());
                            }
                        }
                    }
                }
                
                // A 200 answer without an ovs cookie still counts as a failed login.
                throw new ServerException(200, "The server answered, but did not start a session.");
            }
            
            if (code == 404) throw new ServerException(404, "That server answered, but Overseer's dashboard is not there. Check the address, that the overseer resource is started, and that the dashboard password is set in server.cfg.");
            
            String error = null;
            
            try {
                error = new JSONObject(body).optString("error", null);
            } catch (Exception ignored) {}
            
            throw new ServerException(code, error != null ? error : "The server answered with an error (HTTP " + code + ").");
        } catch (ServerException se) {
            throw se;
        } catch (Exception ex) {
            // Unlike fetchState, an unreachable server here yields a message meant for the user.
            throw new ServerException(0, "Could not reach the server. Check the address, the port, and that the server is running.");
        } finally {
            if (con != null) con.disconnect();
        }
    }
    
    public static String normalizeAddress(String raw) {
        String address = (raw == null) ? "" : raw.trim();
        
        if (address.isEmpty()) return "";
        if (!address.matches("(?i)^https?://.*")) address = "http://" + address;
        
        try {
            URL url = new URL(address);
            if (url.getHost() == null || url.getHost().isEmpty()) return "";
            
            // getPort is -1 when no port was typed, so no ':' is added and the scheme's default
            // port applies.
            int port = url.getPort();
            return url.getProtocol().toLowerCase() + "://" + url.getHost() + (port > 0 ? ":" + port : "");
        } catch (Exception e) {
            return "";
        }
    }
    
    /**
     * Sets an 8-second connect and 12-second read timeout and turns redirects off; a null or empty
     * cookie sends no Cookie header.
     */
    public static HttpURLConnection openConnection(String url, String cookie) throws IOException {
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        con.setConnectTimeout(8000);
        con.setReadTimeout(12000);
        con.setInstanceFollowRedirects(false);
        
        if (cookie != null && !cookie.isEmpty()) con.setRequestProperty("Cookie", "ovs=" + cookie);
        
        return con;
    }
    
    public static String readStream(InputStream is) throws IOException {
        // getErrorStream can return null, which gives an empty body here.
        if (is == null) return "";
        
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        
        // Stops reading once the body grows past 4,000,000 bytes.
        while ((n = is.read(buf)) > 0) {
            bos.write(buf, 0, n);
            // The check runs after each write, so the result can pass the limit by up to one
            // 8192-byte buffer.
            if (bos.size() > 4000000) break;
        }
        
        return bos.toString("UTF-8");
    }
    
    /**
     * Converts dp to whole pixels with the screen density, rounding to nearest: 54 dp at density
     * 2.75 is 148.5, which becomes 149.
     */
    public static int dpToPx(Activity activity, float dp) { return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, activity.getResources().getDisplayMetrics())); }
}
