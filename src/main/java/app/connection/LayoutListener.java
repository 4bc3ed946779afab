package app.connection;

import android.view.View;
import android.view.ViewTreeObserver;

import i.C_2;

import j.F0_2;
import j.M_2;
import j.P_2;

import java.util.ArrayList;

import ru.cylarix.sa.TextActivity;

import settings.ThemePrefs;

public final class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final int mode;
    public final Object target;

    public LayoutListener(Object obj, int i) {
        this.mode = i;
        this.target = obj;
    }

    @Override
    public final void onGlobalLayout() {
        ViewTreeObserver viewTreeObserver;
        switch (this.mode) {
            case 0:
                TextActivity textActivity = (TextActivity) this.target;
                if (((String) ThemePrefs.read(textActivity.recyclerView.getContext()).get(0)).equals("WhiteTheme")) {
                    textActivity.applyTheme("WhiteTheme");
                } else {
                    textActivity.applyTheme("BlackTheme");
                }
                viewTreeObserver = textActivity.recyclerView.getViewTreeObserver();
                break;
            case 1:
                i.f menuPopup = (i.f) this.target;
                ArrayList arrayList = menuPopup.h;
                if (menuPopup.b() && arrayList.size() > 0) {
                    if (((i.e_2) arrayList.get(0)).a.y) {
                        return;
                    }
                    View view = menuPopup.o;
                    if (view == null || !view.isShown()) {
                        menuPopup.dismiss();
                        return;
                    }
                    int size = arrayList.size();
                    int index = 0;
                    while (index < size) {
                        Object item = arrayList.get(index);
                        index++;
                        ((i.e_2) item).a.c();
                    }
                    return;
                }
                return;
            case 2:
                C_2 popup = (C_2) this.target;
                F0_2 popupWindow = popup.h;
                if (popup.b() && !popupWindow.y) {
                    View view2 = popup.m;
                    if (view2 == null || !view2.isShown()) {
                        popup.dismiss();
                        return;
                    } else {
                        popupWindow.c();
                        return;
                    }
                }
                return;
            case 3:
                P_2 popupView = (P_2) this.target;
                if (!popupView.getInternalPopup().b()) {
                    popupView.f_2.m(popupView.getTextDirection(), popupView.getTextAlignment());
                }
                ViewTreeObserver viewTreeObserver2 = popupView.getViewTreeObserver();
                if (viewTreeObserver2 != null) {
                    viewTreeObserver2.removeOnGlobalLayoutListener(this);
                    return;
                }
                return;
            default:
                M_2 listPopup = (M_2) this.target;
                View view3 = listPopup.G;
                if (view3.isAttachedToWindow() && view3.getGlobalVisibleRect(listPopup.E)) {
                    listPopup.s();
                    listPopup.c();
                    return;
                } else {
                    listPopup.dismiss();
                    return;
                }
        }
        viewTreeObserver.removeOnGlobalLayoutListener(this);
    }
}
