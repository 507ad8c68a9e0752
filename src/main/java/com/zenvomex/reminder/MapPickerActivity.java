/*
 * Lets the user pick a point on a WebView map page and hands it back to the caller as WGS-84
 * "lat"/"lng" extras. onCreate builds the layout, starts the page load and then fixes the starting
 * center; onPageFinished reads that center later, on the same UI thread, so it sees the values set
 * after loadUrl. Location fixes go through showMyLocation once the page is ready, or wait in
 * pendingMyLocation until then. The page reports its center through Bridge into
 * pickedLat/pickedLng, which the OK button converts and returns.
 */
package com.zenvomex.reminder;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

// 地图选址页：加载 assets/map.html，通过 JS 桥双向通信
//  - JS -> Java：AndroidMap.onCenter(lat,lng,zoom) 上报十字圆圈中心（GCJ-02）
//  - Java -> JS：init/setMyLocation/setCenter 下发初始点、我的位置、定位
// 「就用这个位置」时把 GCJ-02 中心换算回 WGS-84 再回传给上一页。
public class MapPickerActivity extends Activity {

  private WebView web;
  /**
   * (0, 0) means nothing has been picked yet, and the OK button refuses to finish in that state.
   */
  private double pickedLat = 0, pickedLng = 0;   // GCJ-02（地图展示/上报坐标）
  /**
   * Set only in onPageFinished; until then, calls into the page's JavaScript functions are held
   * back.
   */
  private boolean ready = false;
  /**
   * Used only when no point was passed in and there is no last pick.
   */
  private double initLat = 39.909, initLng = 116.397;   // GCJ-02（初始展示）
  /**
   * When true, each location fix also recenters the map, not just marks it.
   */
  private boolean centeringMyLocation = false;
  private Location pendingMyLocation;   // 页面就绪前到的我的位置，就绪后再用
  private TextView coordView;

  @Override
  protected void onCreate(Bundle b) {
    super.onCreate(b);
    setTitle("地图选点");

    Intent in = getIntent();
    double wgsLat = in.getDoubleExtra("lat", 0);
    double wgsLng = in.getDoubleExtra("lng", 0);
    // Both coordinates must be non-zero, so a point exactly on the equator or the prime meridian
    // counts as not passed.
    boolean hasInit = wgsLat != 0 && wgsLng != 0;
    // Ten density-independent pixels in real pixels; for example, a density of 3.0 gives 30 px.
    int pad = (int)(getResources().getDisplayMetrics().density * 10);

    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);

    // 地图 WebView（占满大部分）
    web = new WebView(this);
    WebSettings ws = web.getSettings();
    ws.setJavaScriptEnabled(true);
    ws.setDomStorageEnabled(true);
    ws.setUseWideViewPort(true);
    ws.setLoadWithOverviewMode(true);
    ws.setBuiltInZoomControls(false);
    ws.setSupportZoom(false);
    web.setBackgroundColor(0xFFE9E9E9);

