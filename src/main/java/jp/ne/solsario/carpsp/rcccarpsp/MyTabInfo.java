/*
 * Builds the tab list from a JSON site configuration and a navigation Menu. applySiteJson matches
 * each menu item to a JSON entry through a fixed id table, and fromJson fills a MyTabInfo from
 * that entry. makeTabArray then copies the enabled entries into the tab list. All state lives in
 * the two static lists, so createFromJson, which clears mDataArray, runs before applySiteJson,
 * which only appends, and makeTabArray comes last.
 */
package jp.ne.solsario.carpsp.rcccarpsp;

import android.content.Context;
import android.view.Menu;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyTabInfo implements Cloneable {

    public Integer mId;       // ID
    public String mUrl;       // URL
    public String mTitle;     // Title
    public Boolean mEnabled;  // Enabled
    public Boolean mFixed;    // Fixed
    public Integer mMenuId;   // メニューのID

    private static final String KEY_JSON_ID = "id";
    private static final String KEY_JSON_ENABLED = "enabled";
    private static final String KEY_JSON_DEFAULT = "default";
    private static final String KEY_JSON_ITEMS = "items";
    private static final String KEY_JSON_URL = "url";
    private static final String KEY_JSON_TITLE = "title";
    private static final String KEY_JSON_TYPE = "type";

    /**
     * Every parsed entry in menu order, enabled or not; mTabArray holds the same objects, not
     * copies.
     */
    public static List<MyTabInfo> mDataArray = new ArrayList<>();
    public static List<MyTabInfo> mTabArray = new ArrayList<>();

    public Boolean isEnabled() {
        return mEnabled;
    }
    public void setEnabled(Boolean enabled) {
        mEnabled = enabled;
    }
    public Boolean isFixed() {
        return mFixed;
    }

    // JSON解析
    private void fromJson(final JSONObject json, Boolean fixed) throws JSONException {
        mId = json.getInt(KEY_JSON_ID);
        mUrl = "";
        mTitle = json.getString(KEY_JSON_TITLE);
        // A missing "enabled" key counts as enabled.
        if (!json.has(KEY_JSON_ENABLED)) {
            mEnabled = true;
        } else {
            mEnabled = json.getBoolean(KEY_JSON_ENABLED);
        }
        String type = json.getString(KEY_JSON_TYPE);
        // This is a substring match, so any type containing "menu" qualifies; every other type is
        // disabled whatever "enabled" says.
        if (type.indexOf("menu") >= 0) {
            int def = json.getInt(KEY_JSON_DEFAULT);
            JSONArray items = json.getJSONArray(KEY_JSON_ITEMS);
            for (int i = 0; i < items.length(); ++i) {
                JSONObject item = items.getJSONObject(i);
                // Takes the url of the first item whose id equals "default"; if none match, mUrl
                // stays empty. Example: default 2 with items of ids 1 and 2 gives the second
                // item's url.
                if (item.getInt(KEY_JSON_ID) == def) {
                    mUrl = item.getString(KEY_JSON_URL);
                    break;
                }
            }
        } else {
            mEnabled = false;
        }
        mFixed = false;
    }

    @Override
    public MyTabInfo clone() {
        MyTabInfo cloneMyTabInfo = null;
        try {
            // Object.clone gives a shallow copy; on any failure the trace is printed and null is
            // returned.
            cloneMyTabInfo = (MyTabInfo) super.clone();
        } catch(Exception e){
            e.printStackTrace();
        }
        return cloneMyTabInfo;
    }

    // JSONファイル解析
    public static Boolean createFromJson(String jsonStr) {
        mDataArray.clear();

        return true;
    }

    // Siteメニューを設定
    public static Boolean applySiteJson(String jsonStr, Menu menu) {
        // Maps menu item ids to the JSON "id" values they stand for; menu items missing from this
        // table get no tab.
        HashMap<Integer, Integer> mapIdList = new HashMap<Integer, Integer>();
        mapIdList.put(R.id.nav_home, 1100);
        mapIdList.put(R.id.nav_movie, 1200);
        mapIdList.put(R.id.nav_game, 1300);
        mapIdList.put(R.id.nav_news, 1400);
        mapIdList.put(R.id.nav_data, 1500);

        try {
            JSONObject jsonAll = new JSONObject(jsonStr);
            JSONArray jsonArray = jsonAll.getJSONArray(KEY_JSON_ITEMS);
            // Walking the menu rather than the JSON makes mDataArray follow menu order; only the
            // first JSON entry with a matching id is used.
            for (int nMenuIdx = 0; nMenuIdx < menu.size(); ++nMenuIdx) {
                // Site側のメニューIDを取得
                int menuId = menu.getItem(nMenuIdx).getItemId();
                if (mapIdList.containsKey(menuId)) {
                    // Site側のメニューIDからTab側IDへ変換
                    int id = mapIdList.get(menuId);
                    for (int i = 0; i < jsonArray.length(); ++i) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        if (jsonObject.getInt(MyTabInfo.KEY_JSON_ID) == id) {
                            MyTabInfo tabInfo = new MyTabInfo();
                            tabInfo.fromJson(jsonObject, false);
                            tabInfo.mMenuId = menuId;
                            mDataArray.add(tabInfo);
                            break;
                        }
                    }
                }
            }
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    // Tab配列を生成
    public static void makeTabArray() {
        mTabArray.clear();
        for (int nIdx = 0; nIdx < mDataArray.size(); ++nIdx) {
            MyTabInfo myTabInfo = mDataArray.get(nIdx);
            // The Boolean is unboxed here; fromJson always sets it, so entries added by
            // applySiteJson never hold null.
            if (myTabInfo.isEnabled()) {
                mTabArray.add(myTabInfo);
            }
        }
    }

    // 設定する
    public static void savePreferences(Context context, List<MyTabInfo> array) {
    }
}
