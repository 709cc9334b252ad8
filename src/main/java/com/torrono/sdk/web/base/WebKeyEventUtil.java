/*
 * Turns remote-control key presses into JavaScript that simulates a keydown in the page. Fixed key
 * codes feed DEFAULT_ scripts that are built once at class load. The mutable JS_METHOD_ fields
 * start as copies of these through reset, and processJsMethod can override them one key at a time
 * from a JSON config. getJsCodeFromKeyEvent then maps an Android key event to the current script
 * for the caller to run. Every field is static, so all callers share it, and nothing synchronizes
 * updates to them.
 */
package com.torrono.sdk.web.base;

import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;

import org.json.JSONException;
import org.json.JSONObject;

public class WebKeyEventUtil {
    /**
     * These values are written into the simulated event's keyCode; the direction, enter and page
     * keys follow DOM keyCode numbering, such as 37 for the left arrow.
     */
    public static final int KEY_LEFT = 37;
    public static final int KEY_UP = 38;
    public static final int KEY_RIGHT = 39;
    public static final int KEY_DOWN = 40;
    public static final int KEY_ENTER = 13;
    public static final int KEY_BACK = 8;

    public static final int KEY_PAGE_UP = 33;
    public static final int KEY_PAGE_DOWN = 34;

    public static final int KEY_PLAY_PAUSE = 263;
    public static final int KEY_FAST_FORWARD = 264;
    public static final int KEY_FAST_REWIND = 265;

    /**
     * Holds the script currently used for each key. reset restores the defaults, and
     * processJsMethod replaces entries individually.
     */
    public static String JS_METHOD_LEFT;
    public static String JS_METHOD_UP;
    public static String JS_METHOD_RIGHT;
    public static String JS_METHOD_DOWN;
    public static String JS_METHOD_OK;
    public static String JS_METHOD_BACK;
    public static String JS_METHOD_HOME;
    public static String JS_METHOD_MENU;

    public static String JS_METHOD_PAGE_UP;
    public static String JS_METHOD_PAGE_DWON;

    public static String JS_METHOD_MEDIA_PLAY_PAUSE;
    public static String JS_METHOD_MEDIA_STOP;
    public static String JS_METHOD_MEDIA_REWIND;
    public static String JS_METHOD_MEDIA_FAST_FORWARD;

    /**
     * In this class ORDER_RESULT_CONTENT is only ever set to null, by reset; LT_EPG_URL holds the
     * last non-empty "url" passed to processJsMethod.
     */
    public static String ORDER_RESULT_CONTENT;
    public static String LT_EPG_URL;

    /**
     * These are built during class initialization in declaration order, before the static block
     * below, so reset can copy them. Int codes are inserted bare, giving for example keyCode: 37.
     */
    public static final String DEFAULT_JS_METHOD_LEFT = getFireKeyEventJs(KEY_LEFT);
    public static final String DEFAULT_JS_METHOD_UP = getFireKeyEventJs(KEY_UP);
    public static final String DEFAULT_JS_METHOD_RIGHT = getFireKeyEventJs(KEY_RIGHT);
    public static final String DEFAULT_JS_METHOD_DOWN = getFireKeyEventJs(KEY_DOWN);
    public static final String DEFAULT_JS_METHOD_OK = getFireKeyEventJs(KEY_ENTER);
    public static final String DEFAULT_JS_METHOD_BACK = getFireKeyEventJs(KEY_BACK);
    public static final String DEFAULT_JS_METHOD_PAGE_UP = getFireKeyEventJs(KEY_PAGE_UP);
    public static final String DEFAULT_JS_METHOD_PAGE_DOWN = getFireKeyEventJs(KEY_PAGE_DOWN);

