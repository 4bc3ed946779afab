/*
 * Serves two roles, fixed by the constructor that built it. The no-argument form keeps a
 * LinkedEntryMap of state providers in view: registerProvider adds unique keys,
 * consumeRestoredStateForKey hands out restored Bundles, and StartStopObserver toggles
 * restoreAllowed. The TextView form wraps a CompoundButton or a TintedCheckedTextView, reads
 * drawable and tint attributes, and reapplies a stored tint. Fields are shared across roles:
 * restoredState holds a Bundle in one role and a ColorStateList in the other. Calling a method of
 * the other role fails its cast on view.
 */
package app.savedstate;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.widget.CompoundButton;
import android.widget.TextView;

import app.resources.StyleableIds;

import button.ButtonDrawables;
import button.ButtonTints;
import collection.LinkedEntryMap;
import collection.MapEntry;
import drawable.DrawableTint;
import support.StyledAttributes;
import support.ViewHelper;
import util.Utils;
import widget.DrawableUtil;
import widget.TintedCheckedTextView;

public final class CompoundButtonHelper {
    public final Object view;

    public CompoundButtonHelper() {
        this.view = new LinkedEntryMap();
        // Only the registry form starts with restoreAllowed true; the TextView form leaves it
        // false.
        this.restoreAllowed = true;
    }

    public boolean restoreAllowed;
    public Parcelable restoredState = null;

    public Object buttonTintMode = null;
    public boolean hasButtonTint = false;
    public boolean hasButtonTintMode = false;

    public CompoundButtonHelper(TextView textView) {
        this.view = textView;
    }
       
    /**
     * Returns the Bundle saved under key at most once, because the key is removed after reading.
     * For example, with keys a and b restored, consuming a leaves only b; consuming b then empties
     * the state and sets restoredState to null, so every later call gets null.
     */
    public Bundle consumeRestoredStateForKey(String key) {
        if (!this.hasButtonTintMode) {
            // hasButtonTintMode acts as the restored flag in this role, so any call made before it
            // is set throws.
            throw new IllegalStateException("You can consumeRestoredStateForKey only after super.onCreate of corresponding component");
        }
        Parcelable parcelable = this.restoredState;
        if (parcelable != null) {
            Bundle bundle = (Bundle) parcelable;
            Bundle bundle2 = bundle.getBundle(key);
            Parcelable parcelable2 = this.restoredState;
            if (parcelable2 != null) {
                ((Bundle) parcelable2).remove(key);
            }
            Parcelable parcelable3 = this.restoredState;
            if (parcelable3 == null || ((Bundle) parcelable3).isEmpty()) {
                this.restoredState = null;
            }
            return bundle2;
        }
        return null;
    }

    public void loadAttributes(AttributeSet attrs, int defStyleAttr) {
        CompoundButton buttonStub = (CompoundButton) this.view;
        Context viewContext = buttonStub.getContext();
        int[] styleableAttrs = StyleableIds.ATTRS_TINT;
        // The typed indexes 0 to 3 used below are positions in StyleableIds.ATTRS_TINT.
        StyledAttributes attributeSet = StyledAttributes.obtain(viewContext, attrs, styleableAttrs, defStyleAttr);
        TypedArray typed = (TypedArray) attributeSet.array;
        ViewHelper.saveAttributeData(buttonStub, buttonStub.getContext(), styleableAttrs, attrs, typed, defStyleAttr);
        try {
            // Если ресурс из атрибута 1 не найден, используется атрибут 0
            boolean buttonSet = false;
            if (typed.hasValue(1)) {
                int resourceId = typed.getResourceId(1, 0);
                if (resourceId != 0) {
                    // A NotFoundException for the first resource is swallowed, which leaves
                    // buttonSet false so attribute 0 is tried instead.
                    try {
                        buttonStub.setButtonDrawable(Utils.getDrawable(buttonStub.getContext(), resourceId));
                        buttonSet = true;
                    } catch (Resources.NotFoundException e) {}
                }
            }
            if (!buttonSet && typed.hasValue(0)) {
                int resourceId = typed.getResourceId(0, 0);
                if (resourceId != 0) {
                    buttonStub.setButtonDrawable(Utils.getDrawable(buttonStub.getContext(), resourceId));
                }
            }
            if (typed.hasValue(2)) {
                ButtonTints.setTintList(buttonStub, attributeSet.getColorStateList(2));
            }
            if (typed.hasValue(3)) {
                ButtonTints.setTintMode(buttonStub, DrawableUtil.parseTintMode(typed.getInt(3, -1), null));
            }
        } finally {
            // recycle runs in finally, so the typed array is released even when a drawable lookup
            // throws.
            attributeSet.recycle();
        }
    }

