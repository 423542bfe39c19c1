package com.weldator.lock.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.weldator.lock.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Dialog that shows a fixed list of three term options and reports the tapped position to a
 * ListChooseListener, then closes. The view is inflated and filled in the constructor. The private
 * adapter renders mTypes, and getType turns a reported position back into its label.
 */
public class ListChooseDialog extends AlertDialog {

    private Context mContext;
    private TextView mTitleText;
    private ListView mItemListView;
    private ListChooseListener mListener;
    private listAdapter mAdapter;

    private List<String> mTypes = new ArrayList<>();

    public interface ListChooseListener{
        /**
         * Receives the zero-based index of the tapped row: 0, 1 or 2 for the three entries added
         * in initView.
         */
        void getResult(int result);
    }

    /**
     * The listener is called on every item click, so it must be non-null.
     */
    public ListChooseDialog(Context context,ListChooseListener listener) {
        super(context);
        mContext = context;
        mListener = listener;
        View view = getLayoutInflater().inflate(R.layout.list_choose_dialog,null);
        initView(view);
        setView(view);
    }

    private void initView(View view){
        mTitleText = view.findViewById(R.id.title_text);
        mItemListView = view.findViewById(R.id.items_list);

        // The title and the three options are fixed here. A position's meaning depends on the
        // order of these add calls, so reordering them changes what callers receive.
        mTitleText.setText("选择期限");

        mTypes.add("一次性");
        mTypes.add("小时");
        mTypes.add("天");

        mAdapter = new listAdapter();
        mItemListView.setAdapter(mAdapter);
        mItemListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The listener runs before dismiss, so it sees the result while the dialog is
                // still showing.
                mListener.getResult(i);
                ListChooseDialog.this.dismiss();
            }
        });
    }

    /**
     * Returns the label for a position the listener received. A value outside 0 to 2 throws
     * IndexOutOfBoundsException.
     */
    public String getType(int position) {
        return mTypes.get(position);
    }

    private class listAdapter extends BaseAdapter{
        @Override
        public int getCount() {
            return mTypes.size();
        }

        @Override
        public Object getItem(int i) {
            return mTypes.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The row id is simply its position, matching the index passed to getResult.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // Reuses the recycled row view when ListView supplies one, and only inflates a new row
            // otherwise.
            if(view == null){
                view = LayoutInflater.from(mContext).inflate(R.layout.choose_item,null);
            }
            TextView item = view.findViewById(R.id.item_name);
            item.setText((String)getItem(i));
            return view;
        }
    }
}