    public static final String DEFAULT_JS_METHOD_PLAY_PAUSE = getFireKeyEventJs(KEY_PLAY_PAUSE);
    /**
     * String arguments are single-quoted in the script, so these keyCode values reach the page as
     * strings such as 'EVENT_MENU'.
     */
    public static final String DEFAULT_JS_METHOD_STOP = getFireKeyEventJs("还不知道键值");
    public static final String DEFAULT_JS_METHOD_FAST_FORWARD = getFireKeyEventJs(KEY_FAST_FORWARD);
    public static final String DEFAULT_JS_METHOD_FAST_REWIND = getFireKeyEventJs(KEY_FAST_REWIND);

    public static final String DEFAULT_JS_METHOD_MENU = getFireKeyEventJs("EVENT_MENU");
    public static final String DEFAULT_JS_METHOD_HOME = getFireKeyEventJs("EVENT_HOME");

    static {
        // This runs after every DEFAULT_ field above has been assigned, because static
        // initializers execute in textual order.
        reset();
    }


    /**
     * Restores every key script to its default and clears both string fields. processJsMethod only
     * replaces keys present in its input, so overrides from an earlier config persist until this
     * runs.
     */
    public static void reset() {
        JS_METHOD_UP = DEFAULT_JS_METHOD_UP;
        JS_METHOD_DOWN = DEFAULT_JS_METHOD_DOWN;
        JS_METHOD_LEFT = DEFAULT_JS_METHOD_LEFT;
        JS_METHOD_RIGHT = DEFAULT_JS_METHOD_RIGHT;
        JS_METHOD_OK = DEFAULT_JS_METHOD_OK;
        JS_METHOD_BACK = DEFAULT_JS_METHOD_BACK;
        JS_METHOD_HOME = DEFAULT_JS_METHOD_HOME;
        JS_METHOD_MENU = DEFAULT_JS_METHOD_MENU;
        JS_METHOD_PAGE_UP = DEFAULT_JS_METHOD_PAGE_UP;
        JS_METHOD_PAGE_DWON = DEFAULT_JS_METHOD_PAGE_DOWN;
        JS_METHOD_MEDIA_PLAY_PAUSE = DEFAULT_JS_METHOD_PLAY_PAUSE;
        JS_METHOD_MEDIA_STOP = DEFAULT_JS_METHOD_STOP;
        JS_METHOD_MEDIA_REWIND = DEFAULT_JS_METHOD_FAST_REWIND;
        JS_METHOD_MEDIA_FAST_FORWARD = DEFAULT_JS_METHOD_FAST_FORWARD;
        LT_EPG_URL = null;
        ORDER_RESULT_CONTENT = null;
    }