    /**
     * Appends a new key to the tail of the map's doubly linked entry list and increases size by
     * one. A key that already holds a non-null provider throws.
     */
    public void registerProvider(String key, StateProvider provider) {
        LinkedEntryMap map = (LinkedEntryMap) this.view;
        Object oldValue;
        MapEntry entry = map.get(key);
        if (entry == null) {
            // Новая запись добавляется в конец связного списка
            MapEntry newEntry = new MapEntry(key, provider);
            map.size++;
            MapEntry lastEntry = map.end;
            // An empty map has no end entry, so the new entry becomes both start and end.
            if (lastEntry == null) {
                map.start = newEntry;
            } else {
                lastEntry.next = newEntry;
                newEntry.previous = lastEntry;
            }
            map.end = newEntry;
            oldValue = null;
        } else {
            oldValue = entry.value;
        }
        StateProvider oldProvider = (StateProvider) oldValue;
        if (oldProvider != null) {
            throw new IllegalArgumentException("SavedStateProvider with the given key is already registered");
        }
    }
    
    /**
     * Acts only when the button has a drawable and at least one tint flag is set. mutate keeps the
     * tint off other buttons sharing that drawable. setState syncs a stateful drawable with the
     * button's current state before the drawable is set back.
     */
    public void applyButtonTint() {
        CompoundButton buttonStub = (CompoundButton) this.view;
        Drawable buttonDrawable = ButtonDrawables.getButtonDrawable(buttonStub);
        if (buttonDrawable != null && (this.hasButtonTint || this.hasButtonTintMode)) {
            Drawable mutableDrawable = buttonDrawable.mutate();
            if (this.hasButtonTint) {
                DrawableTint.setTintList(mutableDrawable, (ColorStateList) this.restoredState);
            }
            if (this.hasButtonTintMode) {
                DrawableTint.setTintMode(mutableDrawable, (PorterDuff.Mode) this.buttonTintMode);
            }
            if (mutableDrawable.isStateful()) {
                mutableDrawable.setState(buttonStub.getDrawableState());
            }
            buttonStub.setButtonDrawable(mutableDrawable);
        }
    }
         
    /**
     * Same steps as applyButtonTint, applied to the check mark of a TintedCheckedTextView.
     */
    public void applyCheckMarkTint() {
        TintedCheckedTextView checkedTextViewStub = (TintedCheckedTextView) this.view;
        Drawable checkMarkDrawable = checkedTextViewStub.getCheckMarkDrawable();
        if (checkMarkDrawable != null && (this.hasButtonTint || this.hasButtonTintMode)) {
            Drawable checkMarkDrawable2 = checkMarkDrawable.mutate();
            if (this.hasButtonTint) {
                DrawableTint.setTintList(checkMarkDrawable2, (ColorStateList) this.restoredState);
            }
            if (this.hasButtonTintMode) {
                DrawableTint.setTintMode(checkMarkDrawable2, (PorterDuff.Mode) this.buttonTintMode);
            }
            if (checkMarkDrawable2.isStateful()) {
                checkMarkDrawable2.setState(checkedTextViewStub.getDrawableState());
            }
            checkedTextViewStub.setCheckMarkDrawable(checkMarkDrawable2);
        }
    }
}