    // The page calls onCenter and requestMyLocation on this object through the name AndroidMap.
    web.addJavascriptInterface(new Bridge(), "AndroidMap");
    web.setWebViewClient(new WebViewClient() {
      @Override public void onPageFinished(WebView v, String url) {
        ready = true;
        v.evaluateJavascript("init(" + initLat + "," + initLng + ",16)", null);
        // Replays a fix that arrived before the page could take it.
        if (pendingMyLocation != null) showMyLocation(pendingMyLocation);
      }
    });
    web.loadUrl("file:///android_asset/map.html");
    // Zero height with weight 1 lets the map take all the height the bottom bar leaves over.
    root.addView(web, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

    // 底部：坐标提示 + 取消 / 就用这个位置
    LinearLayout bar = new LinearLayout(this);
    bar.setOrientation(LinearLayout.VERTICAL);
    bar.setPadding(pad, pad, pad, pad);

    coordView = new TextView(this);
    coordView.setTextSize(13);
    coordView.setText("把十字圆圈对准要提醒的车站，然后点「就用这个位置」");
    bar.addView(coordView);

    LinearLayout row = new LinearLayout(this);
    row.setOrientation(LinearLayout.HORIZONTAL);
    Button cancel = new Button(this);
    cancel.setText("取消"); cancel.setAllCaps(false);
    cancel.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) { setResult(RESULT_CANCELED); finish(); }
    });
    row.addView(cancel, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
    Button ok = new Button(this);
    ok.setText("就用这个位置"); ok.setAllCaps(false);
    ok.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        if (pickedLat == 0 && pickedLng == 0) {
          Toast.makeText(MapPickerActivity.this, "请先拖动地图选择位置", Toast.LENGTH_SHORT).show();
          return;
        }
        // Converts back to WGS-84 because the caller passes and expects WGS-84, while the map
        // works in GCJ-02.
        double[] wgs = Geo.gcj02ToWgs84(pickedLat, pickedLng);
        Intent r = new Intent();
        r.putExtra("lat", wgs[0]); r.putExtra("lng", wgs[1]);
        setResult(RESULT_OK, r);
        finish();
      }
    });
    // Weights 1 and 2 give the OK button two thirds of the row's width.
    row.addView(ok, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 2));
    bar.addView(row);
    root.addView(bar);
    setContentView(root);

    // 初始中心：优先用传入点（换算到 GCJ-02），否则用上次选点，再否则稍后请求我的位置
    double[] last = RouteStore.getLastPick(this);
    if (hasInit) {
      double[] g = Geo.wgs84ToGcj02(wgsLat, wgsLng);
      // Only a passed-in point also presets the pick, so OK works without moving the map; a last
      // pick only sets the view.
      initLat = g[0]; initLng = g[1]; pickedLat = g[0]; pickedLng = g[1];
    } else if (last != null) {
      double[] g = Geo.wgs84ToGcj02(last[0], last[1]);
      initLat = g[0]; initLng = g[1];
    } else {
      centeringMyLocation = true;   // 页面就绪后拿到我的位置再居中
    }
    // Runs in all three branches; outside the third branch the fix only places the my-location
    // marker.
    requestMyLocation();   // 同时请求我的位置
  }

  private void requestMyLocation() {
    Loc.requestOnce(this, new Loc.Callback() {
      public void onLocation(Location loc) {
        // A null fix is dropped, so the map keeps its current center.
        if (loc == null) return;
        // A fix that arrives before the page has loaded (a fresh last fix comes back at once,
        // inside onCreate) is kept and shown when the page finishes.
        if (!ready) { pendingMyLocation = loc; return; }   // 页面尚未就绪：就绪后再用
        showMyLocation(loc);
      }
    });
  }

  private void showMyLocation(Location loc) {
    double[] g = Geo.wgs84ToGcj02(loc.getLatitude(), loc.getLongitude());
    // Always marks the position; setCenter runs only if centering was requested.
    web.evaluateJavascript("setMyLocation(" + g[0] + "," + g[1] + ")", null);
    if (centeringMyLocation) {
      web.evaluateJavascript("setCenter(" + g[0] + "," + g[1] + ",16)", null);
    }
  }

  @Override
  public void onBackPressed() {
    // Back reports a cancel, the same as the cancel button.
    setResult(RESULT_CANCELED);
    super.onBackPressed();
  }

  /** JS -> Java 通道 */
  private class Bridge {
    @JavascriptInterface
    public void onCenter(String gLat, String gLng, int zoom) {
      // Runs off the UI thread; a string that fails to parse leaves the previous pick in place,
      // and that pick is what gets shown below.
      try { pickedLat = Double.parseDouble(gLat); pickedLng = Double.parseDouble(gLng); } catch (Exception e) {}
      runOnUiThread(new Runnable() { public void run() {
        double[] wgs = Geo.gcj02ToWgs84(pickedLat, pickedLng);
        // Shows the pick in WGS-84 to six decimals, matching what OK will return.
        coordView.setText("当前坐标（GPS）：" + String.format("%.6f", wgs[0]) + ", " + String.format("%.6f", wgs[1]) + "　对准车站后点右下按钮");
      }});
    }
    @JavascriptInterface
    public void requestMyLocation() {
      runOnUiThread(new Runnable() { public void run() {
        // Sets the flag before asking, so the next fix also recenters the map.
        centeringMyLocation = true;
        MapPickerActivity.this.requestMyLocation();
      }});
    }
  }
}
