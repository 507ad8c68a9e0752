/*
 * Test helpers that walk a view tree depth-first. The collector gathers every view of a class in
 * pre-order, the root included, and the finder returns the first of those whose text contains a
 * string.
 */
package com.zenvomex.reminder;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** 测试用的视图树查找：按类型收集，或取第一个文字含某段的。 */
final class Views {
    private Views() {}

    static <T extends View> List<T> all(View v, Class<T> c) {
        List<T> out = new ArrayList<T>();
        if (c.isInstance(v)) out.add(c.cast(v));
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(all(((ViewGroup) v).getChildAt(i), c));
        return out;
    }

    /** 第一个文字含 text 的该类视图；text 为 null 时取第一个。 */
    static <T extends View> T find(View v, Class<T> c, String text) {
        for (T t : all(v, c))
            if (text == null || ((TextView) t).getText().toString().contains(text)) return t;
        return null;
    }
}
