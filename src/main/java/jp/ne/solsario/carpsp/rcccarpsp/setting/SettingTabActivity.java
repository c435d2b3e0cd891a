/*
 * Screen for reordering tabs by dragging their handles and for enabling them with checkboxes. It
 * shows the static MyTabInfo.mDataArray through MyRecyclerAdapter, so reorders and checkbox
 * changes edit that shared list directly. An ItemTouchHelper allowing vertical drags and no swipes
 * is attached to the RecyclerView. The helper is then handed to the adapter, whose handle touch
 * listener starts the drags.
 */
package jp.ne.solsario.carpsp.rcccarpsp.setting;

import android.os.Bundle;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import jp.ne.solsario.carpsp.rcccarpsp.BaseActivity;
import jp.ne.solsario.carpsp.rcccarpsp.MyTabInfo;
import jp.ne.solsario.carpsp.rcccarpsp.R;

public class SettingTabActivity extends BaseActivity {

    private ItemTouchHelper mIth;
    private RecyclerView.LayoutManager mLayoutManager;
    private MyRecyclerAdapter mAdapter;
    private RecyclerView mRecyclerView;
    private List<MyTabInfo> mDataArray;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_tab);

        // RecyclerView が一定サイズなら、レイアウトを最適化できる(らしい)
        mRecyclerView = findViewById(R.id.my_recycler_view);
        // This tells RecyclerView that adapter changes never change its own size, so it can skip
        // relaying out itself when items move.
        mRecyclerView.setHasFixedSize(true);
        // リニアレイアウトマネージャ と StaggeredGridLayoutManager または
        // GridLayoutManager を利用できる
        mLayoutManager = new LinearLayoutManager(this);

        mRecyclerView.setLayoutManager(mLayoutManager);
        // データの設定
        mDataArray = MyTabInfo.mDataArray;
        // 指定したデータを表示するためのアダプタを設定
        mAdapter = new MyRecyclerAdapter(mDataArray);
        mRecyclerView.setAdapter(mAdapter);
        // ItemTouchHelperを設定
        // RecyclerViewの該当アイテムをドラッグ＆ドロップ、あるいはスワイプした時のイベントを設定
        mIth = new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0) {
            @Override
            public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                super.clearView(recyclerView, viewHolder);
                // ドラッグ終了時のデフォルトの背景に変更
                if (viewHolder != null) {
                    MyRecyclerAdapter.ViewHolder holder = (MyRecyclerAdapter.ViewHolder) viewHolder;
                    // This restores the full opacity set lower during the drag, once the row is
                    // released.
                    holder.mView.setAlpha(1.0f);
                }
            }

            @Override
            public void onMoved(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, int fromPos, RecyclerView.ViewHolder target, int toPos, int x, int y) {
                super.onMoved(recyclerView, viewHolder, fromPos, target, toPos, x, y);
            }

            @Override
            public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
                super.onSelectedChanged(viewHolder, actionState);
                // dragしている状態ならば、背景を淡色にする
                if (viewHolder != null) {
                    // Only the drag state fades the row; selection changes with a null holder, as
                    // at release, are left to clearView.
                    if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
                        MyRecyclerAdapter.ViewHolder holder = (MyRecyclerAdapter.ViewHolder) viewHolder;
                        holder.mView.setAlpha(0.5f);
                    }
                }
            }

            // アイテムの移動があった時にコールされる。ドラッグ＆ドロップの処理を設定
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder from, RecyclerView.ViewHolder to) {
                // A move is refused when the row under the drag is fixed, so fixed rows are never
                // displaced. Both positions are read before either call below. The view animation
                // is then notified and the list updated from the same pair; for example, dragging
                // row 4 over row 3 swaps them as one step of a longer drag.
                int fromPos = from.getAdapterPosition();
                int toPos = to.getAdapterPosition();
                MyRecyclerAdapter.ViewHolder toVH = (MyRecyclerAdapter.ViewHolder) to;

                if (toVH.mFixed) {
                    return false;
                }
                mAdapter.notifyItemMoved(fromPos, toPos);
                mAdapter.moveItem((MyRecyclerAdapter.ViewHolder) from, fromPos, toPos);

                return true;
            }

            // With long-press dragging off, drags begin only through startDrag in the adapter's
            // handle listener.
            @Override
            public boolean isLongPressDragEnabled() {
                // アイテムのドラッグ＆ドロップできるか
                return false; // handleを使うのでfalse、それ以外ならtrue;
            }

            // Viewのスワイプした時にコールされる。
            @Override
            public void onSwiped(RecyclerView.ViewHolder from, int direction) {

                from.getAdapterPosition();
            }
        });
        // RecyclerViewにアタッチ。これでitemTouchHelperに指定した動作と結び付けられる。
        mIth.attachToRecyclerView(mRecyclerView);
        // アダプタにhandle用にイベント処理をさせるためにitemTouchHelperを渡す
        mAdapter.setmIth(mIth);
    }

    @Override
    protected void onDestroy() {
        for ( int i = 0; i < mDataArray.size(); i++) {
            MyTabInfo data = mDataArray.get(i);
        }
        super.onDestroy();
    }
}
