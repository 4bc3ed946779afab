package app.connection;

import android.content.Intent;
import android.util.Pair;
import android.view.View;

public final class ShareClickListener implements 
View.OnClickListener {
        
        public final TextAdapter adapter;
        public final TextViewHolder holder;
            
        public ShareClickListener(TextAdapter adapter, TextViewHolder holder) {
        
        this.adapter = adapter;
        this.holder = holder;
                        
        }
            
        @Override public final void onClick(View view) {
            
        // Позиция элемента в адаптере, к которому привязан holder; -1, если её нет
        // A holder that is detached, unbound or bound to a different adapter than its
        // RecyclerView's yields -1, and the click does nothing, so a stale position never indexes
        // items.
        int position = holder.getBindingAdapterPosition();
        
        if (position == -1) return;
            
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        // Shares the second element of the pair at that position as plain text.
        shareIntent.putExtra(Intent.EXTRA_TEXT, (String) ((Pair) adapter.items.get(position)).second);
        shareIntent.setType("text/plain");
        view.getContext().startActivity(shareIntent);
   
        }
    }
