/*
 * Row holder for TextAdapter. title and shareButton stay null until onCreateViewHolder fills them.
 */
package app.connection;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public final class TextViewHolder extends RecyclerView.ViewHolder {
         
        public TextView title;
        public ImageButton shareButton;
            
        public TextViewHolder(View itemView) {
            
        super(itemView);
                        
        }
    }