    /**
     * Expects a JSON object such as {"up":"moveUp()","url":"..."} and returns 0 on success or -1
     * if the text does not parse. Only the constructor can throw, so a -1 result leaves every
     * field unchanged.
     */
    public static int processJsMethod(String result) {
        try {
            JSONObject jsonObject = new JSONObject(result);
            // optString yields "" for a missing key, so an absent or empty entry keeps the current
            // value.
            if (!TextUtils.isEmpty(jsonObject.optString("url"))) {
                LT_EPG_URL = jsonObject.optString("url");
            }

            // Each value is wrapped by getEpgJs; for example, "moveUp()" becomes
            // javascript:if(typeof menuWindow === 'undefined'){moveUp()}else{menuWindow.moveUp()}.
            if (!TextUtils.isEmpty(getEpgJs(jsonObject.optString("up")))) {
                JS_METHOD_UP = getEpgJs(jsonObject.optString("up"));
            }

            if (!TextUtils.isEmpty(getEpgJs(jsonObject.optString("down")))) {
                JS_METHOD_DOWN = getEpgJs(jsonObject.optString("down"));
            }

            if (!TextUtils.isEmpty(getEpgJs(jsonObject.optString("left")))) {
                JS_METHOD_LEFT = getEpgJs(jsonObject.optString("left"));
            }

            if (!TextUtils.isEmpty(getEpgJs(jsonObject.optString("right")))) {
                JS_METHOD_RIGHT = getEpgJs(jsonObject.optString("right"));
            }

            if (!TextUtils.isEmpty(getEpgJs(jsonObject.optString("ok")))) {
                JS_METHOD_OK = getEpgJs(jsonObject.optString("ok"));
            }

            if (!TextUtils.isEmpty(getEpgJs(jsonObject.optString("back")))) {
                JS_METHOD_BACK = getEpgJs(jsonObject.optString("back"));
            }

            if (!TextUtils.isEmpty(getEpgJs(jsonObject.optString("home")))) {
                JS_METHOD_HOME = getEpgJs(jsonObject.optString("home"));
            }

            if (!TextUtils.isEmpty(getEpgJs(jsonObject.optString("menu")))) {
                JS_METHOD_MENU = getEpgJs(jsonObject.optString("menu"));
            }

            if (!TextUtils.isEmpty(getEpgJs(jsonObject.optString("page_up")))) {
                JS_METHOD_PAGE_UP = getEpgJs(jsonObject.optString("page_up"));
            }

            if (!TextUtils.isEmpty(getEpgJs(jsonObject.optString("page_down")))) {
                JS_METHOD_PAGE_DWON = getEpgJs(jsonObject.optString("page_down"));
            }

            if (!TextUtils.isEmpty(getEpgJs(jsonObject.optString("play_pause")))) {
                JS_METHOD_MEDIA_PLAY_PAUSE = getEpgJs(jsonObject.optString("play_pause"));
            }

            if (!TextUtils.isEmpty(getEpgJs(jsonObject.optString("stop")))) {
                JS_METHOD_MEDIA_STOP = getEpgJs(jsonObject.optString("stop"));
            }

            if (!TextUtils.isEmpty(getEpgJs(jsonObject.optString("rewind")))) {
                JS_METHOD_MEDIA_REWIND = getEpgJs(jsonObject.optString("rewind"));
            }

            if (!TextUtils.isEmpty(getEpgJs(jsonObject.optString("fast_forward")))) {
                JS_METHOD_MEDIA_FAST_FORWARD = getEpgJs(jsonObject.optString("fast_forward"));
            }

            return 0;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Wraps the script so it runs on menuWindow when that is defined.
     *
     * @param js script; returned unchanged if empty or already prefixed with "javascript:"
     */
    public static String getEpgJs(String js) {
        // Null or empty input is returned as it is, which processJsMethod treats as no override.
        if (TextUtils.isEmpty(js)) {
            return js;
        }

        // The input is already a complete URL script, so it is used verbatim without the
        // menuWindow redirect.
        if (js.startsWith("javascript:")) {
            return js;
        }

        StringBuilder builder = new StringBuilder();
        builder.append("javascript:");
        builder.append("if(typeof menuWindow === 'undefined')");
        builder.append("{");
        builder.append(js);
        builder.append("}else{");
        builder.append("menuWindow.");
        builder.append(js);
        builder.append("}");

        return builder.toString();
    }

    /**
     * Produces a call to the page's Epg.fireKeyEvent with the code as a number; for example, 13
     * gives javascript:Epg.fireKeyEvent(document, 'keydown', 'EVENT_OTT_KEY', 13);
     */
    public static String getFireVirtualKeyEventJs(int keyCode) {
        StringBuilder builder = new StringBuilder();
        builder.append("javascript:");
        builder.append("Epg.fireKeyEvent(document, 'keydown', 'EVENT_OTT_KEY', ");
        builder.append(keyCode);
        builder.append(");");

        return builder.toString();
    }

    /**
     * A type of "int" inserts keyCode unquoted, and any other type wraps it in single quotes
     * without escaping, so keyCode must not contain a single quote.
     */
    private static String getFireKeyEventJs(String keyCode, String type) {
        Log.i("info", "getFireKeyEventJs-->" + keyCode);
        if (!"int".equals(type)) {
            keyCode = "'" + keyCode + "'";
        }

        StringBuilder builder = new StringBuilder();
        builder.append("javascript:");
        builder.append("(function(){");
        // Targets menuWindow's document when that global exists, and the current document
        // otherwise.
        builder.append("var _document = window.menuWindow ? menuWindow.document : document;");
        // When the page has set an onkeydown handler, that handler is called directly with a plain
        // object carrying keyCode and a no-op preventDefault; a real event is dispatched only when
        // no such handler exists.
        builder.append("if(_document.onkeydown){");
        builder.append("   _document.onkeydown({keyCode: ");
        builder.append(keyCode);
        builder.append(", preventDefault: function(){}});");
        builder.append("}else if(_document.createEvent){");
        builder.append("   var event = _document.createEvent('UIEvents');");
        builder.append("   event.initUIEvent('keydown', true, true, window, 1);");
        // A created event's keyCode comes from an inherited read-only getter, so defineProperty
        // adds an own property that shadows it with the wanted value.
        builder.append("   delete event.keyCode;");
        builder.append("   Object.defineProperty(event, 'keyCode', {value: ");
        builder.append(keyCode);
        builder.append("});");
        builder.append("   _document.dispatchEvent(event);}})();");

        return builder.toString();
    }

    /**
     * A simpler variant that fires a generic Event on document and assigns keyCode directly,
     * unquoted, with no onkeydown shortcut and no menuWindow lookup.
     */
    private static String getFireKeyEventJsHaiNan(String keyCode) {
        StringBuilder builder = new StringBuilder();
        builder.append("javascript:");
        builder.append("(function d(el, type) {");
        builder.append("var evt = document.createEvent('Event');");
        builder.append(" evt.initEvent(type,true,true); evt.keyCode = ");
        builder.append(keyCode);
        builder.append(";");
        builder.append("el.dispatchEvent(evt);} )(document, 'keydown');");

        return builder.toString();
    }


    public static String getFireKeyEventJs(String keyCode) {
        return getFireKeyEventJs(keyCode, "string");
    }

    /**
     * For example, 37 becomes "37" and is inserted bare as keyCode: 37.
     */
    public static String getFireKeyEventJs(int keyCode) {
        return getFireKeyEventJs(keyCode + "", "int");
    }

    /**
     * Returns null for a null or non-ACTION_DOWN event, when isHandleAllByEpg is true, or for any
     * key not mapped below. Otherwise it returns the current JS_METHOD_ value, which may be an
     * override set by processJsMethod.
     */
    public static String getJsCodeFromKeyEvent(int keyCode, KeyEvent event, boolean isHandleAllByEpg) {
        if (null != event && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (isHandleAllByEpg) {
                return null;
            }
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                return JS_METHOD_BACK;
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                return JS_METHOD_LEFT;
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                return JS_METHOD_UP;
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                return JS_METHOD_RIGHT;
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                return JS_METHOD_DOWN;
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
                return JS_METHOD_OK;
            } else if (keyCode == KeyEvent.KEYCODE_HOME) {
                return JS_METHOD_HOME;
            } else if (keyCode == KeyEvent.KEYCODE_MENU) {
                return JS_METHOD_MENU;
            } else if (keyCode == KeyEvent.KEYCODE_PAGE_UP) {
                return JS_METHOD_PAGE_UP;
            } else if (keyCode == KeyEvent.KEYCODE_PAGE_DOWN) {
                return JS_METHOD_PAGE_DWON;
            } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
                return JS_METHOD_MEDIA_PLAY_PAUSE;
            } else if (keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) {
                return JS_METHOD_MEDIA_FAST_FORWARD;
            } else if (keyCode == KeyEvent.KEYCODE_MEDIA_REWIND) {
                return JS_METHOD_MEDIA_REWIND;
            } else if (keyCode == KeyEvent.KEYCODE_MEDIA_STOP) {
                return JS_METHOD_MEDIA_STOP;
            }
        }
        return null;
    }
}
