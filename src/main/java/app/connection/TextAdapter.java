/*
 * RecyclerView adapter over items, a list of Pairs whose second value is the text shown in each
 * row. Each bind sets the text, colours the row background for the theme read from settings, and
 * attaches a ShareClickListener that sends that text with ACTION_SEND. items, inflater and
 * activity are public fields set from outside. They must be assigned before the RecyclerView asks
 * for a count or a view.
 */
package app.connection;

import android.graphics.drawable.GradientDrawable;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import ru.cylarix.sa.R;
import ru.cylarix.sa.TextActivity;
import util.Utils;

/**
 * Это простейший RecycleView адаптер, который хранит все полученные фрагменты текста
 * и отрисовывает их поочередно.
 */
public final class TextAdapter extends RecyclerView.Adapter {
        // Список пар, второй элемент которых — текст фрагмента.
        public ArrayList items;
        public LayoutInflater inflater;
        public TextActivity activity;
        
        @Override public final int getItemCount() {
            
        return items.size();
            
        }
        
        @Override public final void onBindViewHolder(RecyclerView.ViewHolder holder, int p) {
            
        TextViewHolder viewHolder = (TextViewHolder) holder;
        final TextView tv = viewHolder.title;
        tv.setText((CharSequence) ((Pair) this.items.get(p)).second);          
        // mutate gives this row its own drawable state, so setColor here does not recolour other
        // rows sharing the same background resource.
        GradientDrawable background = (GradientDrawable) viewHolder.itemView.getBackground().mutate();
        
            // Settings are read on every bind. A first entry equal to WhiteTheme picks the light
            // colours, and any other value picks the dark ones.
            ArrayList<String> settingsList = Utils.readSettings(activity);
            if (settingsList.get(0).equals("WhiteTheme")) {
                
                tv.setTextColor(ContextCompat.getColor(activity, R.color.dark_blue));
                background.setColor(ContextCompat.getColor(activity, R.color.white));
            } else {
                tv.setTextColor(ContextCompat.getColor(activity, R.color.light_blue));
                
                background.setColor(ContextCompat.getColor(activity, R.color.navigation));
            }
      
            background.setStroke(1, ContextCompat.getColor(activity, R.color.item_stroke));

            // A new listener is created on each bind. It reads the holder's position at click
            // time, so a recycled holder never shares a stale index.
            viewHolder.shareButton.setOnClickListener(new ShareClickListener(this, viewHolder));

        }
        
        @Override    
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            
        View view = inflater.inflate(R.layout.response_text, parent,
                                    false);
        // Генерация и подготовка нового объекта.
        TextViewHolder h = new TextViewHolder(view);
            
        h.title = view.findViewById(R.id.TextField);
        h.shareButton = view.findViewById(R.id.shareButton);
            
        return h;    
            
    }
}
