/*
 * Provider with two modes, chosen by constructor. The registry constructor starts with an empty
 * insertion-ordered set and registers itself under a fixed key, so a second one on the same helper
 * throws; saveState then copies that set into a list. The BaseActivity constructor makes saveState
 * fetch the activity's delegate and return an empty Bundle.
 */
package app.savedstate;

import android.os.Bundle;

import ui.BaseActivity;

import java.util.ArrayList;
import java.util.LinkedHashSet;

/**
 * Провайдер сохраняемого состояния: в одном режиме сохраняет список классов для восстановления
 * под ключом «classes_to_restore», в другом — возвращает пустой {@link Bundle}.
 */
public final class RestarterProvider implements StateProvider {

    public final Object source;
    public final int kind;

    public RestarterProvider(CompoundButtonHelper registry) {
        kind = 0;
        source = new LinkedHashSet<>();
        registry.registerProvider("androidx.savedstate.Restarter", this);
    }
    
    @Override
    public final Bundle saveState() {
        switch (kind) {
            case 0:
                Bundle bundle = new Bundle();
                bundle.putStringArrayList("classes_to_restore", new ArrayList<>((LinkedHashSet<String>) source));
                return bundle;
            default:
                final Bundle res = new Bundle();
                BaseActivity h = (BaseActivity) source;
                h.getDelegate();
                return res;
        }
    }

    public RestarterProvider(BaseActivity owner) {     
        kind = 1;
        source = owner;
	}  
}
