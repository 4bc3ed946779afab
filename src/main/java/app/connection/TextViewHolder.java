package app.connection;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import list.ItemHolder;

public final class TextViewHolder extends ItemHolder {
         
        /**
         * Both views are set by TextAdapter.onCreateViewHolder after construction and are null
         * until then.
         */
        public TextView title;
        public ImageButton shareButton;
            
        public TextViewHolder(View itemView) {
            
        super(itemView);
                        
        }
    }
