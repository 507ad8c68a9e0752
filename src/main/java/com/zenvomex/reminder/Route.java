/*
 * Holds one reminder route's settings: a destination with an optional location and radius, a
 * target arrival time of day, the active weekdays as a bit mask, and announcement text. The time
 * methods turn the "H:MM" text into minutes past midnight. When auto-learning is on, the median of
 * recorded arrivals replaces that time, and the lead and tail minutes set a window around it. The
 * day methods test a Calendar weekday against the mask. toJson and fromJson round-trip every field
 * except persisted, with fromJson falling back to defaults.
 */
package com.zenvomex.reminder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Route {
    /**
     * Bit i stands for Monday-based day i (0 = Monday … 6 = Sunday), so this mask sets bits 0-4
     * and the weekend mask sets bits 5-6.
     */
    public static final int MASK_WORKDAY = 0b0011111;
    public static final int MASK_WEEKEND = 0b1100000;
    public static final int MASK_EVERYDAY = 0b1111111;
    /**
     * Indexed the same way as the mask bits; daysText appends the names of the set bits in this
     * order.
     */
    public static final String[] DAY_NAMES = {"一", "二", "三", "四", "五", "六", "日"};

    public long id = System.currentTimeMillis();
    public String name = "上班";

    public String destName = "";
    public double lat = 0;
    public double lng = 0;
    public boolean hasLocation = false;
    public int radiusMeters = 1000;

    public String arriveTime = "08:30";
    public int leadMinutes = 10;
    public int tailMinutes = 15;

    public int daysMask = MASK_WORKDAY;
    public boolean enabled = true;

    public boolean autoLearn = true;

    public String announceText = "";
    public boolean voiceEnabled = true;

    /**
     * Entries are minutes past midnight; medianArrivalMinutes reads them as offsets from
     * arriveMinutes.
     */
    public final List<Integer> arrivalHistory = new ArrayList<Integer>();
    /**
     * fromJson clamps this to 0..5, and it is stored under the key "guard".
     */
    public int guardMinutes = 2;

    /**
     * toJson does not write this, so a route rebuilt by fromJson starts as false.
     */
    public boolean persisted = false;

    /* ---------------- time ---------------- */

    public int arriveMinutes() {
        // Accepts "H" or "H:MM". An out-of-range hour falls back to 8 and an out-of-range minute
        // falls back to 30, each on its own, so "25:10" gives 8*60+10 = 490. Any parse failure
        // gives 510 (08:30).
        try {
            String[] parts = arriveTime.split(":");
            int h = Integer.parseInt(parts[0].trim());
            int m = parts.length > 1 ? Integer.parseInt(parts[1].trim()) : 0;
            if (h < 0 || h > 23) h = 8;
            if (m < 0 || m > 59) m = 30;
            return h * 60 + m;
        } catch (Exception e) {
            return 8 * 60 + 30;
        }
    }

    public static boolean isValidArriveTime(String text) {
        if (text == null) return false;
        String t = text.trim();
        if (t.length() == 0) return false;
        String[] parts = t.split(":");
        // split drops trailing empty strings, so "8:" becomes one part and counts as 8:00, while
        // "1:2:3" has three parts and is rejected.
        if (parts.length < 1 || parts.length > 2) return false;
        try {
            int h = Integer.parseInt(parts[0].trim());
            int m = parts.length > 1 ? Integer.parseInt(parts[1].trim()) : 0;
            return h >= 0 && h <= 23 && m >= 0 && m <= 59;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Example: with arrival 08:30 (510) and history 505, 512, 520, 600, the offsets are -5, 2, 10,
     * 90. Then q1 = 0.25 and q3 = 30, so the upper fence is 74.625 and 90 is dropped. The median
     * of -5, 2, 10 is 2, which gives 512.
     */
    public int medianArrivalMinutes() {
        if (arrivalHistory.isEmpty()) return arriveMinutes();
        List<Integer> offsets = new ArrayList<Integer>();
        for (Integer m : arrivalHistory) {
            offsets.add(circularOffset(m.intValue()));
        }
        Collections.sort(offsets);
        if (offsets.size() >= 4) {
            List<Integer> kept = removeOutliers(offsets);
            if (!kept.isEmpty()) offsets = kept;
        }
        int n = offsets.size();
        int median;
        if (n % 2 == 1) median = offsets.get(n / 2);
        else median = Math.floorDiv(offsets.get(n / 2 - 1) + offsets.get(n / 2) + 1, 2);
        // The double modulo keeps the result in 0..1439 even when the median offset pulls the sum
        // below zero.
        return (((arriveMinutes() + median) % 1440) + 1440) % 1440;
    }

    private int circularOffset(int minutes) {
        int off = minutes - arriveMinutes();
        // Offsets are kept within ±720 so arrivals near midnight stay close: with an arrival time
        // of 00:10 (10), a sample of 1430 gives 1420, which becomes -20.
        if (off > 720) off -= 1440;
        if (off < -720) off += 1440;
        return off;
    }

    private static List<Integer> removeOutliers(List<Integer> sorted) {
        double q1 = percentile(sorted, 25);
        double q3 = percentile(sorted, 75);
        double iqr = q3 - q1;
        // With no spread between the quartiles the fences would collapse to one value, so the list
        // is returned untouched.
        if (iqr <= 0) return sorted;
        double lo = q1 - 1.5 * iqr;
        double hi = q3 + 1.5 * iqr;
        List<Integer> kept = new ArrayList<Integer>();
        for (Integer v : sorted) {
            double x = v.doubleValue();
            if (x >= lo && x <= hi) kept.add(v);
        }
        return kept;
    }

    /**
     * Interpolates linearly between the two neighbours around position p/100*(n-1); the median
     * code only calls it with at least four values.
     */
    private static double percentile(List<Integer> sorted, double p) {
        int n = sorted.size();
        if (n == 1) return sorted.get(0).doubleValue();
        double pos = p / 100.0 * (n - 1);
        int lo = (int) Math.floor(pos);
        int hi = (int) Math.ceil(pos);
        if (lo == hi) return sorted.get(lo).doubleValue();
        double frac = pos - lo;
        return sorted.get(lo).doubleValue() * (1 - frac) + sorted.get(hi).doubleValue() * frac;
    }

    public int effectiveArrivalMinutes() {
        // With autoLearn off the recorded history is ignored even when it has entries.
        if (autoLearn && !arrivalHistory.isEmpty()) return medianArrivalMinutes();
        return arriveMinutes();
    }

    /**
     * Both bounds can fall outside 0..1439; an arrival of 00:05 with a lead of 10 gives a start of
     * -5.
     */
    public int windowStartMinutes() { return effectiveArrivalMinutes() - leadMinutes; }
    public int windowEndMinutes() { return effectiveArrivalMinutes() + tailMinutes; }
    public boolean windowCrossesMidnight() { return windowStartMinutes() < 0; }

    public String effectiveTimeText() {
        // The result is already in 0..1439, because arriveMinutes keeps hour and minute in range
        // and the median is wrapped, so no modulo is needed here.
        int m = effectiveArrivalMinutes();
        return two(m / 60) + ":" + two(m % 60);
    }

    public String windowText() {
        int s = windowStartMinutes();
        int e = windowEndMinutes();
        // A negative start is wrapped by minsToText (-5 becomes 23:55) and marked as belonging to
        // the previous day.
        if (s < 0) return "前一天 " + minsToText(s) + " - " + minsToText(e);
        return minsToText(s) + " - " + minsToText(e);
    }

    public String stationName() {
        String n = destName == null ? "" : destName.trim();
        return n.length() == 0 ? "提醒站" : n;
    }

    public String announce() {
        String a = announceText == null ? "" : announceText.trim();
        // Blank custom text falls back to a default built from the spoken form of destName.
        if (a.length() == 0) return defaultAnnounce(destName);
        return a;
    }

    public static String defaultAnnounce(String destName) {
        String name = speakable(destName);
        if (name.length() == 0) name = "提醒站";
        return name + " 到了，请下车";
    }

    /** Strip characters that read awkwardly when spoken: brackets marked
     *  "(...)","（...）" and a few inter-name punctuations. */
    public static String speakable(String raw) {
        if (raw == null) return "";
        String s = raw.trim();
        s = s.replace("(", "").replace(")", "");
        s = s.replace("（", "").replace("）", "");
        s = s.replace("·", "");
        s = s.replace("　", " ");
        return s.trim();
    }

    public static String two(int v) { return v < 10 ? "0" + v : String.valueOf(v); }

    public static String minsToText(int minutes) {
        // Maps any int, including negative ones, into one day: -5 becomes 1435, which prints as
        // "23:55".
        int m = ((minutes % 1440) + 1440) % 1440;
        return two(m / 60) + ":" + two(m % 60);
    }

    /* ---------------- days ---------------- */

    /** Maps a Calendar day-of-week (Sunday = 1) to a Monday-based index 0..6. */
    public static int dayIndex(int calendarDay) {
        // Sunday (1) maps to 6, Monday (2) to 0, and Saturday (7) to 5.
        return (calendarDay + 5) % 7;
    }

    public boolean isDayEnabled(int calendarDay) {
        return (daysMask & (1 << dayIndex(calendarDay))) != 0;
    }

    public String daysText() {
        // Only masks that exactly match a preset get the preset labels; any other mask lists its
        // day names after the prefix.
        if (daysMask == MASK_EVERYDAY) return "每天";
        if (daysMask == MASK_WORKDAY) return "工作日";
        if (daysMask == MASK_WEEKEND) return "周末";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 7; i++) {
            if ((daysMask & (1 << i)) != 0) sb.append(DAY_NAMES[i]);
        }
        return sb.length() == 0 ? "未选择" : "周" + sb;
    }

    /* ---------------- json ---------------- */

    public JSONObject toJson() {
        JSONObject o = new JSONObject();
        // Each put has its own try, so a failure on one key leaves the other keys written.
        try { o.put("id", id); } catch (Exception ignored) {
            // best-effort
            try { o.put("id", System.currentTimeMillis()); } catch (Exception ignored2) {}
        }
        try { o.put("name", name == null ? "" : name); } catch (Exception ignored) {}
        try { o.put("destName", destName == null ? "" : destName); } catch (Exception ignored) {}
        try { o.put("arriveTime", arriveTime == null ? "08:30" : arriveTime); } catch (Exception ignored) {}
        try { o.put("lat", lat); } catch (Exception ignored) {}
        try { o.put("lng", lng); } catch (Exception ignored) {}
        try { o.put("hasLocation", hasLocation); } catch (Exception ignored) {}
        try { o.put("radiusMeters", radiusMeters); } catch (Exception ignored) {}
        try { o.put("leadMinutes", leadMinutes); } catch (Exception ignored) {}
        try { o.put("tailMinutes", tailMinutes); } catch (Exception ignored) {}
        try { o.put("daysMask", daysMask); } catch (Exception ignored) {}
        try { o.put("enabled", enabled); } catch (Exception ignored) {}
        try { o.put("autoLearn", autoLearn); } catch (Exception ignored) {}
        try { o.put("guard", guardMinutes); } catch (Exception ignored) {}
        try { o.put("announceText", announceText == null ? "" : announceText); } catch (Exception ignored) {}
        try { o.put("voiceEnabled", voiceEnabled); } catch (Exception ignored) {}
        try {
            JSONArray arr = new JSONArray();
            // Null history entries are skipped rather than written.
            for (Integer v : arrivalHistory) if (v != null) arr.put(v.intValue());
            o.put("arrivalHistory", arr);
        } catch (Exception ignored) {}
        return o;
    }

    public static Route fromJson(JSONObject o) {
        Route r = new Route();
        if (o == null) return r;
        // Missing keys take the same defaults as the field initializers.
        r.id = o.optLong("id", System.currentTimeMillis());
        r.name = o.optString("name", "上班");
        r.destName = o.optString("destName", "");
        r.lat = o.optDouble("lat", 0);
        r.lng = o.optDouble("lng", 0);
        r.hasLocation = o.optBoolean("hasLocation", false);
        r.radiusMeters = o.optInt("radiusMeters", 1000);
        String arrive = o.optString("arriveTime", "08:30");
        // Invalid text is replaced wholesale with 08:30, so the fallbacks in arriveMinutes only
        // matter for values set directly on the field.
        r.arriveTime = isValidArriveTime(arrive) ? arrive : "08:30";
        r.leadMinutes = o.optInt("leadMinutes", 10);
        r.tailMinutes = o.optInt("tailMinutes", 15);
        r.daysMask = o.optInt("daysMask", MASK_WORKDAY);
        r.enabled = o.optBoolean("enabled", true);
        r.autoLearn = o.optBoolean("autoLearn", true);
        r.guardMinutes = Math.max(0, Math.min(5, o.optInt("guard", 2)));
        r.announceText = o.optString("announceText", "");
        r.voiceEnabled = o.optBoolean("voiceEnabled", true);
        JSONArray arr = o.optJSONArray("arrivalHistory");
        if (arr != null) {
            for (int i = 0; i < arr.length(); i++) {
                try {
                    Object v = arr.get(i);
                    // Non-numeric entries are skipped, and fractional numbers are truncated by
                    // intValue.
                    if (v instanceof Number) r.arrivalHistory.add(Integer.valueOf(((Number) v).intValue()));
                } catch (Exception ignored) {}
            }
        }
        return r;
    }
}
