/*
 * RecyclerView adapter for the tab settings list, binding each MyTabInfo to a row with an order
 * label, title, checkbox and drag handle. It keeps the very list object it is given, so checkbox
 * changes and moves write straight into the caller's list. Fixed tabs show a faded handle, cannot
 * be dragged and cannot be unchecked. Drags start from the handle through the ItemTouchHelper
 * passed in with setmIth, which must happen before any handle is touched. That helper's callback
 * then calls moveItem to reorder the data.
 */
package jp.ne.solsario.carpsp.rcccarpsp.setting;

import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import jp.ne.solsario.carpsp.rcccarpsp.MyTabInfo;
import jp.ne.solsario.carpsp.rcccarpsp.R;

public class MyRecyclerAdapter extends RecyclerView.Adapter<MyRecyclerAdapter.ViewHolder> {
    private List<MyTabInfo> mDataArray  = new ArrayList<>();

    private ItemTouchHelper mIth;
    // 各データのViewHolderクラス。
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public View mView;
        /**
         * This is refreshed from the bound item on every bind. The touch and checkbox listeners
         * read it when they fire, so they see the row's current state rather than the state at
         * creation.
         */
        public Boolean mFixed;
        public TextView mItemOrderView;
        public TextView mItemTextView;
        public TextView mItemHandleView;
        public CheckBox mCheckBoxView;
        public ViewHolder(View itemView) {
            super(itemView);
            mView = itemView;
            mFixed = false;
            mItemOrderView = itemView.findViewById(R.id.item_num);
            mItemTextView = itemView.findViewById(R.id.item_text);
            mItemHandleView = itemView.findViewById(R.id.item_handle);
            mCheckBoxView = itemView.findViewById((R.id.item_check));
        }
    }

    /**
     * The list is kept by reference, not copied.
     */
    public MyRecyclerAdapter(List<MyTabInfo> list) {
        mDataArray = list;
    }

    // 新しいViewを作成する際に呼ばれる
    @Override
    public MyRecyclerAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.my_adapter_view, parent, false);
        return new MyRecyclerAdapter.ViewHolder(view);
    }

    // View(List)の中身(ViewHolder)を書き換える際に呼ばれる(データが変更されたときも呼ばれる)
    @Override
    public void onBindViewHolder(MyRecyclerAdapter.ViewHolder holder, int position) {
        MyTabInfo data = mDataArray.get(position);
        holder.mFixed = data.isFixed();
        holder. mItemTextView.setText(data.mTitle);
        holder.mCheckBoxView.setChecked(data.isEnabled());
        holder.mItemHandleView.setAlpha(holder.mFixed ? 0.3f : 1.0f);
        // A touch on the handle starts a drag at once, because long-press dragging is off in the
        // callback. Returning false for fixed rows lets the touch pass on without a drag.
        holder.mItemHandleView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (view.getId() == R.id.item_handle) {
                    if (holder.mFixed) {
                        return false;
                    } else {
                        mIth.startDrag(holder);
                        return true;
                    }
                } else {
                    return false;
                }
            }
        });

        // A new listener is attached on every bind, replacing the one from the holder's previous
        // item.
        holder.mCheckBoxView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton checkBox, boolean isChecked) {
                // For a fixed row, an uncheck is reverted by re-checking. That fires this listener
                // again with isChecked true, which does nothing, so there is no loop. Non-fixed
                // rows write to the item at the holder's current adapter position, which reflects
                // any drags since the bind.
                if (holder.mFixed) {
                    // 固定タブはチェックを外せない
                    if (!isChecked) {
                        checkBox.setChecked(true);
                    }
                } else {
                    mDataArray.get(holder.getAdapterPosition()).setEnabled(isChecked);
                }
            }
        });

    }

    // リストの要素数を返す
    @Override
    public int getItemCount() {
        return mDataArray.size();
    }

    public void setmIth(ItemTouchHelper mIth) {
        this.mIth = mIth;
    }

    @Override
    public void onViewRecycled(ViewHolder holder) {
        super.onViewRecycled(holder);
    }

    /**
     * The moved element is removed and a clone of it is inserted at the target index. For example,
     * moving from 1 to 3 in [A,B,C,D] gives [A,C,D,B]; the indexes are read as positions in the
     * list before and after removal, respectively.
     */
    public void moveItem(ViewHolder holder, int from, int to) {
        MyTabInfo dataBefore;

        dataBefore = mDataArray.get(from).clone();
        mDataArray.remove(from);
        mDataArray.add(to, dataBefore);
    }
}
